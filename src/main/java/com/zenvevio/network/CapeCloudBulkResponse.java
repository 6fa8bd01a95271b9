package com.zenvevio.network;

import java.util.List;

/**
 * Resposta em lote do relay cloud para capas.
 */
public final class CapeCloudBulkResponse {
	private List<CapeCloudDto> capes = List.of();

	/**
	 * Devolve as capas retornadas pelo relay.
	 */
	public List<CapeCloudDto> capes() {
		// Gson can set the field to null when the JSON has "capes":null, so this getter never
		// hands a null list to callers.
		return capes == null ? List.of() : capes;
	}
}
