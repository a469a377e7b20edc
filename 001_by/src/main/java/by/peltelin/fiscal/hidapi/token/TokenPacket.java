/*
 * Holds one token command: a version, a command code and a payload. The nested Builder sets these
 * directly on one packet instance.
 */
package by.peltelin.fiscal.hidapi.token;

import java.io.ByteArrayOutputStream;

public class TokenPacket implements IPacket {

	private static final int DEFAULT_VERSION = 1;

	private int version = DEFAULT_VERSION;
	private int command;
	private byte[] content;

	public int getVersion() {
		return version;
	}

	public int getCommand() {
		return command;
	}

	public byte[] getContent() {
		return content;
	}

	/**
	 * An empty or unset payload counts as no content, so TokenSession sends only the header and
	 * the session id.
	 */
	public boolean hasContent() {
		return content != null && content.length > 0;
	}

	public static class Builder {

		private final TokenPacket tokenPacket;
		private final ByteArrayOutputStream baos;

		public Builder() {
			tokenPacket = new TokenPacket();
			baos = new ByteArrayOutputStream();
		}

		public Builder setVersion(int version) {
			tokenPacket.version = version;
			return this;
		}

		public Builder setCommand(int command) {
			tokenPacket.command = command;
			return this;
		}

		public Builder addContent(byte[] content) {
			baos.write(content, 0, content.length);
			return this;
		}

		/**
		 * Prefixes the bytes with a two-byte little-endian length, so 300 bytes gives 0x2C, 0x01.
		 * For lengths above 65535, only the low 16 bits are kept.
		 */
		public Builder addContentAsBlob(byte[] content) {
			byte[] lenArray = new byte[]{(byte) content.length, (byte) (content.length >> 8)};
			byte[] result = new byte[lenArray.length + content.length];
			System.arraycopy(lenArray, 0, result, 0, lenArray.length);
			System.arraycopy(content, 0, result, lenArray.length, content.length);
			baos.write(result, 0, result.length);
			return this;
		}

		/**
		 * Returns the same packet each time, so building again after more adds changes the packet
		 * already returned.
		 */
		public TokenPacket build() {
			tokenPacket.content = baos.toByteArray();
			return tokenPacket;
		}

	}

}
