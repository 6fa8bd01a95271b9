// Stand-in for Minecraft's mutable text (class_5250), written from the mod's calls.
package net.minecraft;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class class_5250 implements class_2561 {
    private static final String LANG_FILE = "/assets/adaptivecapes/lang/en_us.json";
    private static volatile Map<String, String> translations;

    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_124 formatting;

    class_5250(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    public class_5250 method_27692(class_124 formatting) {
        this.formatting = formatting;
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(key == null ? literal : translate(key, args));
        for (class_2561 sibling : siblings) {
            out.append(sibling == null ? "" : sibling.getString());
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }

    // Fills %s in order; %% is a percent sign. A missing key reads as the key.
    private static String translate(String key, Object[] args) {
        String pattern = translations().getOrDefault(key, key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            char d = pattern.charAt(i + 1);
            // Only %s and %% are expanded; real translatable text also fills positional forms such
            // as %1$s, which come out here as written.
            if (d == '%') {
                out.append('%');
                i++;
            } else if (d == 's') {
                out.append(arg(args, next++));
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String arg(Object[] args, int index) {
        if (index >= args.length) {
            return "";
        }
        Object value = args[index];
        return value instanceof class_2561 text ? text.getString() : String.valueOf(value);
    }

    private static Map<String, String> translations() {
        Map<String, String> loaded = translations;
        if (loaded != null) {
            return loaded;
        }
        loaded = new HashMap<>();
        // Reads only the mod's English file, whatever language is chosen; the real game merges
        // language files from all loaded resource packs.
        try (InputStream input = class_5250.class.getResourceAsStream(LANG_FILE)) {
            if (input != null) {
                try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                        loaded.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
        } catch (Exception exception) {
            loaded.clear();
        }
        translations = loaded;
        return loaded;
    }
}
