/*
 * Keeps the local player's cape and the capes of other players in the world in step with a cloud
 * HTTP API, and serves the copy-by-nick panel. Nothing is sent until bindLibraryService has
 * supplied the base URL. After that, onJoin resets per-world state and makes the first upload and
 * fetch, and tick on the client thread drives later uploads, full polls and short scans for new
 * players. HTTP callbacks decode the downloaded capes on their own threads and hand them to the
 * texture manager through client.execute. Every outcome passes through succeeded, which keeps a
 * shared status and suspends automatic traffic after repeated failures.
 */
package com.zenvevio.network;

import com.zenvevio.AdaptiveCapes;
import com.zenvevio.AdaptiveCapesGson;
import com.zenvevio.AdaptiveCapesMod;
import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.config.CapeConfig;
import com.zenvevio.library.CapeLibraryService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.slf4j.Logger;

/**
 * Cloud sync of capes: uploads the local cape (with its original image), polls the capes of the
 * players in the world, and serves the copy-by-nick panel.
 */
public final class CapeCloudSyncService {
	/**
	 * How long automatic traffic stops once cloudRetryAttempts consecutive requests failed.
	 */
	private static final long SUSPEND_MILLIS = 5L * 60L * 1000L;
	/**
	 * After a failed upload, no new upload is tried until this much time has passed.
	 */
	private static final long UPLOAD_RETRY_DELAY_MILLIS = 5_000L;
	/**
	 * Between full polls, players not yet asked for are looked up at this interval.
	 */
	private static final long NEW_PLAYER_SCAN_INTERVAL_MILLIS = 2_000L;

	private final Logger logger;
	private final CapeConfig config;
	private final CapeTextureManager capeTextureManager;
	private final Path configDir;
	private final HttpClient httpClient;
	/**
	 * Stays null until bindLibraryService runs; ready() is false until then, so no request URL is
	 * built from it.
	 */
	private volatile CapeLibraryService libraryService;

	/**
	 * Written by HTTP callbacks and read by the UI thread.
	 */
	private volatile SyncStatus status = SyncStatus.PENDING;
	/**
	 * -1 means nothing has synced yet, which secondsSinceLastSync reports as -1.
	 */
	private volatile long lastSyncAtMillis = -1L;
	/**
	 * Zero means not suspended; suspended() compares it with the current time.
	 */
	private volatile long suspendedUntilMillis;
	/**
	 * Always replaced with a whole immutable list, so the panel never sees one that is half built.
	 */
	private volatile List<String> knownUsernames = List.of();
	private volatile long nextUsernamesAtMillis;
	/**
	 * The in-flight flags stop a second request of the same kind from starting while one is still
	 * pending.
	 */
	private volatile boolean usernamesInFlight;
	private volatile boolean uploadInFlight;
	private volatile boolean fetchInFlight;
	private volatile long nextUploadAtMillis;
	/**
	 * Read and written only inside the synchronized recordSuccess and recordFailure.
	 */
	private int consecutiveFailures;

	/**
	 * The cloud cape applied per player as "visible:hash"; written on the client thread, read by
	 * HTTP callbacks to skip capes already shown.
	 */
	private final Map<UUID, String> appliedCapes = new ConcurrentHashMap<>();
	/**
	 * Client-thread state: the players already asked for since the last full poll.
	 */
	private final Set<UUID> requestedPlayers = new HashSet<>();
	/**
	 * Set on join and after a failed upload, and cleared when a payload is taken.
	 */
	private boolean forceUpload;
	/**
	 * Null after a join, so the first check in uploadIfNeeded always sees a change in visibility.
	 */
	private Boolean lastSentVisible;
	/**
	 * Poll and scan deadlines are touched only on the client thread.
	 */
	private long nextPollAtMillis;
	private long nextScanAtMillis;

	/**
	 * The connect timeout is fixed here, while each request reads timeout() again, so a later
	 * config change affects only the per-request timeout.
	 */
	public CapeCloudSyncService(Logger logger, CapeConfig config, CapeTextureManager capeTextureManager, Path configDir) {
		this.logger = logger;
		this.config = config;
		this.capeTextureManager = capeTextureManager;
		this.configDir = configDir;
		this.httpClient = HttpClient.newBuilder()
				.connectTimeout(timeout())
				.version(HttpClient.Version.HTTP_1_1)
				.followRedirects(HttpClient.Redirect.NORMAL)
				.build();
	}

