/*
 * Part of the stub groupware server (see StubServer): work — schedules (S), tasks (T), reports (R)
 * and plans (P), their colours and templates, followed users and shared calendars, uploads under a
 * GUID and the body pages on ep.portal.example. Seed: data/work.json.
 *
 * Who sees an item, at which level (the app shows a title below 6 and opens a day's item below 5):
 * its creator 1 (the manager), its attendees and share users at the levels it was written with (a
 * department address names its members), the members of its shared calendar 4; in the month grid
 * also the followers of its creator 9 (busy only). Calendars and followed users show in the grid
 * only while checked.
 */
package stub;

import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.Directory.StoredFile;
import stub.Directory.User;
import stub.StubServer.Fail;
import stub.StubServer.Req;

import static stub.StubServer.concat;
import static stub.StubServer.map;

public class Work {

    public static class Item {
        public String WorkID, WorkType, Template = "", GUID, CalendarID = "", Color = "", Title, Body = "", CreateUser;
        public String ParentTask = "", ResourceKey = "", ResourceName = "", ReservationSeq;
        public boolean AllDay;
        public LocalDateTime Start, End, Created;
        public int AttendeeLevel = 3, ShareLevel = 5;
        public List<String> Attendees = new ArrayList<>(), ShareUsers = new ArrayList<>(), ReadBy = new ArrayList<>();
        public List<String> Files = new ArrayList<>();
        transient List<StoredFile> files = new ArrayList<>();
    }

    public static class Calendar {
        public String ID, Name;
        public List<String> Members = new ArrayList<>(), Checked = new ArrayList<>();
    }

    public static class Follow {
        public String Viewer, Target, Color;
        public boolean IsChecked;
    }

    /** The body of the edit calls (WorkEditRequest) and of the sharing calls. */
    static class Edit {
        String GUID, WorkID, CalendarID, Template, Color, Title, AllDay, StartDate, EndDate, ParentTask, ResourceKey, ResourceName, Body;
        List<String> AttendanceUser, ShareUser, NewFileList, DeleteFileList;
        int AttendanceUserPermmistion, ShareUserPermmistion;
        List<Map<String, String>> TargetUsers;
        List<Map<String, Object>> TargetIDS;
    }

    static class Seed {
        List<Item> items;
        Map<String, List<Map<String, String>>> palettes;
        List<Map<String, String>> templates;
        List<Calendar> calendars;
        List<Follow> follows;
    }

    static final String P = "/nmobile/Work/";
    static final String[][] MENUS = {{"Schedule", "일정", "S"}, {"Task", "업무", "T"}, {"Report", "업무일지", "R"}, {"Plan", "업무계획", "P"}};

    static List<Item> items;
    static Map<String, List<Map<String, String>>> palettes;
    static List<Map<String, String>> templates;
    static List<Calendar> calendars;
    static List<Follow> follows;
    /** Files uploaded under a GUID, by the name the app sent, until an edit attaches them. */
    static Map<String, Map<String, StoredFile>> uploads;
    static int next;

