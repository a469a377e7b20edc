/*
 * Runs a token session over a byte-level sender. It opens a session id, can establish a secure
 * context from a role and PIN, and frames each TokenPacket as version, command, session id and
 * payload. Once ctx is set, payloads are wrapped going out and replies unwrapped coming in. sid
 * and ctx are the only state, and close clears both.
 */
package by.peltelin.fiscal.hidapi.token;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscaltoken.crypto.SecCtxTerm;
import by.peltelin.fiscaltoken.crypto.SecRng;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class TokenSession implements ITokenSession {

	private final IPacketSender<BytePacket> packetSender;
	private byte[] sid;
	private SecCtxTerm ctx;

	public TokenSession(IPacketSender<BytePacket> packetSender) {
		this.packetSender = packetSender;
	}

	@Override
	public boolean isOpened() {
		return sid != null;
	}

	@Override
	public boolean isAuthorized() {
		return ctx != null;
	}

	@Override
	public void open() throws IOException, DeviceNotConnectedException, FiscalTokenException {
		// Uses the guest session id and sets sid only after the reply, so this call does not go
		// back through send and open. The reply's first byte is the length of the id that follows.
		byte[] result = execute(CommandConst.GUEST_SID, new TokenPacket.Builder()
				.setCommand(52)
				.build()
		);
		int len = result[0];
		byte[] array = new byte[len];
		System.arraycopy(result, 1, array, 0, array.length);
		sid = array;
	}

	@Override
	public void close() throws IOException, DeviceNotConnectedException, FiscalTokenException {
		try {
			// Nothing is sent when no session is open, and the finally block drops sid and ctx
			// even if the send fails.
			if (sid != null) {
				send(new TokenPacket.Builder().setCommand(53).build());
			}
		} finally {
			sid = null;
			ctx = null;
		}
	}

	@Override
	public void authorize(ITokenSession.Authorizible authorizible)
			throws IOException, DeviceNotConnectedException, FiscalTokenException, IncorrectPinException, IllegalMesssageException {

		if (!isOpened()) {
			open();
		}
		// The handshake starts from an empty message and trades messages through command 54 until
		// the context is established. ctx is assigned only at the end, so a failed handshake
		// leaves isAuthorized as it was.
		SecCtxTerm secCtx = new SecCtxTerm();
		secCtx.setRng(new SecRng());
		secCtx.setUserId(authorizible.getRole());
		secCtx.setPass(authorizible.getPinCode().getBytes());
		byte[] authData = new byte[0];
		authData = secCtx.initSecContext(authData);
		while (!secCtx.isEstablished()) {
			byte[] req = authData;
			byte[] res = send(new TokenPacket.Builder().setCommand(54).addContent(req).build());
			res = readMContent(res);
			authData = secCtx.initSecContext(res);
		}
		ctx = secCtx;
	}

	@Override
	public byte[] send(TokenPacket w) throws IOException, DeviceNotConnectedException, FiscalTokenException {
		if (!isOpened()) {
			open();
		}
		return execute(sid, w);
	}

	/**
	 * Frame layout: version and command take one byte each (the low 8 bits of the int), followed
	 * by the raw session id and then the payload, if any.
	 */
	private byte[] execute(byte[] sid, TokenPacket tokenPacket) throws IOException, DeviceNotConnectedException, FiscalTokenException {
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		buff.write(tokenPacket.getVersion());
		buff.write(tokenPacket.getCommand());
		buff.write(sid);

		if(tokenPacket.hasContent()){
			buff.write(encrypt(tokenPacket.getContent()));
		}

		return decrypt(packetSender.send(new BytePacket(buff.toByteArray())));
	}

	private byte[] encrypt(byte[] input) {
		if (ctx != null) {
			return ctx.wrap(input);
		}
		return input;
	}

	/**
	 * With a secure context, a non-empty reply loses its first four bytes before unwrap, and an
	 * empty reply is returned as is.
	 */
	private byte[] decrypt(byte[] input) throws FiscalTokenException {
		if (ctx != null && input.length > 0) {
			input = readContent(input);
			input = ctx.unwrap(input);
		}
		return input;
	}

	private byte[] readContent(byte[] packet) {
		byte[] array = new byte[packet.length - 4];
		System.arraycopy(packet, 4, array, 0, array.length);
		return array;
	}

	/**
	 * Reads a one-byte length and copies that many following bytes, so {3, a, b, c, d} gives {a,
	 * b, c}. An empty reply throws IllegalStateException.
	 */
	private byte[] readMContent(byte[] packet) {
		if (packet.length > 0) {
			byte[] array = new byte[packet[0]];
			System.arraycopy(packet, 1, array, 0, array.length);
			return array;
		} else {
			throw new IllegalStateException("Unexpected content data length [" + packet.length + "]");
		}
	}

	/**
	 * Upper-case hex used by toString, two digits per byte, so {0x0A, 0xFF} gives "0AFF".
	 */
	private String toHex(byte[] id) {
		StringBuilder sb = new StringBuilder(id.length * 2);
		for (byte b : id) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString().toUpperCase();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TokenSession [");
		if (sid != null) {
			builder.append("sid=");
			builder.append(toHex(sid));
			builder.append(", ");
		}
		builder.append("opened=");
		builder.append(isOpened());
		builder.append(", authorized=");
		builder.append(isAuthorized());
		builder.append("]");
		return builder.toString();
	}

}
