/*
 * Stand-in for the outside web hosts of plain pages: the media player page (/player/index.html), the
 * welcome pages (/welcome/<page>[_<locale>].html) and the help pages (/help[/<locale>]?<Topic>.html).
 * They are files under the web folder (stubs/web); a missing file answers 404, except that help falls back
 * to the locale-less topic page and then to help/index.html.
 */
package org.norlenix.stubs.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Pages {

    private final File root;

    public Pages(File root) {
        this.root = root;
    }

    public void handle(HttpExchange ex) throws IOException {
        File file = fileOf(ex.getRequestURI().getPath());
        if (file == null) {
            WebStandIn.send(ex, 404, "text/plain", "Not found: " + ex.getRequestURI().getPath());
            return;
        }
        sendFile(ex, file);
    }

    /** /help?Topic.html, /help/es?Topic.html: the topic page of the locale, else the plain one, else the index. */
    public void handleHelp(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
        String topic = ex.getRequestURI().getQuery();
        File file = null;
        if (topic != null && topic.matches("[A-Za-z0-9_-]+\\.html")) {
            file = fileOf(path + "/" + topic);
            if (file == null) file = fileOf("/help/" + topic);
        }
        if (file == null) file = fileOf("/help/index.html");
        if (file == null) {
            WebStandIn.send(ex, 404, "text/plain", "No help pages in " + root);
            return;
        }
        sendFile(ex, file);
    }

    private File fileOf(String path) {
        File file = new File(root, path).toPath().normalize().toFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) return null;
        return file;
    }

    private void sendFile(HttpExchange ex, File file) throws IOException {
        String name = file.getName();
        String type = name.endsWith(".html") ? "text/html" : name.endsWith(".css") ? "text/css"
                : name.endsWith(".js") ? "text/javascript" : "text/plain";
        WebStandIn.send(ex, 200, type, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