    static void init() {
        StubServer.onLoad(() -> {
            Seed seed = StubServer.seed("work.json", Seed.class);
            items = seed.items;
            palettes = seed.palettes;
            templates = seed.templates;
            calendars = seed.calendars;
            follows = seed.follows;
            uploads = new HashMap<>();
            next = 100;
            for (Item i : items) {
                i.GUID = StubServer.newKey();
                i.files = new ArrayList<>();
                for (String name : i.Files) {
                    i.files.add(Directory.store(name, ("stub file " + name).getBytes(), false));
                }
                if (i.Created == null) {
                    i.Created = i.Start;
                }
                if (i.Start == null) {
                    i.Start = i.End = i.Created;
                }
                i.AllDay |= !i.WorkType.equals("S");
                i.Template = i.Template.isEmpty() ? i.CreateUser : i.Template;
            }
        });

        StubServer.auth(P + "WorkMenu", r -> {
            User u = r.user();
            LocalDate from = day(r.p("WorkSDate")), to = day(r.p("WorkEDate"));
            List<Object> menus = new ArrayList<>();
            for (String[] m : MENUS) {
                int count = 0;
                for (Item i : items) {
                    if (i.WorkType.equals(m[2]) && level(i, u, false) <= 5 && ("ST".contains(m[2])
                            ? overlaps(i, from, to) : !is(i.CreateUser, u) && !i.ReadBy.contains(u.EmailAddress))) {
                        count++;
                    }
                }
                menus.add(map("MenuKey", m[0], "MenuName", m[1], "MenuCount", count));
            }
            return map("Menus", menus);
        });
        StubServer.auth(P + "WorkCalendarList", r -> list(r, "ST", true));
        StubServer.auth(P + "WorkList", r -> list(r, "ST", true));
        StubServer.auth(P + "WorkTaskList", r -> list(r, "T", false));
        StubServer.auth(P + "WorkReportList", r -> list(r, "R", false));
        StubServer.auth(P + "WorkPlanList", r -> list(r, "P", false));

        for (String[] m : MENUS) {
            String type = m[2];
            StubServer.auth(P + "Work" + m[0] + "View", r -> {
                Item i = find(r.s("WorkID"), type);
                if (level(i, r.user(), false) > 5) {
                    throw new Fail(0, "열람 권한이 없습니다.");
                }
                if (!i.ReadBy.contains(r.user().EmailAddress)) {
                    i.ReadBy.add(r.user().EmailAddress);
                }
                return view(i, level(i, r.user(), false) == 1);
            });
            StubServer.auth(P + "Work" + m[0] + "WriteOpen", r -> {
                String id = r.s("WorkID");
                if (id.isEmpty() || id.equals("null")) {
                    Item n = new Item();
                    n.WorkType = type;
                    n.GUID = StubServer.newKey();
                    n.Template = type.equals("S") && r.s("Template").isEmpty() ? r.user().EmailAddress : r.s("Template");
                    n.Title = "";
                    n.CreateUser = r.user().EmailAddress;
                    return view(n, true);
                }
                return view(managed(find(id, type), r.user()), true);
            });
            StubServer.auth(P + "Work" + m[0] + "Edit", r -> edit(r, type));
        }

        StubServer.auth(P + "WorkDelete", r -> {
            Item i = managed(find(r.s("WorkID"), String.valueOf("?STRP".charAt(Math.max(0, Math.min(4, r.i("Type", 0)))))), r.user());
            release(i);
            items.remove(i);
            return StubServer.VOID;
        });

        StubServer.auth(P + "WorkColor", r -> palettes.getOrDefault(r.s("Type"), new ArrayList<>()));

        StubServer.auth(P + "WorkTemplateListLite", r -> {
            List<Object> list = new ArrayList<>();
            for (Map<String, String> t : templates) {
                if (t.get("Type").equals(r.s("Type"))) {
                    list.add(map("Key", t.get("Key"), "DisplayName", t.get("DisplayName")));
                }
            }
            return list;
        });

        StubServer.auth(P + "fileupload", r -> {
            Map<String, StoredFile> staged = uploads.computeIfAbsent(r.s("GUID"), k -> new LinkedHashMap<>());
            for (Map.Entry<String, StubServer.Part> f : r.files) {
                staged.put(f.getValue().fileName, Directory.store(f.getValue().fileName, f.getValue().bytes, false));
            }
            return StubServer.VOID;
        });

        StubServer.auth(P + "WorkShareUser", r -> {
            List<Object> list = new ArrayList<>();
            for (Follow f : follows) {
                if (f.Viewer.equals(r.user().EmailAddress)) {
                    list.add(map("Color", f.Color, "UserName", Directory.byEmail(f.Target).DisplayName, "EmailAddress", f.Target, "IsChecked", f.IsChecked));
                }
            }
            return list;
        });
        StubServer.auth(P + "WorkAddShareUser", r -> {
            User u = r.user();
            List<User> add = new ArrayList<>();
            for (Map<String, String> t : r.body(Edit.class).TargetUsers) {
                User target = Directory.byEmail(t.get("EmailAddress"));
                if (target == null) {
                    throw new Fail(0, "사용자를 찾을 수 없습니다: " + t.get("EmailAddress"));
                }
                if (target != u && follow(u, target.EmailAddress) == null && !add.contains(target)) {
                    add.add(target);
                }
            }
            List<Map<String, String>> colours = palettes.get("1");
            for (User target : add) {
                Follow f = new Follow();
                f.Viewer = u.EmailAddress;
                f.Target = target.EmailAddress;
                f.Color = colours.get((int) follows.stream().filter(x -> x.Viewer.equals(u.EmailAddress)).count() % colours.size()).get("Value");
                f.IsChecked = true;
                follows.add(f);
            }
            return StubServer.VOID;
        });
        StubServer.auth(P + "WorkDelShareUser", r -> {
            if (!follows.remove(follow(r.user(), r.s("EmailAddress")))) {
                throw new Fail(0, "공유 사용자 목록에 없는 사용자입니다.");
            }
            return StubServer.VOID;
        });
        StubServer.auth(P + "WorkShareUserCheck", r -> {
            for (Map<String, String> t : r.body(Edit.class).TargetUsers) {
                Follow f = follow(r.user(), t.get("EmailAddress"));
                if (f != null) {
                    f.IsChecked = "1".equals(t.get("IsChecked"));
                }
            }
            return StubServer.VOID;
        });

        StubServer.auth(P + "WorkShareCalendar", r -> {
            List<Object> list = new ArrayList<>();
            for (Calendar c : calendars) {
                if (any(c.Members, r.user())) {
                    list.add(map("ID", c.ID, "Name", c.Name, "IsChecked", c.Checked.contains(r.user().EmailAddress)));
                }
            }
            return list;
        });
        StubServer.auth(P + "WorkShareCalendarCheck", r -> {
            String me = r.user().EmailAddress;
            for (Map<String, Object> t : r.body(Edit.class).TargetIDS) {
                Calendar c = calendar((String) t.get("CalendarID"));
                if (c != null && any(c.Members, r.user())) {
                    c.Checked.remove(me);
                    if (Boolean.TRUE.equals(t.get("IsChecked"))) {
                        c.Checked.add(me);
                    }
                }
            }
            return StubServer.VOID;
        });

        StubServer.auth("/nmobile/page/NewWorkBody.aspx", r -> StubServer.Raw.html(page(r, false)));
        StubServer.auth("/nmobile/page/NewWorkBodyWrite.aspx", r -> StubServer.Raw.html(page(r, true)));
    }

