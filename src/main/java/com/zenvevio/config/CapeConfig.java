/*
 * Holds the cape settings for display, sync, cloud transfer, AI generation, elytra texturing, the
 * editor, animated GIFs and import limits, and persists them as a UTF-8 properties file named by
 * FILE_NAME inside a config directory. load starts from the field defaults and overlays each key
 * read from the file through intProperty, doubleProperty, validateCloudUrl,
 * normalizeCapeQualityResolution and SyncMode.from. It then calls save, so the file mirrors the
 * values in use. save records the directory it wrote to, which lets the no-argument save() reuse
 * it after setters change state. Callers read values through accessor methods, and only a few
 * settings have setters.
 */
package com.zenvevio.config;

import com.zenvevio.AdaptiveCapes;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Pattern;

public final class CapeConfig {
    private static final String FILE_NAME = "adaptivecapes.properties";
    private static final String SPONSOR_CREDIT_URL = "https://streethosting.com.br/aff/32";
    private static final Pattern INSECURE_HTTP_IP =
            Pattern.compile("(?i)^http://(?:\\d{1,3}\\.){3}\\d{1,3}(?::\\d+)?(?:/.*)?$");
    /**
     * Serves as the default for both cloudBaseUrl and aiGenerationBaseUrl. It is also the
     * replacement when load finds either one blank or containing the "SEU-DOMINIO" marker.
     */
    public static final String DEFAULT_CLOUD_BASE_URL = "https://cloud-sync.example";

    /**
     * These initial values are the defaults written to a fresh file. load also passes each current
     * field value as the fallback for a missing or unparseable key, so changing a default here
     * changes both. Some string settings fall back to literals written inside load instead.
     */
    private boolean capeVisible = true;
    private boolean otherCapesVisible = true;
    private boolean syncEnabled = true;
    private String syncBaseUrl = "";
    /**
     * A missing syncMode key keeps LOCAL_ONLY. An unrecognized value read through SyncMode.from,
     * or a null passed to setSyncMode, becomes SERVER_RELAY instead.
     */
    private SyncMode syncMode = SyncMode.LOCAL_ONLY;
    private boolean cloudSyncEnabled = true;
    private String cloudBaseUrl = DEFAULT_CLOUD_BASE_URL;
    private boolean cloudUploadEnabled = true;
    private boolean cloudDownloadEnabled = true;
    private int cloudPollIntervalSeconds = 30;
    private int cloudRequestTimeoutSeconds = 15;
    /**
     * Equals 25165824 bytes. After the clamp, load raises this back to at least this value
     * whenever capeQualityWidth is above 1024.
     */
    private int cloudMaxCapeSizeBytes = 24 * 1024 * 1024;
    private int cloudCacheDays = 30;
    private int cloudRetryAttempts = 3;
    private boolean cloudCompressionEnabled = true;
    private boolean aiGenerationEnabled = true;
    private String aiGenerationBaseUrl = DEFAULT_CLOUD_BASE_URL;
    private int aiRequestTimeoutSeconds = 45;
    private int aiMaxCapeSizeBytes = 2 * 1024 * 1024;
    private boolean elytraCustomEnabled = true;
    private boolean elytraUseCapeDesign = true;
    private String elytraSplitMode = "center";
    private boolean elytraSwapWings = false;
    private boolean elytraMirrorLeftWing = false;
    private boolean elytraMirrorRightWing = false;
    private String elytraImageFit = "contain";
    private double elytraZoom = 1.0;
    private boolean elytraCropCenter = true;
    private String elytraTextureQuality = "high";
    /**
     * Must be digits, "x", digits. load replaces anything else with this default.
     */
    private String elytraGeneratedResolution = "1536x768";
    private boolean elytraUseHighQualitySource = true;
    private boolean elytraUseNearestNeighbor = true;
    private boolean elytraUseWingMask = true;
    private boolean elytraPreservePixelArt = true;
    private boolean elytraAvoidBlur = true;
    /**
     * Stored as a double so load can clamp it with doubleProperty. The accessor narrows it to
     * float.
     */
    private double elytraThicknessScale = 0.08D;
    private int editorTargetWidth = 1920;
    private int editorTargetHeight = 1080;
    private int editorPreviewFps = 30;
    private int editorTextureUpdateDebounceMillis = 100;
    private int editorSaveDebounceMillis = 1000;
    private int renderTextureMaxSize = 1024;
    private boolean highQualityCapeMode = false;
    /**
     * capeQualityWidth and capeQualityHeight parse around the 'x', so the value must contain one.
     * load keeps it to one of the presets accepted by normalizeCapeQualityResolution.
     */
    private String capeQualityResolution = "2160x4320";
    private int animatedGifMaxFps = 20;
    private int animatedGifMinFrameDelayMillis = 50;
    private int animatedGifMaxFrames = 32;
    private boolean animatedGifEnabled = true;
    private int animatedGifMaxPixels = 2 * 1024 * 1024;
    private int animatedGifMaxFileBytes = 8 * 1024 * 1024;
    private int maxImportWidth = 8192;
    private int maxImportHeight = 8192;
    private int maxImportPixels = 64 * 1024 * 1024;
    private int maxImportFileBytes = 100 * 1024 * 1024;
    private int maxCapeSizeBytes = 24 * 1024 * 1024;
    private int maxDecompressedBytes = 10 * 1024 * 1024;
    private boolean sponsorCreditEnabled = true;
    private String sponsorCreditText = "Este mod só foi possível graças ao apoio da StreetHosting — hospedagem Minecraft rápida, estável e confiável.";
    private boolean hasSeenTutorial = false;
    /**
     * Set by load and by save(Path). save() writes to this directory, so it depends on one of
     * those having run first.
     */
    private Path configDir;

