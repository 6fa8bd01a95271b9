/*
 * Runs the mod's entrypoints through Host and checks what they leave behind: payload types, server
 * receivers and connection listeners, the config file, the panel key binding, commands, the
 * tutorial-before-panel flow and the ModMenu screen factory. Most tests go through startOffline,
 * which writes a config with cloud sync off, starts Host and joins a player. The config-writing
 * and Latin-1 tests start Host themselves so they can omit or prepare the file first. Screens are
 * read from Host.client.field_1755, and method_1507(null) is called between steps so no earlier
 * screen stays open.
 */
package com.zenvevio.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.terraformersmc.modmenu.api.ModMenuApi;
import com.zenvevio.gui.CapeConfigScreen;
import com.zenvevio.gui.TutorialScreen;
import com.zenvevio.network.CapeNetworking;
import com.zenvevio.network.CapePackets;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11908;
import net.minecraft.class_437;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The mod's entrypoints as the host runs them from fabric.mod.json. */
class ModStartTest {
    @TempDir
    Path configDir;

    private void startOffline() throws Exception {
        // Cloud off so no test reaches out to the network.
        Files.writeString(configDir.resolve("adaptivecapes.properties"), "cloudSyncEnabled=false\n");
        Host.start(configDir);
        Host.join("Alice", UUID.randomUUID());
    }

    @Test
    void serverInitRegistersPayloadTypesAndRelay() throws Exception {
        startOffline();
        assertTrue(CapeNetworking.available());
        assertNotNull(PayloadTypeRegistry.playC2S().codec(CapePackets.UploadCapePacket.ID));
        assertNotNull(PayloadTypeRegistry.playC2S().codec(CapePackets.RequestCapePacket.ID));
        assertNotNull(PayloadTypeRegistry.playS2C().codec(CapePackets.SyncCapePacket.ID));
        assertTrue(ServerPlayNetworking.RECEIVERS.keySet().containsAll(List.of(CapePackets.UploadCapePacket.ID, CapePackets.RequestCapePacket.ID)));
        // Exactly one join and one disconnect listener, so registering the relay twice would fail
        // here.
        assertEquals(1, ServerPlayConnectionEvents.JOIN.listeners().size());
        assertEquals(1, ServerPlayConnectionEvents.DISCONNECT.listeners().size());
    }

    @Test
    void clientInitWritesConfigAndRegistersCommandsAndKey() throws Exception {
        // No config is written first, so the file the client creates must hold the defaults,
        // hasSeenTutorial=false among them.
        Host.start(configDir);
        assertTrue(Files.readString(configDir.resolve("adaptivecapes.properties")).contains("hasSeenTutorial=false"), "config written with defaults");
        assertTrue(KeyBindingHelper.KEYS.stream().anyMatch(key -> key.code == Host.PANEL_KEY && key.translationKey.equals("key.adaptivecapes.open_config")));
        Host.join("Alice", UUID.randomUUID());
        for (String command : List.of("/adaptivecapes", "/adaptivecapes painel", "/capas", "/capas painel")) {
            // Cleared before each command because a command run while a panel is already open
            // returns 0, as the tutorial test checks.
            Host.client.method_1507(null);
            assertEquals(1, Host.command(command), command);
        }
        // An unknown subcommand is rejected with 0.
        assertEquals(0, Host.command("/capas outro"));
    }

    @Test
    void configSavedAsLatin1KeepsItsSettings() throws Exception {
        // Encoded as ISO-8859-1, the á is a single byte that does not form valid UTF-8, so the
        // check is that loading such a file still keeps syncMode=HTTP_RELAY in the rewritten
        // config.
        Files.write(configDir.resolve("adaptivecapes.properties"), "syncMode=HTTP_RELAY\nsponsorCreditText=Olá\n".getBytes(StandardCharsets.ISO_8859_1));
        Host.start(configDir);
        assertTrue(Files.readString(configDir.resolve("adaptivecapes.properties")).contains("syncMode=HTTP_RELAY"));
    }

    @Test
    void commandAndKeyOpenTutorialFirstThenPanel() throws Exception {
        // This config has no hasSeenTutorial entry, so both /capas and the panel key open the
        // tutorial first.
        startOffline();
        assertEquals(1, Host.command("/capas"));
        TutorialScreen tutorial = assertInstanceOf(TutorialScreen.class, Host.client.field_1755);
        Host.client.method_1507(null);
        Host.pressKey(Host.PANEL_KEY);
        Host.tick();
        assertInstanceOf(TutorialScreen.class, Host.client.field_1755);

        // Escape closes the tutorial: it is marked seen (saved) and the panel opens.
        Host.client.field_1755.method_25404(new class_11908(256, 0, 0));
        assertInstanceOf(CapeConfigScreen.class, Host.client.field_1755);
        assertTrue(Files.readString(configDir.resolve("adaptivecapes.properties")).contains("hasSeenTutorial=true"));

        Host.client.method_1507(null);
        assertEquals(1, Host.command("/capas painel"));
        assertInstanceOf(CapeConfigScreen.class, Host.client.field_1755);
        assertEquals(0, Host.command("/capas"), "a second panel does not stack on the open one");
        Host.client.method_1507(null);
        // With the tutorial now seen, the key opens the panel directly.
        Host.pressKey(Host.PANEL_KEY);
        Host.tick();
        assertInstanceOf(CapeConfigScreen.class, Host.client.field_1755);
        assertTrue(Host.LINES.stream().anyMatch(line -> line.startsWith("[Tela] TutorialScreen")));
    }

    @Test
    void modMenuFactoryGivesTheSameScreen() throws Exception {
        startOffline();
        ModMenuApi modMenu = FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class).get(0);
        // Called with a null parent while the tutorial is still unseen, so it must give the same
        // screen class that /capas opens next.
        class_437 first = modMenu.getModConfigScreenFactory().create(null);
        Host.command("/capas");
        assertEquals(Host.client.field_1755.getClass(), first.getClass());
        // Once the screen /capas opened is closed, the factory gives the panel.
        Host.client.field_1755.method_25419();
        assertInstanceOf(CapeConfigScreen.class, modMenu.getModConfigScreenFactory().create(null));
    }
}