    /** The lists: the month grid and the search panel (grid) or the task, report and plan lists. */
    static Object list(Req r, String types, boolean grid) {
        User u = r.user();
        LocalDate from = day(r.p("WorkSDate")), to = day(r.p("WorkEDate"));
        String search = r.s("SearchValue");
        List<Item> found = new ArrayList<>();
        for (Item i : items) {
            int level = level(i, u, grid);
            if (types.contains(i.WorkType) && level < (grid ? 99 : 6) && overlaps(i, from, to)
                    && (search.isEmpty() || level < 6 && matches(i, r.s("SearchType"), search))) {
                found.add(i);
            }
        }
        found.sort(grid ? Comparator.comparing((Item i) -> i.Start) : Comparator.comparing((Item i) -> i.Created).reversed());
        List<Object> rows = new ArrayList<>();
        for (Item i : StubServer.page(found, r.i("PageSize", 20), r.i("PageNumber", 1))) {
            User c = Directory.byEmail(i.CreateUser);
            int level = level(i, u, grid);
            rows.add(map("WorkID", i.WorkID, "Template", i.Template, "TemplateName", templateName(i.Template), "WorkType", i.WorkType,
                    "Title", i.Title, "StartDate", i.Start, "EndDate", i.End, "AllDayEvent", i.AllDay, "Color", i.Color,
                    "Manager", level == 1, "MemberLevel", level, "Read", i.ReadBy.contains(u.EmailAddress), "IsAttach", !i.files.isEmpty(),
                    "ParentWorkID", i.ParentTask, "RegUserName", c.DisplayName, "RegEmailAddress", c.EmailAddress));
        }
        return map("Items", rows, "Count", found.size());
    }

