/*
 * Checks the English language file against the source code and against the tutorial's rendered
 * text. The first test scans every Java file under src/main/java with two patterns, collects the
 * mod's translation keys, and reports each one that is absent or blank in en_us.json, or that is
 * used with arguments but has no %s. The second test opens the tutorial with /capas on a fresh
 * config, renders each of its four steps into Recorder, which keeps drawn text instead of drawing
 * it, and clicks the next button between steps.
 */
package com.zenvevio.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class TranslationsTest {
    // Literal keys passed to method_43471/method_43469, and every whole mod key literal (not a
    // prefix that code completes at run time).
    private static final Pattern CALL_KEY = Pattern.compile("method_4347([19])\\(\\s*\"([^\"]+)\"(?!\\s*\\+)");
    /**
     * Example: "key.adaptivecapes.open_config" matches MOD_KEY, while "message.adaptivecapes."
     * does not, because the key's last character must be a letter, digit or underscore. The
     * lookahead skips any literal followed by +. CALL_KEY's first group is the method's last
     * digit, 1 or 9.
     */
    private static final Pattern MOD_KEY = Pattern.compile("\"([a-z_]+\\.adaptivecapes\\.[a-z0-9_.]*[a-z0-9_])\"(?!\\s*\\+)");

    @Test
    void everyKeyTheCodeUsesResolvesInEnUs() throws Exception {
        JsonObject lang;
        try (Reader reader = new InputStreamReader(TranslationsTest.class.getResourceAsStream("/assets/adaptivecapes/lang/en_us.json"), StandardCharsets.UTF_8)) {
            lang = JsonParser.parseReader(reader).getAsJsonObject();
        }
        Set<String> keys = new TreeSet<>();
        Set<String> withArgs = new TreeSet<>();
        // The path is relative, so the test must run with the project root as working directory.
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(path -> path.toString().endsWith(".java")).toList()) {
                String source = Files.readString(file);
                Matcher call = CALL_KEY.matcher(source);
                while (call.find()) {
                    // menu.options is Minecraft's own key, translated by the game.
                    if (call.group(2).contains("adaptivecapes")) {
                        keys.add(call.group(2));
                        // Keys passed to method_43469 take arguments, so their text needs a %s to
                        // place them.
                        if (call.group(1).equals("9")) {
                            withArgs.add(call.group(2));
                        }
                    }
                }
                Matcher key = MOD_KEY.matcher(source);
                while (key.find()) {
                    keys.add(key.group(1));
                }
            }
        }
        // A lower bound on the count, so a scan that finds nothing, for example from a wrong
        // working directory, cannot pass with an empty missing list.
        assertTrue(keys.size() > 100, "scan found " + keys.size());
        List<String> missing = new ArrayList<>();
        for (String key : keys) {
            // Problems are collected before asserting, so one failure lists every bad key at once.
            if (!lang.has(key) || lang.get(key).getAsString().isBlank()) {
                missing.add(key);
            } else if (withArgs.contains(key) && !lang.get(key).getAsString().contains("%s")) {
                missing.add(key + " (no %s)");
            }
        }
        assertEquals(List.of(), missing);
    }

    @Test
    void tutorialShowsFourTitledSteps(@TempDir Path configDir) throws Exception {
        Files.writeString(configDir.resolve("adaptivecapes.properties"), "cloudSyncEnabled=false\n");
        Host.start(configDir);
        Host.join("Tester", UUID.randomUUID());
        Host.command("/capas");
        TutorialScreen tutorial = assertInstanceOf(TutorialScreen.class, Host.client.field_1755);

        Set<String> titles = new TreeSet<>();
        for (int step = 1; step <= 4; step++) {
            Recorder recorder = new Recorder();
            tutorial.method_25394(recorder, 0, 0, 0.0F);
            // Centered: the tutorial title, the step title, the "n/4" counter; body lines left-aligned.
            assertEquals(3, recorder.centered.size(), "step " + step + ": " + recorder.centered);
            String title = recorder.centered.get(1);
            // A title starting with screen.adaptivecapes would be an untranslated key shown as its
            // own name.
            assertFalse(title.isBlank() || title.startsWith("screen.adaptivecapes"), title);
            titles.add(title);
            assertEquals(step + "/4", recorder.centered.get(2));
            assertFalse(recorder.lines.isEmpty(), "step " + step + " has no text");
            assertTrue(recorder.lines.stream().noneMatch(line -> line.contains("adaptivecapes.")), recorder.lines.toString());

            // Steps 1 to 3 must show the next button and step 4 the finish button; button() throws
            // if the label is absent, so the last step checks the finish button exists without
            // clicking it.
            String next = class_2561.method_43471(step < 4 ? "button.adaptivecapes.tutorial_next" : "button.adaptivecapes.tutorial_finish").getString();
            class_4185 button = button(tutorial, next);
            if (step < 4) {
                // Clicked one pixel inside the button's top-left corner.
                tutorial.method_25402(new class_11909(button.method_46426() + 1, button.method_46427() + 1, 0), false);
            }
        }
        // Four distinct titles, so no step repeats another's title.
        assertEquals(4, titles.size(), titles.toString());
    }

    /**
     * Labels are compared as resolved text, so the caller passes translated text, not a key.
     */
    private static class_4185 button(class_437 screen, String label) {
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_4185 button && button.method_25369().getString().equals(label)) {
                return button;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /**
     * Overrides two text-drawing calls to record strings instead of drawing them: text given to
     * method_27534 goes to centered, text given to method_27535 goes to lines.
     */
    private static final class Recorder extends class_332 {
        final List<String> centered = new ArrayList<>();
        final List<String> lines = new ArrayList<>();

        @Override
        public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
            centered.add(text.getString());
        }

        @Override
        public void method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
            lines.add(text.getString());
        }
    }
}
