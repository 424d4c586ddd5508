/*
 * A push message carried in two forms: a binary one read from InboundMessage and written to
 * OutboundMessage, and JSON through fromJson and asJson. readInput and writeOutput must keep the
 * same field order, or one side reads the other's bytes as the wrong fields. The tag picks the
 * delivery kind: empty for unicast, the broadcast tag for broadcast, any other text for multicast.
 * Content read in compressed form keeps its compressed bytes, and writeOutput sends them on
 * unchanged.
 */
package push.nocket;

import java.util.Arrays;

import app.protocol.InboundMessage;
import app.protocol.OutboundMessage;
import util.CompressUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageInfo {
    public static final int UNICAST_TTL = 60;

    private long id;
    private byte type;
    private long jobId;
    private String tag;
    private String title;
    private String content;
    private long createTs;
    private long expireTs;
    /**
     * Set only by readInput when the compression flag is true. While it is set, writeOutput sends
     * these bytes rather than content. Being transient keeps it out of Java serialization.
     */
    private transient byte[] compressedContent;

    public MessageInfo() {
    }

    /**
     * jobId stays 0 and compressedContent stays null, so writeOutput sends content as plain UTF-8.
     */
    public MessageInfo(long id, byte type, String tag, String title, String content, long createTime, long expireTime) {
        this.id = id;
        this.type = type;
        this.tag = tag;
        this.title = title;
        this.content = content;
        this.createTs = createTime;
        this.expireTs = expireTime;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getJobId() {
        return jobId;
    }

    /**
     * Returns this so calls can be chained, unlike the other setters.
     */
    public MessageInfo setJobId(long jobId) {
        this.jobId = jobId;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getExpireTs() {
        return expireTs;
    }

    public void setExpireTs(long expireTs) {
        this.expireTs = expireTs;
    }

    public long getCreateTs() {
        return createTs;
    }

    public void setCreateTs(long createTs) {
        this.createTs = createTs;
    }

    public String getTag() {
        return tag;
    }

    public byte getType() {
        return type;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setType(byte type) {
        this.type = type;
    }

    /**
     * Each tag check dereferences tag, so a MessageInfo from the no-argument constructor throws
     * NullPointerException here until a tag is set.
     */
    public boolean isMulticast() {
        return tag.isEmpty() == false && tag.equals(NocketConstants.TAG_BROADCAST) == false;
    }

    public boolean isBroadcast() {
        return tag.equals(NocketConstants.TAG_BROADCAST);
    }

    public boolean isUnicast() {
        return tag.isEmpty();
    }

    /**
     * content is rebuilt from the bytes, and compressedContent is kept afterwards.
     */
    public void decompress() {
        this.content = CompressUtil.decompress(compressedContent);
    }

    public void readInput(InboundMessage input) {
        this.id = input.readLong();
        this.type = input.readByte();
        this.jobId = input.readLong();
        this.tag = input.readStr();
        this.title = input.readStr();
        // The flag says whether the next byte block is compressed or plain UTF-8 text.
        boolean shrinked = input.readBool();
        if (shrinked) {
            this.compressedContent = input.readBytes();
            decompress();
        } else {
            this.content = new String(input.readBytes(), NocketConstants.UTF8);
        }
        this.createTs = input.readLong();
        this.expireTs = input.readLong();
    }

    /**
     * Missing keys fall back to the opt defaults: 0 for numbers and empty text for strings, so a
     * message without "tag" counts as unicast. The int type is cast to byte and wraps, so 300
     * becomes 44. compressedContent is left as it was.
     */
    public void fromJson(JSONObject js) {
        this.id = js.optLong("id");
        this.type = (byte) js.optInt("type");
        this.jobId = js.optLong("job_id");
        this.tag = js.optString("tag");
        this.title = js.optString("title");
        this.content = js.optString("content");
        this.createTs = js.optLong("create_ts");
        this.expireTs = js.optLong("expire_ts");
    }

    /**
     * The compression flag follows the source of the content: true with the stored compressed
     * bytes, or false with content encoded as UTF-8. In the false case a null content throws
     * NullPointerException.
     */
    public void writeOutput(OutboundMessage output) {
        output.writeLong(this.id);
        output.writeByte(this.type);
        output.writeLong(this.jobId);
        output.writeStr(this.tag);
        output.writeStr(this.title);
        if (compressedContent != null) {
            output.writeBool(true);
            output.writeBytes(compressedContent);
        } else {
            output.writeBool(false);
            output.writeBytes(content.getBytes(NocketConstants.UTF8));
        }
        output.writeLong(this.createTs);
        output.writeLong(this.expireTs);
    }

    /**
     * Uses the same keys as fromJson, so the two round-trip; only the decoded content goes in,
     * never the compressed bytes. On JSONException the fields put so far are still returned.
     */
    public JSONObject asJson() {
        JSONObject js = new JSONObject();
        try {
            js.put("id", this.id);
            js.put("type", this.type);
            js.put("job_id", this.jobId);
            js.put("tag", this.tag);
            js.put("title", this.title);
            js.put("content", this.content);
            js.put("create_ts", this.createTs);
            js.put("expire_ts", this.expireTs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return js;
    }

    @Override
    public String toString() {
        return "MessageInfo{" +
                "id=" + id +
                ", type=" + type +
                ", jobId=" + jobId +
                ", tag='" + tag + '\'' +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", createTs=" + createTs +
                ", expireTs=" + expireTs +
                ", compressedContent=" + Arrays.toString(compressedContent) +
                '}';
    }
}
