package com.zenvevio.network;

import com.zenvevio.compat.FabricCompat;

import org.slf4j.Logger;

/**
 * Registro central dos payloads de rede usados pelo modo oficial de capas ZenveVio.
 */
public final class CapeNetworking {
	private static boolean registered;
	/**
	 * Starts true so callers that check before registration runs do not treat the networking as
	 * unavailable.
	 */
	private static boolean available = true;

	private CapeNetworking() {
	}

	/**
	 * Registra payloads cliente-servidor e servidor-cliente.
	 *
	 * @param logger logger compatível com a plataforma
	 */
	public static synchronized void registerPayloadTypes(Logger logger) {
		// Runs once per process: a second call keeps the first result even if that registration
		// partly failed.
		if (registered) {
			return;
		}

		boolean uploadRegistered = FabricCompat.registerPlayC2S(
				CapePackets.UploadCapePacket.ID,
				CapePackets.UploadCapePacket.CODEC,
				logger
		);
		boolean requestRegistered = FabricCompat.registerPlayC2S(
				CapePackets.RequestCapePacket.ID,
				CapePackets.RequestCapePacket.CODEC,
				logger
		);
		boolean syncRegistered = FabricCompat.registerPlayS2C(
				CapePackets.SyncCapePacket.ID,
				CapePackets.SyncCapePacket.CODEC,
				logger
		);
		// All three payload types must register; if any one fails, the cape networking is reported
		// unavailable as a whole.
		available = uploadRegistered && requestRegistered && syncRegistered;
		registered = true;
	}

	/**
	 * Indica se os payloads de capas puderam ser registrados no carregador atual.
	 *
	 * @return true quando o envio via Fabric networking pode ser usado
	 */
	public static boolean available() {
		return available;
	}
}
