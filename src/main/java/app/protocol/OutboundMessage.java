/*
 * Base for client-to-server messages: setOut must supply the target buffer before writeImpl runs.
 * Subclasses write their fields in wire order through these helpers, each advancing the buffer
 * position.
 */
package app.protocol;

import java.nio.ByteBuffer;
import push.nocket.NocketConstants;

public abstract class OutboundMessage implements OutgoingCommand
{

    private ByteBuffer out;

    public ByteBuffer getOut() {
        return out;
    }

    public void setOut(ByteBuffer out) {
        this.out = out;
    }
    
    /**
     * The length prefix counts UTF-8 bytes, e.g. "é" is sent with length 2.
     */
    public void writeStr(String s) {
        byte[] bytes = s.getBytes(NocketConstants.UTF8);
        writeBytes(bytes);
    }
    
    /**
     * This 16-bit length then bytes layout is what InboundMessage.readStr and readBytes expect; an
     * empty array writes only a zero length.
     */
    public void writeBytes(byte[] bs) {
        out.putShort((short)bs.length);
        if (bs.length > 0) {
            out.put(bs);
        }
    }

    public void writeByte(byte b) {
        out.put(b);
    }

    /**
     * Sent as 1 or 0.
     */
    public void writeBool(boolean b) {
        out.put(b?(byte)1:(byte)0);
    }
    
    public abstract void writeImpl();

    public void writeShort(short c) {
        out.putShort(c);
    }

    public void writeInt(int c) {
        out.putInt(c);
    }

    public void writeLong(long c) {
        out.putLong(c);
    }        
    
    public void writeVarInt(long c) {
        VarInt.write(out, c);
    }
}
