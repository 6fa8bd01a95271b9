/*
 * Keeps the player's own cape as editable art plus an optional imported original (PNG, JPG or
 * GIF), turns it into registered textures, and saves it under the config directory. It also builds
 * the hashed PNG payloads for syncing, and receives other players' capes into a UUID-keyed map
 * backed by a hash-named disk cache. Every image, local or remote, passes through decode, which
 * enforces the configured size, pixel and frame limits before pixels are read. Synchronized
 * methods guard the original fields and the debounce deadlines. Visibility flags and the current
 * local cape are volatile because the render path reads them without the lock. initialize should
 * run first; after that, tick applies debounced rebuilds and saves, retries a missing texture and
 * advances GIF frames when renderTick is not being called.
 */
package com.zenvevio.cape;

import com.zenvevio.compat.MinecraftCompat;
import com.zenvevio.compat.NativeImageCompat;
import com.zenvevio.compat.SafeGifRenderer;
import com.zenvevio.compat.SafeTextureLoader;
import com.zenvevio.compat.TextureCompat;
import com.zenvevio.config.CapeConfig;
import com.zenvevio.network.CapePackets;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;
import org.slf4j.Logger;
import org.w3c.dom.Node;

/**
 * Owns the local cape (the art the editor paints, the imported original and its texture) and the
 * capes received for other players. Textures are built and replaced on the client thread; work
 * arriving from other threads is handed over with {@code client.execute}.
 */
public final class CapeTextureManager {
    /**
     * Prefix for the generated texture ids, which take the form dynamic_cape/<name>_<generation>
     * and dynamic_elytra/<name>.
     */
    private static final String NAMESPACE = "adaptivecapes";
    /**
     * The order matters: loadFromDisk tries original.png, then original.jpg, then original.gif,
     * before cape.png. decode accepts only these format names once jpeg has been renamed to jpg,
     * and save keeps only the original file whose extension equals originalFormat.
     */
    private static final List<String> FORMATS = List.of("png", "jpg", "gif");
    /**
     * matches() needs the whole name to fit, case-insensitively, so "cape.PNG" and "art.jpeg" pass
     * but "cape.png.txt" does not.
     */
    private static final Pattern SUPPORTED_FILE = Pattern.compile("(?i).*\\.(png|jpe?g|gif)");
    // Hashes name cache files, so only plain characters are accepted.
    private static final Pattern SAFE_HASH = Pattern.compile("[A-Za-z0-9_-]{1,128}");
    /**
     * isPng compares the first bytes of a payload against this array.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    // Without a frame callback for this long, the client tick advances GIF frames instead.
    private static final long FRAME_CALLBACK_TIMEOUT_MILLIS = 1000L;
    /**
     * After the local texture fails to build, ensureLocalTexture waits this long before trying
     * again.
     */
    private static final long TEXTURE_RETRY_MILLIS = 5000L;

    private final Logger logger;
    private final CapeConfig config;
    private final Path capeDir;
    private final Path cacheDir;
    /**
     * The editor's art, which is always the scaled first frame of whatever cape is in use.
     */
    private final CapeData data = new CapeData();
    /**
     * Concurrent because render-side lookups read it without the lock, while tasks queued on the
     * client thread replace its entries.
     */
    private final Map<UUID, RemoteCape> remoteCapes = new ConcurrentHashMap<>();

    /**
     * Volatile like the fields below, because visibleCape, usesMod and renderTick read them
     * outside the lock.
     */
    private volatile UUID localUuid;
    private volatile boolean localVisible;
    private volatile boolean networkSyncPending;
    private volatile LoadedCape localCape;
    private volatile long lastRenderTickAt;
    // The imported original; empty bytes and "" format while the cape is drawn art.
    private byte[] originalBytes = new byte[0];
    private String originalFormat = "";
    private int originalWidth;
    private int originalHeight;
    /**
     * Empty for drawn art. One entry holds a still original and several hold an animated GIF.
     * rebuildLocalTexture and localDesign choose their path by whether this list is empty.
     */
    private List<CloudPreviewFrame> originalFrames = List.of();
    /**
     * setOriginal resets this to the current time, and loadFromDisk then replaces it with the
     * saved file's modification time.
     */
    private long localUpdatedAt = System.currentTimeMillis();
    /**
     * Zero means no rebuild is scheduled. The same holds for saveDueAt, and for textureRetryAt,
     * which means no waiting.
     */
    private long textureDueAt;
    private long saveDueAt;
    private long textureRetryAt;
    /**
     * Cached hash and PNG for syncing. setOriginal nulls it, so the next localSyncPayload encodes
     * again.
     */
    private CapeSyncPayload syncPayload;
    /**
     * Raised on each createCape so every texture gets a fresh id, for example local_1 and then
     * local_2. A new texture can therefore be registered before the old one is removed.
     */
    private int textureGeneration;

    /**
     * Does no file I/O; the directories are created later by initialize and save.
     */
    public CapeTextureManager(Logger logger, CapeConfig config, Path configDir) {
        this.logger = logger;
        this.config = config;
        this.capeDir = configDir.resolve("adaptivecapes");
        this.cacheDir = capeDir.resolve("cache");
        this.localVisible = config.capeVisible();
    }

    public CapeConfig config() {
        return config;
    }

    public CapeData data() {
        return data;
    }

    /**
     * Drops cached remote capes older than cloudCacheDays, loads the saved cape and builds its
     * texture (retried from tick when the texture manager is not ready yet).
     */
    public synchronized void initialize(class_310 client) {
        // With cloudCacheDays of 7, any cached PNG last modified more than seven days before now
        // is deleted.
        long cutoff = System.currentTimeMillis() - Duration.ofDays(config.cloudCacheDays()).toMillis();
        try {
            Files.createDirectories(cacheDir);
            // Only *.png is scanned, because registerRemote writes cache entries as <hash>.png.
            try (DirectoryStream<Path> files = Files.newDirectoryStream(cacheDir, "*.png")) {
                for (Path file : files) {
                    if (Files.getLastModifiedTime(file).toMillis() < cutoff) {
                        Files.deleteIfExists(file);
                    }
                }
            }
        } catch (IOException exception) {
            // A failed cleanup is only logged, and loading the saved cape still goes ahead.
            logger.warn("[ZenveVio Capes] Falha ao limpar o cache de capas.", exception);
        }
        if (!loadFromDisk()) {
            logger.info("[ZenveVio Capes] Nenhuma capa salva; usando a capa padrao.");
        }
        // Runs even when nothing was loaded, so the default art in data() still gets a texture. If
        // that fails, textureRetryAt lets tick try again later.
        rebuildLocalTexture(client);
    }

