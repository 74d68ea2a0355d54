/*
 * Part of the stub groupware server (see StubServer): the organisation chart (MyOrg, DeptChild,
 * Find, UserDetail), the address autocomplete lists and the mail address book, all read from the
 * Directory. The address book also holds outside contacts. Seed: data/insa.json.
 */
package stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.Directory.Dept;
import stub.Directory.Post;
import stub.Directory.User;
import stub.StubServer.Fail;

public class Insa {

    /** An outside address book entry: no post, no login. */
    static class Contact {
        String UserName, EmailAddress, CompName, DeptName, LevelName, MobilePhone, LocationPhone;
    }

    static class Seed {
        List<Contact> contacts;
    }

    static List<Contact> contacts;

    static void init() {
        StubServer.onLoad(() -> contacts = StubServer.<Seed>seed("insa.json", Seed.class).contacts);

        StubServer.auth("/nmobile/Insa/MyOrg", r -> {
            Post post = Directory.post(r.user());
            List<Object> depts = new ArrayList<>();
            for (Dept d : Directory.chain(post.DeptCode)) {
                depts.add(dept(d));
            }
            return list(depts, members(post.DeptCode));
        });

        // FindType "1" (side panel) reads only the departments; "0" and "2" list the members too.
        StubServer.auth("/nmobile/Insa/DeptChild", r -> {
            String code = r.s("DeptCode");
            if (Directory.dept(code) == null) {
                throw new Fail(0, "부서를 찾을 수 없습니다.");
            }
            List<Object> depts = new ArrayList<>();
            for (Dept d : Directory.depts) {
                if (d.ParentCode.equals(code)) {
                    depts.add(dept(d));
                }
            }
            return list(depts, "1".equals(r.s("FindType")) ? new ArrayList<>() : members(code));
        });

        // All staff: users (once per post) by name, mail, phone or employee number; departments by name.
        StubServer.auth("/nmobile/Insa/Find", r -> {
            String q = r.s("Search").trim();
            List<Object> depts = new ArrayList<>();
            List<Map<String, Object>> users = new ArrayList<>();
            if (q.length() >= 2) {
                for (Dept d : Directory.depts) {
                    if (StubServer.contains(d.DeptName, q)) {
                        depts.add(dept(d));
                    }
                }
                for (User u : Directory.users) {
                    if (matches(q, u.UserName, u.EmailAddress, u.EmailAlias, u.MobilePhone, u.LocationPhone, u.EmpNo)) {
                        for (Post p : u.Posts) {
                            users.add(user(u, p));
                        }
                    }
                }
                users.sort(Comparator.comparing(m -> (String) m.get("UserName")));
            }
            return list(depts, users);
        });

        StubServer.auth("/nmobile/Insa/UserDetail", r -> {
            String key = r.s("UserKey");
            User u = key.isEmpty() ? Directory.byEmail(r.s("EmailAddress")) : Directory.byKey(key);
            Contact c = key.isEmpty() ? contact(r.s("EmailAddress")) : null;
            if (u == null && c == null) {
                throw new Fail(0, "조직도에 없는 사용자입니다.");
            }
            if (u == null) {
                Map<String, Object> m = contact(c);
                m.put("Depts", new ArrayList<>());
                return m;
            }
            Post post = Directory.post(u);
            List<Object> depts = new ArrayList<>();
            for (Post p : u.Posts) {
                if (p.DeptCode.equals(r.s("DeptCode"))) {
                    post = p;
                }
                depts.add(dept(Directory.dept(p.DeptCode)));
            }
            Map<String, Object> m = user(u, post);
            m.put("Depts", depts);
            return m;
        });

        StubServer.auth("/nmobile/Insa/AutoCompleteList", r -> addresses(""));

        StubServer.auth("/nmobile/Insa/AutoCompleteFind", r -> addresses(r.s("Search").trim()));

        // The mail address book: staff (current post) and contacts, by name; paged.
        StubServer.auth("/nmobile/Mail/AddressBook", r -> {
            String q = r.s("SearchValue").trim();
            List<Map<String, Object>> users = new ArrayList<>();
            if (q.length() >= 2) {
                for (User u : Directory.users) {
                    Map<String, Object> m = user(u, Directory.post(u));
                    if (matches(q, u.UserName, u.EmailAddress, (String) m.get("DeptName"), u.MobilePhone, u.LocationPhone)) {
                        users.add(m);
                    }
                }
                for (Contact c : contacts) {
                    if (matches(q, c.UserName, c.EmailAddress, c.DeptName, c.MobilePhone, c.LocationPhone)) {
                        users.add(contact(c));
                    }
                }
                users.sort(Comparator.comparing(m -> (String) m.get("UserName")));
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("TotalCount", users.size());
            m.put("Users", StubServer.page(users, r.i("PageSize", 20), r.i("PageNumber", 1)));
            m.put("Depts", new ArrayList<>());
            return m;
        });
    }

    private static boolean matches(String q, String... texts) {
        return StubServer.any(Arrays.asList(texts), q);
    }

    private static Map<String, Object> list(List<?> depts, List<?> users) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Depts", depts);
        m.put("Users", users);
        return m;
    }

