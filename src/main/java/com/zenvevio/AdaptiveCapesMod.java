/*
 * Acts as a static holder for the cape texture manager, config, cloud sync service and library
 * service, and builds the settings screen from them. init must run before the screen helpers or
 * accessors are useful. Until then, createConfigScreen hands back the parent and
 * openConfigFromScreen reports false. The tutorial screen is returned until the config says it was
 * seen, and after that the config screen. feedback posts a prefixed message through
 * field_1724.method_7353 when field_1724 is set.
 */
package com.zenvevio;

import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.config.CapeConfig;
import com.zenvevio.gui.CapeConfigScreen;
import com.zenvevio.gui.TutorialScreen;
import com.zenvevio.library.CapeLibraryService;
import com.zenvevio.network.CapeCloudSyncService;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

public final class AdaptiveCapesMod {
	private static CapeTextureManager capeTextureManager;
	private static CapeConfig config;
	private static CapeCloudSyncService capeCloudSyncService;
	private static CapeLibraryService capeLibraryService;

	private AdaptiveCapesMod() {
	}

	public static void init(
		CapeTextureManager textureManager,
		CapeConfig capeConfig,
		CapeCloudSyncService cloudSyncService,
		CapeLibraryService libraryService
	) {
		capeTextureManager = textureManager;
		config = capeConfig;
		capeCloudSyncService = cloudSyncService;
		capeLibraryService = libraryService;
		// Binding happens after the references are stored, so the sync service holds the same
		// library service that the screens later receive.
		cloudSyncService.bindLibraryService(libraryService);
	}

	public static class_437 createConfigScreen(class_437 parent) {
		// Before init these are null, so the parent itself comes back, and openConfigFromScreen
		// treats that as "nothing to open".
		if (config == null || capeTextureManager == null) {
			return parent;
		}

		if (!config.hasSeenTutorial()) {
			return new TutorialScreen(parent);
		}

		return new CapeConfigScreen(parent, config, capeTextureManager, capeCloudSyncService, capeLibraryService);
	}

	public static boolean openConfigFromScreen(class_437 parent) {
		class_310 client = class_310.method_1551();
		// Already on the config screen, so opening another on top would stack a duplicate.
		if (parent instanceof CapeConfigScreen) {
			return false;
		}
		class_437 screen = createConfigScreen(parent);
		// A result equal to the parent means init has not run, so the screen is not switched.
		if (screen != null && screen != parent) {
			client.method_1507(screen);
			return true;
		}
		return false;
	}

	public static CapeTextureManager capeTextureManager() {
		return capeTextureManager;
	}

	public static CapeConfig config() {
		return config;
	}

	public static void feedback(String message) {
		class_310 client = class_310.method_1551();
		// With field_1724 null, the message is silently dropped.
		if (client.field_1724 != null) {
			client.field_1724.method_7353(class_2561.method_43470("[ZenveVio Capes] " + message), false);
		}
	}
}
