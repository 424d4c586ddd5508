/*
 * Plain data classes that fastjson fills from the chapter gift JSON reply, with each @JSONField
 * naming the JSON key for the field below it. The tree runs from the top-level code, msg and body
 * through GiftData to the gift box, which holds its authors and rank tag, and to the list of gifts
 * users have received.
 */
package app.gift;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class GiftResponse {

    @JSONField(name = "code")
    public int code;
    @JSONField(name = "msg")
    public String msg;
    @JSONField(name = "body")
    public GiftData mData;

    public static class GiftData {
    	@JSONField(name = "giftBox")
        public GiftBox mGift;
    	@JSONField(name = "receivedGift")
        public List<GiftItem> mReceivedGift;
    }

    public static class GiftBox {
    	/**
    	 * ChapGiftLoader shows a gift patch only when this is 1.
    	 */
    	@JSONField(name = "giftSwitch")
        public int giftSwitch;
    	@JSONField(name = "authorRankTag")
        public AuthorRankTag authorRankTag;
    	@JSONField(name = "sendGiftTitle")
        public String sendGiftTitle;
    	@JSONField(name = "authorInfo")
        public List<GiftAuthor> authorList;
    }

    public static class AuthorRankTag {
    	@JSONField(name = "url")
        public String url;
    	@JSONField(name = "style")
        public String style;
    	@JSONField(name = "title")
        public String title;
    	@JSONField(name = "rank")
        public int rank;
    }

    public static class GiftAuthor {
    	@JSONField(name = "authorIcon")
        public String authorIcon;
    	@JSONField(name = "authorId")
        public String authorId;
    	@JSONField(name = "authorUrl")
        public String authorUrl;
    	/**
    	 * This key is snake case while the other author keys are camel case, so it must stay as
    	 * written to match the reply.
    	 */
    	@JSONField(name = "author_name")
        public String authorName;
    }

    public static class GiftItem {
    	@JSONField(name = "image")
        public String giftImage; // 礼物图片url
    	@JSONField(name = "gift_name")
        public String giftName;
    	@JSONField(name = "user_nick")
        public String userNick;
    	@JSONField(name = "gift_id")
        public int giftId;
    	@JSONField(name = "user_name")
        public String userName;
    	@JSONField(name = "arc")
        public int trackNum; // 圆心游动轨迹编号
    	@JSONField(name = "comment_style")
        public int commentStyle; // 留言样式
    	@JSONField(name = "default_comment")
        public String defaultComment;
    }
}
