/*
 * Part of the stub groupware server (see StubServer): boards. Board kinds (CompCode "" = the
 * group-wide news boards, else a company's boards; a tree by ParentID), posts with hits, files
 * and inline (cid:) images, and the news home. Seed: data/board.json.
 * Readers: news boards for everyone, a company's boards for those who hold a post there.
 */
package stub;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.Directory.StoredFile;
import stub.Directory.User;
import stub.StubServer.Fail;

/**
 * Serves boards and posts from the seed held in memory; after loading, the posts are sorted newest
 * first. The attachment bytes are made at load time: an image file becomes a square coloured from
 * its name's hash, any other file a line of text, and a file that the body names as cid: is stored
 * as inline. Every handler checks access through readable: a kind with an empty CompCode is open
 * to every user, and any other kind needs a post in that company. Hit counts rise on each view and
 * live only in memory. Main returns empty banner lists and at most five latest posts per section.
 * Its head line is the newest post with a picture on a board with an empty CompCode.
 */
public class Board {

    static class Kind {
        String MasterID, ParentID, BoardType, Name, CompCode, Home;
        int SortNumber;
    }

    static class Post {
        String BoardID, MasterID, Subject, Contents, By;
        LocalDateTime RegDt;
        int Hit;
        List<String> Files = new ArrayList<>();
        transient List<StoredFile> stored = new ArrayList<>();
    }

    static class Seed {
        List<Kind> kinds;
        List<Post> posts;
    }

    static List<Kind> kinds;
    static List<Post> posts;

    static void init() {
        StubServer.onLoad(() -> {
            Seed seed = StubServer.seed("board.json", Seed.class);
            kinds = seed.kinds;
            posts = seed.posts;
            for (Post p : posts) {
                p.stored = new ArrayList<>();
                for (String name : p.Files) {
                    byte[] bytes;
                    try {
                        bytes = image(name) ? Directory.square(new Color(name.hashCode() & 0xffffff))
                                : ("Attachment " + name + " of post " + p.BoardID).getBytes(StandardCharsets.UTF_8);
                    } catch (java.io.IOException e) {
                        throw new IllegalStateException(e);
                    }
                    p.stored.add(Directory.store(name, bytes, p.Contents.contains("cid:" + name)));
                }
            }
            posts.sort(Comparator.comparing((Post p) -> p.RegDt).thenComparing(p -> p.BoardID).reversed());
        });

        StubServer.auth("/nmobile/Board/Boards", r -> {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Kind k : kinds) {
                if (k.CompCode.equals(r.s("CompanyCode")) && readable(r.user(), k)) {
                    result.add(kind(k));
                }
            }
            // parents before their children, as the app builds the tree in this order
            result.sort(Comparator.comparing((Map<String, Object> m) -> (Integer) m.get("depth"))
                    .thenComparing(m -> (Integer) m.get("SortNumber")));
            return result;
        });

