package com.zenvevio.mixin;

import com.zenvevio.cape.AdaptiveCapeRenderState;

import java.util.UUID;

import net.minecraft.class_10055;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Adds the UUID of the player whose cape is being drawn to vanilla's player render state.
 */
@Mixin(class_10055.class)
public abstract class PlayerEntityRenderStateMixin implements AdaptiveCapeRenderState {

    /**
     * Null until a setter call; readers have to handle a missing UUID.
     */
    @Unique
    private UUID zenvevio$capeUuid;

    @Override
    public UUID zenvevio$getCapeUuid() {
        return zenvevio$capeUuid;
    }

    @Override
    public void zenvevio$setCapeUuid(UUID uuid) {
        zenvevio$capeUuid = uuid;
    }
}