	/**
	 * The library service supplies the cloud API base URL and restores the quick slots on join.
	 */
	public void bindLibraryService(CapeLibraryService libraryService) {
		this.libraryService = libraryService;
	}

	public SyncStatus syncStatus() {
		if (!ready()) {
			return SyncStatus.OFFLINE;
		}
		SyncStatus current = status;
		// An OK status is shown as PENDING while an upload is still under way.
		return current == SyncStatus.OK && uploadInFlight ? SyncStatus.PENDING : current;
	}

	/**
	 * Seconds since the last successful upload or poll; negative when none happened yet.
	 */
	public long secondsSinceLastSync() {
		long last = lastSyncAtMillis;
		// For example, a last sync 12,500 ms ago gives 12; Math.max keeps the result at zero or
		// more if the clock goes back.
		return last < 0L ? -1L : Math.max(0L, (System.currentTimeMillis() - last) / 1000L);
	}

	/**
	 * Other players in the world whose cloud cape is shown.
	 */
	public int detectedCapePlayers() {
		int count = 0;
		for (String state : appliedCapes.values()) {
			// Entries have the form "visible:hash", so this counts the players whose applied cape
			// is visible.
			if (state.startsWith("true:")) {
				count++;
			}
		}
		return count;
	}

	public List<String> knownUsernames() {
		return knownUsernames;
	}

	/**
	 * Called every frame by the panel; asks the cloud at most once per poll interval.
	 */
	public void refreshKnownUsernamesIfNeeded() {
		long now = System.currentTimeMillis();
		// Returns early when cloud sync is not ready, downloads are off, a request is pending, the
		// interval has not passed, or traffic is suspended.
		if (!ready() || !config.cloudDownloadEnabled() || usernamesInFlight || now < nextUsernamesAtMillis || suspended(now)) {
			return;
		}
		usernamesInFlight = true;
		// The deadline is moved before the request starts, so a failure also waits a full interval
		// before the next try.
		nextUsernamesAtMillis = now + pollIntervalMillis();
		send(get("/usernames")).whenComplete((response, throwable) -> {
			// Cleared first, so a failed or malformed answer cannot block later refreshes.
			usernamesInFlight = false;
			if (!succeeded(response, throwable, "lista de nicks")) {
				return;
			}
			try {
				JsonObject json = AdaptiveCapesGson.INSTANCE.fromJson(response.body(), JsonObject.class);
				List<String> names = new ArrayList<>();
				if (json != null && json.has("usernames")) {
					// Duplicates and blank names are dropped and the order is kept. A non-array
					// value or a non-string element throws, is caught below, and leaves the
					// previous list in place.
					for (JsonElement element : json.getAsJsonArray("usernames")) {
						String name = element.getAsString();
						if (!name.isBlank() && !names.contains(name)) {
							names.add(name);
						}
					}
				}
				knownUsernames = List.copyOf(names);
			} catch (RuntimeException exception) {
				logger.debug("[ZenveVio Capes] Lista de nicks invalida da nuvem.", exception);
			}
		});
	}

	/**
	 * Asks the cloud health route once; user-triggered, so it also runs while suspended.
	 */
	public void testConnection() {
		if (!ready()) {
			logger.info("[ZenveVio Capes] Cloud Sync desativado ou sem URL configurada.");
			return;
		}
		// Not gated by suspension, but the result still goes through succeeded, so a success here
		// clears a suspension.
		send(get("/health")).whenComplete((response, throwable) -> {
			if (succeeded(response, throwable, "teste de conexao")) {
				logger.info("[ZenveVio Capes] Cloud Sync conectado.");
			}
		});
	}

	public void onJoin(class_310 client) {
		// Clearing the applied capes makes every player's cape be fetched and registered again in
		// the new world.
		appliedCapes.clear();
		requestedPlayers.clear();
		lastSentVisible = null;
		forceUpload = true;
		// The reset above happens even when cloud sync is not ready, so stale state never carries
		// over into the next world.
		if (!ready() || client.field_1724 == null) {
			return;
		}
		long now = System.currentTimeMillis();
		nextPollAtMillis = now + pollIntervalMillis();
		nextScanAtMillis = now + NEW_PLAYER_SCAN_INTERVAL_MILLIS;
		// Clears any retry delay left over from the previous session.
		nextUploadAtMillis = 0L;
		uploadIfNeeded(client, now);
		// libraryService cannot be null here because ready() has already passed.
		libraryService.pullFromCloud(client);
		if (config.cloudDownloadEnabled() && !suspended(now)) {
			fetchCapes(client, otherPlayers(client));
		}
	}