        StubServer.auth("/nmobile/Board/BoardList", r -> {
            Kind k = readableKind(r.user(), r.s("MasterID"));
            String field = r.s("SearchField"), keyword = r.s("SearchKeyword");
            List<Post> found = new ArrayList<>();
            for (Post p : posts) {
                if (p.MasterID.equals(k.MasterID) && matches(p, field, keyword)) {
                    found.add(p);
                }
            }
            List<Map<String, Object>> boards = new ArrayList<>();
            for (Post p : StubServer.page(found, r.i("PageSize", 20), r.i("Page", 1))) {
                boards.add(post(p, false));
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("TotalCount", found.size());
            m.put("Boards", boards);
            return m;
        });

        StubServer.auth("/nmobile/Board/BoardView", r -> {
            Post p = find(r.s("BoardId"));
            if (p == null) {
                throw new Fail(0, "게시물이 없거나 삭제되었습니다.");
            }
            readableKind(r.user(), p.MasterID);
            p.Hit++;
            return post(p, true);
        });

        StubServer.auth("/nmobile/Board/Main", r -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("Banner", new ArrayList<>());
            m.put("Banner2", new ArrayList<>());
            Map<String, Object> head = null;
            for (String section : new String[]{"Notice", "Press", "HallaIn"}) {
                List<Map<String, Object>> latest = new ArrayList<>();
                for (Post p : posts) {
                    Kind k = kind(p.MasterID);
                    if (section.equals(k.Home) && latest.size() < 5) {
                        latest.add(home(p, k));
                    }
                }
                m.put(section, latest);
            }
            // the head line: the latest news post with a picture
            for (Post p : posts) {
                if (head == null && kind(p.MasterID).CompCode.isEmpty() && !thumbnail(p).isEmpty()) {
                    head = home(p, kind(p.MasterID));
                }
            }
            m.put("Head", head);
            return m;
        });
    }

    static boolean image(String name) {
        return name.matches("(?i).*\\.(png|jpe?g|gif)");
    }

    static boolean readable(User user, Kind k) {
        if (k.CompCode.isEmpty()) {
            return true;
        }
        for (Directory.Post post : user.Posts) {
            if (post.CompCode.equals(k.CompCode)) {
                return true;
            }
        }
        return false;
    }

    static Kind kind(String masterId) {
        for (Kind k : kinds) {
            if (k.MasterID.equals(masterId)) {
                return k;
            }
        }
        return null;
    }

    static Kind readableKind(User user, String masterId) throws Fail {
        Kind k = kind(masterId);
        if (k == null) {
            throw new Fail(0, "게시판이 없습니다.");
        }
        if (!readable(user, k)) {
            throw new Fail(0, "이 게시판을 볼 권한이 없습니다.");
        }
        return k;
    }

    static Post find(String boardId) {
        for (Post p : posts) {
            if (p.BoardID.equals(boardId)) {
                return p;
            }
        }
        return null;
    }

    static User author(Post p) {
        return Directory.byLogin(p.By, "corp.example");
    }

    static boolean matches(Post p, String field, String keyword) {
        String text = p.Contents.replaceAll("<[^>]*>", " ");
        switch (field) {
            case "Subject":
                return StubServer.contains(p.Subject, keyword);
            case "Contents":
                return StubServer.contains(text, keyword);
            case "RegUserName":
                return StubServer.contains(author(p).UserName, keyword);
            default:
                return StubServer.contains(p.Subject, keyword) || StubServer.contains(text, keyword);
        }
    }

    static Map<String, Object> kind(Kind k) {
        int depth = 0;
        boolean files = false, images = false;
        for (Kind p = kind(k.ParentID); p != null; p = kind(p.ParentID)) {
            depth++;
        }
        for (Post p : posts) {
            for (StoredFile f : p.stored) {
                files |= p.MasterID.equals(k.MasterID) && !f.inline;
                images |= p.MasterID.equals(k.MasterID) && image(f.name);
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("MasterID", k.MasterID);
        m.put("ParentID", k.ParentID);
        m.put("BoardType", k.BoardType);
        m.put("Name", k.Name);
        m.put("IsFiles", files);
        m.put("IsImages", images);
        m.put("depth", depth);
        m.put("SortNumber", k.SortNumber);
        return m;
    }

    /** The address of the post's first picture, or "". */
    static String thumbnail(Post p) {
        for (StoredFile f : p.stored) {
            if (image(f.name)) {
                return Directory.url(f);
            }
        }
        return "";
    }

    /** A BoardResponse: the list carries the downloadable files only and no body, the view all. */
    static Map<String, Object> post(Post p, boolean view) {
        User user = author(p);
        List<Map<String, Object>> files = new ArrayList<>();
        for (StoredFile f : p.stored) {
            if (view || !f.inline) {
                files.add(Directory.attachment(f));
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("BoardID", p.BoardID);
        m.put("Subject", p.Subject);
        m.put("RegDt", StubServer.fmt(p.RegDt));
        m.put("RegUserName", user.UserName);
        m.put("RegUserEmail", user.EmailAddress);
        m.put("Contents", view ? p.Contents : "");
        m.put("Hit", p.Hit);
        m.put("Files", files);
        m.put("ImageUrl", thumbnail(p));
        return m;
    }

    static Map<String, Object> home(Post p, Kind k) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("BoardID", p.BoardID);
        m.put("MasterID", k.MasterID);
        m.put("BoardTitle", k.Name);
        m.put("Subject", p.Subject);
        m.put("BoardType", k.BoardType);
        m.put("RegDT", p.RegDt.format(StubServer.DAY));
        m.put("Image", thumbnail(p));
        return m;
    }
}
