// Stand-in for Minecraft with Fabric Loader: the start. Runs the mod's main and client entrypoints from
// fabric.mod.json, opens an integrated world with the local player, ticks client and server every 50 ms,
// fires the frame event and reads commands from standard input. Tests drive the same static methods.
package standin;

import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11890;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_634;
import net.minecraft.class_437;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public final class Host {
    public static final int PANEL_KEY = 298;
    /** Every line the host printed: screens set, chat and HUD messages. */
    public static final List<String> LINES = new CopyOnWriteArrayList<>();
    public static class_310 client;
    public static MinecraftServer server;
    public static CommandDispatcher<Object> commands;

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        start();
        String name = System.getProperty("adaptivecapes.playerName", "Jogador");
        String uuid = System.getProperty("adaptivecapes.playerUuid");
        join(name, uuid == null ? UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)) : UUID.fromString(uuid));
        ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
        ticker.scheduleAtFixedRate(() -> {
            try {
                tick();
            } catch (Throwable throwable) {
                print("[Host] Falha no tick: " + throwable);
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
        print("[Host] Mundo aberto como " + name + ". Digite /capas, /adaptivecapes painel, key, click <botao>, click <x> <y>, type <texto>, press <codigo>, esc ou quit.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String input = line.trim();
            // Input runs on the tick thread, like everything else the client does.
            client.execute(() -> {
                if (input.startsWith("/")) {
                    command(input);
                } else if (input.equals("key")) {
                    pressKey(PANEL_KEY);
                } else if (input.matches("(click \\S.*|type .+|press \\d+|esc)") && client.field_1755 != null) {
                    screenInput(input);
                } else if (!input.isEmpty()) {
                    print("[Host] Use /comando, key, click <botao>, click <x> <y>, type <texto>, press <codigo>, esc ou quit.");
                }
            });
        }
        CountDownLatch stopped = new CountDownLatch(1);
        client.execute(() -> {
            stop();
            stopped.countDown();
        });
        stopped.await();
        ticker.shutdownNow();
        System.exit(0);
    }

    /** Starts with the config dir at the given path. */
    public static void start(Path configDir) {
        System.setProperty(FabricLoader.CONFIG_DIR_PROPERTY, configDir.toString());
        start();
    }

    /**
     * Fresh client and server, the stand-in registries emptied, then the main and client entrypoints
     * run. Payload types stay registered: the mod registers them once per JVM.
     */
    public static void start() {
        Event.clearAll();
        ServerPlayNetworking.RECEIVERS.clear();
        ClientPlayNetworking.RECEIVERS.clear();
        KeyBindingHelper.KEYS.clear();
        LINES.clear();
        commands = null;
        server = new MinecraftServer();
        client = new class_310();
        FabricLoader loader = FabricLoader.getInstance();
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
    }

    /** Opens the integrated world with the local player: client commands registered, join events fired. */
    public static void join(String name, UUID uuid) {
        client.field_1687 = new class_638();
        client.field_1724 = new class_746(uuid, name);
        client.field_1687.method_18456().add(client.field_1724);
        client.connection = connect(uuid, ClientPlayNetworking.RECEIVERS);
        commands = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.listeners().forEach(callback -> callback.register(commands, null));
        ClientPlayConnectionEvents.JOIN.listeners().forEach(listener -> listener.onJoin(client.connection, client.connection, client));
    }

    /**
     * Another player joins the world. With the mod, their client accepts the payload types the local
     * client receives (recorded in {@code received}); without it, none.
     */
    public static class_634 addPlayer(String name, UUID uuid, boolean withMod) {
        Map<class_8710.class_9154<?>, ClientPlayNetworking.PlayPayloadHandler<?>> receivers = new ConcurrentHashMap<>();
        if (withMod) {
            ClientPlayNetworking.RECEIVERS.keySet().forEach(id -> receivers.put(id, (payload, context) -> { }));
        }
        if (client.field_1687 != null) {
            client.field_1687.method_18456().add(new class_11890(uuid, name));
        }
        return connect(uuid, receivers);
    }

    private static class_634 connect(UUID uuid, Map<class_8710.class_9154<?>, ClientPlayNetworking.PlayPayloadHandler<?>> receivers) {
        class_3222 player = new class_3222(server, uuid);
        class_634 connection = new class_634(receivers);
        class_3244 handler = new class_3244(player, connection);
        server.method_3760().method_14571().add(player);
        ServerPlayConnectionEvents.JOIN.listeners().forEach(listener -> listener.onJoin(handler, handler, server));
        return connection;
    }

    /** The player of that connection leaves; for the local client the world closes. */
    public static void disconnect(class_634 connection) {
        class_3244 handler = connection.server;
        UUID uuid = handler.field_14140.method_5667();
        server.method_3760().method_14571().remove(handler.field_14140);
        ServerPlayConnectionEvents.DISCONNECT.listeners().forEach(listener -> listener.onDisconnect(handler, server));
        if (client.field_1687 != null) {
            client.field_1687.method_18456().removeIf(player -> player.method_5667().equals(uuid));
        }
        if (connection == client.connection) {
            ClientPlayConnectionEvents.DISCONNECT.listeners().forEach(listener -> listener.onDisconnect(connection, client));
            client.connection = null;
            client.field_1724 = null;
            client.field_1687 = null;
        }
    }

    /** One game tick: queued client work, client tick, a frame while in a world, queued server work. */
    public static void tick() {
        client.runTasks();
        ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(client));
        if (client.field_1687 != null) {
            WorldRenderEvents.END_MAIN.listeners().forEach(WorldRenderEvents.EndMain::onEndMain);
        }
        server.tick();
    }

    /** Runs "/..." through the registered client commands; returns the command result, 0 when refused. */
    public static int command(String input) {
        if (commands == null) {
            print("[Host] Sem mundo aberto.");
            return 0;
        }
        try {
            return commands.execute(input.startsWith("/") ? input.substring(1) : input, client);
        } catch (IllegalArgumentException exception) {
            print("[Host] " + exception.getMessage());
            return 0;
        }
    }

    /** Presses every registered key with that code; the client tick reads the press. */
    public static void pressKey(int code) {
        KeyBindingHelper.KEYS.stream().filter(key -> key.code == code).forEach(class_304::press);
    }

    /** Runs click, type, press or esc on the open screen, then prints it again unless it was replaced. */
    private static void screenInput(String input) {
        class_437 screen = client.field_1755;
        String argument = input.substring(input.indexOf(' ') + 1);
        if (input.startsWith("type ")) {
            argument.codePoints().forEach(codepoint -> screen.method_25400(new class_11905(codepoint, 0)));
        } else if (input.startsWith("press ") || input.equals("esc")) {
            screen.method_25404(new class_11908(input.equals("esc") ? 256 : Integer.parseInt(argument), 0, 0));
        } else if (!click(argument.trim())) {
            return;
        }
        if (client.field_1755 == screen) {
            printScreen(screen);
        }
    }

    /** Presses and releases the mouse on the open screen at {@link #find}; false when nothing is found. */
    public static boolean click(String target) {
        class_437 screen = client.field_1755;
        double[] at = find(screen, target);
        if (at == null) {
            print("[Host] Botao nao encontrado: " + target);
            return false;
        }
        class_11909 click = new class_11909(at[0], at[1], 0);
        screen.method_25402(click, false);
        screen.method_25406(click);
        return true;
    }

    /**
     * GUI coordinates "x y", else the centre of the screen's widget with that label, else a few pixels
     * inside the drawn text equal to it, ignoring case.
     */
    private static double[] find(class_437 screen, String target) {
        if (target.matches("\\d+ \\d+")) {
            String[] xy = target.split(" ");
            return new double[] {Integer.parseInt(xy[0]), Integer.parseInt(xy[1])};
        }
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_339 button && button.method_25369().getString().equalsIgnoreCase(target)) {
                return new double[] {button.method_46426() + button.method_25368() / 2.0, button.method_46427() + button.method_25364() / 2.0};
            }
        }
        for (class_332.Text text : render(screen).texts) {
            if (text.text().equalsIgnoreCase(target)) {
                return new double[] {text.x() + 2, text.y() + 3};
            }
        }
        return null;
    }

    private static class_332 render(class_437 screen) {
        class_332 context = new class_332();
        screen.method_25394(context, 0, 0, 0);
        return context;
    }

    /** Prints the screen set: its class, title and widget labels, then each text it draws with its position. */
    public static void printScreen(class_437 screen) {
        if (screen == null) {
            print("[Tela] nenhuma");
            return;
        }
        StringBuilder line = new StringBuilder("[Tela] " + screen.getClass().getSimpleName() + ": " + screen.getTitle().getString());
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_339 button) {
                line.append(" [").append(button.method_25369().getString()).append(']');
            }
        }
        print(line.toString());
        render(screen).texts.forEach(text -> print("  " + text.text() + " @ " + text.x() + " " + text.y()));
    }

    /** Fires client stopping. */
    public static void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.listeners().forEach(listener -> listener.onClientStopping(client));
    }

    public static void print(String line) {
        System.out.println(line);
        LINES.add(line);
    }
}
