package com.zenvevio.network;

import com.zenvevio.cape.CapeTextureManager;

import java.util.Base64;
import java.util.UUID;

/**
 * Corpo JSON usado pelo transporte HTTP Relay.
 */
public final class CapeRelayDto {
	private String uuid = "";
	private String hash = "";
	private boolean visible;
	private String compressedPngBase64 = "";

	/**
	 * Construtor usado por Gson.
	 */
	public CapeRelayDto() {
	}

	/**
	 * Cria um DTO HTTP a partir de uma capa local.
	 */
	public CapeRelayDto(UUID uuid, CapeTextureManager.CapeSyncPayload payload) {
		this.uuid = uuid == null ? "" : uuid.toString();
		this.hash = payload == null ? "" : payload.hash();
		this.visible = payload != null && payload.visible();
		this.compressedPngBase64 = payload == null
				? ""
				: Base64.getEncoder().encodeToString(payload.compressedPng());
	}

	/**
	 * Devolve o UUID bruto.
	 */
	public String uuid() {
		return uuid == null ? "" : uuid;
	}

	/**
	 * Converte o campo bruto para UUID nativo.
	 */
	public UUID parsedUuid() {
		return UUID.fromString(uuid());
	}

	/**
	 * Devolve o hash calculado pelo emissor da capa.
	 */
	public String hash() {
		return hash == null ? "" : hash;
	}

	/**
	 * Indica se o emissor deseja renderizar a capa.
	 */
	public boolean visible() {
		return visible;
	}

	/**
	 * Devolve os bytes PNG comprimidos em Base64.
	 */
	public String compressedPngBase64() {
		return compressedPngBase64 == null ? "" : compressedPngBase64;
	}

	/**
	 * Compara o UUID do DTO com um UUID esperado sem permitir que JSON invalido derrube o cliente.
	 *
	 * @param expectedUuid UUID solicitado pelo cliente
	 * @return true apenas quando ambos representam o mesmo UUID
	 */
	public boolean sameUuid(UUID expectedUuid) {
		// A null expectation never matches, even if the DTO UUID is empty.
		if (expectedUuid == null) {
			return false;
		}
		// parsedUuid throws on malformed relay JSON; catching that here turns bad input into a
		// mismatch rather than an exception on the caller's thread.
		try {
			return expectedUuid.equals(parsedUuid());
		} catch (IllegalArgumentException ignored) {
			return false;
		}
	}
}
