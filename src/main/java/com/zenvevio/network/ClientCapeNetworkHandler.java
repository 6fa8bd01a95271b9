/*
 * Client-side cape sync: incoming SyncCapePackets go straight into CapeTextureManager, while the
 * JOIN and DISCONNECT events reset per-session state. The JOIN event also forces a first upload.
 * tick() rebinds the local player, re-checks whether the server accepts both upload and request
 * channels, uploads the local cape when one is pending or forced, and every two seconds sweeps the
 * world's players to request capes it lacks. Uploads and requests go as packets to the server when
 * it supports them and the mode is not HTTP_RELAY; otherwise they go through CapeSyncService when
 * it is configured. With cloudSyncEnabled, tick and upload do nothing beyond the binding.
 */
package com.zenvevio.network;

import com.zenvevio.AdaptiveCapesMod;
import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.config.CapeConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_8710;

import org.slf4j.Logger;

public final class ClientCapeNetworkHandler {
    /**
     * Upload cooldown is measured from the last upload that was actually sent. The request
     * cooldown is kept per remote UUID. The scan interval gates how often tick sweeps the player
     * list.
     */
    private static final long CAPE_UPLOAD_COOLDOWN_MILLIS = 5_000L;
    private static final long CAPE_REQUEST_COOLDOWN_MILLIS = 5_000L;
    private static final long CAPE_SCAN_INTERVAL_MILLIS = 2_000L;

    private final Logger logger;
    private final CapeConfig config;
    private final CapeTextureManager capeTextureManager;
    private final CapeSyncService capeSyncService;
    /**
     * Time of the last request for each remote UUID. Entries are only added here and are cleared
     * wholesale on join and on disconnect, so a new session requests everyone again.
     */
    private final Map<UUID, Long> requestedCapes = new HashMap<>();

    private long lastUploadAtMillis;
    private long nextCapeScanAtMillis;
    /**
     * An empty hash means nothing was sent this session; lastUploadStatus relies on that through
     * isBlank.
     */
    private String lastUploadedHash = "";
    private boolean lastUploadedVisible = true;
    private boolean serverRelaySupported;
    /**
     * Set on join and cleared only after a send succeeds. With no usable relay it stays true, so
     * tick retries every frame and the warned flags keep the logging to once per session.
     */
    private boolean joinUploadForced;
    private boolean warnedNoRelay;
    private boolean warnedFallback;
    private String syncStatusMessage = "Aguardando conexao";

    public ClientCapeNetworkHandler(
        Logger logger,
        CapeConfig config,
        CapeTextureManager capeTextureManager,
        CapeSyncService capeSyncService
    ) {
        this.logger = logger;
        this.config = config;
        this.capeTextureManager = capeTextureManager;
        this.capeSyncService = capeSyncService;
    }

