/*
 * Checks how SafeCapeRenderer and SafeElytraRenderer fill a player render state from a cape that
 * arrived through sync, and how the tab-list hook marks players known to the cape manager. Setup
 * writes a config with cloud sync off and an elytra thickness scale of 0.25, starts Host, joins,
 * and registers a generated PNG as a visible synced cape for one friend UUID. Each render test
 * builds a RenderState with vanilla cape and elytra textures, passes it to apply(), and checks
 * which parts were swapped. The tab-list test calls the mixin's private hook through reflection.
 */
package com.zenvevio.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.zenvevio.AdaptiveCapesMod;
import com.zenvevio.cape.AdaptiveCapeRenderState;
import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.mixin.PlayerTabOverlayMixin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.class_10034;
import net.minecraft.class_10055;
import net.minecraft.class_11890;
import net.minecraft.class_12079;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_640;
import net.minecraft.class_8685;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import standin.Host;

class CapeRenderHelpersTest {
    /**
     * The vanilla textures state() puts into every render state, so a test can tell whether
     * apply() replaced one.
     */
    private static final class_2960 VANILLA_CAPE = class_2960.method_60655("minecraft", "textures/entity/cape.png");
    private static final class_2960 VANILLA_ELYTRA = class_2960.method_60655("minecraft", "textures/entity/elytra.png");

    private final UUID friend = UUID.randomUUID();
    private CapeTextureManager textures;

    @TempDir
    Path configDir;

    @BeforeEach
    void joinWithAFriendsCape() throws Exception {
        // The 0.25 here is the value the elytra test reads back from thicknessScaleFor.
        Files.writeString(configDir.resolve("adaptivecapes.properties"), "cloudSyncEnabled=false\nelytraThicknessScale=0.25\n");
        Host.start(configDir);
        Host.join("Tester", UUID.randomUUID());
        textures = AdaptiveCapesMod.capeTextureManager();
        // What ClientCapeNetworkHandler does when the server relay sends a player's cape.
        textures.registerSyncedCape(friend, true, png(), Host.client);
        Host.tick();
        // The visibility check comes after a tick, so setup fails at once if the registered cape
        // is not visible by then.
        assertTrue(textures.hasVisibleCape(friend));
    }

    @Test
    void capeTextureAndUuidReachTheRenderState() {
        RenderState state = state(null);
        SafeCapeRenderer.apply(new class_11890(friend, "Friend"), state);

        assertEquals(friend, state.uuid);
        // The cape slot now holds the manager's own texture under the mod's namespace, while the
        // elytra slot keeps the vanilla texture.
        assertEquals(textures.textureFor(friend), state.field_53520.comp_1627().comp_3627());
        assertEquals("adaptivecapes", state.field_53520.comp_1627().comp_3627().method_12836());
        assertEquals(VANILLA_ELYTRA, state.field_53520.comp_1628().comp_3627());
        // field_53532 stays true, and the thickness scale is the neutral 1.0 because the
        // configured 0.25 only applies in the elytra case.
        assertTrue(state.field_53532);
        assertEquals(1.0f, SafeElytraRenderer.thicknessScaleFor(state));
    }

    @Test
    void elytraWearerGetsTheElytraTextureAndConfigThickness() {
        RenderState state = state(new class_1799(class_1802.field_8833));
        SafeCapeRenderer.apply(new class_11890(friend, "Friend"), state);

        class_2960 elytra = state.field_53520.comp_1628().comp_3627();
        // The roles swap compared with the cape test: the elytra slot gets the manager's elytra
        // texture under a dynamic_elytra/ path, the cape keeps vanilla, and field_53532 is turned
        // off.
        assertEquals(textures.elytraTextureFor(friend), elytra);
        assertTrue(elytra.method_12832().startsWith("dynamic_elytra/"), elytra.toString());
        assertEquals(VANILLA_CAPE, state.field_53520.comp_1627().comp_3627());
        assertFalse(state.field_53532);
        assertEquals(0.25f, SafeElytraRenderer.thicknessScaleFor(state), 1e-6);
        // The 0.25 scale needs a state that apply() has handled: a fresh state with the same chest
        // item, or a bare class_10034, gets 1.0.
        assertEquals(1.0f, SafeElytraRenderer.thicknessScaleFor(state(new class_1799(class_1802.field_8833))));
        assertEquals(1.0f, SafeElytraRenderer.thicknessScaleFor(new class_10034()));
    }

    @Test
    void playerWithoutCapeIsLeftAlone() {
        RenderState state = state(null);
        class_8685 skin = state.field_53520;
        SafeCapeRenderer.apply(new class_11890(UUID.randomUUID(), "Stranger"), state);

        // assertSame rather than assertEquals: apply() must leave the original skin object in
        // place, not an equal copy.
        assertSame(skin, state.field_53520);
        assertTrue(state.field_53532);
    }

    @Test
    void tabListStarsOnlyModUsers() throws Exception {
        UUID hidden = UUID.randomUUID();
        // A hidden cape still tells the client that player runs the mod.
        textures.registerSyncedCape(hidden, false, new byte[0], Host.client);
        Host.tick();

        assertEquals("★ Hidden", tabName(hidden, "Hidden"));
        assertEquals("★ Friend", tabName(friend, "Friend"));
        assertEquals("Stranger", tabName(UUID.randomUUID(), "Stranger"));
    }

    private static String tabName(UUID uuid, String name) throws Exception {
        Method hook = PlayerTabOverlayMixin.class.getDeclaredMethod("adaptivecapes$markModUsers", class_640.class, CallbackInfoReturnable.class);
        hook.setAccessible(true);
        // A cancellable callback whose return value starts as the plain name; the hook may replace
        // it, and tabName reads back whatever value it ends with.
        CallbackInfoReturnable<class_2561> cir = new CallbackInfoReturnable<>("method_1918", true, class_2561.method_43470(name));
        hook.invoke(new PlayerTabOverlayMixin() { }, new class_640(new GameProfile(uuid, name)), cir);
        return cir.getReturnValue().getString();
    }

    /** A vanilla player render state with PlayerEntityRenderStateMixin's interface, as in game. */
    private static RenderState state(class_1799 chest) {
        RenderState state = new RenderState();
        class_2960 skin = class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png");
        state.field_53520 = new class_8685(new class_12079.class_10726(skin, skin), new class_12079.class_10726(VANILLA_CAPE, VANILLA_CAPE),
                new class_12079.class_10726(VANILLA_ELYTRA, VANILLA_ELYTRA), "wide", false);
        state.field_53532 = true;
        state.field_53418 = chest;
        return state;
    }

    private static byte[] png() throws Exception {
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 64; x++) {
                // Alpha is always 0xFF, red grows by 4 per column and green by 8 per row, so the
                // corner pixel (63, 31) gets red 252 and green 248, both within one byte; blue
                // stays 0x80.
                image.setRGB(x, y, 0xFF000000 | (x * 4 << 16) | (y * 8 << 8) | 0x80);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Gives the render state a real field behind AdaptiveCapeRenderState, so a test can read the
     * UUID that apply() stored, as the first test does with state.uuid.
     */
    private static final class RenderState extends class_10055 implements AdaptiveCapeRenderState {
        UUID uuid;

        @Override
        public UUID zenvevio$getCapeUuid() {
            return uuid;
        }

        @Override
        public void zenvevio$setCapeUuid(UUID uuid) {
            this.uuid = uuid;
        }
    }
}