	public void onDisconnect(class_310 client) {
		appliedCapes.clear();
		requestedPlayers.clear();
		// lastSentVisible is left as it is here because onJoin resets it.
		forceUpload = false;
	}

	public void tick(class_310 client) {
		if (!ready() || client.field_1724 == null) {
			return;
		}
		long now = System.currentTimeMillis();
		// Uploads run before the download checks, so they go on even when downloads are off or a
		// fetch is pending.
		uploadIfNeeded(client, now);
		// While a fetch is pending, neither deadline moves, so an overdue poll or scan runs on the
		// first tick after the fetch finishes.
		if (!config.cloudDownloadEnabled() || fetchInFlight || suspended(now)) {
			return;
		}
		if (now >= nextPollAtMillis) {
			nextPollAtMillis = now + pollIntervalMillis();
			nextScanAtMillis = now + NEW_PLAYER_SCAN_INTERVAL_MILLIS;
			// A full poll asks for everyone again; capes that have not changed are skipped in
			// applyCloudCape.
			requestedPlayers.clear();
			fetchCapes(client, otherPlayers(client));
		} else if (now >= nextScanAtMillis) {
			// Players who entered since the last poll are asked for at once rather than at the
			// next poll.
			nextScanAtMillis = now + NEW_PLAYER_SCAN_INTERVAL_MILLIS;
			// Copied, because removeAll would otherwise change the list that otherPlayers built.
			List<UUID> fresh = new ArrayList<>(otherPlayers(client));
			fresh.removeAll(requestedPlayers);
			if (!fresh.isEmpty()) {
				fetchCapes(client, fresh);
			}
		}
	}

	/**
	 * Looks a player's cloud cape up by nick. The returned message is shown at once; the preview
	 * or a failure message follows on the client thread.
	 */
	public String previewCapeByPlayerName(String name, class_310 client, Consumer<CopyCapePreview> onPreview, Consumer<String> onStatus) {
		// Keeps only letters, digits and underscores, so " Steve-01 " becomes "Steve01" and null
		// becomes empty; the result is also a plain path segment.
		String username = name == null ? "" : name.trim().replaceAll("[^A-Za-z0-9_]", "");
		if (username.isBlank()) {
			// later posts the message to onStatus on the client thread and also returns it.
			return later(client, onStatus, tr("message.adaptivecapes.copy_nick_empty"));
		}
		if (!ready() || !config.cloudDownloadEnabled()) {
			return later(client, onStatus, tr("message.adaptivecapes.cloud_unavailable"));
		}
		send(get("/capes/by-name/" + username)).whenComplete((response, throwable) -> {
			String failure;
			// A 404 is checked before succeeded, so "not found" does not count as a failure.
			if (throwable == null && response.statusCode() == 404) {
				failure = tr("message.adaptivecapes.copy_not_found", username);
			} else if (!succeeded(response, throwable, "busca por nick")) {
				failure = tr("message.adaptivecapes.copy_error", username);
			} else {
				failure = null;
				try {
					CopyCapePreview preview = toPreview(username, AdaptiveCapesGson.INSTANCE.fromJson(response.body(), CapeCloudDto.class));
					if (preview == null) {
						failure = tr("message.adaptivecapes.copy_not_found", username);
					} else {
						// Both callbacks run on the client thread, in this order.
						client.execute(() -> {
							onPreview.accept(preview);
							onStatus.accept(tr("message.adaptivecapes.copy_found", preview.username()));
						});
					}
				} catch (CapeTooLargeException exception) {
					failure = tr("message.adaptivecapes.copy_too_large", username);
				} catch (IOException | RuntimeException exception) {
					logger.warn("[ZenveVio Capes] Capa invalida recebida da nuvem para {}.", username, exception);
					failure = tr("message.adaptivecapes.copy_error", username);
				}
			}
			// On success, failure stays null because the status message was already posted by the
			// task above.
			if (failure != null) {
				later(client, onStatus, failure);
			}
		});
		// Returned at once while the request is still running.
		return tr("message.adaptivecapes.copy_searching", username);
	}

