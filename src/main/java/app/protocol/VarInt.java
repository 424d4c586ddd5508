/*
 * Encodes and decodes variable-length integers in big-endian byte order. The count of leading
 * one-bits in the head byte says how many bytes follow, and the head's remaining low bits can
 * carry the top bits of the value. write and read are symmetric, so any value write produces reads
 * back unchanged.
 */
package app.protocol;

import java.nio.ByteBuffer;

public class VarInt {
    
    // The leading one-bits of the first byte give the number of bytes that follow.
    public static long read(ByteBuffer buf) {
        long value;
        int size = 1;
        byte head = buf.get();
        // seed grows into a run of size one-bits, covering the prefix ones and the zero that ends
        // them.
        int seed = 1; 
        int flag;
        for (int i=0; i<8; i++) {
            flag =  head & (1 << (7-i));
            if (flag != 0) {
                size++;
                seed = (seed << 1) + 1;
            } else {
                break;
            }
        }      
        // Clears the prefix bits from the head; e.g. head 0x81 has one leading one, so size is 2,
        // the mask is 0x3F and 1 remains, and the next byte 0x2C gives 1*256+44 = 300.
        value = head & (byte)~(seed << 8 - size);
        for(int i=1; i<size; i++) {
            final byte next = buf.get();
            value = (value << 8) | (next & 0xFF);
        }
        return value;
    }        
    
    public static void write(ByteBuffer buf, long value) {
        // Zero is the single byte 0x00, which read decodes as a one-byte value of zero.
        if (value == 0) {
            buf.put((byte)0);
        } else {
            // Splits the value into bytes, least significant first; i ends at the highest nonzero
            // byte, and mask ends as i+1 one-bits.
            final byte[] bs = new byte[8];
            int i = 0;        
            byte mask = 1;
            while (value != 0) {
                bs[i] = (byte)(value & 0xFF);
                value >>>= 8;
                if (value != 0) {
                    i++;
                    mask = (byte)((mask << 1) + 1);
                }
            } 
            byte first = bs[i];
            // If the highest byte fits beside the length prefix, merge it into the head byte.
            if (((~mask & 0xFF) >> (i+1)) >= (first & 0xFF)) {
                // The head gets i ones and a zero above the top byte; e.g. 300 writes the head
                // 0x81, then 0x2C.
                byte head = (byte)(((byte)(mask-1)) << (7-i) | first);
                buf.put(head);
                for(int k=i-1; k>=0; k--) {
                    buf.put(bs[k]);
                }
            } else {
                // No data fits in the head, so it holds only i+1 ones and a zero and every byte
                // follows; e.g. 200 writes 0x80, then 0xC8.
                byte head = (byte)(mask << 7-i);
                buf.put(head);
                for(int k=i; k>=0; k--) {
                    buf.put(bs[k]);
                }                
            }
        }
    }    
}
