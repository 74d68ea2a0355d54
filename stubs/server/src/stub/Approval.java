/*
 * Part of the stub groupware server (see StubServer): electronic approval. Documents with their
 * approval line (steps of a kind, each for a user or a receiving department); the boxes are
 * queries over them per user; the ProcessUrl page reports the user's buttons and performs the
 * action of the current step. Seed: data/approval.json ("Line": "KIND:who[=opinion] > ...", who =
 * login id or department code; "At" = the current step of a document in progress, or the step
 * that rejected it).
 */
package stub;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import stub.Directory.StoredFile;
import stub.Directory.User;
import stub.StubServer.Fail;
import stub.StubServer.Raw;

import static stub.StubServer.map;

/**
 * Serves an electronic-approval workflow from documents held in memory: when StubServer runs its
 * load callbacks, the seed is read again, load rebuilds each document's steps and generated
 * attachments from its line text, and the favorites are emptied, so earlier actions and flags do
 * not survive a reload. The handlers never store box membership, access or the waiting step; in,
 * visible and current derive them each time from the document state and from which steps are done.
 * Acting takes two pages in order. ApprovalProcess reports the user's buttons through an
 * appfunction address and defines DoApproval, which loads ApprovalProcessDo. There act checks that
 * the current step is the user's and that its kind allows the action, then marks the step done and
 * advances, rejects or returns the document. The body image is drawn from the document's text by
 * render rather than read from a stored file.
 */
public class Approval {

    static class Step {
        String kind, user, dept, by, activity, opinion;
        LocalDateTime arrived, done;
        boolean read;
    }

    static class Doc {
        String ApprovalID, DocKey, Form, Title, Body, Drafter, State, Line, Security = "일반", Period = "60";
        LocalDateTime Created, Completed;
        int At;
        boolean Read;
        List<String> Files = new ArrayList<>();
        transient User drafter;
        transient List<Step> steps = new ArrayList<>();
        transient List<StoredFile> files = new ArrayList<>();
    }

    static class Seed {
        List<Doc> docs;
    }

    static final List<String> BOXES = Arrays.asList("TEMP", "DRAFT", "ARRIVE", "PROCESS", "REJECT", "RECEIVE_P", "COMPLETE");
    static final List<String> BOX_NAMES = Arrays.asList("임시보관함", "기안함", "결재대기함", "진행함", "반려함", "부서수신함", "완료함");
    static final List<String> BUTTONS = Arrays.asList("Approval", "BudgetControl", "BudgetSupply", "Assess", "Agree", "AcceptDecide", "Diff", "Again", "Reject");
    static final Map<String, String> KIND_LABEL = map("DRAFT", "기안", "REVIEW", "검토", "AGREE", "합의", "CONTROL", "예산통제", "ACCEPT", "수신", "APPROVAL", "결재");
    static final Map<String, String> DONE_LABEL = map("DRAFT", "기안", "REVIEW", "승인", "AGREE", "합의", "CONTROL", "예산통제", "ACCEPT", "접수", "APPROVAL", "승인");
    static final Map<String, String> ACTION_LABEL = map("Approval", "승인", "Agree", "합의", "Diff", "이견", "Reject", "반려", "Again", "회송",
            "BudgetControl", "예산통제", "BudgetSupply", "예산지원", "Assess", "평가", "AcceptDecide", "접수");
    /** The buttons of the current step by its kind. */
    static final Map<String, List<String>> ACTIONS = new HashMap<>();
    static {
        ACTIONS.put("REVIEW", Arrays.asList("Approval", "Reject"));
        ACTIONS.put("AGREE", Arrays.asList("Agree", "Diff"));
        ACTIONS.put("CONTROL", Arrays.asList("BudgetControl", "BudgetSupply", "Reject"));
        ACTIONS.put("ACCEPT", Arrays.asList("AcceptDecide", "Again"));
        ACTIONS.put("APPROVAL", Arrays.asList("Approval", "Reject"));
    }
    static final Map<String, String> FORM_CLASS = map("Leave", "인사, 휴가", "Expense", "재무, 경비", "Purchase", "구매, 자재");

