/*
 * Sends raw byte packets to a HID device through a U2FCommunicator. It writes and reads with one
 * fixed command code, which is cmdToken unless another is given.
 */
package by.peltelin.fiscal.hidapi.token;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.shared.HidDevice;
import by.peltelin.fiscal.hidapi.u2f.U2FCommunicator;

import java.io.IOException;

class U2FSender implements IPacketSender<BytePacket> {

	private static final int DEFAULT_CHANNEL = 256;
	public static final int cmdToken = 0xC0;
	public static final int cmdPing = 0x81;

	private final HidDevice device;
	private final int command;

	private U2FCommunicator u2f;

	public U2FSender(HidDevice device) {
		this(device, cmdToken);
	}

	public U2FSender(HidDevice device, int command) {
		this.device = device;
		this.command = command;
	}

	private int enrollChannel() {
		return DEFAULT_CHANNEL;
	}

	/**
	 * The communicator is made on first use on channel 256 and reused for each later send.
	 */
	private U2FCommunicator getU2f() {
		if (u2f == null) {
			u2f = new U2FCommunicator(enrollChannel(), device);
		}
		return u2f;
	}

	@Override
	public byte[] send(BytePacket p) throws IOException, DeviceNotConnectedException {
		U2FCommunicator u2f = getU2f();
		writeAndCheck(u2f, command, p.getArray());
		// The reply is read with the same command code that was written. A negative write count
		// becomes an IOException before any read.
		return u2f.read(command);
	}

	private int writeAndCheck(U2FCommunicator communicator, int command, byte[] packet) throws IOException, DeviceNotConnectedException {
		int written = communicator.write(command, packet);
		if (written < 0) {
			throw new IOException("Error sending data to the device");
		}
		return written;
	}

}
