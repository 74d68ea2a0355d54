/*
 * Part of the stub groupware server (see StubServer): the mail service. Every user has the folders
 * of the seed's folder list; each mail is one copy in one user's folder. Sending puts a copy in the
 * sender's Sent Items and an unread one in each internal recipient's Inbox (a department address
 * reaches its members); external addresses are only recorded. Seed: data/mail.json.
 */
package stub;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import stub.Directory.Dept;
import stub.Directory.StoredFile;
import stub.Directory.User;
import stub.StubServer.Fail;
import stub.StubServer.Req;

import static stub.StubServer.concat;

public class Mail {

    static class FolderSeed {
        String key, FolderType, DisplayName, parent;
    }

    static class MailSeed {
        String owner, folder, from, subject, body, returned;
        List<String> to = new ArrayList<>(), cc = new ArrayList<>(), bcc = new ArrayList<>(), files = new ArrayList<>();
        LocalDateTime date;
        boolean read, flag;
    }

    /** count mails, "hours" apart going back from "first", senders in turn. */
    static class Series {
        String owner, folder, subject;
        List<String> from;
        LocalDateTime first;
        int count, hours;
    }

    static class Seed {
        List<FolderSeed> folders;
        List<MailSeed> mails;
        List<Series> series;
    }

    public static class Address {
        public String DisplayName, EMailAddress;

        Address(String name, String email) {
            DisplayName = name;
            EMailAddress = email;
        }
    }

    static class Folder {
        String FolderId, owner, ParentFolderId, FolderType, DisplayName;
        int SortNumber;
    }

    static class Message {
        String ItemId, owner, folderId, subject, body, returnStatus = "";
        Address from;
        List<Address> to = new ArrayList<>(), cc = new ArrayList<>(), bcc = new ArrayList<>();
        List<StoredFile> files = new ArrayList<>();
        LocalDateTime received, sent;
        boolean read, flag;
    }

    static class SendRequest {
        String MailType, MailID, Subject, Body;
        Address[] ToRecipients, CcRecipients, BccRecipients;
        String[] NewFileList, DeleteFileList;
    }

    static List<FolderSeed> folderSeeds;
    static List<Folder> folders;
    static List<Message> mails;
    /** Files uploaded for the next send, per UserKey and file name. */
    static Map<String, Map<String, StoredFile>> staged;
    static int nextId;

    static void init() {
        StubServer.onLoad(Mail::load);

        StubServer.auth("/nmobile/Mail/MailBoxs", r -> {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Folder f : folders(r.user())) {
                List<Message> in = inFolder(f);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("FolderId", f.FolderId);
                m.put("ParentFolderId", f.ParentFolderId);
                m.put("FolderType", f.FolderType);
                m.put("FolderClass", "IPF.Note");
                m.put("DisplayName", f.DisplayName);
                m.put("ChildFolderCount", folders.stream().filter(c -> c.ParentFolderId.equals(f.FolderId)).count());
                m.put("UnreadCount", in.stream().filter(x -> !x.read).count());
                m.put("TotalCount", in.size());
                m.put("SortNumber", f.SortNumber);
                result.add(m);
            }
            return result;
        });

        StubServer.auth("/nmobile/Mail/MailList", r -> {
            Folder folder = folder(r.user(), r.s("FolderID"));
            if (folder == null) {
                throw new Fail(0, "메일함을 찾을 수 없습니다.");
            }
            List<Message> list = filtered(folder, r);
            int size = r.i("PageSize", 20), number = r.i("PageNumber", 1);
            List<Map<String, Object>> items = new ArrayList<>();
            int offset = Math.max(0, (number - 1) * size);
            for (Message x : StubServer.page(list, size, number)) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("ItemId", x.ItemId);
                m.put("OffSet", offset++);
                boolean sent = "SENTITEMS".equals(folder.FolderType);
                m.put("Sender", sent ? names(x.to) : x.from.DisplayName);
                m.put("SenderEmailAddress", x.from.EMailAddress);
                m.put("DisplayTo", names(x.to));
                m.put("Subject", x.subject);
                m.put("ReceivedDateTime", StubServer.fmt(x.received));
                m.put("SentDateTime", StubServer.fmt(x.sent));
                m.put("IsRead", x.read);
                m.put("FlagStatus", x.flag);
                m.put("IsHasAttach", x.files.stream().anyMatch(f -> !f.inline));
                m.put("ReturnStatus", x.returnStatus);
                items.add(m);
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("TotalCount", list.size());
            result.put("Mails", items);
            return result;
        });

