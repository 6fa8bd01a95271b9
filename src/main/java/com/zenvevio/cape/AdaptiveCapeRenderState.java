/*
 * Declares accessors for a cape UUID carried by the implementing object.
 */
package com.zenvevio.cape;

import java.util.UUID;

public interface AdaptiveCapeRenderState {
	UUID zenvevio$getCapeUuid();

	void zenvevio$setCapeUuid(UUID capeUuid);
}
