/*
 * Keeps a local cape library on disk. The library holds favorites, five numbered quick slots, a
 * history of AI-generated capes and a history of nicknames, all recorded in one JSON index file,
 * with each cape image saved in a subfolder beside it. The constructor builds the paths and loads
 * the index. Every later change edits the in-memory index while holding this object's monitor and
 * then rewrites the whole file. Slot changes are posted to a cloud endpoint in the background, and
 * a pull from the cloud fills only slots that are empty locally. AI generation posts a prompt to a
 * configured server, decodes the PNG it returns, saves it, records it in the history and applies
 * it on the client thread. Capturing and applying the actual cape are handed to
 * CapeTextureManager.
 */
package com.zenvevio.library;

import com.zenvevio.AdaptiveCapes;
import com.zenvevio.AdaptiveCapesGson;
import com.zenvevio.AdaptiveCapesMod;
import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.config.CapeConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.slf4j.Logger;

public final class CapeLibraryService {
    /**
     * Slot numbers run from 1 to this count and map to list positions 0 to 4; ensureSlots pads or
     * cuts the slot list to exactly this size.
     */
    private static final int QUICK_SLOT_COUNT = 5;
    /**
     * Caps both the nickname history and the AI history. New items go in at position 0, so trim
     * drops the oldest ones from the end.
     */
    private static final int MAX_HISTORY = 20;
    /**
     * Measured from the moment the last request was accepted, not from when it finished.
     */
    private static final long AI_GENERATION_COOLDOWN_MILLIS = 6_000L;
    /**
     * 6 × 1024 × 1024 = 6,291,456 bytes of raw file. Larger slot files are left out of the cloud
     * backup but stay on disk.
     */
    private static final int LIBRARY_SLOT_MAX_BYTES = 6 * 1024 * 1024;
    private static final String USER_AGENT = AdaptiveCapes.userAgent();

    private final Logger logger;
    private final CapeConfig config;
    private final CapeTextureManager capeTextureManager;
    private final HttpClient httpClient;
    private final Path rootDir;
    private final Path favoriteDir;
    private final Path slotDir;
    private final Path aiDir;
    private final Path indexFile;
    /**
     * Lets only one AI request run at a time. It is claimed with compareAndSet and released in the
     * completion handler, or right away if the request cannot be built.
     */
    private final AtomicBoolean aiGenerationInFlight = new AtomicBoolean();

    /**
     * Volatile because it is set from HttpClient completion threads. Once it is true, later sync
     * failures are only logged.
     */
    private volatile boolean cloudSyncFailureNoticeShown;
    /**
     * Replaced as a whole only in load. The other methods read and change it while holding this
     * object's monitor.
     */
    private LibraryIndex index = new LibraryIndex();
    /**
     * Starts at 0, so the first generation request never hits the cooldown.
     */
    private long lastAiGenerationAtMillis;

    public CapeLibraryService(Logger logger, CapeConfig config, Path configDir, CapeTextureManager capeTextureManager) {
        this.logger = logger;
        this.config = config;
        this.capeTextureManager = capeTextureManager;
        // The connect timeout uses the same value as the per-request timeout, never below 5
        // seconds. It is read once, at construction.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(aiTimeout())
                .build();
        // Layout: library/index.json plus the folders favorites/, slots/ and ai/ under
        // configDir/adaptivecapes.
        this.rootDir = configDir.resolve("adaptivecapes").resolve("library");
        this.favoriteDir = rootDir.resolve("favorites");
        this.slotDir = rootDir.resolve("slots");
        this.aiDir = rootDir.resolve("ai");
        this.indexFile = rootDir.resolve("index.json");
        // Loading in the constructor means every list is non-null and there are exactly five slots
        // before any public method runs.
        load();
    }

    public synchronized List<LibraryEntry> favorites() {
        // The caller gets an unmodifiable copy of the list, but the LibraryEntry objects in it are
        // the same mutable instances the index holds.
        return List.copyOf(index.favorites);
    }

    public synchronized List<LibraryEntry> aiHistory() {
        return List.copyOf(index.aiHistory);
    }

    public synchronized List<QuickSlot> quickSlots() {
        // ensureSlots runs before the copy so the result always has five slots, with empty ones
        // holding a null entry.
        ensureSlots();
        return List.copyOf(index.quickSlots);
    }

    public synchronized String backupStatus() {
        // Only picks a translation key from the pending flag; nothing is asked of the cloud here.
        return class_2561.method_43471(index.backupPending ? "value.adaptivecapes.cloud_pending" : "value.adaptivecapes.cloud_synced").getString();
    }

