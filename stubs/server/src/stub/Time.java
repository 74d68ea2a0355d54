/*
 * Part of the stub groupware server (see StubServer): attendance time. One record (start, end) per
 * user and day; overtime is what a day has beyond 9 hours, summed over the day's week (Monday to
 * Sunday) and month. Days up to the closing day are locked. Seed: data/time.json.
 */
package stub;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.StubServer.Fail;

public class Time {

    static class Record {
        String UserKey;
        LocalDateTime Start, End;
    }

    static class Seed {
        LocalDateTime closed;
        List<Record> records;
    }

    static LocalDate closed;
    static List<Record> records;

    static void init() {
        StubServer.onLoad(() -> {
            Seed seed = StubServer.seed("time.json", Seed.class);
            closed = seed.closed.toLocalDate();
            records = new ArrayList<>(seed.records);
        });

        StubServer.auth("/nmobile/TimeManager/TimeGet", r -> {
            LocalDate day = LocalDate.parse(r.s("Date"));
            Record rec = record(r.user().UserKey, day);
            LocalDate monday = day.with(DayOfWeek.MONDAY);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("Date", StubServer.fmt(day.atStartOfDay()));
            m.put("StartTime", rec == null ? "09:00" : rec.Start.toLocalTime().toString());
            m.put("EndTime", rec == null ? "18:00" : rec.End.toLocalTime().toString());
            m.put("AMCheck", false);
            m.put("PMCheck", false);
            m.put("OTWeek", overtime(r.user().UserKey, monday, monday.plusDays(6)));
            m.put("OTMonth", overtime(r.user().UserKey, day.withDayOfMonth(1), day.withDayOfMonth(day.lengthOfMonth())));
            m.put("UseButton", day.isAfter(closed));
            return m;
        });

        StubServer.auth("/nmobile/TimeManager/TimeSet", r -> {
            LocalDate day = LocalDate.parse(r.s("Date"));
            LocalTime start = LocalTime.parse(r.s("StartTime"));
            LocalTime end = LocalTime.parse(r.s("EndTime"));
            if (!day.isAfter(closed)) {
                throw new Fail(-1, "마감된 기간은 수정할 수 없습니다.");
            }
            if (day.isAfter(LocalDate.now())) {
                throw new Fail(-1, "미래 날짜의 근태는 입력할 수 없습니다.");
            }
            if (!end.isAfter(start)) {
                throw new Fail(-1, "퇴근 시간은 출근 시간보다 늦어야 합니다.");
            }
            if (start.getMinute() % 15 != 0 || end.getMinute() % 15 != 0) {
                throw new Fail(-1, "시간은 15분 단위로 입력하세요.");
            }
            Record rec = record(r.user().UserKey, day);
            if (rec == null) {
                rec = new Record();
                rec.UserKey = r.user().UserKey;
                records.add(rec);
            }
            rec.Start = day.atTime(start);
            rec.End = day.atTime(end);
            return StubServer.VOID;
        });
    }

    static Record record(String userKey, LocalDate day) {
        for (Record rec : records) {
            if (rec.UserKey.equals(userKey) && rec.Start.toLocalDate().equals(day)) {
                return rec;
            }
        }
        return null;
    }

    /** Hours beyond 9 a day, summed over the days from..to. */
    static double overtime(String userKey, LocalDate from, LocalDate to) {
        long minutes = 0;
        for (Record rec : records) {
            LocalDate day = rec.Start.toLocalDate();
            if (rec.UserKey.equals(userKey) && !day.isBefore(from) && !day.isAfter(to)) {
                minutes += Math.max(0, Duration.between(rec.Start, rec.End).toMinutes() - 9 * 60);
            }
        }
        return minutes / 60.0;
    }
}