    /**
     * Reads the config file from configDir, or creates it with defaults when absent. Every loaded
     * value is clamped or normalized, then the file is rewritten so it always holds the values
     * actually in use. A file that cannot be read is left as it is, and the defaults are used.
     */
    public static CapeConfig load(Path configDir) {
        // A new instance carries every default. The file only overrides keys it contains.
        Path configFile = configDir.resolve(FILE_NAME);
        CapeConfig config = new CapeConfig();
        config.configDir = configDir;

        // With no file, the defaults are written out and returned without any parsing.
        // Files.notExists is false when existence cannot be determined, so that case goes on to
        // the read attempt and its IOException handling.
        if (Files.notExists(configFile)) {
            config.save(configDir);
            return config;
        }

        Properties properties = new Properties();
        // The file is read as UTF-8 and save() writes UTF-8, so accented text survives a round
        // trip. Bytes that are not UTF-8 are read as U+FFFD, and the other settings still load.
        try (Reader reader = new InputStreamReader(Files.newInputStream(configFile), StandardCharsets.UTF_8)) {
            properties.load(reader);
            // Boolean.parseBoolean gives true only for "true" in any letter case. A typo such as
            // "yes" becomes false rather than the default. The same holds for every boolean key
            // below.
            config.capeVisible = Boolean.parseBoolean(properties.getProperty("capeVisible", Boolean.toString(config.capeVisible)));
            config.otherCapesVisible = Boolean.parseBoolean(properties.getProperty("otherCapesVisible", Boolean.toString(config.otherCapesVisible)));
            config.syncEnabled = Boolean.parseBoolean(properties.getProperty("syncEnabled", Boolean.toString(config.syncEnabled)));
            // Only trimmed, with no URL check here. hasHttpRelayConfigured later decides whether
            // it is usable.
            config.syncBaseUrl = properties.getProperty("syncBaseUrl", config.syncBaseUrl).trim();
            // Case and surrounding spaces are ignored. For example, " http_relay " yields
            // HTTP_RELAY, while "relay" yields SERVER_RELAY.
            config.syncMode = SyncMode.from(properties.getProperty("syncMode", config.syncMode.name()));
            config.cloudSyncEnabled = Boolean.parseBoolean(properties.getProperty("cloudSyncEnabled", Boolean.toString(config.cloudSyncEnabled)));
            config.cloudBaseUrl = properties.getProperty("cloudBaseUrl", config.cloudBaseUrl).trim();
            // Blank values and values with the marker both fall back to DEFAULT_CLOUD_BASE_URL
            // before validation, so this field is never blank after load.
            if (config.cloudBaseUrl.isBlank()) {
                AdaptiveCapes.LOGGER.info("[AdaptiveCapes] cloudBaseUrl vazio no arquivo de configuracao. Usando URL padrao da VPS: {}", DEFAULT_CLOUD_BASE_URL);
                config.cloudBaseUrl = DEFAULT_CLOUD_BASE_URL;
            } else if (config.cloudBaseUrl.contains("SEU-DOMINIO")) {
                AdaptiveCapes.LOGGER.info("[AdaptiveCapes] cloudBaseUrl contem placeholder 'SEU-DOMINIO'. Usando URL padrao da VPS.");
                config.cloudBaseUrl = DEFAULT_CLOUD_BASE_URL;
            }
            // Runs after the replacement, so the default passes through it too. validateCloudUrl
            // only trims and logs, and never rejects a URL.
            config.cloudBaseUrl = validateCloudUrl(config.cloudBaseUrl);
            config.cloudUploadEnabled = Boolean.parseBoolean(properties.getProperty("cloudUploadEnabled", Boolean.toString(config.cloudUploadEnabled)));
            config.cloudDownloadEnabled = Boolean.parseBoolean(properties.getProperty("cloudDownloadEnabled", Boolean.toString(config.cloudDownloadEnabled)));
            // intProperty clamps into the given range. For example, "5" becomes 20 and "500"
            // becomes 180, while "abc" keeps the fallback of 30.
            config.cloudPollIntervalSeconds = intProperty(properties, "cloudPollIntervalSeconds", config.cloudPollIntervalSeconds, 20, 180);
            config.cloudRequestTimeoutSeconds = intProperty(properties, "cloudRequestTimeoutSeconds", config.cloudRequestTimeoutSeconds, 2, 60);
            // Clamped to 64 KiB through 50 MiB. The capeQualityWidth check further down may raise
            // it again.
            config.cloudMaxCapeSizeBytes = intProperty(properties, "cloudMaxCapeSizeBytes", config.cloudMaxCapeSizeBytes, 64 * 1024, 50 * 1024 * 1024);
            config.cloudCacheDays = intProperty(properties, "cloudCacheDays", config.cloudCacheDays, 1, 365);
            config.cloudRetryAttempts = intProperty(properties, "cloudRetryAttempts", config.cloudRetryAttempts, 0, 10);
            config.cloudCompressionEnabled = Boolean.parseBoolean(properties.getProperty("cloudCompressionEnabled", Boolean.toString(config.cloudCompressionEnabled)));
            config.aiGenerationEnabled = Boolean.parseBoolean(properties.getProperty("aiGenerationEnabled", Boolean.toString(config.aiGenerationEnabled)));
            // Only blank and marker values are replaced here. Any other text is kept as trimmed,
            // and hasAiGenerationConfigured later requires it to start with "http".
            config.aiGenerationBaseUrl = properties.getProperty("aiGenerationBaseUrl", config.aiGenerationBaseUrl).trim();
            if (config.aiGenerationBaseUrl.isBlank()) {
                config.aiGenerationBaseUrl = DEFAULT_CLOUD_BASE_URL;
            } else if (config.aiGenerationBaseUrl.contains("SEU-DOMINIO")) {
                AdaptiveCapes.LOGGER.info("[AdaptiveCapes] aiGenerationBaseUrl contem placeholder. Usando URL padrao da VPS.");
                config.aiGenerationBaseUrl = DEFAULT_CLOUD_BASE_URL;
            }
            config.aiRequestTimeoutSeconds = intProperty(properties, "aiRequestTimeoutSeconds", config.aiRequestTimeoutSeconds, 5, 120);
            config.aiMaxCapeSizeBytes = intProperty(properties, "aiMaxCapeSizeBytes", config.aiMaxCapeSizeBytes, 64 * 1024, 4 * 1024 * 1024);
            config.elytraCustomEnabled = Boolean.parseBoolean(properties.getProperty("elytraCustomEnabled", Boolean.toString(config.elytraCustomEnabled)));
            config.elytraUseCapeDesign = Boolean.parseBoolean(properties.getProperty("elytraUseCapeDesign", Boolean.toString(config.elytraUseCapeDesign)));
            // A blank value becomes "center". Any other trimmed text is kept as written, with its
            // case unchanged and without comparison against a fixed set.
            config.elytraSplitMode = properties.getProperty("elytraSplitMode", config.elytraSplitMode).trim().isBlank() ? "center" : properties.getProperty("elytraSplitMode", config.elytraSplitMode).trim();
            config.elytraSwapWings = Boolean.parseBoolean(properties.getProperty("elytraSwapWings", Boolean.toString(config.elytraSwapWings)));
            config.elytraMirrorLeftWing = Boolean.parseBoolean(properties.getProperty("elytraMirrorLeftWing", Boolean.toString(config.elytraMirrorLeftWing)));
            config.elytraMirrorRightWing = Boolean.parseBoolean(properties.getProperty("elytraMirrorRightWing", Boolean.toString(config.elytraMirrorRightWing)));
            // Lowercased before the check, so "COVER" is stored as "cover". Any value other than
            // contain or cover, such as "stretch", becomes "contain".
            config.elytraImageFit = properties.getProperty("elytraImageFit", config.elytraImageFit).trim().toLowerCase();
            if (!config.elytraImageFit.equals("contain") && !config.elytraImageFit.equals("cover")) config.elytraImageFit = "contain";
            // doubleProperty clamps like intProperty. For example, "3" becomes 2.0 and "0.1"
            // becomes 0.5.
            config.elytraZoom = doubleProperty(properties, "elytraZoom", config.elytraZoom, 0.5D, 2.0D);
            config.elytraCropCenter = Boolean.parseBoolean(properties.getProperty("elytraCropCenter", Boolean.toString(config.elytraCropCenter)));
            // Only blank text is replaced. Other values are kept as trimmed, without lowercasing.
            config.elytraTextureQuality = properties.getProperty("elytraTextureQuality", config.elytraTextureQuality).trim();
            if (config.elytraTextureQuality.isBlank()) config.elytraTextureQuality = "high";
            config.elytraGeneratedResolution = properties.getProperty("elytraGeneratedResolution", config.elytraGeneratedResolution).trim();
            // The regex must match the whole string, so "1536X768" (capital X) or "1536x768px"
            // both fall back to "1536x768".
            if (!config.elytraGeneratedResolution.matches("\\d+x\\d+")) config.elytraGeneratedResolution = "1536x768";
            config.elytraUseNearestNeighbor = Boolean.parseBoolean(properties.getProperty("elytraUseNearestNeighbor", Boolean.toString(config.elytraUseNearestNeighbor)));
            config.elytraUseHighQualitySource = Boolean.parseBoolean(properties.getProperty("elytraUseHighQualitySource", Boolean.toString(config.elytraUseHighQualitySource)));
            config.elytraUseWingMask = Boolean.parseBoolean(properties.getProperty("elytraUseWingMask", Boolean.toString(config.elytraUseWingMask)));
            config.elytraPreservePixelArt = Boolean.parseBoolean(properties.getProperty("elytraPreservePixelArt", Boolean.toString(config.elytraPreservePixelArt)));
            config.elytraAvoidBlur = Boolean.parseBoolean(properties.getProperty("elytraAvoidBlur", Boolean.toString(config.elytraAvoidBlur)));
            config.elytraThicknessScale = doubleProperty(properties, "elytraThicknessScale", config.elytraThicknessScale, 0.03D, 1.00D);
            // The editor dimensions are clamped independently. For example, width 640 becomes 800
            // and height 5000 becomes 4320.
            config.editorTargetWidth = intProperty(properties, "editorTargetWidth", config.editorTargetWidth, 800, 7680);
            config.editorTargetHeight = intProperty(properties, "editorTargetHeight", config.editorTargetHeight, 600, 4320);
            config.editorPreviewFps = intProperty(properties, "editorPreviewFps", config.editorPreviewFps, 1, 60);
            config.editorTextureUpdateDebounceMillis = intProperty(properties, "editorTextureUpdateDebounceMillis", config.editorTextureUpdateDebounceMillis, 25, 5000);
            config.editorSaveDebounceMillis = intProperty(properties, "editorSaveDebounceMillis", config.editorSaveDebounceMillis, 250, 30000);
            config.highQualityCapeMode = Boolean.parseBoolean(properties.getProperty("highQualityCapeMode", Boolean.toString(config.highQualityCapeMode)));
            // normalizeCapeQualityResolution accepts four presets. The next line then maps
            // "1024x2048" to "2160x4320", so after load the value is 1080x2160, 1440x2880 or
            // 2160x4320. For example, "1024 × 2048" normalizes to "1024x2048" and is then
            // replaced.
            config.capeQualityResolution = normalizeCapeQualityResolution(properties.getProperty("capeQualityResolution", config.capeQualityResolution));
            if ("1024x2048".equals(config.capeQualityResolution)) config.capeQualityResolution = "2160x4320";
            // Every resolution left after the mapping above is 1080 or more pixels wide, so both
            // floors apply on each load that reads the file. The cloud limit ends between 24 MiB
            // and 50 MiB. The AI limit ends at exactly 4 MiB, which is also its clamp maximum.
            if (config.capeQualityWidth() > 1024 && config.cloudMaxCapeSizeBytes < 24 * 1024 * 1024) {
                config.cloudMaxCapeSizeBytes = 24 * 1024 * 1024;
            }
            if (config.capeQualityWidth() > 1024 && config.aiMaxCapeSizeBytes < 4 * 1024 * 1024) {
                config.aiMaxCapeSizeBytes = 4 * 1024 * 1024;
            }
            // The upper bound is 8192, well above the default of 1024.
            config.renderTextureMaxSize = intProperty(properties, "renderTextureMaxSize", config.renderTextureMaxSize, 256, 8192);
            // For the GIF limits, the clamp maximum equals the default for frame rate, frame
            // count, pixel count and file size. A file can therefore only lower them.
            config.animatedGifMaxFps = intProperty(properties, "animatedGifMaxFps", config.animatedGifMaxFps, 1, 20);
            config.animatedGifMinFrameDelayMillis = intProperty(properties, "animatedGifMinFrameDelayMillis", config.animatedGifMinFrameDelayMillis, 50, 1000);
            config.animatedGifMaxFrames = intProperty(properties, "animatedGifMaxFrames", config.animatedGifMaxFrames, 1, 32);
            config.animatedGifEnabled = Boolean.parseBoolean(properties.getProperty("animatedGifEnabled", Boolean.toString(config.animatedGifEnabled)));
            // Clamped to 4096 pixels through 2 MiB pixels (2097152).
            config.animatedGifMaxPixels = intProperty(properties, "animatedGifMaxPixels", config.animatedGifMaxPixels, 4096, 2 * 1024 * 1024);
            config.animatedGifMaxFileBytes = intProperty(properties, "animatedGifMaxFileBytes", config.animatedGifMaxFileBytes, 64 * 1024, 8 * 1024 * 1024);
            config.maxImportWidth = intProperty(properties, "maxImportWidth", config.maxImportWidth, 64, 8192);
            config.maxImportHeight = intProperty(properties, "maxImportHeight", config.maxImportHeight, 64, 8192);
            config.maxImportPixels = intProperty(properties, "maxImportPixels", config.maxImportPixels, 4096, 64 * 1024 * 1024);
            // This upper bound (200 MiB) is twice the default. maxCapeSizeBytes below uses a 50
            // MiB bound.
            config.maxImportFileBytes = intProperty(properties, "maxImportFileBytes", config.maxImportFileBytes, 64 * 1024, 200 * 1024 * 1024);
            config.maxCapeSizeBytes = intProperty(properties, "maxCapeSizeBytes", config.maxCapeSizeBytes, 64 * 1024, 50 * 1024 * 1024);
            // Clamped to 1 MiB through 100 MiB, with a default of 10 MiB.
            config.maxDecompressedBytes = intProperty(properties, "maxDecompressedBytes", config.maxDecompressedBytes, 1024 * 1024, 100 * 1024 * 1024);
            config.sponsorCreditEnabled = Boolean.parseBoolean(properties.getProperty("sponsorCreditEnabled", Boolean.toString(config.sponsorCreditEnabled)));
            config.sponsorCreditText = properties.getProperty("sponsorCreditText", config.sponsorCreditText).trim();
            // Blank text, or text containing "Ã" or U+FFFD, is replaced by the built-in text,
            // which matches the field default.
            if (config.sponsorCreditText.isBlank() || config.sponsorCreditText.contains("Ã") || config.sponsorCreditText.contains("\uFFFD")) {
                config.sponsorCreditText = "Este mod só foi possível graças ao apoio da StreetHosting — hospedagem Minecraft rápida, estável e confiável.";
            }
            config.hasSeenTutorial = Boolean.parseBoolean(properties.getProperty("hasSeenTutorial", Boolean.toString(config.hasSeenTutorial)));
        } catch (IOException exception) {
            // configDir is already set by this point, so a later save() targets this directory and
            // replaces the file that failed to load.
            AdaptiveCapes.LOGGER.warn("[ZenveVio Capes] Falha ao carregar configuracao de {}.", configFile, exception);
            return config;
        }

        // The file is rewritten on every load that read it, so clamped values, normalized values and
        // newly added keys are persisted. Comments and key order in the user's file are not preserved.
        config.save(configDir);
        return config;
    }