    static Object view(Item i, boolean manager) {
        List<Object> files = new ArrayList<>();
        for (StoredFile f : i.files) {
            files.add(Directory.attachment(f));
        }
        Calendar cal = calendar(i.CalendarID);
        Item parent = item(i.ParentTask);
        return map("WorkID", i.WorkID == null ? "" : i.WorkID, "GUID", i.GUID, "Template", i.Template, "TemplateName", templateName(i.Template),
                "Title", i.Title, "StartDate", i.Start, "EndDate", i.End, "AllDay", i.AllDay, "Color", i.Color,
                "BodyUrl", "https://ep.portal.example/nmobile/page/NewWorkBody.aspx?WorkID=" + i.WorkID,
                "CreateUser", person(i.CreateUser),
                "Calencars", cal == null ? new ArrayList<>() : java.util.Collections.singletonList(map("Key", cal.ID, "DisplayName", cal.Name)),
                "AttendanceUser", people(i.Attendees), "AttendanceUserPermmistion", i.AttendeeLevel,
                "ShareUser", people(i.ShareUsers), "ShareUserPermmistion", i.ShareLevel,
                "ParentTask", parent == null ? null : map("Key", parent.WorkID, "DisplayName", parent.Title),
                "Resource", i.ResourceKey.isEmpty() ? null : map("Key", i.ResourceKey, "DisplayName", i.ResourceName),
                "Attachments", files, "IsManager", manager);
    }

    /** Creates (WorkID "") or updates an item; the creator alone may update it. */
    static Object edit(Req r, String type) throws Fail {
        User u = r.user();
        Edit e = r.body(Edit.class);
        boolean isNew = e.WorkID == null || e.WorkID.isEmpty();
        Item i = isNew ? new Item() : managed(find(e.WorkID, type), u);
        if (e.Title == null || e.Title.trim().isEmpty()) {
            throw new Fail(0, "제목을 입력하세요.");
        }
        LocalDateTime start = StubServer.parseTime(e.StartDate), end = StubServer.parseTime(e.EndDate);
        if (start != null && end != null && end.isBefore(start)) {
            throw new Fail(0, "종료 일시가 시작 일시보다 앞설 수 없습니다.");
        }
        String calendarId = isNew ? (e.CalendarID == null ? "" : e.CalendarID) : i.CalendarID;
        if (isNew && !calendarId.isEmpty() && (calendar(calendarId) == null || !any(calendar(calendarId).Members, u))) {
            throw new Fail(0, "이 캘린더에는 일정을 등록할 수 없습니다.");
        }
        if (isNew) {
            i.WorkType = type;
            i.CreateUser = u.EmailAddress;
            i.Created = LocalDateTime.now().withNano(0);
            i.GUID = e.GUID;
        }
        book(i, e, u, start, end);
        i.CalendarID = calendarId;
        i.Template = e.Template == null ? i.Template : e.Template;
        i.Color = e.Color == null ? "" : e.Color;
        i.Title = e.Title.trim();
        i.AllDay = "1".equals(e.AllDay);
        i.Start = start == null ? i.Created : start;
        i.End = end == null ? i.Created : end;
        i.Attendees = e.AttendanceUser == null ? new ArrayList<>() : e.AttendanceUser;
        i.AttendeeLevel = e.AttendanceUserPermmistion;
        i.ShareUsers = e.ShareUser == null ? new ArrayList<>() : e.ShareUser;
        i.ShareLevel = e.ShareUserPermmistion;
        i.ParentTask = e.ParentTask == null ? "" : e.ParentTask;
        i.ResourceKey = e.ResourceKey == null ? "" : e.ResourceKey;
        i.ResourceName = i.ResourceKey.isEmpty() ? "" : e.ResourceName;
        i.Body = decode(e.Body);
        Map<String, StoredFile> staged = uploads.getOrDefault(e.GUID, new HashMap<>());
        for (String name : e.NewFileList == null ? new ArrayList<String>() : e.NewFileList) {
            if (staged.containsKey(name)) {
                i.files.add(staged.remove(name));
            }
        }
        for (String name : e.DeleteFileList == null ? new ArrayList<String>() : e.DeleteFileList) {
            i.files.removeIf(f -> f.name.equals(name));
        }
        if (isNew) {
            i.WorkID = type + next++;
            items.add(i);
        }
        return StubServer.VOID;
    }