    public void bindLocalPlayer(UUID uuid, class_310 client) {
        localUuid = uuid;
        // Not synchronized itself. The rebuild it may trigger takes the lock.
        ensureLocalTexture(client);
    }

    public void setLocalVisible(boolean visible) {
        // Only a real change asks for a network sync, so setting the same value again sends
        // nothing.
        if (localVisible != visible) {
            networkSyncPending = true;
        }
        localVisible = visible;
    }

    /**
     * The art in data() is now the cape, so the imported original is dropped; the texture is rebuilt
     * and the art saved once their debounce delays have passed.
     */
    public synchronized void markEditorDirty(class_310 client) {
        // Also clears syncPayload and stamps localUpdatedAt, so the next sync encodes the edited
        // art.
        setOriginal(new byte[0], "", 0, 0, List.of());
        long now = System.currentTimeMillis();
        // The deadline is set only by the first edit of a burst and is not pushed back. With a 200
        // ms debounce, edits at 0, 100 and 150 ms still rebuild at 200 ms.
        if (textureDueAt == 0L) {
            textureDueAt = now + config.editorTextureUpdateDebounceMillis();
        }
        if (saveDueAt == 0L) {
            saveDueAt = now + config.editorSaveDebounceMillis();
        }
    }

    /**
     * Applies whatever is pending at once, whether or not its deadline has passed.
     */
    public synchronized void flush(class_310 client) {
        if (textureDueAt != 0L) {
            rebuildLocalTexture(client);
        }
        if (saveDueAt != 0L) {
            save();
        }
    }

    public synchronized void tick(class_310 client) {
        long now = System.currentTimeMillis();
        // The rebuild comes before the save. Both clear their own deadline.
        if (textureDueAt != 0L && now >= textureDueAt) {
            rebuildLocalTexture(client);
        }
        if (saveDueAt != 0L && now >= saveDueAt) {
            save();
        }
        ensureLocalTexture(client);
        // renderTick normally animates. If its last call was at 10,000 ms, this tick takes over
        // from 11,001 ms onward.
        if (now - lastRenderTickAt > FRAME_CALLBACK_TIMEOUT_MILLIS) {
            animate(now);
        }
    }

    public void renderTick(class_310 client) {
        // Records the time so that tick stops advancing frames while render callbacks keep
        // arriving.
        lastRenderTickAt = System.currentTimeMillis();
        animate(lastRenderTickAt);
    }

    public synchronized void close() {
        // Closes the texture objects of every cape, elytra included. Registrations are left alone.
        closeCape(localCape);
        localCape = null;
        remoteCapes.values().forEach(remote -> closeCape(remote.cape()));
        remoteCapes.clear();
    }

    public synchronized String reloadLocalCape(class_310 client) {
        boolean loaded = loadFromDisk();
        // Rebuilds even when nothing was found, so the texture matches the art currently in
        // data().
        rebuildLocalTexture(client);
        return tr(loaded ? "message.adaptivecapes.cape_reloaded" : "message.adaptivecapes.cape_reload_missing");
    }

    public synchronized CapeInfo localCapeInfo() {
        boolean animated = originalFrames.size() > 1;
        int fps = 0;
        if (animated) {
            // Sum of every frame's delay. For example, 10 frames totalling 500 ms give round(1000
            // × 10 / 500) = 20 fps, then the value is capped by animatedGifMaxFps and kept at
            // least 1.
            long total = originalFrames.stream().mapToLong(CloudPreviewFrame::delayMillis).sum();
            // Math.max(1L, total) guards against dividing by zero when every delay is 0.
            fps = (int) Math.max(1, Math.min(config.animatedGifMaxFps(), Math.round(1000.0 * originalFrames.size() / Math.max(1L, total))));
        }
        // "Pixel Art" for drawn art. Otherwise the size of the imported original, for example
        // "256x128".
        String quality = originalBytes.length == 0 ? "Pixel Art" : originalWidth + "x" + originalHeight;
        return new CapeInfo(animated, animated ? originalFrames.size() : 1, fps, quality);
    }

    public synchronized String localOriginalAssetFormat() {
        return originalFormat;
    }

