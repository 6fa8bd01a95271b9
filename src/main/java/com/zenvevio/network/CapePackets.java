package com.zenvevio.network;

import com.zenvevio.AdaptiveCapes;
import com.zenvevio.compat.MinecraftCompat;

import java.util.UUID;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Conjunto tipado de payloads oficiais para upload, solicitação e sincronização de capas ZenveVio.
 */
public final class CapePackets {
	/**
	 * Tamanho máximo aceito para capa local/comprimida em bytes.
	 */
	public static final int MAX_COMPRESSED_CAPE_BYTES = 1024 * 1024;

	private CapePackets() {
	}

	/**
	 * Payload cliente-servidor com a capa comprimida do próprio jogador.
	 */
	public record UploadCapePacket(boolean visible, byte[] compressedPng) implements class_8710 {
		/**
		 * Identificador oficial do envio de capa.
		 */
		public static final class_8710.class_9154<UploadCapePacket> ID = new class_8710.class_9154<>(
				MinecraftCompat.identifier("adaptivecapes", "upload_cape", AdaptiveCapes.LOGGER)
		);

		/**
		 * Codec do payload de envio.
		 */
		public static final class_9139<class_9129, UploadCapePacket> CODEC = class_9139.method_56437(
				(class_9129 buffer, UploadCapePacket packet) -> {
					// Write order must match the reader lambda below: the visibility flag first,
					// then the byte array.
					buffer.method_52964(packet.visible());
					buffer.method_10813(packet.compressedPng());
				},
				(class_9129 buffer) -> new UploadCapePacket(buffer.readBoolean(), buffer.method_10803(MAX_COMPRESSED_CAPE_BYTES))
		);

		@Override
		public class_8710.class_9154<? extends class_8710> method_56479() {
			return ID;
		}
	}

	/**
	 * Payload cliente-servidor para solicitar a capa de um jogador específico.
	 */
	public record RequestCapePacket(UUID playerUuid) implements class_8710 {
		/**
		 * Identificador oficial da solicitação de capa.
		 */
		public static final class_8710.class_9154<RequestCapePacket> ID = new class_8710.class_9154<>(
				MinecraftCompat.identifier("adaptivecapes", "request_cape", AdaptiveCapes.LOGGER)
		);

		/**
		 * Codec fixo do payload de solicitação.
		 */
		public static final class_9139<class_9129, RequestCapePacket> CODEC = class_9139.method_56437(
				(class_9129 buffer, RequestCapePacket packet) -> buffer.method_10797(packet.playerUuid()),
				(class_9129 buffer) -> new RequestCapePacket(buffer.method_10790())
		);

		@Override
		public class_8710.class_9154<? extends class_8710> method_56479() {
			return ID;
		}
	}

	/**
	 * Payload servidor-cliente com uma capa comprimida para aplicar no cliente.
	 */
	public record SyncCapePacket(UUID playerUuid, boolean visible, byte[] compressedPng) implements class_8710 {
		/**
		 * Identificador oficial da resposta com capa sincronizada.
		 */
		public static final class_8710.class_9154<SyncCapePacket> ID = new class_8710.class_9154<>(
				MinecraftCompat.identifier("adaptivecapes", "sync_cape", AdaptiveCapes.LOGGER)
		);

		/**
		 * Codec fixo do payload de sincronização.
		 */
		public static final class_9139<class_9129, SyncCapePacket> CODEC = class_9139.method_56437(
				(class_9129 buffer, SyncCapePacket packet) -> {
					// Field order is UUID, visibility flag, bytes, and the decoder reads in
					// exactly this sequence; reordering one side without the other corrupts the
					// stream.
					buffer.method_10797(packet.playerUuid());
					buffer.method_52964(packet.visible());
					buffer.method_10813(packet.compressedPng());
				},
				(class_9129 buffer) -> new SyncCapePacket(buffer.method_10790(), buffer.readBoolean(),
						buffer.method_10803(MAX_COMPRESSED_CAPE_BYTES))
		);

		@Override
		public class_8710.class_9154<? extends class_8710> method_56479() {
			return ID;
		}
	}
}
