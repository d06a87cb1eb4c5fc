/*
 * Stand-in for the outside room-wall service (chatwall.example / messages.example, /wall/index.php/...).
 * Each room's wall is a small web page that keeps its posts, comments and edits in <data>/walls/<room>/posts.txt
 * (one record a line) and the room's settings in <data>/walls/<room>/room.properties.
 *   POST websvc/getAuth        nombre, pass (hash)                                             -> the nick's token
 *   POST websvc/setRoomData    nombre, auth, room, admins, flags (M W P K), welcome, css, key   -> "OK!"
 *   POST websvc/setRoomAdmins  nombre, auth, room, admins                                     -> "OK!"
 *   GET  websvc/getMessageCount/R  (or ?room=R)                                              -> number of posts
 *   GET  wall?room=R&nombre=N&auth=A[&key=K][&msg=ID][&css=C]   the wall page (W shows the welcome, K asks the key)
 *   POST wall  room, nombre, auth, key, text [, reply=ID | edit=ID]   adds a post, a comment or an edit, then redirects to
 *        the page with msg=ID&posted=ID&post=0|1&edit=0|1 (what a wall notification tells the room's users).
 * No accounts are kept here: a nick's token (<data>/walls/auth.properties) is bound to the password hash it was first
 * asked with. Settings and posts need the nick's token; settings are taken from anyone while the room has no admins,
 * then only from a nick in its admins list.
 */
