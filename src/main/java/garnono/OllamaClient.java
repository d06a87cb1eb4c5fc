/*
 * Loads a chat bot's settings from a JSON file under the home folder's data/bots directory and
 * uses them to talk to a local Ollama server over HTTP. The constructor reads the config, loads
 * stored facts when memory is on, and checks that the configured model is installed.
 * getChatResponse, getPromptResponse and getResponse each build a system prompt and send it to
 * generateChatResponse or generateResponse. In chat replies, a JSON object with an action field is
 * cut out and run against the FactsManager, which saveMemory writes back after each change. The
 * static getBots lists bot names in the form the constructor accepts.
 */
package garnono;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.norlenix.core.model.FactsManager;
import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.Utils;
import org.norlenix.core.util.Zlib;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OllamaClient {

    /**
     * Every request goes to this fixed host and port; /api/chat, /api/generate and /api/tags are
     * appended to it.
     */
    private static final String BASE_URL = "http://localhost:11434";
    String name;
    String owner;
    String botpath;
    String avatar;
    String model;
    String systemPrompt;
    /**
     * Word limit copied into every system prompt; a config without max_words gets 50.
     */
    int max_words;
    /**
     * Read from the config (default 50) and in this class only returned by getLines.
     */
    int lines;
    double temperature;
    boolean introduction;
    boolean salute;
    boolean resume;
    boolean memory;
    String style;
    double participation;
    String participation_condition;
    String memory_condition;
    int idle_talk;
    String idle_talk_prompt;
    /**
     * Created only by loadMemory, so it stays null unless memory is enabled; getChatResponse reads
     * it only inside its memory branch.
     */
    private FactsManager facts;

    /**
     * botname may include subfolders, e.g. "fun/ada", which is the form getBots returns. Config is
     * read from botpath + ".json". The model and description keys are read with getString and
     * getJSONArray, which throw when the key is absent; every other key falls back to a default.
     * Example: a config with only model and description gets temperature 0.7, participation 1.0
     * and idle_talk 0.
     */
    public OllamaClient(String botname, String username) throws Exception {
        this.name = Utils.getFilenameOnly(botname);
        this.owner = username;
        String home = Utils.getHomeFolder();
        this.botpath = home + "data/bots/" + botname;
        JSONObject config = readJsonFile(botpath + ".json");
        this.model = config.getString("model");
        this.avatar = config.has("avatar") ? config.getString("avatar") : "";
        JSONArray desc = config.getJSONArray("description");
        this.systemPrompt = joinJsonArray(desc);
        this.max_words = config.has("max_words") ? config.getInt("max_words") : 50;
        this.lines = config.has("lines") ? config.getInt("lines") : 50;
        this.temperature = config.has("temperature") ? config.getDouble("temperature") : 0.7;
        this.style = config.has("style") ? config.getString("style") : "";
        this.introduction = config.has("introduction") ? config.getBoolean("introduction") : false;
        this.salute = config.has("salute") ? config.getBoolean("salute") : false;
        this.resume = config.has("resume") ? config.getBoolean("resume") : false;
        this.memory = config.has("memory") ? config.getBoolean("memory") : false;
        this.participation = config.has("participation") ? config.getDouble("participation") : 1.0;
        this.idle_talk = config.has("idle_talk") ? config.getInt("idle_talk") : 0;
        this.participation_condition = config.has("participation_condition") ? config.getString("participation_condition") : "";
        this.memory_condition = config.has("memory_condition") ? config.getString("memory_condition") : "";
        this.idle_talk_prompt = config.has("idle_talk_prompt") ? config.getString("idle_talk_prompt") : "";
        // Memory must be loaded before any chat, because getChatResponse serializes facts into the
        // prompt.
        if (this.memory) {
            loadMemory();
        }

        // check if model exists
        try {
            String[] models = getModels();
            boolean found = false;
            System.out.println("Available models:");
            // Matching uses contains, so a configured "llama3" is found in an installed
            // "llama3:latest".
            for (String m : models) {
                if (m.contains(model)) {
                    found = true;
                }
            }
            if (!found) {
                System.err.println("Models available: " + Arrays.toString(models));
                throw new Exception("Model not found: " + this.model);
            }
        } catch (Exception ex) {
            // Any failure here, including the server being unreachable, leaves the constructor by
            // throwing, so no client exists without a model the server reported.
            throw new Exception(ex);
        }
    }

    /**
     * Each entry of lines is one chat log line, which generateChatResponse maps to a role by its
     * prefix. The memory section tells the model the exact JSON shapes that proccessJSONResponse
     * later parses, so the action, user, data and id keys must stay in step with that method.
     */
    public String getChatResponse(String[] lines) throws Exception {
        String system = systemPrompt + "\n\n"
                + "# IMPORTANT: - You are participating in Norlenix a multi-user chatroom.\n"
                + "- Limit your answer to " + max_words + " words.\n"
                + "- Use markdown unless a JSON response is requested.\n"
                + "- Your owner is " + owner + "\n\n"
                + "# EMOTICONS\n"
                + "- The assistant will use plenty of Norlenix emoticons that are made using a word surrounded by colons, for example :smile: :sob: :joy:\n"
                + "- Use only these words: smile, heart, laughing, sunglasses, wink, cry, angry, confused, clap, fire, star, rainbow, sunny, moon, flag, airplane, clock, rocket,"
                + "cloud, snowman, zap, cat, dog, monkey, pizza, hamburger, coffee, beer, birthday, gift, musical_note, book, phone, computer, camera, car, airplane, house, clock, moneybag, "
                + "lock, key, flag, soccer, basketball, tennis, guitar, microphone, art, rocket, heart_eyes, rose, umbrella, frog, penguin, grin, flushed, worried, wink, sleepy, kissing, aloha, "
                + "eyes, confused, innocent, blush, kissing, pensive, unamused, worried, fearful, rage, triumph, sleepy, sob, astonished, smirk, relieved, woman, man, princess, girl, boy, angry, "
                + "scream, dj, besticecream, fairy, thumbs_up, ok_hand, muscle\n\n";
        if (memory) {
            system = system + "# MEMORY\n"
                    + "- when your owner (" + owner + ") asks you to remember something " + (this.memory_condition.isEmpty() ? "" : "or " + this.memory_condition) + ", please use the following format:\n"
                    + "{\"action\": \"remember\",\"user\": \"<username>\", \"data\": \"<fact to remember>\",\"message\":\"<your message>\"}\n"
                    + "- when your owner asks you to forget something, please use the following format:\n"
                    + "{\"action\": \"forget\",\"user\": \"<username>\", \"id\": \"<fact id from db>\",\"message\":\"done!\"}\n\n";

            String f = facts.serializeToString();
            // An empty serialization adds no CURRENT FACTS heading at all.
            if (!f.isEmpty()) {
                system += "\n"
                        + "# CURRENT FACTS:\n"
                        + f + "\n\n";
            }
        }
        return generateChatResponse(system, lines);
    }

    /**
     * The prompt is added as a last "User: " line after pastlines, so it is sent as a user message
     * unless the bot's name itself starts with "User".
     */
    public String getPromptResponse(String prompt, String[] pastlines) throws Exception {
        String system = systemPrompt + "\n" + "You are participating in a multi-user chatroom.\n"
                + "Limit your answer to " + max_words + " words.\n";
        String[] lines = Stream.concat(Arrays.stream(pastlines), Stream.of("User: " + prompt))
                .toArray(String[]::new);
        return generateChatResponse(system, lines);
    }

    /**
     * Uses the plain generate endpoint, so the system text and prompt travel as one string with
     * "System: " prefixes, not as separate chat messages.
     */
    public String getResponse(String prompt) throws Exception {
        String pr = "System: " + systemPrompt + "\n"
                + "System: You are participating in a multi-user chatroom.\n"
                + "System: Limit your answer to " + max_words + " words.\n"
                + prompt;
        return generateResponse(pr);
    }

    public String getName() {
        return name;
    }

    public void setName(String n) {
        name = n;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getStyle() {
        return style;
    }

    public boolean isIntroduction() {
        return introduction;
    }

    public boolean isSalute() {
        return salute;
    }

    public boolean isResume() {
        return resume;
    }

    public double getParticipation() {
        return participation;
    }

    public int getIdleTalk() {
        return idle_talk;
    }

    public int getLines() {
        return lines;
    }

    public String getParticipationCondition() {
        return participation_condition;
    }

    public String getMemoryCondition() {
        return memory_condition;
    }

    public String getIdleTalkPrompt() {
        return idle_talk_prompt;
    }

    /**
     * Joins each element's string form with newlines; an empty array yields "". Example: ["Be
     * kind", "Be brief"] becomes "Be kind\nBe brief". An element that throws JSONException is only
     * printed and left out.
     */
    public static String joinJsonArray(JSONArray jsonArray) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                result.append(jsonArray.get(i).toString());
                if (i < jsonArray.length() - 1) {
                    result.append("\n");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result.toString();
    }

    /**
     * Sends one system message followed by one message per chat line, then reads the reply. No
     * stream flag is set, so the body is read line by line, with each line parsed as its own JSON
     * object and the message contents concatenated in order.
     */
    public String generateChatResponse(String system, String[] chat) throws Exception {
        URL url = new URL(BASE_URL + "/api/chat");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);

        JSONObject requestBody = new JSONObject();
        requestBody.put("model", model);

        // Build messages array
        JSONArray messages = new JSONArray();

        // Add system message
        JSONObject sys = new JSONObject();
        sys.put("role", "system");
        sys.put("content", system);
        messages.put(sys);

        // parse and add previous log messages
        for (String line : chat) {
            JSONObject message = new JSONObject();
            // bot lines start with bot name
            String role = line.startsWith(name) ? "assistant" : (line.startsWith("System") ? "system" : "user");
            message.put("role", role);

            int colonIndex = line.indexOf(':');
            // Only assistant lines lose their "name:" prefix; a bot line with no colon keeps its
            // full text.
            if (colonIndex != -1 && role.equals("assistant")) {
                String content = line.substring(colonIndex + 1).trim();
                message.put("content", content);
            } else {
                message.put("content", line);
            }

            messages.put(message);
        }

        requestBody.put("messages", messages);

        // Add temperature option
        JSONObject options = new JSONObject();
        options.put("temperature", temperature);
        requestBody.put("options", options);

        // Writing the body opens the request, so it must finish before getInputStream is called
        // below.
        try ( OutputStream os = conn.getOutputStream()) {
            byte[] input = requestBody.toString().getBytes("utf-8");
            os.write(input, 0, input.length);
        } catch (Exception e) {
            Log.debug("generateChatResponse Err: " + e.getMessage());
            throw e;
        }

        StringBuilder fullResponse = new StringBuilder();
        try ( BufferedReader br = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), "utf-8"))) {

            String line;
            while ((line = br.readLine()) != null) {
                // A line that is not a JSON object throws here and the whole reply fails through
                // the catch below.
                JSONObject jsonResponse = new JSONObject(line);
                if (jsonResponse.has("message")) {
                    JSONObject messageObj = jsonResponse.getJSONObject("message");
                    if (messageObj.has("content")) {
                        fullResponse.append(messageObj.getString("content"));
                    }
                }
            }
        } catch (Exception e) {
            Log.debug("generateChatResponse 2 Err: " + e.getMessage());
            throw e;
        }

        String response = fullResponse.toString();

        // Any "{" in the reply sends it through removeJSON, which returns ordinary text with
        // braces unchanged.
        if (response.contains("{")) {
            return removeJSON(response);
        }

        return response;
    }

    /**
     * Splits at the first "{": text before it is kept and the rest must parse as a JSON object
     * with an action key. Example: "Sure! {\"action\":\"forget\",...}" keeps "Sure! " and appends
     * the result of proccessJSONResponse. Anything that fails to parse or has no action is
     * returned as it came in.
     */
    private String removeJSON(String data) {
        Log.debug("Invalid JSON: " + data);
        int i = data.indexOf("{");
        String json = data.substring(i);
        try {
            if (!new JSONObject(json).has("action")) {
                return data;
            }
        } catch (JSONException e) {
            return data;
        }
        return data.substring(0, i) + proccessJSONResponse(json);
    }

    /**
     * Picks the visible reply in three steps: text after the first "}", then the message field,
     * then "Ok". Example: {"action":"remember","user":"bob","data":"likes tea","message":"noted"}
     * with nothing after it returns "noted". Any exception, including a missing key, becomes an
     * "Invalid Bot Response: " string, never a thrown error.
     */
    public String proccessJSONResponse(String response) {
        Log.debug("proccessJSONResponse: " + response);
        try {
            JSONObject resp = new JSONObject(response);
            String action = resp.getString("action");

            String msg = "";
            int idx = response.indexOf("}");
            if (idx < response.length()) {
                msg = response.substring(idx + 1);
            }

            if (msg.isEmpty() && resp.has("message")) {
                msg = resp.getString("message");
            }

            if (msg.isEmpty()) {
                msg = "Ok";
            }

            // remember and forget change facts and save at once; any other action returns an empty
            // string.
            switch (action) {
                case "remember":
                    String user = resp.getString("user");
                    String data = resp.getString("data");
                    addMemory(user, data);
                    return msg;
                case "forget":
                    String id = resp.getString("id");
                    deleteMemory(id);
                    return msg;
                default:
                    Log.debug("Unknown action: " + action);
                    return "";
            }
        } catch (Exception ex) {
            return "Invalid Bot Response: " + ex.getMessage();
        }
    }

    /**
     * Creates an empty FactsManager first, so a bot with no .memory file still has a usable facts
     * object. An existing file is decrypted with FastCrypt, decompressed with Zlib and trimmed
     * before deserializing.
     */
    private void loadMemory() {
        facts = new FactsManager();

        String filename = botpath + ".memory";
        File file = new File(filename);
        if (!file.exists()) {
            Log.debug("No memory yet for " + name);
            return;
        }

        // load encrypted data
        byte[] data = FastCrypt.DecryptFileToBuf(filename, "ft-mem");

        // decompress string
        String result = Zlib.decompressStr(data).trim();
        Log.debug("Memory for " + name + ": " + result);

        facts.deserializeFromString(result);
    }

    /**
     * Reverses loadMemory's steps: serialize, Zlib.compress, then FastCrypt.EncryptBufToFile under
     * the same key, so the two keys must match for the file to load again. The whole file is
     * rewritten on each call.
     */
    private void saveMemory() {
        String filename = botpath + ".memory";

        // compress string
        byte[] comp = Zlib.compress(facts.serializeToString() + "           ");
        Log.debug("Saving Memory for " + name + ":" + facts.serializeToString());

        // save encrypted data
        FastCrypt.EncryptBufToFile(comp, filename, "ft-mem");
    }

    /**
     * addMemory and deleteMemory rely on facts, which loadMemory creates only when memory is
     * enabled.
     */
    private void addMemory(String user, String data) {
        facts.addFact(user, data);
        saveMemory();
    }

    private void deleteMemory(String id) {
        facts.deleteFactById(id);
        saveMemory();
    }

    /**
     * Sets stream to false, but still reads line by line and concatenates every response field
     * found.
     */
    public String generateResponse(String prompt) throws Exception {
        URL url = new URL(BASE_URL + "/api/generate");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);

        JSONObject requestBody = new JSONObject();
        requestBody.put("model", model);
        requestBody.put("prompt", prompt);
        requestBody.put("stream", false);

        JSONObject options = new JSONObject();
        options.put("temperature", temperature);
        requestBody.put("options", options);

        // Send the request
        try ( OutputStream os = conn.getOutputStream()) {
            byte[] input = requestBody.toString().getBytes("utf-8");
            os.write(input, 0, input.length);
        }

        StringBuilder fullResponse = new StringBuilder();
        try ( BufferedReader br = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), "utf-8"))) {

            String line;
            while ((line = br.readLine()) != null) {
                JSONObject jsonResponse = new JSONObject(line);
                if (jsonResponse.has("response")) {
                    fullResponse.append(jsonResponse.getString("response"));
                }
            }
        }

        return fullResponse.toString();
    }

    /**
     * Reads the name of each entry in the server's models array; an empty array gives an empty
     * result, which the constructor reports as model not found.
     */
    private String[] getModels() throws Exception {
        URL url = new URL(BASE_URL + "/api/tags");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");

        String response = readResponse(conn);
        JSONObject jsonResponse = new JSONObject(response);
        JSONArray modelsArray = jsonResponse.getJSONArray("models");

        String[] models = new String[modelsArray.length()];
        for (int i = 0; i < modelsArray.length(); i++) {
            models[i] = modelsArray.getJSONObject(i).getString("name");
        }

        return models;
    }

    /**
     * Returns names relative to data/bots without the .json ending, the same form the constructor
     * expects for botname.
     */
    public static String[] getBots() throws Exception {
        String home = Utils.getHomeFolder();
        String botsdir = home + "data/bots";
        Log.debug("getBots: retrieving bots from: " + botsdir);
        List<String> botList = new ArrayList<>();

        File rootDir = new File(botsdir);
        searchBotsRecursively(rootDir, "", botList);

        return botList.toArray(new String[0]);
    }

    /**
     * currentPath always ends with a separator when not empty. Example: data/bots/fun/ada.json is
     * reached with currentPath "fun/", the last character is cut, and "fun" + separator + "ada" is
     * added. listFiles gives null for a missing folder, which adds nothing.
     */
    private static void searchBotsRecursively(File directory, String currentPath, List<String> botList) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Recursively search subdirectories, updating the current path
                    searchBotsRecursively(file, currentPath + file.getName() + File.separator, botList);
                } else if (file.getName().endsWith(".json")) {
                    // Use getFilenameOnly to get the base name
                    String botName = Utils.getFilenameOnly(file);
                    // Prepend the directory path if it's not empty
                    if (!currentPath.isEmpty()) {
                        botName = currentPath.substring(0, currentPath.length() - 1) + File.separator + botName;
                    }
                    botList.add(botName);
                }
            }
        }
    }

    /**
     * Each line is trimmed and joined with no separator, which suits a JSON body but removes line
     * breaks from it.
     */
    private String readResponse(HttpURLConnection conn) throws Exception {
        StringBuilder response = new StringBuilder();
        try ( BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"))) {
            String responseLine;
            while ((responseLine = br.readLine()) != null) {
                response.append(responseLine.trim());
            }
        }
        return response.toString();
    }

    /**
     * Reads the file with the platform default charset; an IOException is printed and null is
     * returned rather than thrown.
     */
    public JSONObject readJsonFile(String filePath) {
        try {
            String content = new String(Files.readAllBytes(Paths.get(filePath)));
            return new JSONObject(content);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Escaping HTML means tags typed in the markdown show as text instead of being rendered.
     */
    public String convertMarkdownToHtml(String markdown) {
        // Create a Markdown parser
        Parser parser = Parser.builder().build();
        Node document = parser.parse(markdown);

        // Create an HTML renderer, escaping HTML to avoid issues with existing HTML tags
        HtmlRenderer renderer = HtmlRenderer.builder().escapeHtml(true).build();
        // Render the document to HTML
        String doc = renderer.render(document);

        // Paragraph tags are removed and each newline becomes <br/>. Example: "**hi**" renders as
        // "<p><strong>hi</strong></p>\n" and ends as "<strong>hi</strong><br/>".
        doc = doc.replaceAll("<p>", "");
        doc = doc.replaceAll("</p>", "");
        doc = doc.replaceAll("\n", "<br/>");
        return doc;
    }

}