    static List<Doc> docs;
    static Map<String, Set<String>> favorites;

    static void init() {
        StubServer.onLoad(() -> {
            docs = StubServer.<Seed>seed("approval.json", Seed.class).docs;
            favorites = new HashMap<>();
            for (Doc d : docs) {
                load(d);
            }
        });

        StubServer.auth("/nmobile/Approval/ApprovalBoxs", r -> {
            List<Map<String, Object>> boxes = new ArrayList<>();
            for (int i = 0; i < BOXES.size(); i++) {
                int unread = 0;
                for (Doc d : docs) {
                    unread += BOXES.get(i).equals("ARRIVE") && in(d, "ARRIVE", r.user()) && !current(d).read ? 1 : 0;
                }
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("FolderId", BOXES.get(i));
                m.put("ParentFolderId", "");
                m.put("DisplayName", BOX_NAMES.get(i));
                m.put("FolderType", BOXES.get(i));
                m.put("UnreadCount", unread);
                m.put("Depth", 1);
                m.put("SortNumber", i + 1);
                boxes.add(m);
            }
            return boxes;
        });

        StubServer.auth("/nmobile/Approval/ApprovalList", r -> {
            String box = r.s("FolderID");
            if (!BOXES.contains(box)) {
                throw new Fail(0, "없는 결재함입니다.");
            }
            LocalDateTime start = StubServer.parseTime(r.p("StartDate"));
            LocalDateTime end = StubServer.parseTime(r.p("EndDate"));
            Set<String> mine = favorites.getOrDefault(r.user().UserKey, new HashSet<>());
            List<Doc> found = new ArrayList<>();
            for (Doc d : docs) {
                if (in(d, box, r.user())
                        && StubServer.contains("BODY".equals(r.s("SearchType1")) ? d.Body : d.Title, r.s("SearchValue1"))
                        && (r.s("SearchValue2").isEmpty() || StubServer.any(names(d, r.s("SearchType2")), r.s("SearchValue2")))
                        && StubServer.contains(deptName(d), r.s("DraftDeptSearch"))
                        && (start == null || !d.Created.isBefore(start))
                        && (end == null || d.Created.isBefore(end.plusDays(1)))
                        && (!r.b("IsFlag") || mine.contains(d.ApprovalID))) {
                    found.add(d);
                }
            }
            Comparator<Doc> order = "C".equals(r.s("Sort"))
                    ? Comparator.comparing((Doc d) -> d.Completed, Comparator.nullsFirst(Comparator.naturalOrder()))
                    : Comparator.comparing((Doc d) -> d.Created);
            found.sort(order.thenComparing(d -> d.ApprovalID).reversed());
            List<Map<String, Object>> items = new ArrayList<>();
            for (Doc d : StubServer.page(found, r.i("PageSize", 20), r.i("PageNumber", 1))) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("ApprovalID", d.ApprovalID);
                m.put("DocState", d.State);
                m.put("Title", d.Title);
                m.put("DisplayName", d.drafter.DisplayName);
                m.put("FormName", d.Form);
                m.put("CreateDate", StubServer.fmt(d.Created));
                m.put("CompleteDate", StubServer.fmt(d.Completed));
                m.put("Flag", mine.contains(d.ApprovalID));
                m.put("IsFiles", !d.files.isEmpty());
                items.add(m);
            }
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("TotalCount", found.size());
            value.put("Approvals", items);
            return value;
        });

