/*
 * Part of the stub groupware server (see StubServer): the user's settings. Language, main view and
 * current company live on the directory's user (the login record carries them); the push flags
 * and the push token are kept here. Seed: data/setting.json.
 */
package stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.Directory.Post;
import stub.Directory.User;
import stub.StubServer.Fail;

public class Setting {

    static class Push {
        String UserKey, PushToken = "";
        boolean ApprovalPush, ApprovalccPush, WorkSchedulePush, WorkTaskPush, WorkReportPush;
    }

    static List<Push> pushes;

    static void init() {
        StubServer.onLoad(() -> pushes = new ArrayList<>(Arrays.asList(StubServer.seed("setting.json", Push[].class))));

        StubServer.auth("/nmobile/Setting/GetSetting", r -> {
            User u = r.user();
            Push p = push(u);
            List<Directory.Company> companys = new ArrayList<>();
            for (Post post : u.Posts) {
                if (!companys.contains(Directory.company(post.CompCode))) {
                    companys.add(Directory.company(post.CompCode));
                }
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("Lang", u.Lang);
            m.put("MainView", u.MainView);
            m.put("TimeZone", 9);
            m.put("companys", companys);
            m.put("SetCompcode", u.CompCode);
            m.put("ApprovalPush", p.ApprovalPush);
            m.put("ApprovalccPush", p.ApprovalccPush);
            m.put("WorkSchedulePush", p.WorkSchedulePush);
            m.put("WorkTaskPush", p.WorkTaskPush);
            m.put("WorkReportPush", p.WorkReportPush);
            m.put("PushToken", p.PushToken);
            return m;
        });

        StubServer.auth("/nmobile/Setting/SetSetting", r -> {
            User u = r.user();
            if (!Arrays.asList("KOR", "ENG", "CHN").contains(r.s("Lang"))
                    || !Arrays.asList("NEWS", "MAIL", "APPROVAL", "ORG", "BOARD", "WORK").contains(r.s("MainView"))) {
                throw new Fail(0, "지원하지 않는 설정입니다.");
            }
            boolean posted = false;
            for (Post post : u.Posts) {
                posted |= post.CompCode.equals(r.s("CompanyCode"));
            }
            if (!posted) {
                throw new Fail(0, "소속되지 않은 회사입니다.");
            }
            u.Lang = r.s("Lang");
            u.MainView = r.s("MainView");
            u.CompCode = r.s("CompanyCode");
            return Directory.loginResponse(u, r.session.LoginKey);
        });

        StubServer.auth("/nmobile/Setting/SetPush", r -> {
            Push p = push(r.user());
            p.ApprovalPush = r.b("ApprovalPush");
            p.ApprovalccPush = r.b("ApprovalccPush");
            p.WorkSchedulePush = r.b("WorkSchedulePush");
            p.WorkTaskPush = r.b("WorkTaskPush");
            p.WorkReportPush = r.b("WorkReportPush");
            p.PushToken = r.s("PushToken");
            return StubServer.VOID;
        });
    }

    /** The user's push record; a user without one gets every flag on. */
    static Push push(User u) {
        for (Push p : pushes) {
            if (p.UserKey.equals(u.UserKey)) {
                return p;
            }
        }
        Push p = new Push();
        p.UserKey = u.UserKey;
        p.ApprovalPush = p.ApprovalccPush = p.WorkSchedulePush = p.WorkTaskPush = p.WorkReportPush = true;
        pushes.add(p);
        return p;
    }
}