    /**
     * A schedule's resource: books the one the edit names for its period (an all-day period to the
     * end of its last day) in place of the item's booking; an overlap is refused with Code 0 and
     * leaves the item's booking as it was.
     */
    static void book(Item i, Edit e, User owner, LocalDateTime start, LocalDateTime end) throws Fail {
        String code = e.ResourceKey == null ? "" : e.ResourceKey;
        boolean allDay = "1".equals(e.AllDay);
        if (code.equals(i.ResourceKey) && java.util.Objects.equals(start, i.Start) && java.util.Objects.equals(end, i.End) && allDay == i.AllDay) {
            return;
        }
        release(i);
        try {
            i.ReservationSeq = code.isEmpty() ? null : Resource.book(owner, code, start, allDay ? end.plusDays(1) : end, e.Title.trim());
        } catch (Fail f) {
            if (!i.ResourceKey.isEmpty()) {
                i.ReservationSeq = Resource.book(owner, i.ResourceKey, i.Start, i.AllDay ? i.End.plusDays(1) : i.End, i.Title);
            }
            throw f;
        }
    }

    /** "Add to my schedule" of a reservation: a schedule in the owner's calendar that holds it. */
    static void reserved(User owner, Resource.Reservation v, String resourceName) {
        Item i = new Item();
        i.WorkID = "S" + next++;
        i.WorkType = "S";
        i.Template = owner.EmailAddress;
        i.GUID = StubServer.newKey();
        i.CreateUser = owner.EmailAddress;
        i.Created = LocalDateTime.now().withNano(0);
        i.Title = v.Purpose;
        i.Start = v.Start;
        i.End = v.End;
        i.Attendees = concat(v.Mandatory, v.Optional);
        i.ResourceKey = v.Resource_code;
        i.ResourceName = resourceName;
        i.ReservationSeq = v.SEQ;
        items.add(i);
    }

    static void release(Item i) {
        if (i.ReservationSeq != null) {
            Resource.cancel(i.ReservationSeq);
            i.ReservationSeq = null;
        }
    }

    /** The body pages; the write page's WebSave navigates to appfunc://<encoded body>. */
    static String page(Req r, boolean write) {
        Item i = item(r.s("WorkID"));
        String body = i == null || level(i, r.user(), false) > 5 ? "" : i.Body;
        String head = "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'></head><body style='margin:4px'>";
        if (!write) {
            return head + body + "</body></html>";
        }
        return head + "<div id='body' contenteditable='true' style='min-height:6em;border:1px solid #ccc'>" + body + "</div>"
                + "<script>function WebSave(){location.href='appfunc://'+encodeURIComponent(document.getElementById('body').innerHTML);}</script></body></html>";
    }