        StubServer.auth("/nmobile/Approval/Approval", r -> {
            Doc d = visible(r.s("ApprovalID"), r.user());
            Step cur = current(d);
            if (cur != null && mine(cur, r.user())) {
                cur.read = true;
            }
            List<Map<String, Object>> process = new ArrayList<>();
            for (Step s : d.steps) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("Process", KIND_LABEL.get(s.kind));
                m.put("Name", name(s));
                m.put("Activity", s.done != null ? s.activity : s == cur ? "진행" : d.State.equals("PROGRESS") || d.State.equals("TEMP") ? "대기" : "");
                m.put("CreateDate", StubServer.fmt(s.arrived));
                m.put("CompleteDate", StubServer.fmt(s.done));
                m.put("Opinion", s.opinion == null ? "" : s.opinion);
                process.add(m);
            }
            List<Map<String, Object>> files = new ArrayList<>();
            for (StoredFile f : d.files) {
                files.add(Directory.attachment(f));
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("ApprovalID", d.ApprovalID);
            m.put("DocKey", d.DocKey);
            m.put("Title", d.Title);
            m.put("State", d.State);
            m.put("Security", d.Security);
            m.put("Period", d.Period);
            m.put("DocClassName", FORM_CLASS.get(d.Form));
            m.put("DisplayName", d.drafter.DisplayName);
            m.put("CreateDate", StubServer.fmt(d.Created));
            m.put("CompleteDate", StubServer.fmt(d.Completed));
            m.put("Files", files);
            m.put("Process", process);
            m.put("ProcessUrl", StubServer.PORTAL + "/nmobile/page/ApprovalProcess?LoginKey=" + r.session.LoginKey + "&ApprovalID=" + enc(d.ApprovalID));
            m.put("Flag", favorites.getOrDefault(r.user().UserKey, new HashSet<>()).contains(d.ApprovalID));
            return m;
        });

        StubServer.auth("/nmobile/Approval/ApprovalBody", r -> new Raw(200, "image/jpeg", render(visible(r.s("ApprovalID"), r.user()))));

        StubServer.auth("/nmobile/Approval/ApprovalFavorites", r -> {
            Doc d = visible(r.s("ApprovalID"), r.user());
            Set<String> mine = favorites.computeIfAbsent(r.user().UserKey, k -> new HashSet<>());
            if (r.b("State")) {
                mine.add(d.ApprovalID);
            } else {
                mine.remove(d.ApprovalID);
            }
            return StubServer.VOID;
        });