	/**
	 * Makes the previewed cape the local cape; the texture manager requests the upload.
	 */
	public String applyCopyCapePreview(CopyCapePreview preview, class_310 client) {
		if (preview == null) {
			return tr("label.adaptivecapes.copy_preview_empty");
		}
		// The original image is preferred over the render. Its extension is limited to gif, jpg or
		// jpeg, with png otherwise, so "Steve01.gif" is written as copied-cape.gif.
		boolean original = preview.originalBytes() != null && preview.originalBytes().length > 0;
		String extension = original ? extensionOf(preview.originalFileName()) : "png";
		// The file name is fixed, so a new copy with the same extension overwrites the last one.
		Path target = configDir.resolve("adaptivecapes").resolve("copied-cape." + extension);
		try {
			Files.createDirectories(target.getParent());
			Files.write(target, original ? preview.originalBytes() : preview.renderBytes());
		} catch (IOException exception) {
			logger.warn("[ZenveVio Capes] Nao foi possivel gravar a capa copiada de {}.", preview.username(), exception);
			return tr("message.adaptivecapes.copy_apply_failed");
		}
		return capeTextureManager.applyLibrarySnapshot(target, client, "COPY");
	}

	private void uploadIfNeeded(class_310 client, long now) {
		boolean visible = config.capeVisible();
		// An upload is wanted when it is forced, when the texture manager has flagged a change, or
		// when visibility differs from what was last sent.
		boolean wanted = forceUpload || capeTextureManager.hasNetworkSyncPending() || !Boolean.valueOf(visible).equals(lastSentVisible);
		if (!wanted || !config.cloudUploadEnabled() || uploadInFlight || now < nextUploadAtMillis || suspended(now)) {
			return;
		}
		// field_1724 is non-null here because both callers check it.
		UUID uuid = client.field_1724.method_5667();
		CapeTextureManager.CapeCloudPayload payload = capeTextureManager.cloudPayload(client.field_1724.method_5477().getString(), visible);
		// The flag is cleared when the payload is taken, so a change made while the upload is in
		// flight marks it again and is sent next; a failed upload is retried through forceUpload.
		capeTextureManager.clearNetworkSyncPending();
		forceUpload = false;
		lastSentVisible = visible;
		// The flags are already cleared, so a null payload is not retried until the next change or
		// join.
		if (payload == null) {
			return;
		}
		// Casting to long keeps the sum of the two lengths from overflowing int.
		long size = (long) payload.capePng().length + payload.originalBytes().length;
		if (size > config.cloudMaxCapeSizeBytes()) {
			logger.warn("[ZenveVio Capes] Capa local com {} bytes excede cloudMaxCapeSizeBytes ({}); envio cancelado.", size, config.cloudMaxCapeSizeBytes());
			// Also not retried until the cape changes, since the flags were cleared above.
			AdaptiveCapesMod.feedback(tr("message.adaptivecapes.cloud_cape_too_large"));
			return;
		}
		HttpRequest request;
		try {
			// post can throw IOException while gzipping, and URI.create throws
			// IllegalArgumentException for a malformed base URL.
			request = post("/capes/" + uuid, AdaptiveCapesGson.INSTANCE.toJson(new CapeCloudDto(uuid, payload)));
		} catch (IOException | IllegalArgumentException exception) {
			logger.warn("[ZenveVio Capes] Nao foi possivel preparar o envio da capa para a nuvem.", exception);
			return;
		}
		// Set only once the request exists, so the early returns above never leave it stuck on
		// true.
		uploadInFlight = true;
		send(request).whenComplete((response, throwable) -> {
			if (succeeded(response, throwable, "envio da capa")) {
				lastSyncAtMillis = System.currentTimeMillis();
				logger.debug("[ZenveVio Capes] Capa local enviada para a nuvem ({} bytes).", size);
				uploadInFlight = false;
				return;
			}
			nextUploadAtMillis = System.currentTimeMillis() + UPLOAD_RETRY_DELAY_MILLIS;
			// forceUpload is reset on the client thread, which is the only thread that reads it.
			client.execute(() -> {
				forceUpload = true;
				uploadInFlight = false;
			});
		});
	}

