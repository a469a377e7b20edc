package by.peltelin.fiscal.hidapi.token;

/**
 * A packet that is already a finished byte frame.
 */
final class BytePacket implements IPacket {

    private final byte[] array;

    BytePacket(byte[] array) {
        // Keeps the caller's array rather than a copy, so later changes to it change the packet.
        this.array = array;
    }

    public byte[] getArray() {
        return array;
    }
}
