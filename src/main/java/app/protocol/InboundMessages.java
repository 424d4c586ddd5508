/*
 * Concrete decoders for each server-to-client message, one nested class per subtype. Every class
 * reports type CLIENT and its own ServerMessageType subtype, and readImpl fills its fields from
 * the message body in wire order. Getters return null or zero until readImpl has run. Online and
 * Ok carry no body, so their readImpl reads nothing.
 */
package app.protocol;

import static app.protocol.ServerMessageType.CLIENT;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

public class InboundMessages {

    public static class HttpProxyResponse extends InboundMessage {

        private long reqId;
        private short statusCode;
        private String result;
        
        public HttpProxyResponse(ByteBuffer in) {
            super(in);
        }

        public long getReqId() {
            return reqId;
        }

        public short getStatusCode() {
            return statusCode;
        }

        public String getResult() {
            return result;
        }

        @Override
        public byte type() {
            return CLIENT;
        }
        
        @Override
            public byte subType() {
                return ServerMessageType.HTTP_PROXY_RESPONSE;
            }
            
        @Override
        public String name() {
            return "http_proxy_response";
        }

        @Override
        public void readImpl() {
            // Body layout: 8-byte request id, signed 16-bit status code, then a length-prefixed
            // UTF-8 string.
            reqId = readLong();
            statusCode = readShort();
            result = readStr();
        }

        
    }
    
    public static class TagList extends InboundMessage {

        private Set<String> tags;
        
        public TagList(ByteBuffer in) {
            super(in);
        }

        public Set<String> getTags() {
            return tags;
        }

        @Override
        public byte type() {
            return CLIENT;
        }
        
        @Override
        public byte subType() {
            return ServerMessageType.TAG_LIST;
        }
        
        @Override
        public String name() {
            return "tag_list";
        }

        @Override
        public void readImpl() {
            // The count is one unsigned byte, so at most 255 strings follow; the HashSet drops
            // repeated names, so the set can hold fewer than the count.
            int size = readUByte();
            tags = new HashSet<>(size);
            for(int i=0; i<size; i++) {
                tags.add(readStr());
            }
        }

        
    }
    
    public static class Online extends InboundMessage {

        public Online(ByteBuffer in) {
            super(in);
        }

        @Override
        public byte type() {
            return CLIENT;
        }
        
        @Override
            public byte subType() {
                return ServerMessageType.ONLINE;
            }
            
        @Override
        public String name() {
            return "online";
        }

        @Override
        public void readImpl() {

        }

    }

    public static class Message extends InboundMessage {

        private push.nocket.MessageInfo message;
        
        public Message(ByteBuffer in) {
            super(in);
        }

        public push.nocket.MessageInfo getMessage() {
            return message;
        }

        @Override
        public byte type() {
            return CLIENT;
        }
        
        @Override
            public byte subType() {
                return ServerMessageType.MESSAGE;
            }
            
        @Override
        public String name() {
            return "message";
        }

        @Override
        public void readImpl() {
            // MessageInfo is handed this message and decodes by calling its read helpers, so it
            // consumes the rest of the same buffer.
            message = new push.nocket.MessageInfo();
            message.readInput(this);
        }

    }

    public static class Meta extends InboundMessage {

        private int heartbeatPeriod;
        
        public Meta(ByteBuffer in) {
            super(in);
        }

        public int getHeartbeatPeriod() {
            return heartbeatPeriod;
        }

        @Override
        public byte type() {
            return CLIENT;
        }
        
        @Override
        public byte subType() {
            return ServerMessageType.META;
        }
        
        @Override
        public String name() {
            return "meta";
        }

        @Override
        public void readImpl() {
            // Read as unsigned 16-bit, so the period ranges from 0 to 65535.
            heartbeatPeriod = readUShort();
        }

        
    }
    
    public static final class Error extends InboundMessage {

        private int code;
        private String reason;

        public Error(ByteBuffer in) {
            super(in);
        }

        @Override
        public byte type() {
            return CLIENT;
        }
        
        @Override
        public byte subType() {
            return ServerMessageType.ERROR;
        }
        
        @Override
        public String name() {
            return "error";
        }

        public int getCode() {
            return code;
        }

        public String getReason() {
            return reason;
        }

        @Override
        public void readImpl() {
            // The signed 16-bit code is widened to int, so negative codes stay negative.
            code = readShort();
            reason = readStr();
        }

        
    }

    public static final class Ok extends InboundMessage {
        
        public Ok(ByteBuffer in) {
            super(in);
        }
        
        @Override
        public void readImpl() {
        }

        @Override
        public byte type() {
            return CLIENT;
        }  
        
        @Override
            public byte subType() {
                return ServerMessageType.OK;
            }
            
        @Override
        public String name() {
            return "ok";
        }

    }
}
