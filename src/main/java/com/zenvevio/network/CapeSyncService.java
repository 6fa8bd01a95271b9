/*
 * Syncs capes with the relay server set in the user config, always through the route base URL +
 * "/capes/" + uuid. upload POSTs the local payload as a CapeRelayDto JSON body and records its
 * outcome in two volatile fields that the settings screen reads. requestCape sends a GET, passing
 * the known hash when there is one. handleDownloadResponse then filters the status, parses and
 * checks the body, and hands the cape to CapeTextureManager from cache or from the decoded bytes.
 * Both calls do nothing unless configured() is true, and their responses are handled later on
 * HttpClient threads.
 */
package com.zenvevio.network;

import com.zenvevio.AdaptiveCapes;
import com.zenvevio.AdaptiveCapesGson;
import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.config.CapeConfig;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import net.minecraft.class_310;

import org.slf4j.Logger;

/**
 * Servico de sincronizacao de capas que apenas acessa um servidor HTTP proprio configurado pelo usuario.
 */
public final class CapeSyncService {
	/**
	 * The connect timeout is set on the client, while the 4-second limit is applied to each
	 * request as a whole.
	 */
	private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(2);
	private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(4);
	private static final String USER_AGENT = AdaptiveCapes.userAgent();
	private final Logger logger;
	private final CapeConfig config;
	private final CapeTextureManager capeTextureManager;
	private final HttpClient httpClient;
	/**
	 * These are volatile because the async completion callbacks write them and UI code reads them
	 * from other threads.
	 */
	private volatile String lastUploadStatus = "Nunca enviado";
	private volatile long lastUploadAtMillis;

	public CapeSyncService(Logger logger, CapeConfig config, CapeTextureManager capeTextureManager) {
		this.logger = logger;
		this.config = config;
		this.capeTextureManager = capeTextureManager;
		this.httpClient = HttpClient.newBuilder()
				.connectTimeout(CONNECT_TIMEOUT)
				.version(HttpClient.Version.HTTP_1_1)
				.followRedirects(HttpClient.Redirect.NORMAL)
				.build();
	}

	/**
	 * Indica se o modo nuvem tem uma URL de relay HTTP configurada.
	 *
	 * @return true quando o servico pode enviar e buscar capas na nuvem
	 */
	public boolean configured() {
		return config.hasHttpRelayConfigured();
	}

	/**
	 * Ultimo resultado de upload registrado para exibicao na UI.
	 */
	public String lastUploadStatus() {
		return lastUploadStatus;
	}

	/**
	 * Timestamp do ultimo upload concluido com sucesso.
	 */
	public long lastUploadAtMillis() {
		return lastUploadAtMillis;
	}

	/**
	 * Mostra as rotas e instrucoes que o usuario deve implementar em um servidor proprio.
	 *
	 * @return texto explicativo para a tela de configuracoes
	 */
	public String relayInstructions() {
		return """
				ZenveVio Capes HTTP Relay
				Configure adaptivecapes.properties:
				syncEnabled=true
				syncMode=HTTP_RELAY
				syncBaseUrl=<endereco-do-seu-relay>

				Rotas obrigatorias:
				POST /capes/{uuid}
				GET /capes/{uuid}

				JSON:
				{"uuid":"...","hash":"...","visible":true,"compressedPngBase64":"..."}
				""";
	}

