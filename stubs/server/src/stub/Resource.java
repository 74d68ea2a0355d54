/*
 * Part of the stub groupware server (see StubServer): resource booking. Areas, resources with the
 * form fields of their kind, reservations and their states, files uploaded under a FilePathKey.
 * Seed: data/resource.json. book/cancel are also used by the work schedules.
 */
package stub;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.Directory.User;
import stub.StubServer.Fail;
import stub.StubServer.Req;

import static stub.StubServer.concat;

public class Resource {

    public static class Area {
        public String Value, DisplayName;
        public List<String> Companies;
    }

    public static class Field {
        public String FiledName, FiledValue;
        public boolean FiledView = true;
    }

    public static class Kind {
        public List<Field> write, view;
    }

    public static class Item {
        public String Resource_code, AreaCode, Resource_name, Kind;
        public int Attender_limit;
        public boolean Approval;
    }

    /** State: 0 awaiting approval, 1 reserved, 2 in use, 3 finished, -2 cancelled. */
    public static class Reservation {
        public String SEQ, Resource_code, Owner, Phone = "", Schedule = "0", Rtype, Purpose = "", Attendees = "", Comment = "";
        public LocalDateTime Start, End;
        public int State, Attendance;
        public List<String> Mandatory = new ArrayList<>(), Optional = new ArrayList<>(), Files = new ArrayList<>();
    }

    static class Seed {
        List<Area> areas;
        Map<String, Kind> kinds;
        List<Item> resources;
        List<Reservation> reservations;
    }

    static final String[] RTYPES = {"", "사내회의", "외부회의", "교육", "기타"};
    static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    public static List<Area> areas;
    public static Map<String, Kind> kinds;
    public static List<Item> items;
    public static List<Reservation> reservations;
    static Map<String, List<String>> uploads;
    static int nextSeq;

    static void init() {
        StubServer.onLoad(() -> {
            Seed seed = StubServer.seed("resource.json", Seed.class);
            areas = seed.areas;
            kinds = seed.kinds;
            items = seed.resources;
            reservations = seed.reservations;
            uploads = new HashMap<>();
            nextSeq = 1001 + reservations.size();
        });

        StubServer.auth("/nmobile/Resource/Areas", r -> {
            String comp = Directory.post(r.user()).CompCode;
            List<Map<String, Object>> list = new ArrayList<>();
            for (Area a : areas) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("Value", a.Value);
                m.put("DisplayName", a.DisplayName);
                m.put("MyArea", a.Companies.contains(comp));
                list.add(a.Companies.contains(comp) ? 0 : list.size(), m);
            }
            return list;
        });