        // The page the detail screen loads in its hidden WebView: it reports the user's buttons and
        // defines DoApproval(action, opinion), which goes to the action address below.
        StubServer.open("/nmobile/page/ApprovalProcess", r -> {
            Directory.Session s = Directory.session(r.p("LoginKey"));
            Doc d = s == null ? null : doc(r.s("ApprovalID"));
            Step cur = d == null ? null : current(d);
            List<String> allowed = cur != null && mine(cur, s.user) ? ACTIONS.get(cur.kind) : new ArrayList<>();
            StringBuilder logic = new StringBuilder("http://appfunction/logicload?");
            for (String b : BUTTONS) {
                logic.append(b.equals("Approval") ? "" : "&").append("btn").append(b).append(allowed.contains(b) ? "=1" : "=0");
            }
            String doUrl = StubServer.PORTAL + "/nmobile/page/ApprovalProcessDo?LoginKey=" + enc(r.s("LoginKey")) + "&ApprovalID=" + enc(r.s("ApprovalID")) + "&Action=";
            return Raw.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><script>\n"
                    + "var doUrl = '" + doUrl + "';\n"
                    + "function DoApproval(action, opinion) {\n"
                    + "  location.href = doUrl + encodeURIComponent(action) + '&Opinion=' + encodeURIComponent(opinion || '');\n"
                    + "}\n"
                    + "location.href = '" + logic + "';\n"
                    + "</script></body></html>");
        });

        // Performs the action, then the page goes to the app's success address; a refusal is alerted
        // and ends at the app's "cannot be processed" address.
        StubServer.open("/nmobile/page/ApprovalProcessDo", r -> {
            String end = "http://appfunction/success";
            String alert = "";
            try {
                Directory.Session s = Directory.session(r.p("LoginKey"));
                if (s == null) {
                    throw new Fail(-2, "invalid login key");
                }
                act(doc(r.s("ApprovalID")), s.user, r.s("Action"), r.s("Opinion"));
            } catch (Fail f) {
                end = "http://appfunction/passworderror";
                alert = "alert('" + f.getMessage().replace("'", "\\'") + "');\n";
            }
            return Raw.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><script>\n" + alert
                    + "location.replace('" + end + "');\n</script></body></html>");
        });
    }

    /** Builds the steps of a seeded document from its line, with the times its state implies. */
    static void load(Doc d) {
        d.drafter = user(d.Drafter);
        String[] parts = d.Line.split(" > ");
        for (int i = 0; i < parts.length; i++) {
            String[] p = parts[i].split("=", 2);
            String[] kindWho = p[0].split(":");
            Step s = new Step();
            s.kind = kindWho[0];
            if (kindWho[1].contains(".")) {
                s.dept = kindWho[1];
            } else {
                s.user = user(kindWho[1]).UserKey;
            }
            s.opinion = p.length > 1 ? p[1] : null;
            boolean complete = d.State.equals("COMPLETE");
            if (complete || (!d.State.equals("TEMP") && i <= d.At)) {
                s.arrived = i == 0 ? d.Created : d.steps.get(i - 1).done;
            }
            if (complete || (!d.State.equals("TEMP") && i < d.At) || (d.State.equals("REJECT") && i == d.At)) {
                s.done = complete && i == parts.length - 1 && d.Completed != null ? d.Completed : d.Created.plusHours(i);
                s.by = s.user;
                s.activity = d.State.equals("REJECT") && i == d.At ? ("AGREE".equals(s.kind) ? "이견" : "반려") : DONE_LABEL.get(s.kind);
            }
            s.read = d.Read;
            d.steps.add(s);
        }
        if (d.Completed == null && !d.State.equals("PROGRESS") && !d.State.equals("TEMP")) {
            d.Completed = d.steps.get(d.State.equals("REJECT") ? d.At : parts.length - 1).done;
        }
        for (String name : d.Files) {
            String text = name + "\r\nAttachment of " + d.ApprovalID + " \"" + d.Title + "\"\r\n";
            d.files.add(Directory.store(name, text.getBytes(StandardCharsets.UTF_8), false));
        }
    }

    /** Performs a button's action on the document's current step. */
    static void act(Doc d, User u, String action, String opinion) throws Fail {
        Step cur = d == null ? null : current(d);
        if (cur == null || !mine(cur, u)) {
            throw new Fail(0, "결재할 차례가 아닙니다.");
        }
        if (!ACTIONS.get(cur.kind).contains(action)) {
            throw new Fail(0, "이 단계에서 할 수 없는 처리입니다.");
        }
        LocalDateTime now = LocalDateTime.now().withNano(0);
        cur.done = now;
        cur.by = u.UserKey;
        cur.activity = ACTION_LABEL.get(action);
        cur.opinion = opinion;
        if (action.equals("Reject") || action.equals("Diff")) {
            d.State = "REJECT";
            d.Completed = now;
        } else if (action.equals("Again")) {
            d.State = "TEMP";
        } else {
            Step next = current(d);
            if (next == null) {
                d.State = "COMPLETE";
                d.Completed = now;
            } else {
                next.arrived = now;
                next.read = false;
            }
        }
    }

    /** The step waiting for an action: the first one not done of a document in progress. */
    static Step current(Doc d) {
        if (d.State.equals("PROGRESS")) {
            for (Step s : d.steps) {
                if (s.done == null) {
                    return s;
                }
            }
        }
        return null;
    }

    /** The step is the user's: assigned to them, or to a department they belong to. */
    static boolean mine(Step s, User u) {
        return u.UserKey.equals(s.user) || (s.dept != null && Directory.members(s.dept).contains(u));
    }

    static boolean acted(Doc d, User u) {
        for (Step s : d.steps) {
            if (s.done != null && !s.kind.equals("DRAFT") && u.UserKey.equals(s.by)) {
                return true;
            }
        }
        return false;
    }

    static boolean in(Doc d, String box, User u) {
        Step cur = current(d);
        boolean drafter = d.drafter == u;
        switch (box) {
            case "TEMP":
                return d.State.equals("TEMP") && drafter;
            case "DRAFT":
                return d.State.equals("PROGRESS") && drafter;
            case "ARRIVE":
                return cur != null && u.UserKey.equals(cur.user);
            case "RECEIVE_P":
                return cur != null && cur.dept != null && mine(cur, u);
            case "PROCESS":
                return cur != null && !drafter && !mine(cur, u) && acted(d, u);
            case "REJECT":
                return d.State.equals("REJECT") && (drafter || acted(d, u));
            default:
                return d.State.equals("COMPLETE") && (drafter || acted(d, u));
        }
    }

    /** The document if the user is its drafter or on its line (a draft only for its drafter); Code 0 otherwise. */
    static Doc visible(String id, User u) throws Fail {
        Doc d = doc(id);
        if (d == null) {
            throw new Fail(0, "문서를 찾을 수 없습니다.");
        }
        boolean onLine = false;
        for (Step s : d.steps) {
            onLine |= mine(s, u);
        }
        if (d.drafter != u && (!onLine || d.State.equals("TEMP"))) {
            throw new Fail(0, "문서를 볼 수 있는 권한이 없습니다.");
        }
        return d;
    }

    static Doc doc(String id) {
        for (Doc d : docs) {
            if (d.ApprovalID.equals(id)) {
                return d;
            }
        }
        return null;
    }

    static User user(String loginId) {
        for (User u : Directory.users) {
            if (u.LoginId.equals(loginId)) {
                return u;
            }
        }
        throw new IllegalStateException("no user " + loginId);
    }

    /** A step's person: the user, or the receiving department (with who received it). */
    static String name(Step s) {
        if (s.user != null) {
            return Directory.byKey(s.user).DisplayName;
        }
        String dept = Directory.dept(s.dept).DeptName;
        return s.by == null ? dept : dept + " / " + Directory.byKey(s.by).DisplayName;
    }

    /** The names of the line members in a role ("DRAFT", "REVIEW", "CONTROL", "ACCEPT", "APPROVAL"). */
    static List<String> names(Doc d, String role) {
        List<String> names = new ArrayList<>();
        for (Step s : d.steps) {
            if (s.kind.equals(role)) {
                names.add(name(s));
            }
        }
        return names;
    }

    static String deptName(Doc d) {
        return Directory.dept(Directory.post(d.drafter).DeptCode).DeptName;
    }

    /** The document as a page image: title, header fields and the body text. */
    static byte[] render(Doc d) throws java.io.IOException {
        List<String> lines = new ArrayList<>();
        lines.add("Form: " + d.Form + "    Doc No: " + d.DocKey);
        lines.add("Drafter: " + d.drafter.DisplayName + " (" + deptName(d) + ")    Date: " + d.Created.toLocalDate());
        lines.add("");
        for (String paragraph : d.Body.split("\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                if (line.length() + word.length() > 70) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                line.append(line.length() == 0 ? "" : " ").append(word);
            }
            lines.add(line.toString());
        }
        BufferedImage image = new BufferedImage(640, 110 + lines.size() * 22, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        g.drawString(d.Title, 24, 44);
        g.drawLine(24, 60, 616, 60);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 15));
        for (int i = 0; i < lines.size(); i++) {
            g.drawString(lines.get(i), 24, 90 + i * 22);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    static String enc(String s) throws java.io.UnsupportedEncodingException {
        return URLEncoder.encode(s, "UTF-8");
    }
}
