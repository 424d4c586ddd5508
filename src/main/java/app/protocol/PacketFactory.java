/*
 * Turns a received frame into a typed inbound message by reading the type byte, then the subtype
 * byte, and choosing the matching InboundMessages class. The buffer is passed on positioned at the
 * message body. The factory does not call readImpl, so the caller must call it before using any
 * getter. An unknown type or subtype yields null.
 */
package app.protocol;

import static app.protocol.ServerMessageType.*;

import java.nio.ByteBuffer;

public class PacketFactory {

    public static InboundMessage build(ByteBuffer buffer) {

        // These two reads must come first: they consume the header, and the chosen message's
        // readImpl expects to start at the body.
        byte type = buffer.get();
        byte subtype = buffer.get();
        InboundMessage input = null;

        switch (type) {
            case CLIENT:
                switch (subtype) {
                    case ERROR:
                        input = new InboundMessages.Error(buffer);
                        break;
                    case OK:
                        input = new InboundMessages.Ok(buffer);
                        break;
                    case HTTP_PROXY_RESPONSE:
                        input = new InboundMessages.HttpProxyResponse(buffer);
                        break;
                    case META:
                        input = new InboundMessages.Meta(buffer);
                        break;
                    case MESSAGE:
                        input = new InboundMessages.Message(buffer);
                        break;
                    case ONLINE:
                        input = new InboundMessages.Online(buffer);
                        break;
                    case TAG_LIST:
                        input = new InboundMessages.TagList(buffer);
                        break;
                }
                break;
        }

        return input;
    }
}