	/**
	 * One player is asked through GET /capes/{uuid}, several through POST /capes/bulk.
	 */
	private void fetchCapes(class_310 client, List<UUID> uuids) {
		if (uuids.isEmpty()) {
			return;
		}
		// Players are marked as asked for before the request is sent, so a failed request is not
		// repeated by the scan; they are asked again at the next full poll.
		requestedPlayers.addAll(uuids);
		HttpRequest request;
		try {
			if (uuids.size() == 1) {
				request = get("/capes/" + uuids.get(0));
			} else {
				// The bulk body has the form {"uuids":["...", ...]}.
				JsonArray array = new JsonArray();
				uuids.forEach(uuid -> array.add(uuid.toString()));
				JsonObject body = new JsonObject();
				body.add("uuids", array);
				request = post("/capes/bulk", AdaptiveCapesGson.INSTANCE.toJson(body));
			}
		} catch (IOException | IllegalArgumentException exception) {
			logger.warn("[ZenveVio Capes] Nao foi possivel preparar a busca de capas na nuvem.", exception);
			return;
		}
		fetchInFlight = true;
		send(request).whenComplete((response, throwable) -> {
			try {
				// A single lookup answers 404 when the player has no cloud cape.
				if (uuids.size() == 1 && throwable == null && response.statusCode() == 404) {
					// Counts as a sync, but nothing is registered for that player.
					recordSuccess(true);
					return;
				}
				if (!succeeded(response, throwable, "busca de capas")) {
					return;
				}
				List<CapeCloudDto> capes;
				try {
					// List.of throws NullPointerException when the body parses to null, and a null
					// bulk response fails the same way; both are caught here.
					capes = uuids.size() == 1
							? List.of(AdaptiveCapesGson.INSTANCE.fromJson(response.body(), CapeCloudDto.class))
							: AdaptiveCapesGson.INSTANCE.fromJson(response.body(), CapeCloudBulkResponse.class).capes();
				} catch (JsonParseException | NullPointerException exception) {
					logger.warn("[ZenveVio Capes] Resposta invalida da nuvem ao buscar capas.", exception);
					return;
				}
				// Updated only once the answer has parsed.
				lastSyncAtMillis = System.currentTimeMillis();
				for (CapeCloudDto dto : capes) {
					applyCloudCape(dto, uuids, client);
				}
			} finally {
				// Runs on every path, including the early returns above.
				fetchInFlight = false;
			}
		});
	}

	/**
	 * Runs on an HTTP thread: decodes the cape there and registers it on the client thread.
	 */
	private void applyCloudCape(CapeCloudDto dto, List<UUID> asked, class_310 client) {
		UUID uuid;
		try {
			// A malformed UUID string is treated as a missing one.
			uuid = dto == null ? null : dto.parsedUuid();
		} catch (IllegalArgumentException exception) {
			uuid = null;
		}
		// Only the players asked for are accepted, so the cloud cannot place a cape on anyone else.
		if (uuid == null || !asked.contains(uuid)) {
			return;
		}
		UUID player = uuid;
		String state = dto.visible() + ":" + dto.hash();
		// For example, the state "true:ab12" is skipped when it is already applied. A visible cape
		// with a blank hash is rejected, but a hidden one goes on with empty images.
		if (state.equals(appliedCapes.get(player)) || (dto.visible() && dto.hash().isBlank())) {
			return;
		}
		byte[] capePng = new byte[0];
		byte[] original = new byte[0];
		if (dto.visible()) {
			try {
				capePng = decodeCapePng(dto);
				// Receives the render's length so the render and the original together are checked
				// against the limit.
				original = decodeOriginal(dto, capePng.length);
			} catch (IOException | IllegalArgumentException exception) {
				logger.warn("[ZenveVio Capes] Capa da nuvem recusada para {}: {}.", player, exception.getMessage());
				return;
			}
		}
		byte[] png = capePng;
		byte[] originalBytes = original;
		client.execute(() -> {
			// Written on the client thread just before registering. A callback that checks before
			// this runs can decode the same cape again, but it registers the same state.
			appliedCapes.put(player, state);
			capeTextureManager.registerCloudCape(player, dto.visible(), dto.hash(), png, originalBytes, dto.originalFormat(), client);
		});
	}

