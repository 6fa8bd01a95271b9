/*
 * Shares one default Gson instance for the rest of the code to reuse.
 */
package com.zenvevio;

import com.google.gson.Gson;

public final class AdaptiveCapesGson {
	public static final Gson INSTANCE = new Gson();

	private AdaptiveCapesGson() {
	}
}
