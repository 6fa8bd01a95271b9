// Stand-in for authlib's GameProfile, written from the mod's calls (PlayerTabOverlayMixin reads id() by reflection).
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
