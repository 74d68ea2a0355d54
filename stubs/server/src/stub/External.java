/*
 * Part of the stub groupware server (see StubServer): the external systems the side menu offers.
 * The portal's SSO parameters (heissso, heissso2, hallasearch), the quality system's isUser
 * (quality.corp.example), the help desk's isUser (help.corp.example), and the three systems' SSO
 * landing pages, which check the parameter they receive. Seed: data/external.json.
 */
package stub;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stub.Directory.User;

public class External {

    /** A user's SSO parameters: heissso = help desk employee number, heissso2 = help desk token, hallasearch = Hallain token. */
    static class Par {
        String UserKey, heissso, heissso2, hallasearch;
    }

    static class Seed {
        List<String> gqms, midashelp;
        String gqmsKey;
        List<Par> pars;
    }

    static Seed seed;

    static void init() {
        StubServer.onLoad(() -> seed = StubServer.seed("external.json", Seed.class));

        StubServer.auth("/nmobile/login/heissso", r -> par(par(r.user()).heissso));
        StubServer.auth("/nmobile/login/heissso2", r -> par(par(r.user()).heissso2));
        StubServer.auth("/nmobile/login/hallasearch", r -> par(par(r.user()).hallasearch));

        // quality system: members by login id; JSON body {"inpUserId": ...}, plain JSON answer
        StubServer.open("/cm/isUser.do", r -> {
            boolean member = seed.gqms.contains(r.s("inpUserId"));
            Map<String, String> m = new LinkedHashMap<>();
            m.put("messageKey", member ? "CM.COMM.000" : "CM.COMM.001");
            m.put("messageVal", member ? "사용자 확인" : "등록되지 않은 사용자입니다.");
            return StubServer.Raw.json(m);
        });

        // help desk: members by employee number (the heissso Par), plain JSON answer
        StubServer.open("/Home/ssoLoginTempProc2", r -> {
            boolean member = !r.s("empNo").isEmpty() && seed.midashelp.contains(r.s("empNo"));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("success", member);
            m.put("Msg", member ? "OK" : "등록되지 않은 사번입니다.");
            return StubServer.Raw.json(m);
        });

        // SSO landing pages: each finds the user its parameter names, or refuses
        StubServer.open("/hallain/sso", r -> {
            User u = byPar(r.s("par"), true);
            return u == null ? denied("Hallain") : welcome("Hallain", u);
        });
        StubServer.open("/Home/ssoLogin", r -> {
            User u = byPar(r.s("pmSabun"), false);
            return u == null || !seed.midashelp.contains(par(u).heissso) ? denied("Midas Help") : welcome("Midas Help", u);
        });
        StubServer.open("/cm/ssoLogin.do", r -> {
            Map<String, String> sso = decrypt(r.s("sso"));
            User u = null;
            for (User x : Directory.users) {
                if (x.EmpNo.equals(sso.get("empNo")) && seed.gqms.contains(x.LoginId)) {
                    u = x;
                }
            }
            boolean fresh = sso.containsKey("ts") && Math.abs(Duration.between(LocalDateTime.parse(sso.get("ts"),
                    DateTimeFormatter.ofPattern("yyyyMMddHHmmss")), LocalDateTime.now()).getSeconds()) < 600;
            return u == null || !fresh || !"GQMS".equals(sso.get("system")) ? denied("GQms") : welcome("GQms " + sso.get("contents"), u);
        });
    }

    static Par par(User u) {
        for (Par p : seed.pars) {
            if (p.UserKey.equals(u.UserKey)) {
                return p;
            }
        }
        return new Par();
    }

    /** ParResponse; a user without an account in that system gets an empty Par. */
    static Map<String, String> par(String value) {
        return Collections.singletonMap("Par", value == null ? "" : value);
    }

    static User byPar(String value, boolean hallain) {
        for (Par p : seed.pars) {
            if (!value.isEmpty() && value.equals(hallain ? p.hallasearch : p.heissso2)) {
                return Directory.byKey(p.UserKey);
            }
        }
        return null;
    }

    /** The fields of the app's 3DES parameter (DESede/ECB/PKCS5Padding, key = UTF-8 bytes cut/padded to 24, Base64); empty if it does not decrypt. */
    static Map<String, String> decrypt(String text) {
        Map<String, String> m = new HashMap<>();
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(seed.gqmsKey.getBytes(StandardCharsets.UTF_8), 24), "DESede"));
            String plain = new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
            for (String pair : plain.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    m.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        } catch (Exception e) {
            m.clear();
        }
        return m;
    }

    static StubServer.Raw welcome(String system, User u) {
        return StubServer.Raw.html("<html><body><h1>" + system + "</h1><p>Welcome, " + u.DisplayName + " (" + u.EmpNo + ")</p></body></html>");
    }

    static StubServer.Raw denied(String system) {
        StubServer.Raw raw = StubServer.Raw.html("<html><body><h1>" + system + "</h1><p>SSO authentication failed</p></body></html>");
        return new StubServer.Raw(403, raw.contentType, raw.body);
    }
}