package org.norlenix.stubs.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class WallService {

    private static final String PREFIX = "/wall/index.php/";

    private final File folder;

    public WallService(File folder) {
        this.folder = folder;
    }

    /** One post or comment as it stands after its edits. */
    static class Post {
        String id, parent, time, author, text;
        List<Post> comments = new ArrayList<>();
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String route = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";
        Map<String, String> p = WebStandIn.params(ex);
        if (route.equals("websvc/getAuth")) {
            String token = token(p.getOrDefault("nombre", ""), p.getOrDefault("pass", ""));
            WebStandIn.send(ex, token.isEmpty() ? 403 : 200, "text/plain", token);
        } else if (route.equals("websvc/setRoomData") || route.equals("websvc/setRoomAdmins")) {
            WebStandIn.send(ex, 200, "text/plain", setRoom(p, route.endsWith("setRoomData")));
        } else if (route.startsWith("websvc/getMessageCount")) {
            String room = route.startsWith("websvc/getMessageCount/") ? route.substring(23) : p.getOrDefault("room", "");
            WebStandIn.send(ex, 200, "text/plain", room.isEmpty() ? "0" : String.valueOf(load(room).size()));
        } else if (route.equals("wall") && !p.getOrDefault("room", "").isEmpty()) {
            wall(ex, p);
        } else {
            WebStandIn.send(ex, 404, "text/plain", "Not found: " + path);
        }
    }

    private synchronized String setRoom(Map<String, String> p, boolean allData) throws IOException {
        String room = p.getOrDefault("room", "");
        if (room.isEmpty()) return "No room";
        if (!authentic(p)) return "Not signed in";
        Properties props = settings(room);
        String admins = props.getProperty("admins", "");
        if (!admins.isEmpty() && !admins.contains("," + p.getOrDefault("nombre", "").toLowerCase() + ",")) {
            return "Not an admin of " + room;
        }
        StringBuilder list = new StringBuilder();
        for (String admin : p.getOrDefault("admins", "").toLowerCase().split("[,\u0006\u0007]+")) {
            if (!admin.isEmpty()) list.append(",").append(admin);
        }
        props.setProperty("admins", list.length() == 0 ? "" : list + ",");
        if (allData) {
            for (String key : new String[] {"flags", "welcome", "css", "key"}) {
                props.setProperty(key, p.getOrDefault(key, ""));
            }
        }
        File dir = roomFolder(room);
        dir.mkdirs();
        try (OutputStream os = new FileOutputStream(new File(dir, "room.properties"))) {
            props.store(os, "wall settings of " + room);
        }
        return "OK!";
    }

    private void wall(HttpExchange ex, Map<String, String> p) throws IOException {
        String room = p.get("room");
        String nick = p.getOrDefault("nombre", "");
        Properties props = settings(room);
        String key = props.getProperty("key", "");
        if (props.getProperty("flags", "").contains("K") && !key.isEmpty() && !key.equals(p.getOrDefault("key", ""))) {
            WebStandIn.send(ex, 403, "text/html", page(room, p, "<form method='get' action='wall'>"
                    + hidden("room", room) + hidden("nombre", nick) + hidden("css", p.getOrDefault("css", ""))
                    + "Password of " + WebStandIn.html(room) + ": <input type='password' name='key'> <input type='submit' value='Enter'></form>"));
            return;
        }
        if (ex.getRequestMethod().equals("POST") && !p.getOrDefault("text", "").trim().isEmpty() && authentic(p)) {
            String[] posted = add(room, nick, p.getOrDefault("reply", ""), p.getOrDefault("edit", ""), p.get("text").trim());
            WebStandIn.redirect(ex, "wall?room=" + enc(room) + "&nombre=" + enc(nick) + "&auth=" + enc(p.getOrDefault("auth", ""))
                    + "&key=" + enc(p.getOrDefault("key", ""))
                    + "&css=" + enc(p.getOrDefault("css", "")) + (posted == null ? "" : "&msg=" + posted[0] + "&posted=" + posted[0]
                    + "&post=" + posted[1] + "&edit=" + posted[2]));
            return;
        }
        StringBuilder body = new StringBuilder();
        if (props.getProperty("flags", "").contains("W")) {
            body.append("<div class='welcome'>").append(props.getProperty("welcome", "")).append("</div>");
        }
        body.append("<form method='post' action='wall'>").append(hiddenAll(room, p))
                .append("<textarea name='text' rows='3' cols='60'></textarea><br><input type='submit' value='Post'></form>");
        List<Post> posts = load(room);
        for (int i = posts.size() - 1; i >= 0; i--) {
            Post post = posts.get(i);
            body.append("<div class='post' id='").append(post.id).append("'>").append(line(post));
            for (Post comment : post.comments) {
                body.append("<div class='comment' id='").append(comment.id).append("'>").append(line(comment)).append("</div>");
            }
            body.append("<form method='post' action='wall'>").append(hiddenAll(room, p)).append(hidden("reply", post.id))
                    .append("<input name='text' size='50'> <input type='submit' value='Comment'></form>");
            if (post.author.equalsIgnoreCase(nick)) {
                body.append("<form method='post' action='wall'>").append(hiddenAll(room, p)).append(hidden("edit", post.id))
                        .append("<input name='text' size='50' value='").append(WebStandIn.html(post.text))
                        .append("'> <input type='submit' value='Edit'></form>");
            }
            body.append("</div>");
        }
        if (posts.isEmpty()) body.append("<p>No posts yet.</p>");
        String msg = p.getOrDefault("msg", "");
        if (!msg.isEmpty()) {
            body.append("<script>var m = document.getElementById('").append(WebStandIn.html(msg))
                    .append("'); if (m) { m.scrollIntoView(); m.style.background = '#ffffcc'; }</script>");
        }
        WebStandIn.send(ex, 200, "text/html", page(room, p, body.toString()));
    }

    /**
     * Appends a post (no reply), a comment (reply=id of a post) or an edit (edit=id of the author's own post);
     * returns id, isPost, isEdit, or null for an edit of another's post or of none.
     */
    private synchronized String[] add(String room, String nick, String reply, String edit, String text) throws IOException {
        List<Post> posts = load(room);
        int count = posts.size();
        for (Post post : posts) count += post.comments.size();
        String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        String record;
        String[] result;
        Post edited = find(posts, edit);
        if (!edit.isEmpty()) {
            if (edited == null || !edited.author.equalsIgnoreCase(nick)) return null;
            record = String.join("\t", "E", enc(edit), "", enc(time), enc(nick), enc(text));
            result = new String[] {edit, edited.parent.isEmpty() ? "1" : "0", "1"};
        } else {
            String id = String.valueOf(count + 1);
            String parent = posts.stream().anyMatch(post -> post.id.equals(reply)) ? reply : "";
            record = String.join("\t", "P", id, enc(parent), enc(time), enc(nick), enc(text));
            result = new String[] {id, parent.isEmpty() ? "1" : "0", "0"};
        }
        File dir = roomFolder(room);
        dir.mkdirs();
        Files.write(new File(dir, "posts.txt").toPath(), (record + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return result;
    }

    /** The room's posts, oldest first, each with its comments, edits applied. */
    private synchronized List<Post> load(String room) throws IOException {
        List<Post> posts = new ArrayList<>();
        File file = new File(roomFolder(room), "posts.txt");
        if (!file.exists()) return posts;
        Map<String, Post> all = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] f = Arrays.copyOf(line.split("\t", -1), 6);
            if (f[5] == null) continue;
            if (f[0].equals("E")) {
                Post post = all.get(WebStandIn.decode(f[1]));
                if (post != null) post.text = WebStandIn.decode(f[5]);
                continue;
            }
            Post post = new Post();
            post.id = f[1];
            post.parent = WebStandIn.decode(f[2]);
            post.time = WebStandIn.decode(f[3]);
            post.author = WebStandIn.decode(f[4]);
            post.text = WebStandIn.decode(f[5]);
            all.put(post.id, post);
            Post parent = all.get(post.parent);
            if (parent != null) parent.comments.add(post);
            else posts.add(post);
        }
        return posts;
    }

    private Post find(List<Post> posts, String id) {
        for (Post post : posts) {
            if (post.id.equals(id)) return post;
            for (Post comment : post.comments) {
                if (comment.id.equals(id)) return comment;
            }
        }
        return null;
    }

    /** The nick's token, made at the first ask and given again only for the same password hash; "" when refused. */
    private synchronized String token(String nick, String pass) throws IOException {
        if (nick.isEmpty() || pass.isEmpty()) return "";
        Properties tokens = properties(new File(folder, "auth.properties"));
        String entry = tokens.getProperty(nick.toLowerCase(), "");
        if (entry.isEmpty()) {
            entry = pass + " " + UUID.randomUUID().toString().replace("-", "");
            tokens.setProperty(nick.toLowerCase(), entry);
            folder.mkdirs();
            try (OutputStream os = new FileOutputStream(new File(folder, "auth.properties"))) {
                tokens.store(os, "wall tokens");
            }
        }
        return entry.startsWith(pass + " ") ? entry.substring(pass.length() + 1) : "";
    }

    private synchronized boolean authentic(Map<String, String> p) throws IOException {
        String entry = properties(new File(folder, "auth.properties")).getProperty(p.getOrDefault("nombre", "").toLowerCase(), "");
        return !entry.isEmpty() && entry.endsWith(" " + p.getOrDefault("auth", ""));
    }

    private Properties settings(String room) throws IOException {
        return properties(new File(roomFolder(room), "room.properties"));
    }

    private Properties properties(File file) throws IOException {
        Properties props = new Properties();
        if (file.exists()) {
            try (InputStream is = new FileInputStream(file)) {
                props.load(is);
            }
        }
        return props;
    }

    private File roomFolder(String room) {
        return new File(folder, enc(room.toLowerCase()).replace(".", "%2E").replace("*", "%2A"));
    }

    private String page(String room, Map<String, String> p, String body) {
        return "<!DOCTYPE html><html><head><meta charset='UTF-8'><title>" + WebStandIn.html(room) + "</title>"
                + "<style>.post{border-top:1px solid #ccc;padding:6px}.comment{margin-left:24px;font-size:90%}"
                + ".who{font-weight:bold}.when{color:#888;margin-left:8px}</style></head>"
                + "<body class='" + WebStandIn.html(p.getOrDefault("css", "")) + "'><h2>#" + WebStandIn.html(room) + "</h2>"
                + body + "</body></html>";
    }

    private String line(Post post) {
        return "<span class='who'>" + WebStandIn.html(post.author) + "</span><span class='when'>" + WebStandIn.html(post.time)
                + "</span><div class='text'>" + WebStandIn.html(post.text).replace("\n", "<br>") + "</div>";
    }

    private String hiddenAll(String room, Map<String, String> p) {
        return hidden("room", room) + hidden("nombre", p.getOrDefault("nombre", "")) + hidden("auth", p.getOrDefault("auth", ""))
                + hidden("key", p.getOrDefault("key", ""))
                + hidden("css", p.getOrDefault("css", ""));
    }

    private String hidden(String name, String value) {
        return "<input type='hidden' name='" + name + "' value='" + WebStandIn.html(value) + "'>";
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