    /** The user's level on the item (99: not seen); in the grid also by checked calendars and followed users. */
    static int level(Item i, User u, boolean grid) {
        int level = 99;
        if (is(i.CreateUser, u)) {
            level = 1;
        }
        if (any(i.Attendees, u)) {
            level = Math.min(level, i.AttendeeLevel);
        }
        if (any(i.ShareUsers, u)) {
            level = Math.min(level, i.ShareLevel);
        }
        Calendar c = calendar(i.CalendarID);
        if (c != null && any(c.Members, u) && (!grid || c.Checked.contains(u.EmailAddress))) {
            level = Math.min(level, 4);
        }
        Follow f = grid ? follow(u, i.CreateUser) : null;
        if (f != null && f.IsChecked) {
            level = Math.min(level, 9);
        }
        return level;
    }

    /** True if the address is the user's, or a department address of one of the user's posts. */
    static boolean is(String address, User u) {
        if (address == null) {
            return false;
        }
        if (address.equalsIgnoreCase(u.EmailAddress) || address.equalsIgnoreCase(u.EmailAlias)) {
            return true;
        }
        Directory.Dept d = Directory.deptByAddress(address);
        return d != null && Directory.members(d.DeptCode).contains(u);
    }

    static boolean any(List<String> addresses, User u) {
        for (String a : addresses) {
            if (is(a, u)) {
                return true;
            }
        }
        return false;
    }

    static boolean overlaps(Item i, LocalDate from, LocalDate to) {
        return (to == null || !i.Start.toLocalDate().isAfter(to)) && (from == null || !i.End.toLocalDate().isBefore(from));
    }

    static boolean matches(Item i, String type, String value) {
        User c = Directory.byEmail(i.CreateUser);
        String body = i.Body.replaceAll("<[^>]*>", " "), sender = c.DisplayName + " " + c.EmailAddress;
        switch (type) {
            case "Title":
                return StubServer.contains(i.Title, value);
            case "Body":
                return StubServer.contains(body, value);
            case "TitleBody":
                return StubServer.contains(i.Title, value) || StubServer.contains(body, value);
            case "Sender":
                return StubServer.contains(sender, value);
            default:
                return StubServer.contains(i.Title, value) || StubServer.contains(body, value) || StubServer.contains(sender, value);
        }
    }

    static Item find(String workId, String type) throws Fail {
        Item i = item(workId);
        if (i == null || !i.WorkType.equals(type)) {
            throw new Fail(0, "항목을 찾을 수 없습니다.");
        }
        return i;
    }

    static Item managed(Item i, User u) throws Fail {
        if (!is(i.CreateUser, u)) {
            throw new Fail(0, "작성자만 수정하거나 삭제할 수 있습니다.");
        }
        return i;
    }

    static Item item(String workId) {
        for (Item i : items) {
            if (i.WorkID.equals(workId)) {
                return i;
            }
        }
        return null;
    }

    static Calendar calendar(String id) {
        for (Calendar c : calendars) {
            if (c.ID.equals(id)) {
                return c;
            }
        }
        return null;
    }

    static Follow follow(User viewer, String target) {
        for (Follow f : follows) {
            if (f.Viewer.equals(viewer.EmailAddress) && f.Target.equalsIgnoreCase(target)) {
                return f;
            }
        }
        return null;
    }

    static String templateName(String key) {
        for (Map<String, String> t : templates) {
            if (t.get("Key").equals(key)) {
                return t.get("DisplayName");
            }
        }
        return "";
    }

    static Map<String, Object> person(String address) {
        return map("Key", address, "DisplayName", Directory.displayName(address));
    }

    static List<Object> people(List<String> addresses) {
        List<Object> list = new ArrayList<>();
        for (String a : addresses) {
            list.add(person(a));
        }
        return list;
    }

    static LocalDate day(String value) {
        LocalDateTime t = StubServer.parseTime(value);
        return t == null ? null : t.toLocalDate();
    }

    /** The body as the write page put it into the appfunc:// address (encodeURIComponent). */
    static String decode(String body) {
        try {
            return body == null ? "" : URLDecoder.decode(body.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return body;
        }
    }
}