	/**
	 * Returns null when there is no answer, the cape is hidden, or both images are empty.
	 */
	private CopyCapePreview toPreview(String asked, CapeCloudDto dto) throws IOException {
		if (dto == null || !dto.visible()) {
			return null;
		}
		byte[] capePng = decodeCapePng(dto);
		byte[] original = decodeOriginal(dto, capePng.length);
		if (capePng.length == 0 && original.length == 0) {
			return null;
		}
		String username = dto.username().isBlank() ? asked : dto.username();
		// An original with format "gif" gets ".gif" and then "gif"; any format outside gif, jpg
		// and jpeg, or no original at all, gives png.
		String extension = original.length == 0 ? "png" : extensionOf("." + dto.originalFormat());
		String typeLabel = dto.animated() ? tr("value.adaptivecapes.type_gif") : tr("value.adaptivecapes.type_static");
		return new CopyCapePreview(username, typeLabel, dto.animated(), dto.frameCount(), dto.fps(), original, username + "." + extension, capePng);
	}

	private byte[] decodeCapePng(CapeCloudDto dto) throws IOException {
		if (dto.capePngBase64().isBlank()) {
			return new byte[0];
		}
		// Checked on the encoded length first, so an oversized cape is never decoded.
		if (dto.capePngBase64().length() / 4L * 3L > config.cloudMaxCapeSizeBytes() + 3L) {
			throw new CapeTooLargeException();
		}
		// The test shows this rejects a payload that is not a PNG with IllegalArgumentException
		// and one over 1 MiB with IOException.
		return CapeTextureManager.decodeRelayPayload(dto.capePngBase64());
	}

	private byte[] decodeOriginal(CapeCloudDto dto, int used) throws IOException {
		if (dto.originalImageBase64().isBlank()) {
			return new byte[0];
		}
		// For example, a 600,000-byte render plus an estimated 500,000-byte original is over a
		// 1,000,000 limit, so the whole cape is refused.
		if (used + dto.originalImageBase64().length() / 4L * 3L > config.cloudMaxCapeSizeBytes() + 3L) {
			throw new CapeTooLargeException();
		}
		// Malformed Base64 throws IllegalArgumentException, which both callers catch.
		return Base64.getDecoder().decode(dto.originalImageBase64());
	}

	/**
	 * Records the outcome of a request: any answer other than 2xx, and any transport failure,
	 * counts towards cloudRetryAttempts.
	 */
	private boolean succeeded(HttpResponse<String> response, Throwable throwable, String operation) {
		// Only 2xx counts as success; a transport failure arrives as a non-null throwable with a
		// null response.
		if (throwable == null && response.statusCode() >= 200 && response.statusCode() < 300) {
			recordSuccess(false);
			return true;
		}
		if (throwable != null) {
			logger.debug("[ZenveVio Capes] Nuvem inacessivel ({}): {}.", operation, CapeSyncService.concise(throwable));
		} else {
			logger.debug("[ZenveVio Capes] Nuvem recusou {}: status {}.", operation, response.statusCode());
		}
		// A transport failure marks the status OFFLINE and an HTTP error marks it ERROR, until the
		// threshold is reached.
		recordFailure(throwable != null);
		return false;
	}

	/**
	 * Synchronized because callbacks arrive on several HTTP threads. Only the single-lookup 404
	 * passes sync as true; other callers set lastSyncAtMillis themselves.
	 */
	private synchronized void recordSuccess(boolean sync) {
		consecutiveFailures = 0;
		suspendedUntilMillis = 0L;
		if (status != SyncStatus.OK) {
			logger.info("[ZenveVio Capes] Cloud Sync ativo.");
		}
		status = SyncStatus.OK;
		if (sync) {
			lastSyncAtMillis = System.currentTimeMillis();
		}
	}