        StubServer.auth("/nmobile/Mail/Mail", r -> {
            Message x = mail(r.user(), r.s("MailId"));
            Folder folder = folder(r.user(), x.folderId);
            List<Message> list = filtered(folder, r);
            int i = list.indexOf(x);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("Subject", x.subject);
            m.put("FromName", x.from.DisplayName);
            m.put("FromEmailAddress", x.from.EMailAddress);
            m.put("ReceivedDateTime", StubServer.fmt(x.received));
            m.put("SentDateTime", StubServer.fmt(x.sent));
            m.put("OffSet", Math.max(i, 0));
            m.put("IsSentItems", "SENTITEMS".equals(folder.FolderType));
            m.put("IsRead", x.read);
            m.put("FlagStatus", x.flag);
            m.put("Body", x.body);
            User sender = Directory.byEmail(x.from.EMailAddress);
            m.put("PhotoUrl", sender == null ? "" : Directory.photoUrl(sender));
            m.put("Prev", i > 0 ? list.get(i - 1).ItemId : "");
            m.put("PrevOffSet", i > 0 ? i - 1 : 0);
            m.put("Next", i >= 0 && i + 1 < list.size() ? list.get(i + 1).ItemId : "");
            m.put("NextOffSet", i >= 0 && i + 1 < list.size() ? i + 1 : 0);
            m.put("ToRecipients", x.to);
            m.put("CcRecipients", x.cc);
            m.put("BccRecipients", x.bcc);
            m.put("ReturnStatus", x.returnStatus);
            m.put("Attachments", x.files.stream().map(Directory::attachment).collect(Collectors.toList()));
            return m;
        });

        StubServer.auth("/nmobile/Mail/MailRead", r -> {
            for (Message x : mails(r)) {
                x.read = r.b("States");
            }
            return StubServer.VOID;
        });

        StubServer.auth("/nmobile/Mail/MailFlag", r -> {
            for (Message x : mails(r)) {
                x.flag = r.b("States");
            }
            return StubServer.VOID;
        });

        // States true (sent from Deleted Items) deletes for good, false moves to Deleted Items.
        StubServer.auth("/nmobile/Mail/MailDelete", r -> {
            Folder deleted = byType(r.user(), "DELETEDITEMS");
            for (Message x : mails(r)) {
                if (r.b("States")) {
                    Mail.mails.remove(x);
                } else {
                    x.folderId = deleted.FolderId;
                }
            }
            return StubServer.VOID;
        });

        StubServer.auth("/nmobile/Mail/MailMove", r -> {
            Folder target = folder(r.user(), r.s("TargetID"));
            if (target == null) {
                throw new Fail(0, "이동할 메일함을 찾을 수 없습니다.");
            }
            for (Message x : mails(r)) {
                x.folderId = target.FolderId;
            }
            return StubServer.VOID;
        });

        StubServer.auth("/nmobile/mail/fileupload", r -> {
            if (r.files.isEmpty()) {
                throw new Fail(0, "첨부할 파일이 없습니다.");
            }
            for (Map.Entry<String, StubServer.Part> e : r.files) {
                staged.computeIfAbsent(r.user().UserKey, k -> new HashMap<>())
                        .put(e.getValue().fileName, Directory.store(e.getValue().fileName, e.getValue().bytes, false));
            }
            return StubServer.VOID;
        });