    /** The members of a department, each in the post they hold there. */
    private static List<Map<String, Object>> members(String deptCode) {
        List<Map<String, Object>> users = new ArrayList<>();
        for (User u : Directory.users) {
            for (Post p : u.Posts) {
                if (p.DeptCode.equals(deptCode)) {
                    users.add(user(u, p));
                }
            }
        }
        return users;
    }

    static Map<String, Object> dept(Dept d) {
        Directory.Company c = Directory.company(d.CompCode);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("DeptCode", d.DeptCode);
        m.put("DeptName", d.DeptName);
        m.put("DeptLevel", d.DeptLevel);
        m.put("Address", d.Address);
        m.put("CompCode", d.CompCode);
        m.put("CompName", c == null ? "" : c.name);
        m.put("ParentCode", d.ParentCode);
        m.put("IsSortNo", d.SortNo);
        m.put("Count", Directory.members(d.DeptCode).size());
        return m;
    }

    /** A UserResponse: the user in one of their posts (IsDeptOverlap on all but the first). */
    static Map<String, Object> user(User u, Post p) {
        Dept d = Directory.dept(p.DeptCode);
        Directory.Company c = Directory.company(p.CompCode);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("UserKey", u.UserKey);
        m.put("EmpNo", u.EmpNo);
        m.put("UserName", u.UserName);
        m.put("DisplayName", u.DisplayName);
        m.put("EmailAddress", u.EmailAddress);
        m.put("EmailAlias", u.EmailAlias);
        m.put("CompCode", p.CompCode);
        m.put("CompName", c == null ? "" : c.name);
        m.put("DeptCode", p.DeptCode);
        m.put("DeptName", d == null ? "" : d.DeptName);
        m.put("LevelName", p.LevelName);
        m.put("PositionName", p.PositionName);
        m.put("JikgunName", p.JikgunName);
        m.put("MobilePhone", u.MobilePhone);
        m.put("LocationPhone", u.LocationPhone);
        m.put("MyPhotoUrl", Directory.photoUrl(u));
        m.put("IsSortNo", p.SortNo);
        m.put("IsDeptOverlap", p != u.Posts.get(0));
        return m;
    }

    private static Map<String, Object> contact(Contact c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("UserKey", "");
        m.put("UserName", c.UserName);
        m.put("DisplayName", c.UserName);
        m.put("EmailAddress", c.EmailAddress);
        m.put("CompCode", "");
        m.put("CompName", c.CompName);
        m.put("DeptCode", "");
        m.put("DeptName", c.DeptName);
        m.put("LevelName", c.LevelName);
        m.put("MobilePhone", c.MobilePhone);
        m.put("LocationPhone", c.LocationPhone);
        m.put("IsSortNo", 0);
        m.put("IsDeptOverlap", false);
        return m;
    }

    private static Contact contact(String email) {
        for (Contact c : contacts) {
            if (c.EmailAddress.equalsIgnoreCase(email)) {
                return c;
            }
        }
        return null;
    }

    /** AddressResponse entries (users "U", contacts "U", departments with an address "D") containing the search. */
    private static List<Map<String, Object>> addresses(String q) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (User u : Directory.users) {
            address(list, q, u.UserName, u.EmailAddress, "U");
        }
        for (Contact c : contacts) {
            address(list, q, c.UserName, c.EmailAddress, "U");
        }
        for (Dept d : Directory.depts) {
            if (d.Address != null) {
                address(list, q, d.DeptName, d.Address, "D");
            }
        }
        return list;
    }

    private static void address(List<Map<String, Object>> list, String q, String name, String email, String type) {
        if (matches(q, name, email)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("Name", name);
            m.put("EmailAddress", email);
            m.put("Type", type);
            list.add(m);
        }
    }
}
