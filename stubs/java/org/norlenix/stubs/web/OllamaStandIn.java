/*
 * Stand-in for an outside Ollama server (the room bots' language model), for the calls OllamaClient makes:
 *   GET  /api/tags       {"models":[{"name":...}]}, the names given in env NORLENIX_OLLAMA_MODELS (comma-separated)
 *   POST /api/chat       {model, messages:[{role, content}], options, stream?}: NDJSON lines {"message":{...},"done"}
 *                        (one object when "stream":false)
 *   POST /api/generate   {model, prompt, stream:false, options}: {"response":...,"done":true}
 * There is no model: the reply is made from the prompt it got, the last user line (or the prompt's lines that
 * are not "System:" lines) answered back to its speaker, cut to the "Limit your answer to N words" it was given.
 */
package org.norlenix.stubs.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class OllamaStandIn {

    private static final Pattern LIMIT = Pattern.compile("Limit your answer to (\\d+) words");
    private static final Pattern SPEAKER = Pattern.compile("^([^:\\s]{1,40}):\\s*(.*)$", Pattern.DOTALL);

    private final List<String> models;

    public OllamaStandIn(String models) {
        this.models = Arrays.asList(models.split("\\s*,\\s*"));
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/api/tags")) {
            JSONArray list = new JSONArray();
            for (String name : models) list.put(new JSONObject().put("name", name).put("model", name));
            WebStandIn.send(ex, 200, "application/json", new JSONObject().put("models", list).toString());
            return;
        }
        if (!ex.getRequestMethod().equals("POST") || !(path.equals("/api/chat") || path.equals("/api/generate"))) {
            WebStandIn.send(ex, 404, "text/plain", "404 page not found");
            return;
        }
        JSONObject request = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String model = request.optString("model");
        if (!models.contains(model) && !models.contains(model + ":latest")) {
            WebStandIn.send(ex, 404, "application/json", new JSONObject().put("error", "model \"" + model + "\" not found").toString());
            return;
        }
        if (path.equals("/api/generate")) {
            StringBuilder prompt = new StringBuilder();
            int limit = 0;
            for (String line : request.optString("prompt").split("\n")) {
                if (line.startsWith("System:")) limit = limit(line, limit);
                else prompt.append(prompt.length() > 0 ? " " : "").append(line.trim());
            }
            JSONObject reply = done(model).put("response", answer(prompt.toString(), limit));
            WebStandIn.send(ex, 200, "application/json", reply.toString());
            return;
        }
        JSONArray messages = request.optJSONArray("messages");
        String last = "";
        int limit = 0;
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message.optString("role").equals("system")) limit = limit(message.optString("content"), limit);
            if (message.optString("role").equals("user")) last = message.optString("content");
        }
        String reply = answer(last, limit);
        if (!request.optBoolean("stream", true)) {
            WebStandIn.send(ex, 200, "application/json", done(model).put("message", message(reply)).toString());
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/x-ndjson");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream os = ex.getResponseBody()) {
            for (String word : reply.split("(?<= )")) {
                JSONObject part = new JSONObject().put("model", model).put("created_at", Instant.now().toString())
                        .put("message", message(word)).put("done", false);
                os.write((part + "\n").getBytes(StandardCharsets.UTF_8));
                os.flush();
            }
            os.write((done(model).put("message", message("")) + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private int limit(String text, int limit) {
        Matcher m = LIMIT.matcher(text);
        return m.find() ? Integer.parseInt(m.group(1)) : limit;
    }

    /** The line answered back to its speaker ("nick: text" gives "nick, you said: text"), at most limit words. */
    private String answer(String line, int limit) {
        Matcher m = SPEAKER.matcher(line.trim());
        String reply = m.matches() ? m.group(1) + ", you said: " + m.group(2).trim() : line.trim();
        List<String> words = new ArrayList<>(Arrays.asList(reply.split("\\s+")));
        if (limit > 0 && words.size() > limit) words = words.subList(0, limit);
        return String.join(" ", words);
    }

    private JSONObject message(String content) {
        return new JSONObject().put("role", "assistant").put("content", content);
    }

    private JSONObject done(String model) {
        return new JSONObject().put("model", model).put("created_at", Instant.now().toString()).put("done", true).put("done_reason", "stop");
    }
}