    public void register() {
        ClientPlayNetworking.registerGlobalReceiver(CapePackets.SyncCapePacket.ID, (packet, context) ->
            capeTextureManager.registerSyncedCape(packet.playerUuid(), packet.visible(), packet.compressedPng(), context.client()));

        // Zeroing lastUploadAtMillis lets the first upload of the session pass the cooldown at
        // once.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            requestedCapes.clear();
            lastUploadAtMillis = 0L;
            lastUploadedHash = "";
            joinUploadForced = true;
            warnedNoRelay = false;
            warnedFallback = false;
            if (client.field_1724 != null) {
                capeTextureManager.bindLocalPlayer(client.field_1724.method_5667(), client);
                capeTextureManager.setLocalVisible(config.capeVisible());
            }
            // The relay status is refreshed before requesting capes, so the first requests are
            // routed for the new connection.
            refreshServerRelayStatus();
            if (!config.cloudSyncEnabled()) {
                // Requests capes immediately on join instead of waiting for the next scan slot.
                requestVisibleCapes(client);
            }
        });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            requestedCapes.clear();
            // Resetting support to false makes the next refresh after a new join register a
            // change, which restores the status message and logs again.
            serverRelaySupported = false;
            syncStatusMessage = "Aguardando conexao";
        });
    }

    public void tick(class_310 client) {
        if (client.field_1724 != null) {
            capeTextureManager.bindLocalPlayer(client.field_1724.method_5667(), client);
            capeTextureManager.setLocalVisible(config.capeVisible());
        }
        refreshServerRelayStatus();

        if (config.cloudSyncEnabled()) {
            return;
        }

        // A pending change or a forced join upload both go through the same cooldown and change
        // checks inside uploadLocalCape.
        if (capeTextureManager.hasNetworkSyncPending() || joinUploadForced) {
            uploadLocalCape(false);
        }

        long now = System.currentTimeMillis();
        // Example: a scan at now=10000 sets the next one to 12000, so ticks at 10500 or 11999 skip
        // the sweep.
        if (now >= nextCapeScanAtMillis) {
            nextCapeScanAtMillis = now + CAPE_SCAN_INTERVAL_MILLIS;
            requestVisibleCapes(client, now);
        }
    }

    public void uploadLocalCape() {
        uploadLocalCape(false);
    }

    /**
     * Uses the same precedence as the upload and request routing: disabled or LOCAL_ONLY first,
     * then the server relay, then HTTP only if configured. Example: the server supports the relay
     * but the mode is HTTP_RELAY, so the result is HTTP_RELAY when configured, otherwise
     * LOCAL_ONLY.
     */
    public String syncModeDescription() {
        if (config.syncMode() == CapeConfig.SyncMode.LOCAL_ONLY || !config.syncEnabled()) {
            return "LOCAL_ONLY";
        }

        if (serverRelaySupported && config.syncMode() != CapeConfig.SyncMode.HTTP_RELAY) {
            return "SERVER_RELAY";
        }

        return capeSyncService.configured() ? "HTTP_RELAY" : "LOCAL_ONLY";
    }

    public boolean serverRelaySupported() {
        return serverRelaySupported;
    }

    public boolean httpRelayConfigured() {
        return capeSyncService.configured();
    }

    public String syncStatusMessage() {
        return syncStatusMessage;
    }

    public String lastUploadStatus() {
        // A server upload reports a fixed success text once any hash has been sent; every other
        // case defers to the HTTP service's own status.
        return serverRelaySupported && !lastUploadedHash.isBlank() ? "sucesso via servidor" : capeSyncService.lastUploadStatus();
    }

    public String relayInstructions() {
        return capeSyncService.relayInstructions();
    }

    private void uploadLocalCape(boolean force) {
        class_310 client = class_310.method_1551();
        if (config.cloudSyncEnabled()) {
            return;
        }

        // Clears the pending flag so tick stops calling back every frame while sync is off;
        // joinUploadForced is left as it was.
        if (client.field_1724 == null || !config.syncEnabled() || config.syncMode() == CapeConfig.SyncMode.LOCAL_ONLY) {
            capeTextureManager.clearNetworkSyncPending();
            return;
        }

        long now = System.currentTimeMillis();
        // Example: last sent at 10000 and now 13000 gives 3000 < 5000, so it returns with the
        // pending flag still set and retries on a later tick.
        if (!force && now - lastUploadAtMillis < CAPE_UPLOAD_COOLDOWN_MILLIS) {
            return;
        }

        CapeTextureManager.CapeSyncPayload payload = capeTextureManager.localSyncPayload(config.capeVisible());
        // Toggling visibility with the same image still counts as a change.
        boolean changed = !payload.hash().equals(lastUploadedHash) || payload.visible() != lastUploadedVisible;
        if (!force && !joinUploadForced && !changed) {
            capeTextureManager.clearNetworkSyncPending();
            return;
        }

        boolean sent = false;
        if (serverRelaySupported && config.syncMode() != CapeConfig.SyncMode.HTTP_RELAY) {
            ClientPlayNetworking.send(new CapePackets.UploadCapePacket(payload.visible(), payload.compressedPng()));
            sent = true;
            syncStatusMessage = "Sync via servidor ativo";
            logger.debug("[ZenveVio Capes] Capa local enviada via servidor ({} bytes).", payload.compressedPng().length);
        } else if (capeSyncService.configured()) {
            capeSyncService.upload(client.field_1724.method_5667(), payload);
            sent = true;
            syncStatusMessage = "Servidor sem suporte ZenveVio Capes, usando HTTP_RELAY";
            if (!warnedFallback) {
                warnedFallback = true;
                logger.info("[ZenveVio Capes] Servidor nao suporta ZenveVio Capes, usando modo fallback.");
                logger.info("[ZenveVio Capes] Relay HTTP configurado; usando HTTP_RELAY.");
            }
        } else {
            syncStatusMessage = "Sem relay externo configurado, capas de outros jogadores podem nao aparecer";
            if (!warnedNoRelay) {
                warnedNoRelay = true;
                logger.info("[ZenveVio Capes] Servidor nao suporta ZenveVio Capes, usando modo fallback.");
                logger.info("[ZenveVio Capes] Sem relay externo configurado, capas de outros jogadores podem nao aparecer.");
                AdaptiveCapesMod.feedback("Servidor sem suporte ZenveVio Capes. Configure um relay HTTP para ver capas de outros jogadores.");
            }
        }

        // Only a successful send records the hash, time and visibility and releases the pending
        // and join flags.
        if (sent) {
            lastUploadAtMillis = now;
            lastUploadedHash = payload.hash();
            lastUploadedVisible = payload.visible();
            joinUploadForced = false;
            capeTextureManager.clearNetworkSyncPending();
        }
    }

    private void requestVisibleCapes(class_310 client) {
        requestVisibleCapes(client, System.currentTimeMillis());
    }

    private void requestVisibleCapes(class_310 client, long now) {
        if (client.field_1687 == null || !config.syncEnabled() || config.syncMode() == CapeConfig.SyncMode.LOCAL_ONLY) {
            return;
        }

        for (var player : client.field_1687.method_18456()) {
            UUID uuid = player.method_5667();
            if (client.field_1724 != null && uuid.equals(client.field_1724.method_5667())) {
                continue;
            }
            // When the HTTP relay is the active path, players are polled again after each cooldown
            // even if their cape already shows; otherwise a visible cape ends requests for that
            // player.
            boolean httpRelayActive = config.syncMode() == CapeConfig.SyncMode.HTTP_RELAY
                || (!serverRelaySupported && capeSyncService.configured());
            if (!httpRelayActive && capeTextureManager.hasVisibleCape(uuid)) {
                continue;
            }
            // A missing entry defaults to 0, so the first request for a player always passes.
            // Example: last=8000 and now=12000 gives 4000 < 5000, so that player is skipped.
            long last = requestedCapes.getOrDefault(uuid, 0L);
            if (now - last < CAPE_REQUEST_COOLDOWN_MILLIS) {
                continue;
            }

            // The timestamp is recorded before routing, so the cooldown applies even when neither
            // path can send.
            requestedCapes.put(uuid, now);
            if (serverRelaySupported && config.syncMode() != CapeConfig.SyncMode.HTTP_RELAY) {
                ClientPlayNetworking.send(new CapePackets.RequestCapePacket(uuid));
            } else if (capeSyncService.configured()) {
                capeSyncService.requestCape(uuid, client);
            }
        }
    }

    private void refreshServerRelayStatus() {
        // Both the upload and request channels must be sendable. One without the other counts as
        // unsupported.
        boolean supported = canSend(CapePackets.UploadCapePacket.ID) && canSend(CapePackets.RequestCapePacket.ID);
        // Logs only on a transition. A switch to unsupported with no HTTP relay leaves the status
        // message unchanged.
        if (supported != serverRelaySupported) {
            serverRelaySupported = supported;
            if (supported) {
                syncStatusMessage = "Sync via servidor ativo";
                logger.info("[ZenveVio Capes] Sync via servidor ativo.");
            } else if (capeSyncService.configured()) {
                syncStatusMessage = "Servidor nao suporta ZenveVio Capes, usando modo fallback";
                logger.info("[ZenveVio Capes] Servidor nao suporta ZenveVio Capes, usando modo fallback.");
            }
        }
    }

    /**
     * An IllegalStateException from the Fabric check is reported as unsupported instead of
     * escaping into tick or the JOIN handler.
     */
    private static boolean canSend(class_8710.class_9154<?> id) {
        try {
            return ClientPlayNetworking.canSend(id);
        } catch (IllegalStateException ignored) {
            return false;
        }
    }
}
