// Stand-in for Mod Menu's API entrypoint interface, written from the mod's calls.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