        StubServer.auth("/nmobile/Resource/ResourceFindPossible", r -> {
            LocalDateTime start = StubServer.parseTime(r.p("StartdateTime"));
            LocalDateTime end = until(r.p("EnddateTime"));
            if (start == null || end == null || !end.isAfter(start)) {
                throw new Fail(-1, "예약 시간이 올바르지 않습니다.");
            }
            List<Map<String, Object>> list = new ArrayList<>();
            for (Item i : items) {
                if ((r.s("AreaCode").isEmpty() || i.AreaCode.equals(r.s("AreaCode"))) && overlap(i.Resource_code, start, end) == null) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("Resource_code", i.Resource_code);
                    m.put("Resource_name", i.Resource_name);
                    m.put("Attender_limit", i.Attender_limit);
                    m.put("resource_kind_name", i.Kind);
                    list.add(m);
                }
            }
            return list;
        });

        StubServer.auth("/nmobile/Resource/ResourceWriteReservationFiled", r -> {
            Item item = item(r.s("ResourceCode"));
            List<Field> list = new ArrayList<>();
            for (Field f : kinds.get(item.Kind).write) {
                Field copy = new Field();
                copy.FiledName = f.FiledName;
                copy.FiledView = f.FiledView;
                copy.FiledValue = f.FiledName.equals("참석인원수") ? String.valueOf(item.Attender_limit)
                        : f.FiledName.equals("비상연락처") ? r.user().MobilePhone : f.FiledValue;
                list.add(copy);
            }
            return list;
        });

        StubServer.auth("/nmobile/Resource/fileupload", r -> {
            if (r.s("FilePathKey").isEmpty() || r.files.isEmpty()) {
                throw new Fail(-1, "파일이 없습니다.");
            }
            StubServer.Part part = r.files.get(0).getValue();
            uploads.computeIfAbsent(r.s("FilePathKey"), k -> new ArrayList<>()).add(Directory.store(part.fileName, part.bytes, false).id);
            return StubServer.VOID;
        });

        StubServer.auth("/nmobile/Resource/ResourceWriteReservation", r -> {
            Item item = item(r.s("ResourceCode"));
            LocalDateTime start = StubServer.parseTime(r.p("StartTime"));
            if (start == null || !start.isAfter(LocalDateTime.now())) {
                throw new Fail(0, "지난 시간은 예약할 수 없습니다.");
            }
            if (r.i("Attendance", 0) > item.Attender_limit) {
                throw new Fail(0, "참석인원이 " + item.Attender_limit + "명을 넘습니다.");
            }
            Reservation v = reservation(book(r.user(), item.Resource_code, start, StubServer.parseTime(r.p("EndTime")), r.s("Purpose")));
            v.Attendance = r.i("Attendance", 0);
            v.Phone = r.s("Phone");
            v.Schedule = r.s("Schedule");
            v.Mandatory = emails(r.s("MandatoryUser"));
            v.Optional = emails(r.s("SelectUser"));
            v.Rtype = r.p("Rtype");
            v.Attendees = r.s("Attendees");
            v.Comment = r.s("Comment");
            List<String> files = uploads.remove(r.s("FilePathKey"));
            if (files != null) {
                v.Files = files;
            }
            if ("1".equals(v.Schedule)) {
                Work.reserved(r.user(), v, item.Resource_name);
            }
            return StubServer.VOID;
        });

        StubServer.auth("/nmobile/Resource/ResourceMyReservation", r -> {
            User me = r.user();
            LocalDateTime from = StubServer.parseTime(r.p("StartdateTime"));
            LocalDateTime to = until(r.p("EnddateTime"));
            String search = r.s("SearchText");
            List<Reservation> found = new ArrayList<>();
            for (Reservation v : reservations) {
                User owner = Directory.byKey(v.Owner);
                String text = r.s("SearchFiled").equals("2") ? v.Comment : r.s("SearchFiled").equals("1") ? v.Purpose : owner.DisplayName;
                if (v.State != -2 && sees(me, v) && (from == null || v.End.isAfter(from)) && (to == null || v.Start.isBefore(to))
                        && StubServer.contains(text, search)) {
                    found.add(v);
                }
            }
            found.sort(Comparator.comparing((Reservation v) -> v.Start));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Reservation v : StubServer.page(found, r.i("PageSize", 20), r.i("PageNumber", 1))) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("SEQ", v.SEQ);
                m.put("Title", v.Purpose);
                m.put("Owner", Directory.byKey(v.Owner).DisplayName);
                m.put("Resource_Name", item(v.Resource_code).Resource_name);
                m.put("STARTTime", StubServer.fmt(v.Start));
                m.put("ENDTime", StubServer.fmt(v.End));
                m.put("State", v.State);
                m.put("TotalCount", found.size());
                buttons(m, me, v);
                list.add(m);
            }
            return list;
        });

        StubServer.auth("/nmobile/Resource/ResourceReservation", r -> {
            Reservation v = visible(r);
            User owner = Directory.byKey(v.Owner);
            Item item = item(v.Resource_code);
            List<Map<String, String>> users = new ArrayList<>();
            for (String email : concat(v.Mandatory, v.Optional)) {
                User u = Directory.byEmail(email);
                Map<String, String> a = new LinkedHashMap<>();
                a.put("DisplayName", u == null ? email : u.DisplayName);
                a.put("EMailAddress", email);
                users.add(a);
            }
            List<Map<String, Object>> files = new ArrayList<>();
            for (String id : v.Files) {
                files.add(Directory.attachment(Directory.files.get(id)));
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("SEQ", v.SEQ);
            m.put("Title", v.Purpose);
            m.put("OwnerDisplayName", owner.DisplayName);
            m.put("OwnerEmailAddress", owner.EmailAddress);
            m.put("RESOURCE_NAME", item.Resource_name);
            m.put("Img", StubServer.PORTAL + "/nmobile/Resource/Image?code=" + item.Resource_code);
            m.put("Users", users);
            m.put("ReservationType", v.Rtype != null && v.Rtype.matches("[1-4]") ? RTYPES[Integer.parseInt(v.Rtype)] : "");
            m.put("ReservationTime", v.Start.format(SHOWN) + " ~ " + v.End.format(v.End.toLocalDate().equals(v.Start.toLocalDate()) ? DateTimeFormatter.ofPattern("HH:mm") : SHOWN));
            m.put("UserCount", v.Attendance);
            m.put("Phone", owner.LocationPhone);
            m.put("MobilePhone", v.Phone);
            m.put("Comp", v.Attendees);
            m.put("CONTENTS", v.Comment);
            m.put("Files", files);
            m.put("State", v.State);
            m.put("IsOwner", v.Owner.equals(r.user().UserKey));
            buttons(m, r.user(), v);
            return m;
        });

        StubServer.auth("/nmobile/Resource/ResourceViewReservationFiled", r -> kinds.get(item(visible(r).Resource_code).Kind).view);

        StubServer.auth("/nmobile/Resource/ResourceReservationState", r -> {
            Reservation v = visible(r);
            int state = r.i("State", 0);
            Map<String, Object> allowed = buttons(new HashMap<>(), r.user(), v);
            if (!(state == -2 && (boolean) allowed.get("ViewCancelBt") || state == 2 && (boolean) allowed.get("ViewStartBt")
                    || state == 3 && (boolean) allowed.get("ViewEndBt"))) {
                throw new Fail(0, "이 예약의 상태를 바꿀 수 없습니다.");
            }
            v.State = state;
            return StubServer.VOID;
        });

        StubServer.open("/nmobile/Resource/Image", r -> new StubServer.Raw(200, "image/png",
                Directory.square(new java.awt.Color(r.s("code").hashCode() & 0xffffff))));
    }

    /**
     * Books a resource for the owner (state 1, or 0 when the resource needs approval); returns the
     * reservation's SEQ. Refused when it overlaps an active reservation of the resource.
     */
    public static String book(User owner, String resourceCode, LocalDateTime start, LocalDateTime end, String title) throws Fail {
        Item item = item(resourceCode);
        if (start == null || end == null || !end.isAfter(start)) {
            throw new Fail(-1, "예약 시간이 올바르지 않습니다.");
        }
        Reservation other = overlap(resourceCode, start, end);
        if (other != null) {
            throw new Fail(0, item.Resource_name + "은(는) " + other.Start.format(SHOWN) + " ~ " + other.End.format(SHOWN) + "에 이미 예약되어 있습니다.");
        }
        Reservation v = new Reservation();
        v.SEQ = String.valueOf(nextSeq++);
        v.Resource_code = resourceCode;
        v.Owner = owner.UserKey;
        v.Start = start;
        v.End = end;
        v.State = item.Approval ? 0 : 1;
        v.Purpose = title == null ? "" : title;
        reservations.add(v);
        return v.SEQ;
    }

    /** Cancels a reservation (a schedule that held it was removed or changed). */
    public static void cancel(String seq) {
        Reservation v = reservation(seq);
        if (v != null) {
            v.State = -2;
        }
    }

    public static Item item(String code) throws Fail {
        for (Item i : items) {
            if (i.Resource_code.equals(code)) {
                return i;
            }
        }
        throw new Fail(0, "자원을 찾을 수 없습니다.");
    }

    public static Reservation reservation(String seq) {
        for (Reservation v : reservations) {
            if (v.SEQ.equals(seq)) {
                return v;
            }
        }
        return null;
    }

    /** An active reservation (awaiting approval, reserved, in use) of the resource overlapping [start, end). */
    static Reservation overlap(String code, LocalDateTime start, LocalDateTime end) {
        for (Reservation v : reservations) {
            if (v.Resource_code.equals(code) && v.State >= 0 && v.State <= 2 && v.Start.isBefore(end) && start.isBefore(v.End)) {
                return v;
            }
        }
        return null;
    }

    /** An end bound: a day alone ("yyyy-MM-dd") counts up to the end of that day. */
    static LocalDateTime until(String value) {
        LocalDateTime t = StubServer.parseTime(value);
        return t != null && value.trim().length() == 10 ? t.plusDays(1) : t;
    }

    static boolean sees(User me, Reservation v) {
        return v.Owner.equals(me.UserKey) || concat(v.Mandatory, v.Optional).stream().anyMatch(e -> e.equalsIgnoreCase(me.EmailAddress));
    }

    static Reservation visible(Req r) throws Fail {
        Reservation v = reservation(r.s("Seq"));
        if (v == null || v.State == -2 || !sees(r.user(), v)) {
            throw new Fail(0, "예약을 찾을 수 없습니다.");
        }
        return v;
    }

    /** The owner's buttons: cancel before use, start from 10 minutes before the start until the end, end while in use. */
    static Map<String, Object> buttons(Map<String, Object> m, User me, Reservation v) {
        boolean owner = v.Owner.equals(me.UserKey);
        LocalDateTime now = LocalDateTime.now();
        m.put("ViewStartBt", owner && v.State == 1 && !now.isBefore(v.Start.minusMinutes(10)) && now.isBefore(v.End));
        m.put("ViewEndBt", owner && v.State == 2);
        m.put("ViewCancelBt", owner && (v.State == 0 || v.State == 1));
        return m;
    }

    static List<String> emails(String joined) {
        List<String> list = new ArrayList<>();
        for (String e : joined.split(";")) {
            if (!e.trim().isEmpty()) {
                list.add(e.trim());
            }
        }
        return list;
    }
}
