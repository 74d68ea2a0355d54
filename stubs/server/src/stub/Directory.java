/*
 * Part of the stub groupware server (see StubServer): the people, departments, companies, sites and
 * sessions that every other part uses, and the stored files. Seed: data/directory.json.
 */
package stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class Directory {

    public static class Site {
        public String Domain, Url;
    }

    public static class Company {
        public String code, name;
    }

    public static class Dept {
        public String DeptCode, CompCode, ParentCode, DeptName, Address;
        public int DeptLevel, SortNo;
    }

    /** A post a user holds: one per company and department (the first is the main one). */
    public static class Post {
        public String CompCode, DeptCode, LevelName, PositionName, JikgunName;
        public int SortNo;
    }

    public static class User {
        public String UserKey, LoginId, Domain, Password, EmpNo, UserName, DisplayName, EmailAddress, EmailAlias;
        public String MobilePhone, LocationPhone, Lang, MainView, CompCode;
        public List<Post> Posts = new ArrayList<>();
    }

    public static class Session {
        public String LoginKey, DeviceID;
        public User user;
    }

    public static class Pin {
        public String UserKey, DeviceID, PinCode;
    }

    /** A stored file; its id is a random token, so its address needs no cookie. */
    public static class StoredFile {
        public String id, name, mime;
        public byte[] bytes;
        public boolean inline;
    }

    static class Seed {
        List<Site> sites;
        List<Company> companies;
        List<Dept> depts;
        List<User> users;
        List<Pin> pins;
    }

    public static List<Site> sites;
    public static List<Company> companies;
    public static List<Dept> depts;
    public static List<User> users;
    public static List<Pin> pins;
    public static Map<String, Session> sessions;
    public static Map<String, StoredFile> files;

    static void init() {
        StubServer.onLoad(() -> {
            Seed seed = StubServer.seed("directory.json", Seed.class);
            sites = seed.sites;
            companies = seed.companies;
            depts = seed.depts;
            users = seed.users;
            pins = seed.pins;
            sessions = new HashMap<>();
            files = new LinkedHashMap<>();
        });
        StubServer.open("/nmobile/File/Download", r -> {
            StoredFile f = files.get(r.s("id"));
            if (f == null) {
                return new StubServer.Raw(404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            }
            return new StubServer.Raw(200, f.mime, f.bytes)
                    .header("Content-Disposition", "attachment; filename*=UTF-8''" + java.net.URLEncoder.encode(f.name, "UTF-8").replace("+", "%20"));
        });
        StubServer.open("/nmobile/File/Photo", r -> {
            User user = byKey(r.s("User"));
            return new StubServer.Raw(200, "image/png", square(user == null ? Color.GRAY : new Color(user.UserKey.hashCode() & 0xffffff)));
        });
    }

    public static Session session(String loginKey) {
        return loginKey == null ? null : sessions.get(loginKey);
    }

    public static Session openSession(User user, String deviceId) {
        Session s = new Session();
        s.LoginKey = StubServer.newKey();
        s.DeviceID = deviceId;
        s.user = user;
        sessions.put(s.LoginKey, s);
        return s;
    }

    public static User byKey(String userKey) {
        for (User u : users) {
            if (u.UserKey.equals(userKey)) {
                return u;
            }
        }
        return null;
    }

    public static User byEmail(String email) {
        for (User u : users) {
            if (u.EmailAddress.equalsIgnoreCase(email) || (u.EmailAlias != null && u.EmailAlias.equalsIgnoreCase(email))) {
                return u;
            }
        }
        return null;
    }

    public static User byLogin(String loginId, String domain) {
        for (User u : users) {
            if (u.LoginId.equalsIgnoreCase(loginId) && u.Domain.equalsIgnoreCase(domain)) {
                return u;
            }
        }
        return null;
    }

    public static Dept dept(String deptCode) {
        for (Dept d : depts) {
            if (d.DeptCode.equals(deptCode)) {
                return d;
            }
        }
        return null;
    }

    public static Dept deptByAddress(String address) {
        for (Dept d : depts) {
            if (d.Address != null && d.Address.equalsIgnoreCase(address)) {
                return d;
            }
        }
        return null;
    }

    /** The name an address stands for: its user's, its department's, or the address itself. */
    public static String displayName(String address) {
        User user = byEmail(address);
        Dept dept = user == null ? deptByAddress(address) : null;
        return user != null ? user.DisplayName : dept != null ? dept.DeptName : address;
    }

    public static Company company(String code) {
        for (Company c : companies) {
            if (c.code.equals(code)) {
                return c;
            }
        }
        return null;
    }

    /** The user's post in the company they work in now (their first post there), or their main post. */
    public static Post post(User user) {
        for (Post p : user.Posts) {
            if (p.CompCode.equals(user.CompCode)) {
                return p;
            }
        }
        return user.Posts.get(0);
    }

    /** The members of a department (each user once, in seed order). */
    public static List<User> members(String deptCode) {
        List<User> result = new ArrayList<>();
        for (User u : users) {
            for (Post p : u.Posts) {
                if (p.DeptCode.equals(deptCode)) {
                    result.add(u);
                    break;
                }
            }
        }
        return result;
    }

    public static String photoUrl(User user) {
        return StubServer.PORTAL + "/nmobile/File/Photo?User=" + user.UserKey;
    }

    /** The department codes from the top of the tree down to the given one. */
    public static List<Dept> chain(String deptCode) {
        List<Dept> chain = new ArrayList<>();
        for (Dept d = dept(deptCode); d != null; d = dept(d.ParentCode)) {
            chain.add(0, d);
        }
        return chain;
    }

    /** The login record the app keeps: the user in the company they work in now. */
    public static Map<String, Object> loginResponse(User user, String loginKey) {
        Post post = post(user);
        Dept dept = dept(post.DeptCode);
        Company company = company(post.CompCode);
        StringBuilder fullCode = new StringBuilder();
        for (Dept d : chain(post.DeptCode)) {
            fullCode.append(fullCode.length() == 0 ? "" : ";").append(d.DeptCode);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("UserKey", user.UserKey);
        m.put("LoginKey", loginKey);
        m.put("EmailAddress", user.EmailAddress);
        m.put("UserName", user.UserName);
        m.put("DisplayName", user.DisplayName);
        m.put("MyPhotoUrl", photoUrl(user));
        m.put("MainView", user.MainView);
        m.put("Sabun", user.EmpNo);
        m.put("DeptCode", post.DeptCode);
        m.put("DeptFullCode", fullCode.toString());
        m.put("DeptName", dept == null ? "" : dept.DeptName);
        m.put("LevelName", post.LevelName);
        m.put("JikgunName", post.JikgunName);
        m.put("PositionName", post.PositionName);
        m.put("Lang", user.Lang);
        m.put("EmailAlias", user.EmailAlias);
        m.put("CompCode", post.CompCode);
        m.put("CompName", company == null ? "" : company.name);
        return m;
    }

    /** Keeps a file and returns it; its address is url(file). */
    public static StoredFile store(String name, byte[] bytes, boolean inline) {
        StoredFile f = new StoredFile();
        f.id = StubServer.newKey();
        f.name = name;
        f.bytes = bytes;
        f.inline = inline;
        String mime = java.net.URLConnection.guessContentTypeFromName(f.name);
        f.mime = mime == null ? "application/octet-stream" : mime;
        files.put(f.id, f);
        return f;
    }

    public static String url(StoredFile f) {
        return StubServer.PORTAL + "/nmobile/File/Download?id=" + f.id;
    }

    /** The AttachmentResponse of a stored file. */
    public static Map<String, Object> attachment(StoredFile f) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("FileName", f.name);
        m.put("FileURL", url(f));
        m.put("FileSize", (long) f.bytes.length);
        m.put("IsInline", f.inline ? "1" : "0");
        return m;
    }

    /** A small PNG of one colour (photos and thumbnails). */
    public static byte[] square(Color color) throws java.io.IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