	private synchronized void recordFailure(boolean unreachable) {
		consecutiveFailures++;
		// A setting of zero or less suspends on the first failure. With 3, the first two failures
		// mark ERROR or OFFLINE and the third suspends for five minutes; each further failure
		// pushes the end of the suspension back.
		if (consecutiveFailures >= Math.max(1, config.cloudRetryAttempts())) {
			// The warning is logged only on entering suspension, not on each later failure.
			if (status != SyncStatus.SUSPENDED) {
				logger.warn("[ZenveVio Capes] Cloud Sync suspenso apos {} falhas seguidas; nova tentativa em {} minutos.", consecutiveFailures, SUSPEND_MILLIS / 60_000L);
			}
			status = SyncStatus.SUSPENDED;
			suspendedUntilMillis = System.currentTimeMillis() + SUSPEND_MILLIS;
		} else {
			status = unreachable ? SyncStatus.OFFLINE : SyncStatus.ERROR;
		}
	}

	private boolean suspended(long now) {
		return now < suspendedUntilMillis;
	}

	private boolean ready() {
		return config.hasCloudConfigured() && libraryService != null;
	}

	private List<UUID> otherPlayers(class_310 client) {
		List<UUID> uuids = new ArrayList<>();
		// With no world, the list comes back empty and appliedCapes is left as it is, because the
		// return comes before retainAll.
		if (client.field_1687 == null) {
			return uuids;
		}
		UUID self = client.field_1724 == null ? null : client.field_1724.method_5667();
		for (var player : client.field_1687.method_18456()) {
			UUID uuid = player.method_5667();
			// The local player and any repeated UUIDs are skipped.
			if (!uuid.equals(self) && !uuids.contains(uuid)) {
				uuids.add(uuid);
			}
		}
		// Players who left the world no longer count as detected.
		appliedCapes.keySet().retainAll(uuids);
		return uuids;
	}

	private HttpRequest get(String path) {
		return builder(path).GET().build();
	}

	private HttpRequest post(String path, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		HttpRequest.Builder builder = builder(path).header("Content-Type", "application/json; charset=utf-8");
		if (config.cloudCompressionEnabled()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Closing the stream writes the gzip trailer, so toByteArray must come after the try
			// block.
			try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
				gzip.write(body);
			}
			body = out.toByteArray();
			builder.header("Content-Encoding", "gzip");
		}
		return builder.POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
	}

	private HttpRequest.Builder builder(String path) {
		return HttpRequest.newBuilder(URI.create(libraryService.cloudApiBaseUrl() + path))
				.timeout(timeout())
				.header("User-Agent", AdaptiveCapes.userAgent())
				.header("Accept", "application/json");
	}

	private CompletableFuture<HttpResponse<String>> send(HttpRequest request) {
		// The body is decoded as UTF-8. The future completes on an HTTP client thread, which is
		// why results reach the game through client.execute.
		return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	private Duration timeout() {
		// Never under one second; a setting of 0 gives 1 s.
		return Duration.ofSeconds(Math.max(1, config.cloudRequestTimeoutSeconds()));
	}

	private long pollIntervalMillis() {
		// A setting of 30 gives 30,000 ms, and 0 gives 1,000 ms.
		return Math.max(1, config.cloudPollIntervalSeconds()) * 1000L;
	}

	private static String later(class_310 client, Consumer<String> onStatus, String message) {
		client.execute(() -> onStatus.accept(message));
		return message;
	}

	private static String extensionOf(String fileName) {
		String lower = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
		// With no dot, lastIndexOf returns -1 and the whole name is kept, so "cape" maps to png,
		// while "A.JPG" maps to jpg.
		String extension = lower.substring(lower.lastIndexOf('.') + 1);
		return switch (extension) {
			case "gif", "jpg", "jpeg" -> extension;
			default -> "png";
		};
	}

	private static String tr(String key, Object... args) {
		// Builds translatable text from the key and arguments and resolves it to a string.
		return class_2561.method_43469(key, args).getString();
	}

	public enum SyncStatus {
		OK, PENDING, ERROR, SUSPENDED, OFFLINE
	}

	/**
	 * A cloud cape found by nick: the original image (GIF frames included) when the owner sent
	 * one, and the render PNG.
	 */
	public record CopyCapePreview(
		String username,
		String typeLabel,
		boolean animated,
		int frameCount,
		int fps,
		byte[] originalBytes,
		String originalFileName,
		byte[] renderBytes
	) {
	}

	/**
	 * As an IOException subclass, it is also caught by handlers that only name IOException.
	 */
	private static final class CapeTooLargeException extends IOException {
		private CapeTooLargeException() {
			super("capa maior que cloudMaxCapeSizeBytes");
		}
	}
}
