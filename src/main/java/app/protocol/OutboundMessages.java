/*
 * Concrete client-to-server messages, one nested class per ClientMessageType subtype, each
 * reporting type CLIENT. Constructors only store values; nothing is written until the output
 * buffer is set and writeImpl is called, which emits the body in a fixed order the receiver must
 * parse the same way. Heartbeat and GetTagList have empty bodies, so only their header identifies
 * them.
 */
package app.protocol;

import static app.protocol.ClientMessageType.CLIENT;

import java.util.List;
import java.util.Map;
import net.http.ModuleRequest;

public class OutboundMessages {
       
    public static class SaveAlias extends OutboundMessage {
        
        private String alias;

        public SaveAlias(String alias) {
            this.alias = alias;
        }

        @Override
        public byte type() {
            return CLIENT;
        }

        @Override
        public byte subType() {
            return ClientMessageType.SAVE_ALIAS;
        }

        @Override
        public String name() {
            return "save_alias";
        }

        @Override
        public void writeImpl() {
            // The body is a single length-prefixed string.
            writeStr(alias);
        }

        
    }
    
    public static class Heartbeat extends OutboundMessage {
        
        public Heartbeat() {
        }

        @Override
        public byte type() {
            return CLIENT;
        }

        @Override
        public byte subType() {
            return ClientMessageType.HEARTBEAT;
        }

        @Override
        public String name() {
            return "heartbeat";
        }

        @Override
        public void writeImpl() {

        }

        
    }
    
    public static class Auth extends OutboundMessage {

        private int platformId;
        private String productId;
        private long deviceId;
        private String channelId;
        private String versionId;
        private String phoneModel;

        public Auth(int platformId, String productId, long deviceId, String channelId, String versionId, String phoneModel) {
            this.platformId = platformId;
            this.productId = productId;
            this.deviceId = deviceId;
            this.channelId = channelId;
            this.versionId = versionId;
            this.phoneModel = phoneModel;
        }

        @Override
        public byte type() {
            return CLIENT;
        }

        @Override
        public byte subType() {
            return ClientMessageType.AUTH_USER;
        }

        @Override
        public String name() {
            return "auth";
        }

        @Override
        public void writeImpl() {
            // Wire order differs from constructor order: the platform id as one byte, keeping only
            // its low 8 bits, then the 8-byte device id, then the four strings.
            writeByte((byte)platformId);
            writeLong(deviceId);
            writeStr(productId);
            writeStr(channelId);
            writeStr(versionId);
            writeStr(phoneModel);
            
        }

        
    }

    public static class MessageAck extends OutboundMessage {
    
        private String productId;
        private int count;
        private long[] jobIds;
        private long[] messageIds;
        private String[] tagNames;

        public MessageAck(String productId, int count, long[] jobIds, long[] messageIds, String[] tagNames) {
            this.productId = productId;
            this.count = count;
            this.jobIds = jobIds;
            this.messageIds = messageIds;
            this.tagNames = tagNames;
        }
        
        public String[] getTagNames() {
            return tagNames;
        }

        public String getProductId() {
            return productId;
        }

        public int getCount() {
            return count;
        }

        public long[] getJobIds() {
            return jobIds;
        }

        public long[] getMessageIds() {
            return messageIds;
        }

        @Override
        public byte type() {
            return CLIENT;
        }

        @Override
        public byte subType() {
            return ClientMessageType.MESSAGE_ACK;
        }

        @Override
        public String name() {
            return "message_ack";
        }

        @Override
        public void writeImpl() {
            writeStr(productId);
            // The count takes one byte and the three arrays are read in parallel, so each must
            // hold at least count entries; e.g. count 2 writes two triples of job id, message id
            // and tag name.
            writeByte((byte)count);
            for(int i=0; i<count; i++) {
                writeLong(jobIds[i]);
                writeLong(messageIds[i]);
                writeStr(tagNames[i]);
            }
        }
        
        
    }

    public static class GetTagList extends OutboundMessage {

        public GetTagList() {
        }

        @Override
        public byte type() {
            return CLIENT;
        }

        @Override
        public byte subType() {
            return ClientMessageType.GET_TAG_LIST;
        }

        @Override
        public String name() {
            return "get_tag_list";
        }

        @Override
        public void writeImpl() {

        }

        
    }

    public static class HttpProxyRequest extends OutboundMessage {
        
        private ModuleRequest request;

        public HttpProxyRequest(ModuleRequest req) {     
            request = req;
        }

        /**
         * Sums the values under every key, because each value is sent as its own name/value pair;
         * e.g. {a=[1,2], b=[3]} gives 3.
         */
        private int countParams(Map<String, List<String>> params) {
            int size = 0;
            for(List<String> values : params.values()) {
                size+= values.size();
            }
            return size;
        }
        
        @Override
        public byte type() {
            return CLIENT;
        }

            @Override
            public byte subType() {
                return ClientMessageType.HTTP_PROXY_REQUEST;
            }

        @Override
        public String name() {
            return "http_proxy_request";
        }

        @Override
        public void writeImpl() {
            // Body: 8-byte id, method, module and url strings, then three counted sections of
            // name/value string pairs for headers, params and body.
            writeLong(request.id());
            writeStr(request.method());
            writeStr(request.module());
            writeStr(request.url());
            // Headers hold one value per key, so the map size is the pair count; like the two
            // counts below, it takes a single byte.
            writeByte((byte)(request.headers().size()));
            for(Map.Entry<String, String> entry : request.headers().entrySet()) {
                writeStr(entry.getKey());
                writeStr(entry.getValue());
            }
            // A name with several values is repeated once per value so that each pair stands
            // alone.
            writeByte((byte)countParams(request.params()));
            for(Map.Entry<String, List<String>> entry : request.params().entrySet()) {
                String name = entry.getKey();
                for(String value : entry.getValue()) {
                    writeStr(name);
                    writeStr(value);
                }
            }
            writeByte((byte)countParams(request.body()));
            for(Map.Entry<String, List<String>> entry : request.body().entrySet()) {
                String name = entry.getKey();
                for(String value : entry.getValue()) {
                    writeStr(name);
                    writeStr(value);
                }
            }
        }

        
    }

    
}
