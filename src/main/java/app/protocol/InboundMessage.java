/*
 * Base for decoded server messages: each subclass's readImpl pulls its fields in wire order
 * through these read helpers. Every helper consumes the one ByteBuffer given at construction and
 * advances its position, so the call order must match the sender's write order. The buffer must
 * already sit past the type and subtype header bytes, as PacketFactory leaves it.
 */
package app.protocol;

import java.nio.ByteBuffer;
import push.nocket.NocketConstants;

public abstract class InboundMessage implements Command {

    private ByteBuffer buffer;

    public InboundMessage(ByteBuffer in) {
        this.buffer = in;
    }
    
    /**
     * Always true in this base class.
     */
    public boolean isValid() {
        return true;
    }
    
    public byte readByte() {
        return buffer.get();
    }
    
    /**
     * The signed byte is compared with zero, so only byte values 1 to 127 read as true.
     */
    public boolean readBool() {
        return buffer.get() > 0;
    }
    
    /**
     * Masking drops the sign extension, e.g. byte 0xFF reads as 255 rather than -1.
     */
    public short readUByte() {
        return (short)(buffer.get() & 0xFF);
    }
    
    public short readShort() {
        return buffer.getShort();
    }
    
    /**
     * Masking keeps the value in 0 to 65535, e.g. 0xFFFF reads as 65535.
     */
    public int readUShort() {
        return buffer.getShort() & 0xFFFF;
    }
    
    public int readInt() {
        return buffer.getInt();
    }
    
    public long readUInt() {
        return buffer.getInt() & 0xFFFFFFFFL;
    }
    
    public long readLong() {
        return buffer.getLong();
    }
    
    public long readVarInt() {
        return VarInt.read(buffer);
    }

    public byte[] readBytes() {
        int len = buffer.getShort();
        byte[] bytes = new byte[len];
        buffer.get(bytes);
        return bytes;
    }
    
    /**
     * Reads an unsigned 16-bit count of bytes, not characters, then decodes that many bytes as
     * UTF-8; ByteBuffer throws if fewer remain.
     */
    public String readStr() {
        int len = readUShort();
        byte[] bytes = new byte[len];
        buffer.get(bytes);
        return new String(bytes, NocketConstants.UTF8);
    }
    
    public abstract void readImpl();
}