	/**
	 * Envia a capa comprimida local para o servidor HTTP proprio do usuario.
	 *
	 * @param uuid UUID local do Minecraft
	 * @param payload payload local comprimido
	 */
	public void upload(UUID uuid, CapeTextureManager.CapeSyncPayload payload) {
		// A missing UUID or payload, or a relay that isn't configured, makes this a silent no-op
		// with no status change.
		if (uuid == null || payload == null || !configured()) {
			return;
		}

		// capeUri uses URI.create, and the builder rejects URIs without a usable scheme, so a
		// malformed or empty base URL lands in the catch below as IllegalArgumentException.
		HttpRequest request;
		try {
			request = HttpRequest.newBuilder(capeUri(uuid))
					.timeout(REQUEST_TIMEOUT)
					.header("User-Agent", USER_AGENT)
					.header("Accept", "application/json")
					.header("Content-Type", "application/json; charset=utf-8")
					.POST(HttpRequest.BodyPublishers.ofString(
							AdaptiveCapesGson.INSTANCE.toJson(new CapeRelayDto(uuid, payload)),
							StandardCharsets.UTF_8
					))
					.build();
		} catch (IllegalArgumentException ex) {
			lastUploadStatus = "falha: URL invalida";
			logger.warn("[ZenveVio Capes] Relay HTTP invalido.", ex);
			return;
		}

		// The response body is discarded, so only the status code counts, and only 2xx counts as
		// success.
		httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding())
				.whenComplete((response, throwable) -> {
					if (throwable != null) {
						lastUploadStatus = "falha: " + concise(throwable);
						logger.warn("[ZenveVio Capes] Falha ao enviar capa via HTTP relay.", throwable);
					} else if (response.statusCode() < 200 || response.statusCode() >= 300) {
						lastUploadStatus = "falha: HTTP " + response.statusCode();
						logger.warn("[ZenveVio Capes] Relay HTTP recusou upload da capa: status {}.", response.statusCode());
					} else {
						lastUploadAtMillis = System.currentTimeMillis();
						lastUploadStatus = "sucesso";
					}
				});
	}

	/**
	 * Solicita a capa de um UUID remoto ao servidor HTTP proprio.
	 *
	 * @param uuid UUID do jogador remoto
	 * @param client cliente ativo
	 */
	public void requestCape(UUID uuid, class_310 client) {
		if (uuid == null || !configured()) {
			return;
		}

		// When a hash is already known, it is sent as the knownHash query parameter so the relay
		// can answer 204 or 304, which handleDownloadResponse treats as nothing to do.
		String knownHash = capeTextureManager.remoteHash(uuid);
		HttpRequest request;
		try {
			URI uri = knownHash.isBlank()
					? capeUri(uuid)
					: URI.create(capeUri(uuid) + "?knownHash=" + URLEncoder.encode(knownHash, StandardCharsets.UTF_8));
			request = HttpRequest.newBuilder(uri)
					.timeout(REQUEST_TIMEOUT)
					.header("User-Agent", USER_AGENT)
					.header("Accept", "application/json")
					.GET()
					.build();
		} catch (IllegalArgumentException ex) {
			logger.warn("[ZenveVio Capes] Relay HTTP invalido.", ex);
			return;
		}

		// exceptionally is attached after thenAccept, so exceptions thrown inside
		// handleDownloadResponse are also swallowed and logged at debug level.
		httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
				.thenAccept(response -> handleDownloadResponse(uuid, response, client))
				.exceptionally(throwable -> {
					logger.debug("[ZenveVio Capes] Falha ao buscar capa via HTTP relay para {}: {}.", uuid, concise(throwable));
					return null;
				});
	}

	private void handleDownloadResponse(UUID uuid, HttpResponse<String> response, class_310 client) {
		// A 204, 304 or 404 leaves the currently applied cape untouched.
		if (response.statusCode() == 204 || response.statusCode() == 304 || response.statusCode() == 404) {
			return;
		}
		if (response.statusCode() < 200 || response.statusCode() >= 300) {
			logger.debug("[ZenveVio Capes] Relay HTTP retornou status {} para {}.", response.statusCode(), uuid);
			return;
		}

		CapeRelayDto dto;
		try {
			dto = AdaptiveCapesGson.INSTANCE.fromJson(response.body(), CapeRelayDto.class);
		} catch (JsonParseException ex) {
			logger.warn("[ZenveVio Capes] Relay HTTP retornou JSON invalido para {}.", uuid, ex);
			return;
		}
		// This rejects a body whose uuid is malformed or belongs to another player, so one
		// player's cape is never applied to someone else.
		if (dto == null || !dto.sameUuid(uuid)) {
			logger.warn("[ZenveVio Capes] Relay HTTP retornou UUID invalido para {}.", uuid);
			return;
		}
		if (!dto.visible()) {
			// A hidden cape is registered with empty bytes and skips the hash check below.
			capeTextureManager.registerSyncedCape(uuid, false, dto.hash(), new byte[0], client);
			return;
		}
		if (dto.hash().isBlank()) {
			logger.debug("[ZenveVio Capes] Relay HTTP retornou capa sem hash para {}.", uuid);
			return;
		}
		// The cape is skipped only when the hash matches and the texture is actually loaded; a
		// known hash without a texture falls through.
		if (dto.hash().equals(capeTextureManager.remoteHash(uuid)) && capeTextureManager.hasRemoteTexture(uuid)) {
			return;
		}
		// The disk cache is tried before Base64 decoding, and if loadCachedCape fails the code
		// falls through to decode the payload.
		if (capeTextureManager.hasCachedCape(uuid, dto.hash()) && capeTextureManager.loadCachedCape(uuid, dto.hash(), client)) {
			return;
		}

		try {
			byte[] compressedPng = CapeTextureManager.decodeRelayPayload(dto.compressedPngBase64());
			capeTextureManager.registerSyncedCape(uuid, true, dto.hash(), compressedPng, client);
		} catch (IllegalArgumentException | IOException ex) {
			logger.warn("[ZenveVio Capes] Relay HTTP retornou payload invalido para {}.", uuid, ex);
		}
	}

	private URI capeUri(UUID uuid) {
		// Trailing slashes are stripped so the path never doubles up: for example "base//" becomes
		// "base", giving "base/capes/<uuid>".
		String baseUrl = config.syncBaseUrl().trim();
		while (baseUrl.endsWith("/")) {
			baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
		}
		return URI.create(baseUrl + "/capes/" + uuid);
	}

	/**
	 * Walks to the deepest cause and uses its message, or the simple class name when that message
	 * is null or blank.
	 */
	static String concise(Throwable throwable) {
		Throwable current = throwable;
		while (current.getCause() != null) {
			current = current.getCause();
		}
		String message = current.getMessage();
		return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
	}
}
