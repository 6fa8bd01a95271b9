/*
 * Drives CapeConfigScreen the way a player would, by sending mouse events at points computed from
 * the screen's own layout. Private members are reached by reflection: call invokes a declared
 * method by name and argument count, field reads a private field, and screenPoint maps a layout
 * rectangle's centre to screen coordinates. openPanel starts Host with the tutorial marked seen
 * and cloud sync off, then opens the panel through /capas. click ties these together, finding a
 * button by its action name in the current layout and clicking its centre. The tests then check
 * saved settings, preview state, nick suggestions and the favorite and AI history rows.
 */
package com.zenvevio.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvevio.AdaptiveCapesMod;
import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.library.CapeLibraryService;
import com.zenvevio.network.HttpRelayTest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_342;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.StubServer;

/** The panel's own buttons and preview, clicked where the screen lays them out. */
public class CapeConfigScreenTest {
    private static final UUID ALICE = UUID.randomUUID();

    @TempDir
    Path configDir;

    private static Object call(Object target, String name, Object... args) throws Exception {
        // Only the target's own class is searched, not its superclasses, and the first method with
        // a matching name and parameter count wins, so it cannot choose between overloads of equal
        // arity; argument types are only checked by invoke.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object field(CapeConfigScreen screen, String name) throws Exception {
        Field field = CapeConfigScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen);
    }

    /** Alice past the tutorial, without cloud sync, with the panel opened by /capas. */
    private CapeConfigScreen openPanel(String extraSettings) throws Exception {
        // hasSeenTutorial=true makes /capas open the panel rather than the tutorial; extraSettings
        // is appended after these lines as further settings.
        Files.writeString(configDir.resolve("adaptivecapes.properties"), "cloudSyncEnabled=false\nhasSeenTutorial=true\n" + extraSettings);
        Host.start(configDir);
        Host.join("Alice", ALICE);
        Host.command("/capas");
        return (CapeConfigScreen) Host.client.field_1755;
    }

    /** A screen point at the centre of the virtual rectangle, through the screen's own UI scale. */
    private static double[] screenPoint(CapeConfigScreen screen, Object rect) throws Exception {
        Object scale = call(screen, "uiScale");
        float factor = (float) call(scale, "scale");
        // Example: a rect at x 100 with width 40 has its centre at 120; with scale 2 and offsetX
        // 10 that becomes 10 + 120 × 2 = 250 on screen. The casts require the layout methods to
        // return int and the scale methods float.
        double x = (int) call(rect, "x") + (int) call(rect, "width") / 2.0;
        double y = (int) call(rect, "y") + (int) call(rect, "height") / 2.0;
        return new double[] {(float) call(scale, "offsetX") + x * factor, (float) call(scale, "offsetY") + y * factor};
    }

    public static void click(CapeConfigScreen screen, String action) throws Exception {
        // A fresh layout is requested on each click, so buttons that appear after a tab change are
        // found.
        for (Object button : (List<?>) call(screen, "buttons", call(screen, "layout"))) {
            if (call(button, "action").toString().equals(action)) {
                double[] point = screenPoint(screen, call(button, "rect"));
                // The click must be consumed; a button that is in the layout but ignores the click
                // fails with its action name.
                assertTrue(screen.method_25402(new class_11909(point[0], point[1], 0), false), action);
                return;
            }
        }
        throw new AssertionError("no button " + action);
    }

    @Test
    void panelTogglesReloadsSavesAndReturns() throws Exception {
        CapeConfigScreen panel = openPanel("");
        CapeTextureManager textures = AdaptiveCapesMod.capeTextureManager();
        assertTrue(textures.hasVisibleCape(ALICE));

        // Both toggles are written to the config file at once, before SAVE is pressed.
        click(panel, "TOGGLE_VISIBILITY");
        click(panel, "TOGGLE_OTHERS_VISIBILITY");
        assertFalse(textures.hasVisibleCape(ALICE));
        String saved = Files.readString(configDir.resolve("adaptivecapes.properties"));
        assertTrue(saved.contains("capeVisible=false") && saved.contains("otherCapesVisible=false"), saved);
        click(panel, "RELOAD");
        // statusMessage holds a String, so it is compared with the resolved text of the
        // missing-cape message.
        assertEquals(class_2561.method_43471("message.adaptivecapes.cape_reload_missing").getString(), field(panel, "statusMessage"));
        // Clearing the flag first means a pending sync seen after SAVE comes from SAVE itself.
        textures.clearNetworkSyncPending();
        click(panel, "SAVE");
        assertTrue(textures.hasNetworkSyncPending(), "save requests an upload");

        click(panel, "DONE");
        // The panel was opened with no screen behind it, so going back to its parent leaves no
        // screen open.
        assertNull(Host.client.field_1755, "done returns to the parent");
    }

    @Test
    void previewRotatesZoomsResetsAndCentres() throws Exception {
        CapeConfigScreen panel = openPanel("");
        double[] centre = screenPoint(panel, call(panel, "previewArea", call(panel, "layout")));

        // Press, drag by (20, 10), release and scroll one step, all at the preview centre;
        // afterwards rotation has left its 180 default and zoom has left 1.
        assertTrue(panel.method_25402(new class_11909(centre[0], centre[1], 0), false));
        panel.method_25403(new class_11909(centre[0] + 20, centre[1], 0), 20, 10);
        panel.method_25406(new class_11909(centre[0] + 20, centre[1], 0));
        panel.method_25401(centre[0], centre[1], 0, 1);
        assertNotEquals(180.0F, field(panel, "previewRotation"));
        assertNotEquals(1.0F, field(panel, "previewZoom"));

        click(panel, "RESET_VIEW");
        click(panel, "CENTER_VIEW");
        // Together the two view buttons bring rotation, zoom and pitch back to 180, 1 and 0.
        assertEquals(180.0F, field(panel, "previewRotation"));
        assertEquals(1.0F, field(panel, "previewZoom"));
        assertEquals(0.0F, field(panel, "previewPitch"));
    }

    @Test
    void nickSuggestionDrawnOverTheCopyButtonsTakesTheClick() throws Exception {
        CapeConfigScreen panel = openPanel("");
        click(panel, "TAB_FAVORITES");
        ((CapeLibraryService) field(panel, "libraryService")).rememberNick("Fred");
        Object layout = call(panel, "layout");
        double[] field = screenPoint(panel, call(panel, "copyNickFieldRect", layout));
        panel.method_25402(new class_11909(field[0], field[1], 0), false);
        // The first row's top edge lies over the inactive copy-preview buttons.
        Object row = call(panel, "suggestionRowRect", layout, 0);
        // The row's coordinates are used as suggestionRowRect returns them, 10 px in and 2 px
        // below the top edge; the name field holding the nick afterwards shows the suggestion took
        // the click, not the buttons beneath it.
        panel.method_25402(new class_11909((int) call(row, "x") + 10, (int) call(row, "y") + 2, 0), false);
        assertEquals("Fred", ((class_342) field(panel, "playerNameField")).method_1882());
    }

    @Test
    void favoriteAndAiHistoryRowsApplyAndDeleteAtTheDesignSize() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            // The AI generate request goes to this local server through aiGenerationBaseUrl.
            CapeConfigScreen panel = openPanel("aiGenerationBaseUrl=" + server.baseUrl() + "\n");
            CapeTextureManager textures = AdaptiveCapesMod.capeTextureManager();
            click(panel, "TAB_FAVORITES");
            click(panel, "FAVORITE_CURRENT");
            // Hash of the current local cape, which FAVORITE_CURRENT just stored as the first
            // favorite.
            String favorite = textures.localSyncPayload(true).hash();

            click(panel, "TAB_AI");
            ((class_342) field(panel, "aiPromptField")).method_1852("dragao de fogo");
            click(panel, "AI_GENERATE");
            // Generation does not finish within the click, so ticks run until the local cape's
            // hash differs from the favorite's.
            HttpRelayTest.tickUntil(() -> !favorite.equals(textures.localSyncPayload(true).hash()));
            String generated = textures.localSyncPayload(true).hash();
            assertNotEquals(favorite, generated);

            click(panel, "TAB_FAVORITES");
            // Applying the first row of each tab switches the local cape back to that entry,
            // checked by hash in both directions.
            click(panel, "APPLY_FAVORITE_1");
            assertEquals(favorite, textures.localSyncPayload(true).hash());
            click(panel, "DELETE_FAVORITE_1");
            click(panel, "TAB_AI");
            click(panel, "APPLY_AI_1");
            assertEquals(generated, textures.localSyncPayload(true).hash());
            click(panel, "TAB_FAVORITES");
            // After DELETE_FAVORITE_1 the favorites tab lays out no row buttons.
            assertTrue(((List<?>) call(panel, "favoriteRowButtons", call(panel, "layout"))).isEmpty(), "the favorite is deleted");
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop();
        }
    }
}