        StubServer.auth("/nmobile/mail/mailsend", r -> {
            SendRequest q = r.body(SendRequest.class);
            User me = r.user();
            List<Address> to = list(q.ToRecipients), cc = list(q.CcRecipients), bcc = list(q.BccRecipients);
            if (to.isEmpty() && cc.isEmpty() && bcc.isEmpty()) {
                throw new Fail(0, "받는 사람을 지정하세요.");
            }
            String type = q.MailType == null ? "1" : q.MailType;
            Message source = type.equals("1") ? null : mail(me, q.MailID);
            Message x = new Message();
            x.subject = q.Subject == null ? "" : q.Subject;
            x.body = html(q.Body);
            x.from = new Address(me.DisplayName, me.EmailAddress);
            x.to = to;
            x.cc = cc;
            x.bcc = bcc;
            x.sent = x.received = LocalDateTime.now().withNano(0);
            Map<String, StoredFile> mine = staged.getOrDefault(me.UserKey, new HashMap<>());
            for (String name : q.NewFileList == null ? new String[0] : q.NewFileList) {
                StoredFile f = mine.remove(name);
                if (f != null) {
                    x.files.add(f);
                }
            }
            if (source != null) {
                x.body += "<br><br><hr><p><b>From:</b> " + esc(source.from.DisplayName) + " &lt;" + esc(source.from.EMailAddress)
                        + "&gt;<br><b>Sent:</b> " + StubServer.fmt(source.sent) + "<br><b>To:</b> " + esc(names(source.to))
                        + "<br><b>Subject:</b> " + esc(source.subject) + "</p>" + source.body;
                source.returnStatus = type.equals("4") ? "F" : "R";
                if (type.equals("4")) {
                    List<String> dropped = Arrays.asList(q.DeleteFileList == null ? new String[0] : q.DeleteFileList);
                    x.files.addAll(0, source.files.stream().filter(f -> !dropped.contains(f.name)).collect(Collectors.toList()));
                }
            }
            x.read = true;
            store(x, me, "SENTITEMS");
            Set<User> recipients = new LinkedHashSet<>();
            for (Address a : concat(to, cc, bcc)) {
                Dept dept = Directory.deptByAddress(a.EMailAddress);
                User user = Directory.byEmail(a.EMailAddress);
                if (dept != null) {
                    recipients.addAll(Directory.members(dept.DeptCode));
                } else if (user != null) {
                    recipients.add(user);
                }
            }
            for (User u : recipients) {
                Message copy = copy(x);
                copy.read = false;
                copy.bcc = new ArrayList<>();
                store(copy, u, "INBOX");
            }
            return StubServer.VOID;
        });
    }

    static void load() {
        Seed seed = StubServer.seed("mail.json", Seed.class);
        folderSeeds = seed.folders;
        folders = new ArrayList<>();
        mails = new ArrayList<>();
        staged = new HashMap<>();
        nextId = 1;
        for (User u : Directory.users) {
            folders(u);
        }
        for (MailSeed s : seed.mails) {
            add(s);
        }
        for (Series s : seed.series) {
            for (int i = 0; i < s.count; i++) {
                MailSeed m = new MailSeed();
                m.owner = s.owner;
                m.folder = s.folder;
                m.from = s.from.get(i % s.from.size());
                m.to.add(Directory.byLogin(s.owner, "corp.example").EmailAddress);
                m.subject = String.format(s.subject, s.count - i);
                m.body = "<p>" + m.subject + ": work went to plan.</p>";
                m.date = s.first.minusHours((long) s.hours * i);
                m.read = true;
                add(m);
            }
        }
    }

    private static void add(MailSeed s) {
        User owner = Directory.byLogin(s.owner, "corp.example");
        Message x = new Message();
        x.owner = owner.UserKey;
        x.folderId = owner.UserKey + "." + s.folder;
        x.ItemId = "M" + (1000 + nextId++);
        x.subject = s.subject;
        x.body = s.body;
        x.from = address(s.from);
        x.to = addresses(s.to);
        x.cc = addresses(s.cc);
        x.bcc = addresses(s.bcc);
        x.received = x.sent = s.date;
        x.read = s.read;
        x.flag = s.flag;
        x.returnStatus = s.returned == null ? "" : s.returned;
        for (String name : s.files) {
            boolean inline = name.startsWith("inline:");
            String file = name.substring(inline ? 7 : 0);
            try {
                byte[] bytes = file.endsWith(".png") ? Directory.square(new java.awt.Color(0x3366cc))
                        : String.join("", java.util.Collections.nCopies(40, "Stub file " + file + "\n")).getBytes(StandardCharsets.UTF_8);
                x.files.add(Directory.store(file, bytes, inline));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        mails.add(x);
    }

    /** The user's folders, made from the seed's folder list on first use. */
    static List<Folder> folders(User u) {
        List<Folder> mine = folders.stream().filter(f -> f.owner.equals(u.UserKey)).collect(Collectors.toList());
        if (mine.isEmpty()) {
            int sort = 1;
            for (FolderSeed s : folderSeeds) {
                Folder f = new Folder();
                f.FolderId = u.UserKey + "." + s.key;
                f.owner = u.UserKey;
                f.ParentFolderId = s.parent.isEmpty() ? "" : u.UserKey + "." + s.parent;
                f.FolderType = s.FolderType;
                f.DisplayName = s.DisplayName;
                f.SortNumber = sort++;
                folders.add(f);
                mine.add(f);
            }
        }
        return mine;
    }

    static Folder folder(User u, String folderId) {
        return folders(u).stream().filter(f -> f.FolderId.equals(folderId)).findFirst().orElse(null);
    }

    static Folder byType(User u, String type) {
        return folders(u).stream().filter(f -> f.FolderType.equals(type)).findFirst().orElse(null);
    }

    static List<Message> inFolder(Folder f) {
        return mails.stream().filter(x -> x.folderId.equals(f.FolderId)).collect(Collectors.toList());
    }

    static Message mail(User u, String itemId) throws Fail {
        for (Message x : mails) {
            if (x.owner.equals(u.UserKey) && x.ItemId.equals(itemId)) {
                return x;
            }
        }
        throw new Fail(0, "메일을 찾을 수 없습니다.");
    }

    /** The caller's mails named by the repeated MailId field; Code 0 if one is not theirs. */
    static List<Message> mails(Req r) throws Fail {
        List<Message> result = new ArrayList<>();
        for (String id : r.all("MailId")) {
            result.add(mail(r.user(), id));
        }
        return result;
    }

    /** A folder's mails with the list's search and filters, newest first (by sent date in Sent Items). */
    static List<Message> filtered(Folder folder, Req r) {
        boolean sentBox = "SENTITEMS".equals(folder.FolderType);
        String type = r.s("SearchType"), value = r.s("SearchValue");
        LocalDateTime start = StubServer.parseTime(r.p("StartDate")), end = StubServer.parseTime(r.p("EndDate"));
        return inFolder(folder).stream().filter(x -> {
            LocalDate day = (sentBox ? x.sent : x.received).toLocalDate();
            String text = x.body.replaceAll("<[^>]*>", " ");
            boolean match;
            switch (type) {
                case "body": match = StubServer.contains(text, value); break;
                case "sender": match = StubServer.contains(x.from.DisplayName, value) || StubServer.contains(x.from.EMailAddress, value); break;
                case "receive": match = StubServer.any(concat(x.to, x.cc).stream().flatMap(a -> java.util.stream.Stream.of(a.DisplayName, a.EMailAddress)).collect(Collectors.toList()), value); break;
                case "subjectbody": match = StubServer.contains(x.subject, value) || StubServer.contains(text, value); break;
                default: match = StubServer.contains(x.subject, value);
            }
            return match && (!r.b("IsUnRead") || !x.read) && (!r.b("IsFlag") || x.flag)
                    && (!r.b("IsToDay") || day.equals(LocalDate.now()))
                    && (start == null || !day.isBefore(start.toLocalDate())) && (end == null || !day.isAfter(end.toLocalDate()));
        }).sorted(Comparator.comparing((Message x) -> sentBox ? x.sent : x.received).thenComparing(x -> x.ItemId).reversed())
                .collect(Collectors.toList());
    }

    static void store(Message x, User owner, String folderType) {
        x.ItemId = "M" + (1000 + nextId++);
        x.owner = owner.UserKey;
        x.folderId = byType(owner, folderType).FolderId;
        mails.add(x);
    }

    static Message copy(Message x) {
        Message c = new Message();
        c.subject = x.subject;
        c.body = x.body;
        c.from = x.from;
        c.to = x.to;
        c.cc = x.cc;
        c.bcc = x.bcc;
        c.files = x.files;
        c.sent = x.sent;
        c.received = x.received;
        return c;
    }

    /** An address with the name the directory knows (user or department), else the address itself. */
    static Address address(String email) {
        return new Address(Directory.displayName(email), email);
    }

    static List<Address> addresses(List<String> emails) {
        return emails.stream().map(Mail::address).collect(Collectors.toList());
    }

    /** The recipients the app sent, with the directory's names for internal addresses. */
    static List<Address> list(Address[] array) {
        List<Address> result = new ArrayList<>();
        for (Address a : array == null ? new Address[0] : array) {
            if (a != null && a.EMailAddress != null && !a.EMailAddress.trim().isEmpty()) {
                Address known = address(a.EMailAddress.trim());
                result.add(known.DisplayName.equals(known.EMailAddress) && a.DisplayName != null ? new Address(a.DisplayName, known.EMailAddress) : known);
            }
        }
        return result;
    }

    static String names(List<Address> list) {
        return list.stream().map(a -> a.DisplayName).collect(Collectors.joining(", "));
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The plain text the app sends, as the HTML body the mail keeps. */
    static String html(String text) {
        return "<p>" + esc(text).replace("\r\n", "\n").replace("\n", "<br>") + "</p>";
    }
}
