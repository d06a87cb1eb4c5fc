/*
 * Stand-in for the outside web services the program calls (they can't be had here, and no traffic may
 * leave this machine): the room walls and their web service, the media player page, the help and welcome
 * pages, the Facebook sign-in, and an Ollama server for the room bots.
 * One process, bound to 127.0.0.1:
 *   web port    (arg 1, else the port of env NORLENIX_WEB, else 8090): /wall/, /player/, /help, /welcome/,
 *               the sign-in routes /dialog/oauth, /fb.html, /me, and avatar images /avatar/<hash>;
 *   Ollama port (arg 2, else env NORLENIX_OLLAMA_PORT, else 11434, the port OllamaClient calls): /api/.
 * Walls are kept under the data folder (env NORLENIX_WEB_DATA, else ./web-data); pages are served from
 * the web folder (env NORLENIX_WEB_ROOT, else ./stubs/web).
 * Run: java -cp <classes>:<dependencies> org.norlenix.stubs.web.WebStandIn [webPort [ollamaPort]]
 */
package org.norlenix.stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class WebStandIn {

    static File dataFolder;
    static File webFolder;

    public static void main(String[] args) throws Exception {
        int webPort = 8090;
        String web = System.getenv("NORLENIX_WEB");
        if (web != null && !web.isEmpty() && URI.create(web).getPort() > 0) webPort = URI.create(web).getPort();
        if (args.length > 0) webPort = Integer.parseInt(args[0]);
        int ollamaPort = 11434;
        String env = System.getenv("NORLENIX_OLLAMA_PORT");
        if (env != null && !env.isEmpty()) ollamaPort = Integer.parseInt(env);
        if (args.length > 1) ollamaPort = Integer.parseInt(args[1]);
        dataFolder = new File(envOr("NORLENIX_WEB_DATA", "web-data")).getAbsoluteFile();
        webFolder = new File(envOr("NORLENIX_WEB_ROOT", "stubs/web")).getAbsoluteFile();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", webPort), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        WallService wall = new WallService(new File(dataFolder, "walls"));
        server.createContext("/wall/", wall::handle);
        Pages pages = new Pages(webFolder);
        server.createContext("/player/", pages::handle);
        server.createContext("/welcome/", pages::handle);
        server.createContext("/help", pages::handleHelp);
        SignIn signIn = new SignIn();
        server.createContext("/dialog/oauth", signIn::handleDialog);
        server.createContext("/fb.html", signIn::handleRedirectPage);
        server.createContext("/me", signIn::handleProfile);
        server.createContext("/avatar/", new Avatar()::handle);
        server.start();
        System.out.println("WebStandIn: web on http://127.0.0.1:" + webPort + ", data " + dataFolder + ", pages " + webFolder);

        try {
            HttpServer ollama = HttpServer.create(new InetSocketAddress("127.0.0.1", ollamaPort), 0);
            ollama.setExecutor(Executors.newCachedThreadPool());
            ollama.createContext("/api/", new OllamaStandIn(envOr("NORLENIX_OLLAMA_MODELS", "standin:latest"))::handle);
            ollama.start();
            System.out.println("WebStandIn: Ollama API on http://127.0.0.1:" + ollamaPort);
        } catch (IOException ex) {
            System.out.println("WebStandIn: no Ollama API, port " + ollamaPort + " is taken: " + ex.getMessage());
        }
    }

    static String envOr(String name, String def) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? def : value;
    }

    /** Query and url-encoded form body, in that order; a bare "?word" gives the key "word" with value "". */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        addParams(map, ex.getRequestURI().getRawQuery());
        if (ex.getRequestMethod().equals("POST")) {
            addParams(map, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        return map;
    }

    static void addParams(Map<String, String> map, String raw) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(key), decode(value));
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(303, -1);
        ex.close();
    }
}
