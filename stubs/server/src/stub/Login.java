/*
 * Part of the stub groupware server (see StubServer): sites, login, PIN login and PIN change.
 */
package stub;

import java.util.Collections;
import java.util.Map;

import stub.Directory.Pin;
import stub.Directory.Session;
import stub.Directory.User;
import stub.StubServer.Fail;

public class Login {

    static void init() {
        StubServer.open("/nmobile/login/AppURL", r -> Collections.singletonMap("Site", Directory.sites));

        StubServer.open("/nmobile/login/Login", r -> {
            User user = Directory.byLogin(r.s("UserID"), r.s("AppType"));
            if (user == null || !user.Password.equals(r.s("Password"))) {
                throw new Fail(0, "아이디 또는 비밀번호가 올바르지 않습니다.");
            }
            return login(user, r.s("DeviceID"));
        });

        StubServer.open("/nmobile/login/PinCodeLogin", r -> {
            User user = Directory.byLogin(r.s("UserID"), r.s("AppType"));
            Pin pin = user == null ? null : pin(user, r.s("DeviceID"));
            if (pin == null) {
                throw new Fail(0, "이 기기에 등록된 PIN이 없습니다. 일반 로그인 후 PIN을 등록하세요.");
            }
            if (!pin.PinCode.equals(r.s("PinCode"))) {
                throw new Fail(0, "PIN이 올바르지 않습니다.");
            }
            return login(user, r.s("DeviceID"));
        });

        StubServer.auth("/nmobile/login/PinCodeChange", r -> {
            String code = r.s("PinCode");
            if (!code.matches("\\d{6}")) {
                throw new Fail(0, "PIN은 숫자 6자리입니다.");
            }
            Session s = r.session;
            Pin pin = pin(s.user, s.DeviceID);
            if (pin == null) {
                pin = new Pin();
                pin.UserKey = s.user.UserKey;
                pin.DeviceID = s.DeviceID;
                Directory.pins.add(pin);
            }
            pin.PinCode = code;
            return Collections.singletonMap("Ment", "PIN이 등록되었습니다.");
        });
    }

    private static Map<String, Object> login(User user, String deviceId) {
        return Directory.loginResponse(user, Directory.openSession(user, deviceId).LoginKey);
    }

    private static Pin pin(User user, String deviceId) {
        for (Pin p : Directory.pins) {
            if (p.UserKey.equals(user.UserKey) && p.DeviceID.equals(deviceId)) {
                return p;
            }
        }
        return null;
    }
}
