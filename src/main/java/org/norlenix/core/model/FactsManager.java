/*
 * Keeps an in-memory list of Fact records, each holding a user, a value and a six-character random
 * id, and converts the list to and from two text forms. The JSON form is an array of objects with
 * id, user and value. The string form joins each Fact.toString() with ";" and is parsed back by
 * splitting before each "{id: " and then on ", ". Both deserializers replace the whole list and
 * keep the stored ids, not the random ones the constructor draws.
 */
package org.norlenix.core.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class FactsManager {

    // Defines the Fact object
    public static class Fact {
        private String id;
        private String user;
        private String value;

        public Fact(String user, String value) {
            this.id = generateId();  // Generates a random ID
            this.user = user;
            this.value = value;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return String.format("{id: %s, user: %s, value: %s}", this.id, this.user, this.value);
        }

        /**
         * Draws 6 characters from 36 letters and digits, giving 2,176,782,336 possible ids.
         * Existing ids are not compared, so if two facts share an id, getFactById returns the
         * first and deleteFactById removes both.
         */
        private static String generateId() {
            String characters = "abcdefghijklmnopqrstuvwxyz0123456789";
            StringBuilder id = new StringBuilder();
            Random random = new Random();
            for (int i = 0; i < 6; i++) {
                id.append(characters.charAt(random.nextInt(characters.length())));
            }
            return id.toString();
        }

        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            json.put("id", this.id);
            json.put("user", this.user);
            json.put("value", this.value);
            return json;
        }

        public static Fact fromJSON(JSONObject json) {
            // The constructor draws a random id that setId then overwrites with the stored one; if
            // a key is missing, getString throws JSONException.
            Fact fact = new Fact(json.getString("user"), json.getString("value"));
            fact.setId(json.getString("id"));
            return fact;
        }
    }

    // Contains the list of facts
    private List<Fact> factsList;

    public FactsManager() {
        this.factsList = new ArrayList<>();
    }

    // Add a new fact to the list
    public void addFact(String user, String value) {
        factsList.add(new Fact(user, value));
    }

    // Find a fact by ID
    public Fact getFactById(String id) {
        return factsList.stream()
                .filter(fact -> fact.getId().equals(id))
                .findFirst()
                .orElse(null);
    }

    // Get all facts for a user
    public List<Fact> getFactsByUser(String user) {
        // Exact, case-sensitive match on user; returns a new list, which is empty when nothing
        // matches.
        return factsList.stream()
                .filter(fact -> fact.getUser().equals(user))
                .collect(Collectors.toList());
    }

    // Delete a fact by ID
    public boolean deleteFactById(String id) {
        // Removes every fact with that id, not just the first, and reports whether any was
        // removed.
        return factsList.removeIf(fact -> fact.getId().equals(id));
    }

    // Serialize the list of facts to JSON
    public String serializeToJson() {
        JSONArray jsonArray = new JSONArray();
        for (Fact fact : factsList) {
            jsonArray.put(fact.toJSON());
        }
        return jsonArray.toString();
    }

    // Deserialize a JSON back to the list of facts
    public void deserializeFromJson(String json) {
        // The list is replaced before parsing, so invalid JSON leaves an empty list rather than
        // the old one.
        this.factsList = new ArrayList<>();
        JSONArray jsonArray = new JSONArray(json);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            factsList.add(Fact.fromJSON(jsonObject));
        }
    }

    // Serialization
    public String serializeToString() {
        // E.g. two facts give "{id: a1b2c3, user: u1, value: hi};{id: d4e5f6, user: u2, value:
        // yo}"; an empty list gives an empty string.
        return factsList.stream()
                .map(Fact::toString)
                .collect(Collectors.joining(";"));
    }

    // Deserialization
    public void deserializeFromString(String str) {
        this.factsList = new ArrayList<>();
        // Splitting only where ";" is followed by "{id: " keeps a value such as "a;b" inside one
        // record.
        String[] dataStrings = str.split(";(?=\\{id: )");
        for (String dataString : dataStrings) {
            // an empty list serializes to an empty string
            if (dataString.isEmpty())
                continue;
            // Remove the record's curly braces and split by comma and space, the value keeping its own
            String[] parts = dataString.replaceAll("^\\{|\\}$", "").split(", ", 3);
            // Each part is split at its first ": " only, so "value: x: y" yields "x: y". The limit
            // of 3 in the split above likewise keeps any ", " inside the value.
            String id = parts[0].split(": ", 2)[1];
            String user = parts[1].split(": ", 2)[1];
            String value = parts[2].split(": ", 2)[1];
            Fact fact = new Fact(user, value);
            fact.setId(id);
            factsList.add(fact);
        }
    }
}