    public void save() {
        save(configDir);
    }

    public void save(Path configDir) {
        // Recorded first, so even a failed write leaves save() pointing at the last directory
        // requested.
        this.configDir = configDir;
        try {
            // Creates missing parent directories, so the first load on a clean install can write
            // its file.
            Files.createDirectories(configDir);
            // A fresh Properties object holds only the keys listed here. Keys in the old file that
            // are not listed are dropped when it is rewritten.
            Properties properties = new Properties();
            properties.setProperty("capeVisible", Boolean.toString(capeVisible));
            properties.setProperty("otherCapesVisible", Boolean.toString(otherCapesVisible));
            properties.setProperty("syncEnabled", Boolean.toString(syncEnabled));
            properties.setProperty("syncBaseUrl", syncBaseUrl);
            properties.setProperty("syncMode", syncMode.name());
            properties.setProperty("cloudSyncEnabled", Boolean.toString(cloudSyncEnabled));
            properties.setProperty("cloudBaseUrl", cloudBaseUrl);
            properties.setProperty("cloudUploadEnabled", Boolean.toString(cloudUploadEnabled));
            properties.setProperty("cloudDownloadEnabled", Boolean.toString(cloudDownloadEnabled));
            properties.setProperty("cloudPollIntervalSeconds", Integer.toString(cloudPollIntervalSeconds));
            properties.setProperty("cloudRequestTimeoutSeconds", Integer.toString(cloudRequestTimeoutSeconds));
            properties.setProperty("cloudMaxCapeSizeBytes", Integer.toString(cloudMaxCapeSizeBytes));
            properties.setProperty("cloudCacheDays", Integer.toString(cloudCacheDays));
            properties.setProperty("cloudRetryAttempts", Integer.toString(cloudRetryAttempts));
            properties.setProperty("cloudCompressionEnabled", Boolean.toString(cloudCompressionEnabled));
            properties.setProperty("aiGenerationEnabled", Boolean.toString(aiGenerationEnabled));
            properties.setProperty("aiGenerationBaseUrl", aiGenerationBaseUrl);
            properties.setProperty("aiRequestTimeoutSeconds", Integer.toString(aiRequestTimeoutSeconds));
            properties.setProperty("aiMaxCapeSizeBytes", Integer.toString(aiMaxCapeSizeBytes));
            properties.setProperty("elytraCustomEnabled", Boolean.toString(elytraCustomEnabled));
            properties.setProperty("elytraUseCapeDesign", Boolean.toString(elytraUseCapeDesign));
            properties.setProperty("elytraSplitMode", elytraSplitMode);
            properties.setProperty("elytraSwapWings", Boolean.toString(elytraSwapWings));
            properties.setProperty("elytraMirrorLeftWing", Boolean.toString(elytraMirrorLeftWing));
            properties.setProperty("elytraMirrorRightWing", Boolean.toString(elytraMirrorRightWing));
            properties.setProperty("elytraImageFit", elytraImageFit);
            // Double.toString writes 1.0 as "1.0", which doubleProperty reads back unchanged.
            properties.setProperty("elytraZoom", Double.toString(elytraZoom));
            properties.setProperty("elytraCropCenter", Boolean.toString(elytraCropCenter));
            properties.setProperty("elytraTextureQuality", elytraTextureQuality);
            properties.setProperty("elytraGeneratedResolution", elytraGeneratedResolution);
            properties.setProperty("elytraUseHighQualitySource", Boolean.toString(elytraUseHighQualitySource));
            properties.setProperty("elytraUseNearestNeighbor", Boolean.toString(elytraUseNearestNeighbor));
            properties.setProperty("elytraUseWingMask", Boolean.toString(elytraUseWingMask));
            properties.setProperty("elytraPreservePixelArt", Boolean.toString(elytraPreservePixelArt));
            properties.setProperty("elytraAvoidBlur", Boolean.toString(elytraAvoidBlur));
            properties.setProperty("elytraThicknessScale", Double.toString(elytraThicknessScale));
            properties.setProperty("editorTargetWidth", Integer.toString(editorTargetWidth));
            properties.setProperty("editorTargetHeight", Integer.toString(editorTargetHeight));
            properties.setProperty("editorPreviewFps", Integer.toString(editorPreviewFps));
            properties.setProperty("editorTextureUpdateDebounceMillis", Integer.toString(editorTextureUpdateDebounceMillis));
            properties.setProperty("editorSaveDebounceMillis", Integer.toString(editorSaveDebounceMillis));
            properties.setProperty("renderTextureMaxSize", Integer.toString(renderTextureMaxSize));
            properties.setProperty("highQualityCapeMode", Boolean.toString(highQualityCapeMode));
            // Written as stored, so after load it is always one of the presets left by the
            // normalization.
            properties.setProperty("capeQualityResolution", capeQualityResolution);
            properties.setProperty("animatedGifMaxFps", Integer.toString(animatedGifMaxFps));
            properties.setProperty("animatedGifMinFrameDelayMillis", Integer.toString(animatedGifMinFrameDelayMillis));
            properties.setProperty("animatedGifMaxFrames", Integer.toString(animatedGifMaxFrames));
            properties.setProperty("animatedGifEnabled", Boolean.toString(animatedGifEnabled));
            properties.setProperty("animatedGifMaxPixels", Integer.toString(animatedGifMaxPixels));
            properties.setProperty("animatedGifMaxFileBytes", Integer.toString(animatedGifMaxFileBytes));
            properties.setProperty("maxImportWidth", Integer.toString(maxImportWidth));
            properties.setProperty("maxImportHeight", Integer.toString(maxImportHeight));
            properties.setProperty("maxImportPixels", Integer.toString(maxImportPixels));
            properties.setProperty("maxImportFileBytes", Integer.toString(maxImportFileBytes));
            properties.setProperty("maxCapeSizeBytes", Integer.toString(maxCapeSizeBytes));
            properties.setProperty("maxDecompressedBytes", Integer.toString(maxDecompressedBytes));
            properties.setProperty("sponsorCreditEnabled", Boolean.toString(sponsorCreditEnabled));
            properties.setProperty("sponsorCreditText", sponsorCreditText);
            properties.setProperty("hasSeenTutorial", Boolean.toString(hasSeenTutorial));

            // Properties.store writes values through this UTF-8 writer unescaped and prepends the
            // comment and a timestamp line. Key order in the file follows Properties, not this
            // list.
            try (Writer writer = Files.newBufferedWriter(configDir.resolve(FILE_NAME), StandardCharsets.UTF_8)) {
                properties.store(writer, "Configuracao do ZenveVio Capes");
            }
        } catch (IOException exception) {
            // Failures are logged and not rethrown, so callers get no signal that the settings
            // were not persisted.
            AdaptiveCapes.LOGGER.warn("[ZenveVio Capes] Falha ao salvar configuracao em {}.", configDir, exception);
        }
    }