    public synchronized boolean backupPending() {
        return index.backupPending;
    }

    public synchronized List<String> nickSuggestions(String prefix) {
        // The prefix is cut down to letters, digits and underscores, then lowercased; for example
        // " Ste-ve" becomes "steve". A blank result returns the whole history.
        String normalized = sanitizeName(prefix).toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) {
            return List.copyOf(index.nickHistory);
        }
        ArrayList<String> result = new ArrayList<>();
        for (String name : index.nickHistory) {
            // Case-insensitive prefix match. The history order is kept, so the most recently
            // remembered names come first.
            if (name.toLowerCase(Locale.ROOT).startsWith(normalized)) {
                result.add(name);
            }
        }
        return result;
    }

    public synchronized void rememberNick(String username) {
        String safe = sanitizeName(username);
        if (safe.isBlank()) {
            return;
        }
        // Removing any case-insensitive duplicate before inserting keeps one copy of each name.
        // Remembering "Steve" after "steve" leaves only "Steve", at the top.
        index.nickHistory.removeIf(value -> value.equalsIgnoreCase(safe));
        index.nickHistory.add(0, safe);
        trim(index.nickHistory, MAX_HISTORY);
        markDirtyAndSave();
    }

    public String favoriteCurrent(class_310 client) {
        try {
            // The capture does file I/O through the texture manager outside the lock; the monitor
            // is taken only to edit the index.
            LibraryEntry entry = captureCurrent(client, favoriteDir, "favorite", "Favorito");
            synchronized (this) {
                index.favorites.add(0, entry);
                // Favorites are kept newest-first and capped at 24 entries.
                trim(index.favorites, 24);
                markDirtyAndSave();
            }
            return "Capa salva nos favoritos.";
        } catch (IOException exception) {
            logger.warn("[AdaptiveCaps] Nao foi possivel salvar favorito.", exception);
            return "Nao foi possivel salvar nos favoritos.";
        }
    }

    public String saveCurrentToSlot(int slot, class_310 client) {
        // Slots are numbered from 1, so 0 and 6 are rejected before any file is written.
        if (slot < 1 || slot > QUICK_SLOT_COUNT) {
            return "Slot invalido.";
        }
        try {
            LibraryEntry entry = captureCurrent(client, slotDir, "slot-" + slot, "Slot " + slot);
            synchronized (this) {
                ensureSlots();
                index.quickSlots.set(slot - 1, new QuickSlot(slot, entry));
                markDirtyAndSave();
            }
            // Called after the lock is released. The sync takes the lock again only long enough to
            // copy the slots.
            syncSlotsToCloudAsync();
            return "Slot " + slot + " atualizado.";
        } catch (IOException exception) {
            logger.warn("[AdaptiveCaps] Nao foi possivel salvar slot {}.", slot, exception);
            return "Nao foi possivel salvar esse slot.";
        }
    }

    public String applyEntry(String id, class_310 client) {
        // Searches favorites, then the AI history, then the quick slots, using the monitor.
        LibraryEntry entry = findEntry(id);
        if (entry == null) {
            return "Item da biblioteca nao encontrado.";
        }
        // Applied outside the lock. The stored source ("FAVORITE", "SLOT" or "AI") is passed along
        // with the file resolved against the library root.
        String message = capeTextureManager.applyLibrarySnapshot(rootDir.resolve(entry.relativePath), client, entry.source);
        synchronized (this) {
            // The timestamp is written onto the shared entry object, so every list that holds it
            // sees the change; the save also marks the backup as pending.
            entry.lastUsedAt = Instant.now().toString();
            markDirtyAndSave();
        }
        return message;
    }

    public String applySlot(int slot, class_310 client) {
        // slot() returns null for numbers outside 1 to 5, so an invalid number gets the same
        // "empty" reply as an empty slot.
        QuickSlot quickSlot = slot(slot);
        if (quickSlot == null || quickSlot.entry == null) {
            return "Esse slot ainda esta vazio.";
        }
        return applyEntry(quickSlot.entry.id, client);
    }

    /**
     * Posts every filled slot's file as base64 to the cloud library endpoint. It returns without
     * doing anything when there is no player or cloud sync is not configured or enabled.
     */
    private void syncSlotsToCloudAsync() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || !config.hasCloudConfigured() || !config.cloudSyncEnabled()) {
            return;
        }

        UUID uuid = client.field_1724.method_5667();
        List<QuickSlot> snapshot;
        synchronized (this) {
            ensureSlots();
            // The slots are copied under the lock; reading files and network work then happen
            // without holding it.
            snapshot = List.copyOf(index.quickSlots);
        }

        JsonArray slotsJson = new JsonArray();
        for (QuickSlot slot : snapshot) {
            if (slot.entry == null) {
                continue;
            }
            try {
                byte[] bytes = Files.readAllBytes(rootDir.resolve(slot.entry.relativePath));
                // The limit applies to the raw bytes; base64 makes the sent text about a third
                // larger.
                if (bytes.length > LIBRARY_SLOT_MAX_BYTES) {
                    logger.debug("[AdaptiveCaps] Slot {} maior que o limite de backup na nuvem; mantido so localmente.", slot.slot);
                    AdaptiveCapesMod.feedback(class_2561.method_43469("message.adaptivecapes.slot_too_large_for_cloud", slot.slot).getString());
                    // Only this slot is skipped; the other slots still go in the same request.
                    continue;
                }
                JsonObject slotJson = new JsonObject();
                slotJson.addProperty("slot", slot.slot);
                slotJson.addProperty("name", slot.entry.name);
                slotJson.addProperty("type", slot.entry.type);
                slotJson.addProperty("fileBase64", Base64.getEncoder().encodeToString(bytes));
                slotsJson.add(slotJson);
            } catch (IOException exception) {
                logger.debug("[AdaptiveCaps] Nao foi possivel ler slot {} para backup na nuvem.", slot.slot, exception);
            }
        }

        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid.toString());
        body.addProperty("username", client.field_1724.method_5477().getString());
        // Epoch milliseconds at the time the body is built.
        body.addProperty("updatedAt", System.currentTimeMillis());
        body.add("slots", slotsJson);

        HttpRequest request;
        try {
            // URI.create throws IllegalArgumentException when the configured base URL is
            // malformed; that case ends the sync quietly.
            request = HttpRequest.newBuilder(libraryUri(uuid))
                    .timeout(aiTimeout())
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(AdaptiveCapesGson.INSTANCE.toJson(body), StandardCharsets.UTF_8))
                    .build();
        } catch (IllegalArgumentException exception) {
            logger.debug("[AdaptiveCaps] URL de backup de slots invalida.", exception);
            return;
        }

        // The response body is thrown away; only the status code decides the outcome. The callback
        // runs on an HttpClient thread.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((response, throwable) -> {
            if (throwable != null) {
                logger.debug("[AdaptiveCaps] Falha ao enviar backup de slots para a nuvem.", throwable);
                notifyCloudSyncFailureOnce();
                return;
            }
            // A 2xx status clears the pending flag. It calls save rather than markDirtyAndSave,
            // because markDirtyAndSave would set the flag back to true.
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
                synchronized (this) {
                    index.backupPending = false;
                    save();
                }
                return;
            }
            logger.debug("[AdaptiveCaps] Backup de slots recusado pela nuvem: status={}.", response.statusCode());
            notifyCloudSyncFailureOnce();
        });
    }

    /**
     * Fetches the slots previously posted for this player's UUID from the same URI the push uses.
     */
    public void pullFromCloud(class_310 client) {
        if (client == null || client.field_1724 == null || !config.hasCloudConfigured() || !config.cloudSyncEnabled()) {
            return;
        }

        UUID uuid = client.field_1724.method_5667();
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(libraryUri(uuid))
                    .timeout(aiTimeout())
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "application/json")
                    .GET()
                    .build();
        } catch (IllegalArgumentException exception) {
            return;
        }

        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).whenComplete((response, throwable) -> {
            if (throwable != null) {
                logger.debug("[AdaptiveCaps] Falha ao buscar slots salvos na nuvem.", throwable);
                notifyCloudSyncFailureOnce();
                return;
            }
            // A 404 means nothing has been backed up yet, so the user sees no failure notice.
            if (response.statusCode() == 404) {
                return;
            }
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                logger.debug("[AdaptiveCaps] Falha ao buscar slots salvos na nuvem: status={}.", response.statusCode());
                notifyCloudSyncFailureOnce();
                return;
            }
            try {
                // Runs on the HTTP thread. RuntimeException also catches Gson parse errors and
                // type errors from the getAs calls on a malformed body.
                applyCloudLibraryResponse(response.body());
            } catch (RuntimeException exception) {
                logger.debug("[AdaptiveCaps] Resposta invalida ao restaurar slots da nuvem.", exception);
            }
        });
    }

    private synchronized void applyCloudLibraryResponse(String body) {
        // fromJson returns null for an empty body, which is handled as "nothing to restore".
        JsonObject json = AdaptiveCapesGson.INSTANCE.fromJson(body, JsonObject.class);
        if (json == null || !json.has("slots")) {
            return;
        }
        ensureSlots();
        boolean changed = false;
        for (JsonElement element : json.getAsJsonArray("slots")) {
            JsonObject slotJson = element.getAsJsonObject();
            // A missing "slot" field gives -1, which the range check below rejects.
            int slotNumber = slotJson.has("slot") ? slotJson.get("slot").getAsInt() : -1;
            if (slotNumber < 1 || slotNumber > QUICK_SLOT_COUNT || !slotJson.has("fileBase64")) {
                continue;
            }
            // ensureSlots above guarantees five elements, so positions 0 to 4 are always present.
            QuickSlot existing = index.quickSlots.get(slotNumber - 1);
            if (existing.entry != null) {
                // Local state always wins: a slot filled on this machine is kept even if the cloud
                // copy differs.
                continue; // Nunca sobrescreve um slot que ja tem capa local.
            }
            try {
                // Bad base64 throws IllegalArgumentException. It is caught for this slot alone, so
                // the other slots can still be restored.
                byte[] bytes = Base64.getDecoder().decode(slotJson.get("fileBase64").getAsString());
                String type = slotJson.has("type") ? slotJson.get("type").getAsString() : "PNG";
                String name = slotJson.has("name") ? slotJson.get("name").getAsString() : "Slot " + slotNumber;
                // Type "GIF" in any case gives a .gif file and animated=true; any other type, for
                // example "JPG", gives .png.
                String extension = "GIF".equalsIgnoreCase(type) ? "gif" : "png";
                String id = newId("slot-" + slotNumber);
                Path target = slotDir.resolve(id + "." + extension);
                Files.write(target, bytes);
                LibraryEntry entry = new LibraryEntry(id, name, "SLOT",
                        rootDir.relativize(target).toString().replace('\\', '/'),
                        "gif".equalsIgnoreCase(type), type, "", Instant.now().toString(), "");
                index.quickSlots.set(slotNumber - 1, new QuickSlot(slotNumber, entry));
                changed = true;
            } catch (IllegalArgumentException | IOException exception) {
                logger.debug("[AdaptiveCaps] Falha ao restaurar slot {} da nuvem.", slotNumber, exception);
            }
        }
        // Saved with save, not markDirtyAndSave, so restoring does not mark the backup as pending.
        // Feedback appears only if at least one slot was restored.
        if (changed) {
            save();
            logger.info("[AdaptiveCaps] Slots restaurados da nuvem.");
            AdaptiveCapesMod.feedback(tr("message.adaptivecapes.slots_restored"));
        }
    }

    private void notifyCloudSyncFailureOnce() {
        if (cloudSyncFailureNoticeShown) {
            return;
        }
        cloudSyncFailureNoticeShown = true;
        AdaptiveCapesMod.feedback(tr("message.adaptivecapes.cloud_slot_sync_failed"));
    }

    private URI libraryUri(UUID uuid) {
        // Yields something like "<base>/api/v1/library/<uuid>", with the base normalized by
        // cloudApiBaseUrl.
        return URI.create(cloudApiBaseUrl() + "/library/" + uuid);
    }

    /**
     * Trailing slashes are stripped first. A base ending in "/api/v1" is used unchanged. A base
     * that contains "/api/v1/" somewhere is cut right after "/api/v1" (its length is 7), so
     * "…/api/v1/extra" becomes "…/api/v1". Any other base gets "/api/v1" appended.
     */
    public String cloudApiBaseUrl() {
        String url = config.cloudBaseUrl().trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        if (url.endsWith("/api/v1")) {
            return url;
        }
        if (url.contains("/api/v1/")) {
            return url.substring(0, url.indexOf("/api/v1/") + 7);
        }
        return url + "/api/v1";
    }

    /**
     * Removes the entry with this id from favorites, the AI history and every slot, then deletes
     * its files.
     */
    public String deleteEntry(String id) {
        boolean slotAffected = false;
        synchronized (this) {
            LibraryEntry entry = findEntryLocked(id);
            if (entry == null) {
                return "Item da biblioteca nao encontrado.";
            }
            index.favorites.removeIf(value -> value.id.equals(id));
            index.aiHistory.removeIf(value -> value.id.equals(id));
            // A slot holding the entry is replaced with an empty slot that keeps the same number,
            // so the slot list stays at five.
            for (int i = 0; i < index.quickSlots.size(); i++) {
                QuickSlot slot = index.quickSlots.get(i);
                if (slot.entry != null && slot.entry.id.equals(id)) {
                    index.quickSlots.set(i, new QuickSlot(slot.slot, null));
                    slotAffected = true;
                }
            }
            try {
                Path entryFile = rootDir.resolve(entry.relativePath);
                Files.deleteIfExists(entryFile);
                // Also deletes a sibling file whose name is the full entry file name plus
                // ".original.png", for example "x.gif.original.png".
                Files.deleteIfExists(entryFile.resolveSibling(entryFile.getFileName().toString() + ".original.png"));
            } catch (IOException exception) {
                logger.debug("[AdaptiveCaps] Nao foi possivel apagar arquivo da biblioteca {}.", entry.relativePath, exception);
            }
            // The index is saved even if a file could not be deleted, so the entry no longer
            // appears in the library.
            markDirtyAndSave();
        }
        if (slotAffected) {
            // The slots are pushed again only when a slot actually changed.
            syncSlotsToCloudAsync();
        }
        return "Item removido da biblioteca.";
    }

    public String generateAiCape(String prompt, class_310 client, Consumer<String> callback) {
        // Defaults: style "anime", main color "purple", quality "standard".
        return generateAiCape(prompt, "anime", "purple", "standard", client, callback);
    }

    public String generateAiCape(String prompt, String style, String mainColor, String quality, class_310 client, Consumer<String> callback) {
        String safePrompt = prompt == null ? "" : prompt.trim();
        // After trimming, a prompt must be at least 3 characters long.
        if (safePrompt.length() < 3) {
            return tr("message.adaptivecapes.ai_prompt_short");
        }
        if (!config.hasAiGenerationConfigured()) {
            return tr("message.adaptivecapes.ai_unavailable");
        }
        if (client == null || client.field_1724 == null) {
            return tr("message.adaptivecapes.ai_unavailable");
        }

        long now = System.currentTimeMillis();
        // For example, last request at 10,000 ms and now at 12,500 ms leaves 3,500 ms, shown as 3
        // seconds. Math.max makes 500 ms show as 1 second, not 0.
        long remainingMillis = AI_GENERATION_COOLDOWN_MILLIS - (now - lastAiGenerationAtMillis);
        if (remainingMillis > 0) {
            return class_2561.method_43469("message.adaptivecapes.ai_wait", Math.max(1, remainingMillis / 1000)).getString();
        }
        // The cooldown is checked before the in-flight flag, so a second click during a running
        // request usually gets the wait message first.
        if (!aiGenerationInFlight.compareAndSet(false, true)) {
            return tr("message.adaptivecapes.ai_waiting_vps");
        }
        // The timestamp is set only after the flag has been claimed, so a rejected call does not
        // restart the cooldown.
        lastAiGenerationAtMillis = now;

        String id = newId("ai");
        // The target path is fixed before sending; handleAiResponse writes the decoded PNG there.
        Path target = aiDir.resolve(id + ".png");
        String safeStyle = sanitizeOption(style, "anime");
        String safeMainColor = sanitizeOption(mainColor, "purple");
        String safeQuality = sanitizeOption(quality, "standard");
        String requestPrompt = trimPrompt(safePrompt);

        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(aiGenerationUri())
                    .timeout(aiTimeout())
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(aiRequestBody(client, requestPrompt, safeStyle, safeMainColor, safeQuality), StandardCharsets.UTF_8))
                    .build();
        } catch (IllegalArgumentException exception) {
            // No request was sent, so the flag is released. The cooldown timestamp stays set,
            // however, so the next attempt must still wait 6 seconds.
            aiGenerationInFlight.set(false);
            logger.warn("[AdaptiveCaps] URL da VPS de IA invalida.", exception);
            return tr("message.adaptivecapes.ai_unavailable");
        }

        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(response -> handleAiResponse(response, target))
                .whenComplete((result, throwable) -> {
                    // Released first, before any outcome is handled, so every completion frees the
                    // next request.
                    aiGenerationInFlight.set(false);
                    String message;
                    if (throwable != null) {
                        logger.warn("[AdaptiveCaps] Falha ao gerar capa por IA via VPS.", throwable);
                        message = tr("message.adaptivecapes.ai_error");
                    } else if (!result.ok()) {
                        message = result.message();
                    } else {
                        // The name is "IA: " plus limit(prompt, 28); a 40-character prompt keeps
                        // its first 25 characters followed by "...".
                        LibraryEntry entry = new LibraryEntry(
                                id,
                                "IA: " + limit(safePrompt, 28),
                                "AI",
                                rootDir.relativize(target).toString().replace('\\', '/'),
                                false,
                                "PNG",
                                result.promptUsed().isBlank() ? requestPrompt : result.promptUsed(),
                                Instant.now().toString(),
                                ""
                        );
                        synchronized (this) {
                            index.aiHistory.add(0, entry);
                            trim(index.aiHistory, MAX_HISTORY);
                            markDirtyAndSave();
                        }
                        message = tr("message.adaptivecapes.ai_success");
                        // On success the callback runs on the client thread and gets the result of
                        // applying the cape, not the success text.
                        client.execute(() -> {
                            String applyMessage = capeTextureManager.applyLibrarySnapshot(target, client);
                            if (callback != null) {
                                callback.accept(applyMessage);
                            }
                        });
                        return;
                    }
                    // Failure messages are sent to the callback on the client thread, and only
                    // when both the client and the callback are non-null.
                    if (client != null && callback != null) {
                        String finalMessage = message;
                        client.execute(() -> callback.accept(finalMessage));
                    }
                });
        // Returned immediately; the real outcome arrives later through the callback.
        return tr("message.adaptivecapes.ai_generating");
    }

    private AiGenerationResult handleAiResponse(HttpResponse<String> response, Path target) {
        if (response == null || response.statusCode() < 200 || response.statusCode() >= 300) {
            return AiGenerationResult.failure(tr("message.adaptivecapes.ai_unavailable"));
        }
        String body = response.body() == null ? "" : response.body();
        // Base64 grows data by about 4/3. The factor 1.4 plus 4096 characters leaves room for the
        // other JSON fields; for example, a limit of 1,000,000 bytes allows 1,404,096 characters.
        if (body.length() > Math.ceil(config.aiMaxCapeSizeBytes() * 1.4D) + 4096) {
            return AiGenerationResult.failure(tr("message.adaptivecapes.ai_invalid_image"));
        }
        try {
            JsonObject json = AdaptiveCapesGson.INSTANCE.fromJson(body, JsonObject.class);
            if (json == null || !json.has("ok") || !json.get("ok").getAsBoolean()) {
                return AiGenerationResult.failure(tr("message.adaptivecapes.ai_error"));
            }
            // A missing field becomes an empty string, which decodes to zero bytes and is passed
            // on to saveGeneratedAiCape.
            String base64 = json.has("capePngBase64") ? json.get("capePngBase64").getAsString() : "";
            byte[] pngBytes = Base64.getDecoder().decode(base64);
            if (pngBytes.length > config.aiMaxCapeSizeBytes()) {
                return AiGenerationResult.failure(tr("message.adaptivecapes.ai_invalid_image"));
            }
            // saveGeneratedAiCape writes to the target path with the same size limit. An
            // IOException from it is reported as an invalid image.
            capeTextureManager.saveGeneratedAiCape(pngBytes, target, config.aiMaxCapeSizeBytes());
            String promptUsed = json.has("promptUsed") ? json.get("promptUsed").getAsString() : "";
            return AiGenerationResult.success(promptUsed);
        } catch (IllegalArgumentException | IOException | JsonSyntaxException exception) {
            logger.warn("[AdaptiveCaps] Resposta invalida da VPS de IA.", exception);
            return AiGenerationResult.failure(tr("message.adaptivecapes.ai_invalid_image"));
        }
    }

    private String aiRequestBody(class_310 client, String prompt, String style, String mainColor, String quality) {
        JsonObject json = new JsonObject();
        json.addProperty("uuid", client.field_1724.method_5667().toString());
        json.addProperty("username", client.field_1724.method_5477().getString());
        json.addProperty("prompt", prompt);
        json.addProperty("style", style);
        json.addProperty("mainColor", mainColor);
        json.addProperty("quality", quality);
        return AdaptiveCapesGson.INSTANCE.toJson(json);
    }

    /**
     * Normalizes the base the same way cloudApiBaseUrl does, but uses the AI base URL, then
     * appends the generation path.
     */
    private URI aiGenerationUri() {
        String base = config.aiGenerationBaseUrl().trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String apiBase;
        if (base.endsWith("/api/v1")) {
            apiBase = base;
        } else if (base.contains("/api/v1/")) {
            apiBase = base.substring(0, base.indexOf("/api/v1/") + 7);
        } else {
            apiBase = base + "/api/v1";
        }
        return URI.create(apiBase + "/ai/generate-cape");
    }

    private Duration aiTimeout() {
        // Values below 5 seconds are raised to 5: a config of 2 gives 5, and 30 stays 30.
        return Duration.ofSeconds(Math.max(5, config.aiRequestTimeoutSeconds()));
    }

    private static String trimPrompt(String prompt) {
        return prompt == null ? "" : prompt.trim();
    }

    private static String sanitizeOption(String input, String fallback) {
        // Lowercases and keeps only a-z, 0-9, "_" and "-"; " Dark Blue!" becomes "darkblue". If
        // nothing is left, the fallback is used.
        String safe = input == null ? "" : input.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
        return safe.isBlank() ? fallback : safe;
    }

    private static String tr(String key) {
        return class_2561.method_43471(key).getString();
    }

    /**
     * The bound check uses the list size, which ensureSlots has just set to five.
     */
    private synchronized QuickSlot slot(int slot) {
        ensureSlots();
        if (slot < 1 || slot > index.quickSlots.size()) {
            return null;
        }
        return index.quickSlots.get(slot - 1);
    }

    /**
     * The file extension comes from the original asset format when the texture manager reports
     * one; otherwise it is gif for an animated cape and png for a static one.
     */
    private LibraryEntry captureCurrent(class_310 client, Path directory, String prefix, String name) throws IOException {
        String id = newId(prefix);
        CapeTextureManager.CapeInfo info = capeTextureManager.localCapeInfo();
        String originalFormat = capeTextureManager.localOriginalAssetFormat();
        String extension = originalFormat.isBlank()
                ? (info.animated() ? "gif" : "png")
                : originalFormat.toLowerCase(Locale.ROOT);
        Path target = directory.resolve(id + "." + extension);
        CapeTextureManager.LibrarySnapshot snapshot = capeTextureManager.exportCurrentCapeSnapshot(target, client);
        return new LibraryEntry(
                id,
                name,
                prefix.startsWith("slot") ? "SLOT" : "FAVORITE",
                rootDir.relativize(snapshot.path()).toString().replace('\\', '/'),
                snapshot.animated(),
                snapshot.type(),
                "",
                Instant.now().toString(),
                ""
        );
    }

    /**
     * Takes the monitor. findEntryLocked expects its caller to hold it already, as deleteEntry
     * does.
     */
    private synchronized LibraryEntry findEntry(String id) {
        return findEntryLocked(id);
    }

    private LibraryEntry findEntryLocked(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        // The lists are searched in order and the first match wins; ids from newId include the
        // time and a random part.
        for (LibraryEntry entry : index.favorites) {
            if (id.equals(entry.id)) {
                return entry;
            }
        }
        for (LibraryEntry entry : index.aiHistory) {
            if (id.equals(entry.id)) {
                return entry;
            }
        }
        for (QuickSlot slot : index.quickSlots) {
            if (slot.entry != null && id.equals(slot.entry.id)) {
                return slot.entry;
            }
        }
        return null;
    }

    /**
     * Folders are created before the index is read. A read or parse error falls back to a fresh,
     * empty index.
     */
    private void load() {
        try {
            Files.createDirectories(favoriteDir);
            Files.createDirectories(slotDir);
            Files.createDirectories(aiDir);
            if (Files.exists(indexFile)) {
                // If the file sets a list to null explicitly, that overrides the field's default
                // value; ensureSlots below replaces such nulls.
                index = AdaptiveCapesGson.INSTANCE.fromJson(Files.readString(indexFile, StandardCharsets.UTF_8), LibraryIndex.class);
            }
        } catch (JsonSyntaxException | IOException exception) {
            logger.warn("[AdaptiveCaps] Biblioteca local invalida; usando indice novo.", exception);
            index = new LibraryIndex();
        }
        // fromJson returns null for an empty file.
        if (index == null) {
            index = new LibraryIndex();
        }
        ensureSlots();
        // Orders favorites and AI history by descending createdAt string. A null createdAt is
        // treated as empty text and sorts last.
        sortEntries();
    }

    /**
     * Any local change marks the backup as pending until a cloud push returns 2xx.
     */
    private synchronized void markDirtyAndSave() {
        index.backupPending = true;
        save();
    }

    /**
     * Holds no lock of its own. Its callers either hold the monitor or, in the case of load, run
     * in the constructor.
     */
    private void save() {
        try {
            Files.createDirectories(rootDir);
            // The whole index is rewritten on every save.
            Files.writeString(indexFile, AdaptiveCapesGson.INSTANCE.toJson(index), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            logger.warn("[AdaptiveCaps] Nao foi possivel salvar biblioteca local.", exception);
        }
    }

    private void ensureSlots() {
        if (index.favorites == null) {
            index.favorites = new ArrayList<>();
        }
        if (index.aiHistory == null) {
            index.aiHistory = new ArrayList<>();
        }
        if (index.nickHistory == null) {
            index.nickHistory = new ArrayList<>();
        }
        if (index.quickSlots == null) {
            index.quickSlots = new ArrayList<>();
        }
        // Pads with empty slots numbered in order; a three-slot list gains slots 4 and 5. Extra
        // slots are then removed from the end.
        while (index.quickSlots.size() < QUICK_SLOT_COUNT) {
            index.quickSlots.add(new QuickSlot(index.quickSlots.size() + 1, null));
        }
        while (index.quickSlots.size() > QUICK_SLOT_COUNT) {
            index.quickSlots.remove(index.quickSlots.size() - 1);
        }
    }

    private void sortEntries() {
        Comparator<LibraryEntry> newestFirst = Comparator.comparing(
                (LibraryEntry entry) -> entry.createdAt == null ? "" : entry.createdAt
        ).reversed();
        index.favorites.sort(newestFirst);
        index.aiHistory.sort(newestFirst);
    }

    private static String sanitizeName(String input) {
        // Keeps only ASCII letters, digits and underscores; null becomes an empty string.
        return input == null ? "" : input.trim().replaceAll("[^A-Za-z0-9_]", "");
    }

    private static String newId(String prefix) {
        // Produces ids such as "ai-<epoch millis>-<first 8 UUID characters>".
        return prefix + "-" + Instant.now().toEpochMilli() + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    private static String limit(String text, int max) {
        // Example: limit of a 40-character text with max 28 gives 25 characters plus "...", 28 in
        // total.
        return text.length() <= max ? text : text.substring(0, Math.max(0, max - 3)) + "...";
    }

    private static <T> void trim(List<T> list, int max) {
        // Removes items from the end, where the oldest entries sit.
        while (list.size() > max) {
            list.remove(list.size() - 1);
        }
    }

    /**
     * The shape written to and read from index.json by Gson.
     */
    private static final class LibraryIndex {
        List<LibraryEntry> favorites = new ArrayList<>();
        List<QuickSlot> quickSlots = new ArrayList<>();
        List<LibraryEntry> aiHistory = new ArrayList<>();
        List<String> nickHistory = new ArrayList<>();
        /**
         * True after any local change, false after a successful cloud push.
         */
        boolean backupPending;
    }

    /**
     * Public mutable fields that Gson fills on load; lastUsedAt stays empty until the entry is
     * applied.
     */
    public static final class LibraryEntry {
        public String id;
        public String name;
        public String source;
        public String relativePath;
        public boolean animated;
        public String type;
        public String prompt;
        public String createdAt;
        public String lastUsedAt;

        LibraryEntry(String id, String name, String source, String relativePath, boolean animated, String type, String prompt, String createdAt, String lastUsedAt) {
            this.id = id;
            this.name = name;
            this.source = source;
            this.relativePath = relativePath;
            this.animated = animated;
            this.type = type;
            this.prompt = prompt;
            this.createdAt = createdAt;
            this.lastUsedAt = lastUsedAt;
        }
    }

    /**
     * Pairs a slot number from 1 to 5 with its entry, or with null when the slot is empty.
     */
    public static final class QuickSlot {
        public int slot;
        public LibraryEntry entry;

        QuickSlot(int slot, LibraryEntry entry) {
            this.slot = slot;
            this.entry = entry;
        }
    }

    /**
     * Carries the HTTP-thread outcome to the completion handler. The factories turn null into an
     * empty string, so message and promptUsed are never null.
     */
    private record AiGenerationResult(boolean ok, String message, String promptUsed) {
        private static AiGenerationResult success(String promptUsed) {
            return new AiGenerationResult(true, "", promptUsed == null ? "" : promptUsed);
        }

        private static AiGenerationResult failure(String message) {
            return new AiGenerationResult(false, message == null ? "" : message, "");
        }
    }
}