    /**
     * Returns at once; the dialog runs off the client thread and the result reaches the callback on
     * the client thread.
     */
    public String importWithFileDialogAsync(class_310 client, Consumer<String> callback) {
        // The dialog blocks, so it runs on the common pool rather than the client thread.
        CompletableFuture.runAsync(() -> {
            try {
                String chosen;
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    // Four slots for the four filter patterns. flip makes the buffer readable from
                    // its start. The stack frees these strings only after the dialog has returned.
                    PointerBuffer filters = stack.mallocPointer(4);
                    for (String pattern : new String[] {"*.png", "*.jpg", "*.jpeg", "*.gif"}) {
                        filters.put(stack.UTF8(pattern));
                    }
                    filters.flip();
                    chosen = TinyFileDialogs.tinyfd_openFileDialog("ZenveVio Capes", "", filters, "PNG, JPG, GIF", false);
                }
                // A null or blank choice means the user closed the dialog.
                if (chosen == null || chosen.isBlank()) {
                    client.execute(() -> callback.accept(tr("message.adaptivecapes.import_cancelled")));
                    return;
                }
                // Reads and decodes on this worker thread. Only the apply step is handed to the
                // client.
                importFile(Path.of(chosen), client, callback);
            } catch (Throwable throwable) {
                logger.warn("[ZenveVio Capes] Falha ao abrir o seletor de arquivos.", throwable);
                client.execute(() -> callback.accept(tr("message.adaptivecapes.import_dialog_failed")));
            }
        });
        // Returned before the dialog even opens. The outcome reaches the callback later.
        return tr("message.adaptivecapes.import_started");
    }

    /**
     * The file chosen in the dialog: read and checked on the calling thread, applied on the client
     * thread.
     */
    void importFile(Path path, class_310 client, Consumer<String> callback) {
        Runnable result;
        try {
            // readFile refuses unsupported names, files that are too large and anything decode
            // rejects.
            Decoded decoded = readFile(path);
            // Deferred so that applyLocal, which builds textures, runs on the client thread.
            result = () -> {
                applyLocal(decoded, client);
                logger.info("[ZenveVio Capes] Capa importada de {}.", path.getFileName());
                CapeInfo info = localCapeInfo();
                callback.accept(info.animated()
                    ? tr("message.adaptivecapes.cape_imported_gif", info.frameCount(), info.animationFps())
                    : tr("message.adaptivecapes.cape_imported", info.quality()));
            };
        } catch (Refusal refusal) {
            logger.info("[ZenveVio Capes] Importacao recusada ({}): {}.", path.getFileName(), refusal.getMessage());
            // The refusal's text is translated when the task runs on the client thread.
            result = () -> callback.accept(refusal.text());
        }
        client.execute(result);
    }

    public boolean hasVisibleCape(UUID uuid) {
        return visibleCape(uuid) != null;
    }

    public class_2960 textureFor(UUID uuid) {
        LoadedCape cape = visibleCape(uuid);
        // Null both when there is no cape and when the cape is hidden.
        return cape == null ? null : cape.id;
    }

    /**
     * Built on first use from the cape design, stretched to elytraGeneratedResolution.
     */
    public class_2960 elytraTextureFor(UUID uuid) {
        LoadedCape cape = visibleCape(uuid);
        // Returns early without marking elytraTried, so turning the options on later still builds
        // the elytra.
        if (cape == null || !config.elytraCustomEnabled() || !config.elytraUseCapeDesign()) {
            return null;
        }
        if (!cape.elytraTried) {
            // Set before the attempt, so a failed build is not retried for this cape. A rebuilt
            // cape is a new LoadedCape and gets its own attempt.
            cape.elytraTried = true;
            // A value such as "128x64" yields a 128 by 64 elytra image made from the cape's
            // design.
            String[] size = config.elytraGeneratedResolution().split("x");
            class_2960 id = MinecraftCompat.identifier(NAMESPACE, "dynamic_elytra/" + cape.name, logger);
            BufferedImage image = scaled(cape.design, Integer.parseInt(size[0]), Integer.parseInt(size[1]));
            Optional<class_1043> texture = SafeTextureLoader.createTexture(id.toString(), image, logger);
            // When registration fails, the created texture is closed and elytraId stays null, so
            // null is returned now and on every later call.
            if (texture.isPresent() && SafeTextureLoader.register(class_310.method_1551(), id, texture.get(), logger)) {
                cape.elytraId = id;
                cape.elytraTexture = texture.get();
            } else {
                texture.ifPresent(TextureCompat::close);
            }
        }
        return cape.elytraId;
    }

    public boolean usesMod(UUID uuid) {
        // True for the local player and for any remote entry, including entries stored as hidden.
        return uuid != null && (uuid.equals(localUuid) || remoteCapes.containsKey(uuid));
    }

    public void requestLocalUpload() {
        networkSyncPending = true;
    }

    public boolean hasNetworkSyncPending() {
        return networkSyncPending;
    }

    public void clearNetworkSyncPending() {
        networkSyncPending = false;
    }

    /**
     * The cape texture as PNG, made smaller while it is over the packet limit.
     */
    public synchronized CapeSyncPayload localSyncPayload(boolean visible) {
        if (syncPayload == null) {
            BufferedImage design = localDesign();
            byte[] png = new byte[0];
            // Tries the sizes from largest to smallest and stops at the first PNG that fits the
            // packet limit. If none fits, the smallest attempt is sent anyway.
            for (int size : new int[] {CapeData.SYNC_TEXTURE_SIZE, CapeData.SAFE_LEGACY_CAPE_TEXTURE_SIZE, CapeData.VANILLA_BASE_TEXTURE_SIZE}) {
                png = encodePng(CapeData.toVanillaCapeTexture(design, size));
                if (png.length <= CapePackets.MAX_COMPRESSED_CAPE_BYTES) {
                    break;
                }
            }
            // The hash covers the PNG bytes, so an identical cape always gives the same hash. The
            // visible flag stored here is replaced on every call.
            syncPayload = new CapeSyncPayload(sha256(png), true, png);
        }
        // A new record is built for each call so that it carries the caller's visible flag.
        return new CapeSyncPayload(syncPayload.hash(), visible, syncPayload.compressedPng());
    }

    public synchronized CapeCloudPayload cloudPayload(String username, boolean visible) {
        // Reentrant on the same lock. The cached PNG and hash come from localSyncPayload.
        CapeSyncPayload sync = localSyncPayload(visible);
        CapeInfo info = localCapeInfo();
        // A null username becomes "". The original fields are empty bytes and "" while the cape is
        // drawn art.
        return new CapeCloudPayload(username == null ? "" : username, sync.hash(), visible, sync.compressedPng(),
            originalBytes, originalFormat, originalWidth, originalHeight,
            info.animated(), info.frameCount(), info.animationFps(), localUpdatedAt);
    }

    public void registerSyncedCape(UUID uuid, boolean visible, byte[] compressedPng, class_310 client) {
        boolean hasBytes = compressedPng != null && compressedPng.length > 0;
        // The hash is computed only for a visible cape that has bytes. A hidden cape is registered
        // with hash "".
        registerSyncedCape(uuid, visible, visible && hasBytes ? sha256(compressedPng) : "", compressedPng, client);
    }

    public void registerSyncedCape(UUID uuid, boolean visible, String hash, byte[] compressedPng, class_310 client) {
        registerRemote(uuid, visible, hash, compressedPng, null, client);
    }

    /**
     * Like registerSyncedCape; an animated GIF original animates the remote cape, otherwise the PNG
     * (or the static original) becomes its texture.
     */
    public void registerCloudCape(UUID uuid, boolean visible, String hash, byte[] capePng, byte[] originalBytes, String originalFormat, class_310 client) {
        // The original is passed on for a GIF, or when there is no PNG to fall back on. Otherwise
        // it is null, and a still JPG or PNG original is ignored.
        registerRemote(uuid, visible, hash, capePng, "gif".equalsIgnoreCase(originalFormat) || capePng == null || capePng.length == 0 ? originalBytes : null, client);
    }

    public String remoteHash(UUID uuid) {
        // A null UUID and an unknown player both give "".
        RemoteCape remote = uuid == null ? null : remoteCapes.get(uuid);
        return remote == null ? "" : remote.hash();
    }

    public boolean hasRemoteTexture(UUID uuid) {
        RemoteCape remote = uuid == null ? null : remoteCapes.get(uuid);
        return remote != null && remote.cape() != null;
    }

    public boolean hasCachedCape(UUID uuid, String hash) {
        // SAFE_HASH keeps the hash a single plain file name, so the resolved path stays directly
        // inside cacheDir.
        return hash != null && SAFE_HASH.matcher(hash).matches() && Files.isRegularFile(cacheDir.resolve(hash + ".png"));
    }

    public boolean loadCachedCape(UUID uuid, String hash, class_310 client) {
        if (!hasCachedCape(uuid, hash)) {
            return false;
        }
        try {
            // The cached file is treated as a visible cape PNG. Because its hash is known, a
            // player already showing it is not decoded again.
            return registerRemote(uuid, true, hash, Files.readAllBytes(cacheDir.resolve(hash + ".png")), null, client);
        } catch (IOException exception) {
            logger.debug("[ZenveVio Capes] Falha ao ler capa em cache {}.", hash, exception);
            return false;
        }
    }

    /**
     * Base64 to PNG bytes; refuses input that is not a PNG or is over the packet limit.
     */
    public static byte[] decodeRelayPayload(String base64) throws IOException {
        String value = base64 == null ? "" : base64.trim();
        // Base64 needs 4 characters per 3 bytes, rounded up. A 300,000 byte limit gives (300,002 /
        // 3) × 4 = 400,000 characters, so oversized text is refused before it is decoded.
        if (value.length() > (CapePackets.MAX_COMPRESSED_CAPE_BYTES + 2) / 3 * 4) {
            throw new IOException("Capa acima do limite de " + CapePackets.MAX_COMPRESSED_CAPE_BYTES + " bytes");
        }
        // Base64.getDecoder throws IllegalArgumentException on characters outside the base64
        // alphabet.
        byte[] bytes = Base64.getDecoder().decode(value);
        // Still needed because the character bound rounds up. A limit of 300,001 allows 400,004
        // characters, which can decode to 300,003 bytes.
        if (bytes.length > CapePackets.MAX_COMPRESSED_CAPE_BYTES) {
            throw new IOException("Capa acima do limite de " + CapePackets.MAX_COMPRESSED_CAPE_BYTES + " bytes");
        }
        // Rejects anything whose first bytes are not the PNG signature.
        if (!isPng(bytes)) {
            throw new IllegalArgumentException("Capa recebida nao e um PNG valido");
        }
        return bytes;
    }

    /**
     * Writes the imported original, or the drawn art as PNG.
     */
    public synchronized LibrarySnapshot exportCurrentCapeSnapshot(Path target, class_310 client) throws IOException {
        // toAbsolutePath gives a bare file name a parent directory to create.
        Files.createDirectories(target.toAbsolutePath().getParent());
        // An imported original is written back byte for byte. Drawn art is encoded as PNG.
        Files.write(target, originalBytes.length > 0 ? originalBytes : encodePng(data.toBufferedImage()));
        // For example "GIF" for an imported GIF, and "PNG" for drawn art.
        String type = originalFormat.isEmpty() ? "PNG" : originalFormat.toUpperCase(Locale.ROOT);
        return new LibrarySnapshot(target, originalFrames.size() > 1, type);
    }

    public String applyLibrarySnapshot(Path path, class_310 client) {
        return applyLibrarySnapshot(path, client, "LIBRARY");
    }

    /**
     * Makes a saved png, jpg or gif the local cape with the import checks; runs on the client
     * thread.
     */
    public String applyLibrarySnapshot(Path path, class_310 client, String source) {
        try {
            // readFile applies the same name, size and image checks as an import from the dialog.
            applyLocal(readFile(path), client);
            logger.info("[ZenveVio Capes] Capa aplicada ({}): {}.", source, path.getFileName());
            return tr("message.adaptivecapes.cape_applied");
        } catch (Refusal refusal) {
            logger.info("[ZenveVio Capes] Capa recusada ({}): {}.", source, refusal.getMessage());
            return refusal.text();
        }
    }

    public void saveGeneratedAiCape(byte[] png, Path target, int maxBytes) throws IOException {
        // maxBytes is the caller's own limit, checked in addition to the import limits that decode
        // applies.
        if (png == null || png.length > maxBytes || !isPng(png)) {
            throw new IOException("PNG da IA invalido ou acima do limite");
        }
        try {
            // Decoded only to validate. The result is discarded, and an image over the import
            // limits is refused before anything is written.
            decode(png);
        } catch (Refusal refusal) {
            throw new IOException("PNG da IA recusado: " + refusal.getMessage());
        }
        Files.createDirectories(target.toAbsolutePath().getParent());
        Files.write(target, png);
    }

    /**
     * The front face of a cape texture PNG, or null when it cannot be read.
     */
    public BufferedImage decodeCloudRenderPreview(byte[] renderPng) {
        try {
            // Only the first frame is used. frontFace crops square cape textures and returns other
            // images whole.
            return frontFace(decode(renderPng).frames().get(0).art());
        } catch (Refusal refusal) {
            return null;
        }
    }

    public BufferedImage decodeCloudOriginalPreview(byte[] originalBytes, String fileName) {
        List<CloudPreviewFrame> frames = decodeCloudOriginalPreviewFrames(originalBytes, fileName);
        return frames.isEmpty() ? null : frames.get(0).art();
    }

    public List<CloudPreviewFrame> decodeCloudOriginalPreviewFrames(byte[] originalBytes, String fileName) {
        // A name with an unsupported extension gives no frames. A null or blank name skips this
        // check.
        if (fileName != null && !fileName.isBlank() && !SUPPORTED_FILE.matcher(fileName).matches()) {
            return List.of();
        }
        try {
            return decode(originalBytes).frames();
        } catch (Refusal refusal) {
            logger.debug("[ZenveVio Capes] Previa de capa ignorada: {}.", refusal.getMessage());
            return List.of();
        }
    }

    private synchronized void applyLocal(Decoded decoded, class_310 client) {
        // setLocal clears the debounce deadlines, because this method saves, rebuilds and requests
        // an upload straight away.
        setLocal(decoded);
        save();
        rebuildLocalTexture(client);
        requestLocalUpload();
    }

    /**
     * A still image of exactly the art size is drawn art; anything else is kept as the original.
     */
    private void setLocal(Decoded decoded) {
        BufferedImage first = decoded.frames().get(0).art();
        // The editor always receives the first frame scaled to the art size. For an imported
        // original this is an approximation kept beside the original bytes.
        data.loadFrom(scaled(first, CapeData.WIDTH, CapeData.HEIGHT));
        // Only a single frame of exactly CapeData.WIDTH by HEIGHT counts as drawn art. A one-frame
        // GIF of that size therefore loses its original bytes as well.
        if (decoded.frames().size() == 1 && decoded.width() == CapeData.WIDTH && decoded.height() == CapeData.HEIGHT) {
            setOriginal(new byte[0], "", 0, 0, List.of());
        } else {
            setOriginal(decoded.bytes(), decoded.format(), decoded.width(), decoded.height(), decoded.frames());
        }
        // Cleared because callers save and rebuild right after. loadFromDisk relies on initialize
        // or reloadLocalCape to rebuild.
        textureDueAt = 0L;
        saveDueAt = 0L;
    }

    private void setOriginal(byte[] bytes, String format, int width, int height, List<CloudPreviewFrame> frames) {
        originalBytes = bytes;
        originalFormat = format;
        originalWidth = width;
        originalHeight = height;
        originalFrames = frames;
        // Any change to the original, including dropping it, marks the cape as updated and
        // invalidates the cached sync payload.
        localUpdatedAt = System.currentTimeMillis();
        syncPayload = null;
    }

    private boolean loadFromDisk() {
        List<Path> candidates = new ArrayList<>();
        // Candidates are original.png, original.jpg, original.gif and then cape.png. An imported
        // original therefore wins over the saved art.
        FORMATS.forEach(format -> candidates.add(capeDir.resolve("original." + format)));
        candidates.add(capeDir.resolve("cape.png"));
        for (Path file : candidates) {
            if (!Files.isRegularFile(file)) {
                continue;
            }
            try {
                setLocal(readFile(file));
                // The file's time replaces the timestamp set by setLocal, so the cloud payload
                // reports when the cape was saved.
                localUpdatedAt = Files.getLastModifiedTime(file).toMillis();
                return true;
            } catch (Refusal | IOException exception) {
                // A file that cannot be read or is refused is logged, and the next candidate is
                // tried.
                logger.warn("[ZenveVio Capes] Capa salva ignorada: {} ({}).", file, exception.getMessage());
            }
        }
        return false;
    }

    /**
     * cape.png always holds the art; original.<format> exists only for an imported cape.
     */
    private void save() {
        // Cleared first, so a failed write is not repeated on every tick.
        saveDueAt = 0L;
        try {
            Files.createDirectories(capeDir);
            Files.write(capeDir.resolve("cape.png"), encodePng(data.toBufferedImage()));
            for (String format : FORMATS) {
                Path original = capeDir.resolve("original." + format);
                // With originalFormat "" no format matches, so every original file is deleted for
                // drawn art.
                if (format.equals(originalFormat)) {
                    Files.write(original, originalBytes);
                } else {
                    Files.deleteIfExists(original);
                }
            }
        } catch (IOException exception) {
            logger.warn("[ZenveVio Capes] Falha ao salvar a capa em {}.", capeDir, exception);
        }
    }

    private BufferedImage localDesign() {
        // The first frame of an original, which for a GIF is the composed first frame, or else the
        // art.
        return originalFrames.isEmpty() ? data.toBufferedImage() : originalFrames.get(0).art();
    }

    private synchronized void rebuildLocalTexture(class_310 client) {
        textureDueAt = 0L;
        boolean drawn = originalFrames.isEmpty();
        // Drawn art uses data's own texture at the vanilla size. Originals are laid out at the
        // configured render size.
        int size = drawn ? CapeData.VANILLA_CAPE_TEXTURE_SIZE : config.capeRenderTextureSize();
        BufferedImage design = localDesign();
        BufferedImage texture = drawn ? data.toVanillaCapeTexture() : CapeData.toVanillaCapeTexture(design, size);
        // The new texture has a fresh id, so it is registered before the old one is removed. If
        // creation fails, the old one is still removed and localCape becomes null.
        LoadedCape cape = createCape(client, "local", texture, design, originalFrames, size);
        destroyCape(client, localCape);
        localCape = cape;
        // A failed build waits TEXTURE_RETRY_MILLIS before ensureLocalTexture tries again.
        textureRetryAt = cape == null ? System.currentTimeMillis() + TEXTURE_RETRY_MILLIS : 0L;
    }

    private void ensureLocalTexture(class_310 client) {
        // Only rebuilds when there is no local texture and the retry time has passed.
        if (localCape == null && client != null && System.currentTimeMillis() >= textureRetryAt) {
            rebuildLocalTexture(client);
        }
    }

    /**
     * Decodes on the calling thread and registers on the client thread; the PNG is cached by hash.
     * With {@code original} set, an animated original animates the cape and a still one is used
     * when there is no PNG.
     */
    private boolean registerRemote(UUID uuid, boolean visible, String hash, byte[] png, byte[] original, class_310 client) {
        // The local player's own cape is never stored as a remote entry.
        if (uuid == null || client == null || uuid.equals(localUuid)) {
            return false;
        }
        String knownHash = hash == null ? "" : hash;
        if (!visible) {
            // A hidden cape is stored without a texture. putRemote, run on the client thread,
            // removes the previous texture.
            client.execute(() -> putRemote(client, uuid, new RemoteCape(knownHash, false, null)));
            return true;
        }
        RemoteCape current = remoteCapes.get(uuid);
        // Skips decoding when the same non-empty hash is already shown. An empty hash always
        // decodes again.
        if (current != null && current.visible() && current.cape() != null && !knownHash.isEmpty() && knownHash.equals(current.hash())) {
            return true;
        }
        Decoded animation = null;
        if (original != null && original.length > 0) {
            try {
                animation = decode(original);
            } catch (Refusal refusal) {
                // A bad original is only logged. The PNG, if there is one, is still used.
                logger.debug("[ZenveVio Capes] Original da capa de {} ignorado: {}.", uuid, refusal.getMessage());
            }
        }
        try {
            boolean hasPng = png != null && png.length > 0;
            // Frames are kept only when the original has more than one, which makes the remote
            // cape animated.
            List<CloudPreviewFrame> frames = animation != null && animation.frames().size() > 1 ? animation.frames() : List.of();
            BufferedImage texture;
            BufferedImage design;
            // There are three cases. An animated original, or a still original with no PNG, gives
            // the design and a texture at the sync size. A PNG alone gives its decoded image and
            // the cropped front face. With neither, nothing is registered.
            if (!frames.isEmpty() || (!hasPng && animation != null)) {
                // animation is non-null here, because non-empty frames come from it and the other
                // branch checks it.
                design = animation.frames().get(0).art();
                texture = CapeData.toVanillaCapeTexture(design, CapeData.SYNC_TEXTURE_SIZE);
            } else if (hasPng) {
                texture = decode(png).frames().get(0).art();
                design = frontFace(texture);
            } else {
                return false;
            }
            // Cached under the hash rather than the UUID, so players sharing a cape share one
            // file. Unsafe or empty hashes are never written.
            if (hasPng && SAFE_HASH.matcher(knownHash).matches() && !hasCachedCape(uuid, knownHash)) {
                Files.createDirectories(cacheDir);
                Files.write(cacheDir.resolve(knownHash + ".png"), png);
            }
            // Decoding and layout happen on the calling thread. Only texture creation and the map
            // update run on the client thread.
            client.execute(() -> {
                LoadedCape cape = createCape(client, uuid.toString(), texture, design, frames, CapeData.SYNC_TEXTURE_SIZE);
                putRemote(client, uuid, new RemoteCape(knownHash, true, cape));
            });
            return true;
        } catch (Refusal | IOException exception) {
            logger.warn("[ZenveVio Capes] Capa recebida de {} ignorada: {}.", uuid, exception.getMessage());
            return false;
        }
    }

    private void putRemote(class_310 client, UUID uuid, RemoteCape cape) {
        // The replaced entry's textures, cape and elytra, are destroyed.
        RemoteCape old = remoteCapes.put(uuid, cape);
        if (old != null) {
            destroyCape(client, old.cape());
        }
    }

    private LoadedCape visibleCape(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        if (uuid.equals(localUuid)) {
            return localVisible ? localCape : null;
        }
        RemoteCape remote = remoteCapes.get(uuid);
        // A remote cape also needs otherCapesVisible, which is checked on every call.
        return remote != null && remote.visible() && config.otherCapesVisible() ? remote.cape() : null;
    }

    private LoadedCape createCape(class_310 client, String name, BufferedImage textureImage, BufferedImage design, List<CloudPreviewFrame> frames, int size) {
        // For example "local_1" for the first local build, or "<uuid>_2" for a remote cape.
        String textureName = name + "_" + (++textureGeneration);
        class_2960 id = MinecraftCompat.identifier(NAMESPACE, "dynamic_cape/" + textureName, logger);
        class_1011 image = SafeTextureLoader.createNativeImage(textureImage, logger).orElse(null);
        class_1043 texture = image == null ? null : TextureCompat.createNativeTexture(id.toString(), image, logger).orElse(null);
        // Creating the native image, the texture or the registration can each fail. Any failure
        // gives null, and the caller treats that as a cape with no texture.
        if (texture == null || !SafeTextureLoader.register(client, id, texture, logger)) {
            TextureCompat.close(texture);
            logger.warn("[ZenveVio Capes] Textura {} nao criada; a capa fica sem textura por enquanto.", id);
            return null;
        }
        // Uploaded only after registration has succeeded.
        TextureCompat.upload(texture, logger);
        // A single frame is stored as no frames, so advance leaves still capes untouched.
        LoadedCape cape = new LoadedCape(textureName, id, image, texture, design, frames.size() > 1 ? frames : List.of(), size);
        // The first frame shows for its own delay. For still capes the value is never read.
        cape.nextFrameAt = System.currentTimeMillis() + (cape.frames.isEmpty() ? 0L : cape.frames.get(0).delayMillis());
        return cape;
    }

    private void destroyCape(class_310 client, LoadedCape cape) {
        if (cape != null) {
            // Destroys by id, covering the elytra texture if one was built.
            TextureCompat.destroyTexture(client, cape.id, logger);
            if (cape.elytraId != null) {
                TextureCompat.destroyTexture(client, cape.elytraId, logger);
            }
        }
    }

    /**
     * Used at shutdown, when the texture objects are closed directly rather than destroyed through
     * the client.
     */
    private static void closeCape(LoadedCape cape) {
        if (cape != null) {
            TextureCompat.close(cape.texture);
            TextureCompat.close(cape.elytraTexture);
        }
    }

    private void animate(long now) {
        // Only visible capes advance. Hidden ones keep their frame index until they are shown
        // again.
        advance(localVisible ? localCape : null, now);
        for (RemoteCape remote : remoteCapes.values()) {
            advance(remote.visible() && config.otherCapesVisible() ? remote.cape() : null, now);
        }
    }

    /**
     * Moves to the next frame once the current one's delay has passed, copying it into the
     * texture's image and uploading it.
     */
    private void advance(LoadedCape cape, long now) {
        if (cape == null || cape.frames.isEmpty() || now < cape.nextFrameAt) {
            return;
        }
        // Wraps around: with 3 frames, index 2 goes back to 0.
        cape.frameIndex = (cape.frameIndex + 1) % cape.frames.size();
        CloudPreviewFrame frame = cape.frames.get(cape.frameIndex);
        // The next deadline counts from now, not from the old deadline, so a late tick delays the
        // animation instead of skipping frames.
        cape.nextFrameAt = now + frame.delayMillis();
        SafeGifRenderer.runFrame(logger, () -> {
            // Each frame is laid out again at the cape's texture size, and uploaded only if
            // copying into the native image succeeded.
            if (NativeImageCompat.copyFromBufferedImage(cape.image, CapeData.toVanillaCapeTexture(frame.art(), cape.size), logger)) {
                TextureCompat.upload(cape.texture, logger);
            }
        });
    }

    private Decoded readFile(Path path) throws Refusal {
        // The name is checked before any bytes are read. A path with no file name, such as a root,
        // is refused as unsupported.
        if (path == null || path.getFileName() == null || !SUPPORTED_FILE.matcher(path.getFileName().toString()).matches()) {
            throw new Refusal("message.adaptivecapes.cape_unsupported");
        }
        try {
            // The size on disk is checked before the whole file is read into memory. decode checks
            // the byte count again with the GIF limit.
            long size = Files.size(path);
            if (size > config.maxImportFileBytes()) {
                // Reported in KiB, for example 2,048 for a 2 MiB file.
                throw new Refusal("message.adaptivecapes.cape_file_too_large", size / 1024, config.maxImportFileBytes() / 1024);
            }
            return decode(Files.readAllBytes(path));
        } catch (IOException exception) {
            // Refusals thrown inside this block pass through unchanged, since Refusal is not an
            // IOException. Only read errors become "unreadable".
            throw new Refusal("message.adaptivecapes.cape_unreadable");
        }
    }

    /**
     * PNG, JPG or GIF checked against the import limits (and the GIF limits) before the pixels are
     * read; GIF frames are composed on the logical screen with their delays.
     */
    private Decoded decode(byte[] bytes) throws Refusal {
        if (bytes == null || bytes.length == 0) {
            throw new Refusal("message.adaptivecapes.cape_unreadable");
        }
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            // The reader is chosen from the content, not the extension, so a PNG named .gif
            // decodes as a PNG.
            Iterator<ImageReader> readers = input == null ? null : ImageIO.getImageReaders(input);
            if (readers == null || !readers.hasNext()) {
                throw new Refusal("message.adaptivecapes.cape_unreadable");
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(input, false);
                // "JPEG" becomes "jpg" and "png" stays as it is. Formats such as bmp are refused
                // below.
                String format = reader.getFormatName().toLowerCase(Locale.ROOT).replace("jpeg", "jpg");
                if (!FORMATS.contains(format)) {
                    throw new Refusal("message.adaptivecapes.cape_unsupported");
                }
                boolean gif = format.equals("gif");
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                IIOMetadata stream = gif ? reader.getStreamMetadata() : null;
                // A GIF's logical screen can be larger than its first frame. The larger size is
                // then both checked and used as the canvas.
                IIOMetadataNode screen = stream == null ? null : child(stream.getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
                if (screen != null) {
                    width = Math.max(width, intAttribute(screen, "logicalScreenWidth"));
                    height = Math.max(height, intAttribute(screen, "logicalScreenHeight"));
                }
                // GIFs get the smaller of the general and the GIF byte limits.
                int maxBytes = gif ? Math.min(config.maxImportFileBytes(), config.animatedGifMaxFileBytes()) : config.maxImportFileBytes();
                if (bytes.length > maxBytes) {
                    throw new Refusal("message.adaptivecapes.cape_file_too_large", bytes.length / 1024, maxBytes / 1024);
                }
                long maxPixels = gif ? Math.min(config.maxImportPixels(), config.animatedGifMaxPixels()) : config.maxImportPixels();
                // The long multiply keeps large sizes correct; 50,000 × 50,000 would overflow an
                // int.
                if (width > config.maxImportWidth() || height > config.maxImportHeight() || (long) width * height > maxPixels) {
                    throw new Refusal("message.adaptivecapes.cape_image_too_large", width, height);
                }
                // Pixels are read only after every limit has passed. A still image is one frame
                // with delay 0.
                List<CloudPreviewFrame> frames = gif ? gifFrames(reader, width, height) : List.of(new CloudPreviewFrame(reader.read(0), 0L));
                return new Decoded(bytes, format, width, height, frames);
            } finally {
                // Disposed even when a refusal is thrown.
                reader.dispose();
            }
        } catch (IOException | RuntimeException exception) {
            throw new Refusal("message.adaptivecapes.cape_unreadable");
        }
    }

    private List<CloudPreviewFrame> gifFrames(ImageReader reader, int width, int height) throws IOException, Refusal {
        // true makes the reader scan the whole stream to count frames.
        int count = reader.getNumImages(true);
        if (!config.animatedGifEnabled()) {
            // With animation disabled only the first frame is composed, so the GIF acts as a still
            // image.
            count = 1;
        } else if (count > config.animatedGifMaxFrames()) {
            throw new Refusal("message.adaptivecapes.cape_too_many_frames", count, config.animatedGifMaxFrames());
        }
        // The floor is the larger of the configured minimum and one frame at the maximum fps. A 20
        // ms minimum and 20 fps give 1000 / 20 = 50 ms. Math.max(1, ...) avoids dividing by zero.
        long minDelay = Math.max(config.animatedGifMinFrameDelayMillis(), 1000L / Math.max(1, config.animatedGifMaxFps()));
        BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        List<CloudPreviewFrame> frames = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            BufferedImage frame = reader.read(index);
            Node root = reader.getImageMetadata(index).getAsTree("javax_imageio_gif_image_1.0");
            IIOMetadataNode descriptor = child(root, "ImageDescriptor");
            IIOMetadataNode control = child(root, "GraphicControlExtension");
            int left = intAttribute(descriptor, "imageLeftPosition");
            int top = intAttribute(descriptor, "imageTopPosition");
            String disposal = control == null ? "none" : control.getAttribute("disposalMethod");
            // GIF delays are in hundredths of a second.
            long delay = Math.max(minDelay, intAttribute(control, "delayTime") * 10L);
            // Scaling to the same size copies the canvas before this frame is drawn, so it can be
            // restored afterwards.
            BufferedImage previous = "restoreToPrevious".equals(disposal) ? scaled(canvas, width, height) : null;
            Graphics2D graphics = canvas.createGraphics();
            try {
                graphics.drawImage(frame, left, top, null);
                // The stored frame is a copy, so later drawing on the canvas does not change it.
                frames.add(new CloudPreviewFrame(scaled(canvas, width, height), delay));
                // After the frame is stored, its rectangle is cleared to transparent for the next
                // frame.
                if ("restoreToBackgroundColor".equals(disposal)) {
                    graphics.setComposite(AlphaComposite.Clear);
                    graphics.fillRect(left, top, frame.getWidth(), frame.getHeight());
                }
            } finally {
                graphics.dispose();
            }
            // For restoreToPrevious, the next frame starts from the canvas as it was before this
            // one.
            canvas = previous == null ? canvas : previous;
        }
        return frames;
    }

    private static IIOMetadataNode child(Node parent, String name) {
        // Searches direct children only and returns the first match, or null for a null parent.
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (name.equals(node.getNodeName())) {
                // The cast holds for trees from IIOMetadata.getAsTree, whose nodes are
                // IIOMetadataNode.
                return (IIOMetadataNode) node;
            }
        }
        return null;
    }

    private static int intAttribute(IIOMetadataNode node, String name) {
        try {
            // A missing attribute reads as "", which fails to parse. Missing, non-numeric and
            // null-node cases all give 0.
            return node == null ? 0 : Integer.parseInt(node.getAttribute(name));
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    /**
     * The front face of a square cape texture, placed as CapeData.toVanillaCapeTexture draws it
     * (2, 2 and 20x32 in 128x64 art units); other images are returned whole.
     */
    private static BufferedImage frontFace(BufferedImage texture) {
        int width = texture.getWidth();
        int height = texture.getHeight();
        // Non-square textures, and those smaller than the base size, are returned whole.
        if (width != height || width < CapeData.VANILLA_BASE_TEXTURE_SIZE) {
            return texture;
        }
        // A texture four times CapeData.WIDTH wide gets a left offset of 8 and a crop width of 80.
        int x = Math.round(2 * width / (float) CapeData.WIDTH);
        int y = Math.round(2 * height / (float) CapeData.HEIGHT);
        return texture.getSubimage(x, y, Math.round(20 * width / (float) CapeData.WIDTH), Math.round(32 * height / (float) CapeData.HEIGHT));
    }

    private static BufferedImage scaled(BufferedImage source, int width, int height) {
        // Always ARGB. With an unchanged size it also serves as a copy.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            // Bilinear sampling smooths pixel art when it is stretched.
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(source, 0, 0, width, height, null);
        } finally {
            graphics.dispose();
        }
        return image;
    }

    private static byte[] encodePng(BufferedImage image) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ImageIO.write(image, "png", output);
            return output.toByteArray();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static boolean isPng(byte[] bytes) {
        // The array must be longer than the signature, so the signature alone is refused.
        return bytes != null && bytes.length > PNG_SIGNATURE.length && Arrays.equals(Arrays.copyOf(bytes, PNG_SIGNATURE.length), PNG_SIGNATURE);
    }

    private static String sha256(byte[] bytes) {
        try {
            // Always 64 lowercase hex characters, which SAFE_HASH accepts.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this path only guards the checked
            // exception.
            throw new IllegalStateException(exception);
        }
    }

    private static String tr(String key, Object... args) {
        // Fills the translation key with its arguments and returns the resulting text.
        return class_2561.method_43469(key, args).getString();
    }

    /**
     * animationFps is 0 and frameCount 1 for a still cape.
     */
    public record CapeInfo(boolean animated, int frameCount, int animationFps, String quality) {
    }

    /**
     * The hash is the SHA-256 of compressedPng.
     */
    public record CapeSyncPayload(String hash, boolean visible, byte[] compressedPng) {
    }

    /**
     * capePng is the sync PNG. The original fields are empty for drawn art.
     */
    public record CapeCloudPayload(String username, String hash, boolean visible, byte[] capePng, byte[] originalBytes,
                                   String originalFormat, int originalWidth, int originalHeight, boolean animated,
                                   int frameCount, int animationFps, long updatedAt) {
    }

    /**
     * type is an upper-case format name, "PNG" for drawn art.
     */
    public record LibrarySnapshot(Path path, boolean animated, String type) {
    }

    /**
     * One decoded picture with how long it shows; also the frames of animated capes.
     */
    public record CloudPreviewFrame(BufferedImage art, long delayMillis) {
    }

    /**
     * width and height are the checked size, which for a GIF includes its logical screen.
     */
    private record Decoded(byte[] bytes, String format, int width, int height, List<CloudPreviewFrame> frames) {
    }

    /**
     * cape is null when the entry is hidden, or when its texture could not be created.
     */
    private record RemoteCape(String hash, boolean visible, LoadedCape cape) {
    }

    /**
     * A registered cape texture with its native image, the design it was made from and, for GIFs,
     * the frames it cycles through.
     */
    private static final class LoadedCape {
        /**
         * Also names the elytra texture id.
         */
        private final String name;
        private final class_2960 id;
        /**
         * The buffer that advance copies each frame into before uploading.
         */
        private final class_1011 image;
        private final class_1043 texture;
        private final BufferedImage design;
        private final List<CloudPreviewFrame> frames;
        /**
         * The texture size at which frames are laid out again.
         */
        private final int size;
        /**
         * The mutable fields below change as frames advance and as the elytra is built on first
         * use.
         */
        private int frameIndex;
        private long nextFrameAt;
        private boolean elytraTried;
        private class_2960 elytraId;
        private class_1043 elytraTexture;

        private LoadedCape(String name, class_2960 id, class_1011 image, class_1043 texture, BufferedImage design, List<CloudPreviewFrame> frames, int size) {
            this.name = name;
            this.id = id;
            this.image = image;
            this.texture = texture;
            this.design = design;
            this.frames = frames;
            this.size = size;
        }
    }

    /**
     * A refused image; the message is a translation key with its arguments.
     */
    private static final class Refusal extends Exception {
        private final Object[] args;

        private Refusal(String key, Object... args) {
            // No suppression and no stack trace, so a refusal is cheap to create. The message
            // holds the translation key.
            super(key, null, false, false);
            this.args = args;
        }

        private String text() {
            // Translated only when text() is called, using the stored arguments.
            return tr(getMessage(), args);
        }
    }
}