    public boolean capeVisible() { return capeVisible; }
    public void setCapeVisible(boolean capeVisible) { this.capeVisible = capeVisible; }
    public boolean otherCapesVisible() { return otherCapesVisible; }
    public void setOtherCapesVisible(boolean otherCapesVisible) { this.otherCapesVisible = otherCapesVisible; }
    public boolean syncEnabled() { return syncEnabled; }
    public void setSyncEnabled(boolean syncEnabled) { this.syncEnabled = syncEnabled; }
    public String syncBaseUrl() { return syncBaseUrl; }
    /**
     * A null input becomes an empty string, so hasHttpRelayConfigured never sees null.
     */
    public void setSyncBaseUrl(String syncBaseUrl) { this.syncBaseUrl = syncBaseUrl == null ? "" : syncBaseUrl.trim(); }
    public SyncMode syncMode() { return syncMode; }
    /**
     * A null input becomes SERVER_RELAY, the same fallback SyncMode.from uses.
     */
    public void setSyncMode(SyncMode syncMode) { this.syncMode = syncMode == null ? SyncMode.SERVER_RELAY : syncMode; }
    public boolean hasHttpRelayConfigured() { return syncEnabled && !syncBaseUrl.isBlank() && syncBaseUrl.startsWith("http"); }
    public boolean cloudSyncEnabled() { return cloudSyncEnabled; }
    public void setCloudSyncEnabled(boolean cloudSyncEnabled) { this.cloudSyncEnabled = cloudSyncEnabled; }
    public String cloudBaseUrl() { return cloudBaseUrl; }
    /**
     * Passes through validateCloudUrl, so input is trimmed and null becomes "". Unlike load, a
     * blank value is kept rather than replaced by the default, which makes hasCloudConfigured
     * false.
     */
    public void setCloudBaseUrl(String cloudBaseUrl) { this.cloudBaseUrl = validateCloudUrl(cloudBaseUrl); }
    public boolean cloudUploadEnabled() { return cloudUploadEnabled; }
    public void setCloudUploadEnabled(boolean cloudUploadEnabled) { this.cloudUploadEnabled = cloudUploadEnabled; }
    public boolean cloudDownloadEnabled() { return cloudDownloadEnabled; }
    public void setCloudDownloadEnabled(boolean cloudDownloadEnabled) { this.cloudDownloadEnabled = cloudDownloadEnabled; }
    /**
     * The numeric settings from here on have no setters. Their values stay within the ranges load
     * applied, or at the field defaults.
     */
    public int cloudPollIntervalSeconds() { return cloudPollIntervalSeconds; }
    public int cloudRequestTimeoutSeconds() { return cloudRequestTimeoutSeconds; }
    public int cloudMaxCapeSizeBytes() { return cloudMaxCapeSizeBytes; }
    public int cloudCacheDays() { return cloudCacheDays; }
    public int cloudRetryAttempts() { return cloudRetryAttempts; }
    public boolean cloudCompressionEnabled() { return cloudCompressionEnabled; }
    public boolean aiGenerationEnabled() { return aiGenerationEnabled; }
    public String aiGenerationBaseUrl() { return aiGenerationBaseUrl; }
    public int aiRequestTimeoutSeconds() { return aiRequestTimeoutSeconds; }
    public int aiMaxCapeSizeBytes() { return aiMaxCapeSizeBytes; }
    /**
     * Same test as hasHttpRelayConfigured, applied to the AI toggle and URL.
     */
    public boolean hasAiGenerationConfigured() { return aiGenerationEnabled && !aiGenerationBaseUrl.isBlank() && aiGenerationBaseUrl.startsWith("http"); }
    public boolean elytraCustomEnabled() { return elytraCustomEnabled; }
    public boolean elytraUseCapeDesign() { return elytraUseCapeDesign; }
    public String elytraSplitMode() { return elytraSplitMode; }
    public boolean elytraSwapWings() { return elytraSwapWings; }
    public boolean elytraMirrorLeftWing() { return elytraMirrorLeftWing; }
    public boolean elytraMirrorRightWing() { return elytraMirrorRightWing; }
    public String elytraImageFit() { return elytraImageFit; }
    public double elytraZoom() { return elytraZoom; }
    public boolean elytraCropCenter() { return elytraCropCenter; }
    public String elytraTextureQuality() { return elytraTextureQuality; }
    public String elytraGeneratedResolution() { return elytraGeneratedResolution; }
    public boolean elytraUseNearestNeighbor() { return elytraUseNearestNeighbor; }
    public boolean elytraUseHighQualitySource() { return elytraUseHighQualitySource; }
    public boolean elytraUseWingMask() { return elytraUseWingMask; }
    public boolean elytraPreservePixelArt() { return elytraPreservePixelArt; }
    public boolean elytraAvoidBlur() { return elytraAvoidBlur; }
    /**
     * Narrowed from the stored double. For example, 0.08 becomes the nearest float.
     */
    public float elytraThicknessScale() { return (float) elytraThicknessScale; }
    public int editorTargetWidth() { return editorTargetWidth; }
    public int editorTargetHeight() { return editorTargetHeight; }
    public int editorPreviewFps() { return editorPreviewFps; }
    public int editorTextureUpdateDebounceMillis() { return editorTextureUpdateDebounceMillis; }
    public int editorSaveDebounceMillis() { return editorSaveDebounceMillis; }
    public int renderTextureMaxSize() { return renderTextureMaxSize; }
    public boolean highQualityCapeMode() { return highQualityCapeMode; }
    public String capeQualityResolution() { return capeQualityResolution; }
    /**
     * Parses the digits before the first 'x'. For example, "2160x4320" gives 2160. It relies on
     * the 'x' that load and the field default guarantee.
     */
    public int capeQualityWidth() { return Integer.parseInt(capeQualityResolution.substring(0, capeQualityResolution.indexOf('x'))); }
    /**
     * Parses the digits after the first 'x'. For example, "1440x2880" gives 2880.
     */
    public int capeQualityHeight() { return Integer.parseInt(capeQualityResolution.substring(capeQualityResolution.indexOf('x') + 1)); }
    /**
     * Returns the cape width, such as 2160 for the default. It does not consult
     * renderTextureMaxSize.
     */
    public int capeRenderTextureSize() { return capeQualityWidth(); }
    public int animatedGifMaxFps() { return animatedGifMaxFps; }
    public int animatedGifMinFrameDelayMillis() { return animatedGifMinFrameDelayMillis; }
    public int animatedGifMaxFrames() { return animatedGifMaxFrames; }
    public boolean animatedGifEnabled() { return animatedGifEnabled; }
    public int animatedGifMaxPixels() { return animatedGifMaxPixels; }
    public int animatedGifMaxFileBytes() { return animatedGifMaxFileBytes; }
    public int maxImportWidth() { return maxImportWidth; }
    public int maxImportHeight() { return maxImportHeight; }
    public int maxImportPixels() { return maxImportPixels; }
    public int maxImportFileBytes() { return maxImportFileBytes; }
    public int maxCapeSizeBytes() { return maxCapeSizeBytes; }
    public int maxDecompressedBytes() { return maxDecompressedBytes; }
    public boolean sponsorCreditEnabled() { return sponsorCreditEnabled; }
    public String sponsorCreditText() { return sponsorCreditText; }
    /**
     * Returns the constant. No config key can change it.
     */
    public String sponsorCreditUrl() { return SPONSOR_CREDIT_URL; }
    public boolean hasSeenTutorial() { return hasSeenTutorial; }
    public void setHasSeenTutorial(boolean hasSeenTutorial) { this.hasSeenTutorial = hasSeenTutorial; }
    /**
     * Same pattern as the other configured checks. After load the URL is never blank, so the
     * result depends on the toggle and the http prefix.
     */
    public boolean hasCloudConfigured() { return cloudSyncEnabled && !cloudBaseUrl.isBlank() && cloudBaseUrl.startsWith("http"); }
    private static int intProperty(Properties properties, String key, int fallback, int min, int max) {
        // The fallback is formatted as the default text, so a missing key still goes through the
        // clamp. Surrounding spaces are trimmed. A number outside int range, such as
        // "99999999999", throws NumberFormatException and yields the fallback rather than max.
        try { int value = Integer.parseInt(properties.getProperty(key, Integer.toString(fallback)).trim()); return Math.max(min, Math.min(max, value)); } catch (NumberFormatException ignored) { return fallback; }
    }

