package com.zenvevio.network;

import com.zenvevio.cape.CapeTextureManager;

import java.util.Base64;
import java.util.UUID;

/**
 * DTO JSON usado pelo modo cloud para capas com metadados e imagem original.
 */
public final class CapeCloudDto {
	private String uuid = "";
	private String username = "";
	private String hash = "";
	private boolean visible;
	private String capePngBase64 = "";
	private String originalImageBase64 = "";
	private String originalFormat = "";
	private int originalWidth;
	private int originalHeight;
	private boolean animated;
	private int frameCount;
	private int fps;
	private long updatedAt;

	/**
	 * Construtor usado por Gson.
	 */
	public CapeCloudDto() {
	}

	/**
	 * Cria um DTO cloud a partir de um payload local.
	 */
	public CapeCloudDto(UUID uuid, CapeTextureManager.CapeCloudPayload payload) {
		this.uuid = uuid == null ? "" : uuid.toString();
		this.username = payload == null ? "" : payload.username();
		this.hash = payload == null ? "" : payload.hash();
		this.visible = payload != null && payload.visible();
		// Unlike the original image below, an empty cape PNG is still encoded and yields an empty
		// string, the same value a null payload gives.
		this.capePngBase64 = payload == null ? "" : Base64.getEncoder().encodeToString(payload.capePng());
		// An absent original image is sent as an empty string rather than an encoding of zero
		// bytes, so receivers can test for emptiness alone.
		this.originalImageBase64 = payload == null || payload.originalBytes().length == 0
				? ""
				: Base64.getEncoder().encodeToString(payload.originalBytes());
		this.originalFormat = payload == null ? "" : payload.originalFormat();
		this.originalWidth = payload == null ? 0 : payload.originalWidth();
		this.originalHeight = payload == null ? 0 : payload.originalHeight();
		this.animated = payload != null && payload.animated();
		this.frameCount = payload == null ? 0 : payload.frameCount();
		this.fps = payload == null ? 0 : payload.animationFps();
		// With no payload the timestamp falls back to the current time, so the DTO never reports
		// zero as its update time.
		this.updatedAt = payload == null ? System.currentTimeMillis() : payload.updatedAt();
	}

	/**
	 * Devolve o UUID bruto.
	 */
	public String uuid() {
		return uuid == null ? "" : uuid;
	}

	/**
	 * Converte o UUID DTO para tipo nativo.
	 */
	public UUID parsedUuid() {
		// Throws IllegalArgumentException when the raw value is empty or malformed, which includes
		// the empty default left by a null UUID in the constructor.
		return UUID.fromString(uuid());
	}

	/**
	 * Devolve o nick reportado pelo relay.
	 */
	public String username() {
		return username == null ? "" : username;
	}

	/**
	 * Devolve o hash da capa.
	 */
	public String hash() {
		return hash == null ? "" : hash;
	}

	/**
	 * Devolve se a capa deve ficar visivel.
	 */
	public boolean visible() {
		return visible;
	}

	/**
	 * Devolve a capa normalizada em Base64 PNG.
	 */
	public String capePngBase64() {
		return capePngBase64 == null ? "" : capePngBase64;
	}

	/**
	 * Devolve a imagem original enviada pelo jogador, quando presente.
	 */
	public String originalImageBase64() {
		return originalImageBase64 == null ? "" : originalImageBase64;
	}

	/**
	 * Devolve o formato original.
	 */
	public String originalFormat() {
		return originalFormat == null ? "" : originalFormat;
	}

	/**
	 * Devolve a largura original da imagem.
	 */
	public int originalWidth() {
		return originalWidth;
	}

	/**
	 * Devolve a altura original da imagem.
	 */
	public int originalHeight() {
		return originalHeight;
	}

	/**
	 * Devolve se a imagem original era animada.
	 */
	public boolean animated() {
		return animated;
	}

	/**
	 * Devolve a quantidade de frames.
	 */
	public int frameCount() {
		return frameCount;
	}

	/**
	 * Devolve o FPS.
	 */
	public int fps() {
		return fps;
	}

	/**
	 * Devolve o timestamp de atualizacao do relay.
	 */
	public long updatedAt() {
		return updatedAt;
	}
}
