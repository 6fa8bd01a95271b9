/*
 * Holds the mod id, a shared SLF4J logger and a user-agent string. setModVersion rebuilds that
 * string, and the volatile field lets other threads read the newest value.
 */
package com.zenvevio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AdaptiveCapes {
	public static final String MOD_ID = "adaptivecapes";
	public static final Logger LOGGER = LoggerFactory.getLogger("ZenveVio Capes");
	private static volatile String userAgent = "ZenveVio-Capes/unknown";

	private AdaptiveCapes() {
	}

	public static void setModVersion(String version) {
		userAgent = "ZenveVio-Capes/" + (version == null || version.isBlank() ? "unknown" : version);
	}

	public static String userAgent() {
		return userAgent;
	}
}