    // URLs HTTP (inclusive http://IP:porta) sao aceitas, apenas com aviso no log.
    private static String validateCloudUrl(String value) {
        // Null becomes "", and a blank value is returned as is without any warning.
        String url = value == null ? "" : value.trim();
        if (url.isBlank()) return url;
        // An http URL with an IP address matches both checks, so it logs two warnings: this one
        // first, then the general http one.
        if (INSECURE_HTTP_IP.matcher(url).matches()) {
            AdaptiveCapes.LOGGER.warn("[AdaptiveCapes] A URL do Cloud Sync usa HTTP direto para IP ({}). Para producao recomendamos HTTPS com dominio, mas a URL sera aceita.", url);
        }
        if (url.regionMatches(true, 0, "http://", 0, 7)) {
            AdaptiveCapes.LOGGER.warn("[AdaptiveCapes] A URL do Cloud Sync usa HTTP sem criptografia ({}). Recomendamos HTTPS para proteger os dados dos jogadores.", url);
        }
        return url;
    }
    private static double doubleProperty(Properties properties, String key, double fallback, double min, double max) {
        // Double.parseDouble also accepts forms such as "1e0" (1.0) and a trailing "d".
        // Unparseable text returns the fallback.
        try { double value = Double.parseDouble(properties.getProperty(key, Double.toString(fallback)).trim()); return Math.max(min, Math.min(max, value)); } catch (NumberFormatException ignored) { return fallback; }
    }
    private static String normalizeCapeQualityResolution(String value) {
        if (value == null) return "2160x4320";
        // Lowercases the value, turns "×" into "x" and removes spaces. For example, " 1440 X 2880
        // " becomes "1440x2880". Any value outside the four presets, including null, becomes
        // "2160x4320".
        String normalized = value.trim().toLowerCase().replace("×", "x").replace(" ", "");
        return switch (normalized) {
            case "1440x2880", "2160x4320", "1080x2160", "1024x2048" -> normalized;
            default -> "2160x4320";
        };
    }

    /**
     * save writes these constant names. from reads them back case-insensitively.
     */
    public enum SyncMode {
        SERVER_RELAY,
        HTTP_RELAY,
        LOCAL_ONLY;

        /**
         * Trims and uppercases before valueOf. Null input or any unknown name returns SERVER_RELAY
         * rather than throwing.
         */
        public static SyncMode from(String value) {
            if (value == null) {
                return SERVER_RELAY;
            }
            try {
                return SyncMode.valueOf(value.trim().toUpperCase());
            } catch (IllegalArgumentException ignored) {
                return SERVER_RELAY;
            }
        }
    }
}
