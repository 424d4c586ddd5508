/*
 * Parses one topic reply from a server JSON object into an idea bean, and keeps its display extras
 * (avatar frame, like state, author and VIP flags, level) in a nested IdeaExtInfo. json2Bean fills
 * the bean's own and inherited fields, then copies the like, author, VIP and level values into
 * mIdeaExtInfo. IdeaExtInfo.toJsonString writes those extras to one JSON string and
 * readAvatarFramUrlFromDB reads the same keys back, so the two form a round trip for storage. The
 * overridden getters return either fixed values or the parsed fields.
 */
package com.torbedor.iReader.idea.bean;

import android.text.Spanned;
import android.text.TextUtils;


import org.json.JSONException;
import org.json.JSONObject;

public class TopicIdea extends IdeaItem {
   public String avatar;
   public int book_id;
   public int chapter_id;
   public String content;
   public int floor;
   public double group_id;
   public boolean isPercent;
   public String nickname;
   public Spanned remarkFormat;
   public String uniqueCheck;
   public String user_id;
   /**
    * Created with each bean; as an inner class it needs this enclosing instance and cannot be
    * built on its own.
    */
   public IdeaExtInfo mIdeaExtInfo = new IdeaExtInfo();

   public TopicIdea() {
   }

   @Override
   public boolean isOrthersIdea() {
      return true;
   }

   @Override
   public boolean isPrivate() {
      return false;
   }

   @Override
   public String getId() {
      return this.topic_id;
   }

   @Override
   public int getIdeaType() {
      return 0;
   }

   /**
    * Throws JSONException only when str is not a valid JSON object; missing keys fall back to
    * org.json defaults, an empty string for optString and 0 for optInt, so an absent like_num
    * gives 0.
    */
   public static TopicIdea json2Bean(String str) throws JSONException {
      JSONObject jsonObj = new JSONObject(str);
      TopicIdea idea = new TopicIdea();
      boolean isVip = false;

      idea.topic_id = jsonObj.optString("topic_id");
      idea.content = jsonObj.optString("content");
      idea.nickname = jsonObj.optString("nick_name");
      idea.user_id = jsonObj.optString("user");
      idea.circle_id = jsonObj.optString("circle_id");
      idea.uniqueCheck = jsonObj.optString("uniq_check");
      idea.avatar = jsonObj.optString("avatar");
      idea.floor = jsonObj.optInt("floor");
      idea.likeNum = jsonObj.optInt("like_num");
      // Only the integer 1 counts as true; 0, any other number or a missing key gives false.
      idea.liked = jsonObj.optInt("liked") == 1;
      idea.isAuthor = jsonObj.optInt("is_author") == 1;
      JSONObject frameJson = jsonObj.optJSONObject("avatarFrame");
      if(frameJson != null) {
         idea.mIdeaExtInfo.mAvatarFrameUrl = frameJson.optString("icon");
      }

      // Without user_info, is_vip and level are left as the inherited fields already hold them.
      JSONObject userInfoJson = jsonObj.optJSONObject("user_info");
      if(userInfoJson != null) {
         if(userInfoJson.optInt("is_vip") == 1) {
            isVip = true;
         }

         idea.is_vip = isVip;
         idea.level = userInfoJson.optInt("level");
      }

      // The copies run after all parsing so the extras mirror the final values, including the VIP
      // flag and level taken from user_info.
      idea.mIdeaExtInfo.liked = idea.liked;
      idea.mIdeaExtInfo.likeNum = idea.likeNum;
      idea.mIdeaExtInfo.isAuthor = idea.isAuthor;
      idea.mIdeaExtInfo.is_vip = idea.is_vip;
      idea.mIdeaExtInfo.level = idea.level;
      return idea;
   }

   @Override
   public boolean isPercent() {
      return false;
   }

   @Override
   public long getIdeaTime() {
      return 0L;
   }

   @Override
   public String getNickName() {
      return this.nickname;
   }

   @Override
   public String getUserId() {
      return this.user_id;
   }

   @Override
   public String getUnique() {
      return this.uniqueCheck;
   }

   @Override
   public String getRemark() {
      return this.content;
   }

   @Override
   public Spanned getRemarkFormat() {
      return this.remarkFormat;
   }

   @Override
   public String getSummary() {
      return "";
   }

   @Override
   public String getUserIcon() {
      return this.avatar;
   }

   /**
    * Returns the avatar frame URL from the extras, while getUserIcon returns the plain avatar.
    */
   @Override
   public String getUserAvatarUrl() {
      return this.mIdeaExtInfo.mAvatarFrameUrl;
   }

   @Override
   public int getFloor() {
      return this.floor;
   }

   @Override
   public double getGroupId() {
      return this.group_id;
   }

   public class IdeaExtInfo {
      public static final String AVATA_RFRAME_URL_DB = "avatarFrameUrl";
      public String mAvatarFrameUrl = "";
      public int likeNum;
      public boolean liked;
      public boolean isAuthor;
      public boolean is_vip;
      public int level;

      public IdeaExtInfo() {
      }

      /**
       * Keys here must match those read in readAvatarFramUrlFromDB; returns an empty string if
       * building the JSON fails.
       */
      public String toJsonString() {
         JSONObject jsonObj = new JSONObject();
         String strJson = "";

         try {
            jsonObj.put("avatarFrameUrl", this.mAvatarFrameUrl);
            jsonObj.put("like_num", this.likeNum);
            jsonObj.put("liked", this.liked);
            jsonObj.put("is_author", this.isAuthor);
            jsonObj.put("is_vip", this.is_vip);
            jsonObj.put("level", this.level);
            strJson = jsonObj.toString();
         } catch (JSONException e) {
            e.printStackTrace();
         }

         return strJson;
      }

      /**
       * Stores the values in the enclosing TopicIdea's mIdeaExtInfo.
       */
      public void readAvatarFramUrlFromDB(String avatarFramUrlJson) {
         // Null or empty input clears the frame URL, like flag, author flag and like count; is_vip
         // and level keep their current values.
         if(TextUtils.isEmpty(avatarFramUrlJson)) {
            TopicIdea.this.mIdeaExtInfo.mAvatarFrameUrl = "";
            TopicIdea.this.mIdeaExtInfo.liked = false;
            TopicIdea.this.mIdeaExtInfo.isAuthor = false;
            TopicIdea.this.mIdeaExtInfo.likeNum = 0;
         } else {
            try {
               JSONObject jsonObj = new JSONObject(avatarFramUrlJson);
               TopicIdea.this.mIdeaExtInfo.mAvatarFrameUrl = jsonObj.optString("avatarFrameUrl", "");
               TopicIdea.this.mIdeaExtInfo.liked = jsonObj.optBoolean("liked");
               TopicIdea.this.mIdeaExtInfo.isAuthor = jsonObj.optBoolean("is_author");
               TopicIdea.this.mIdeaExtInfo.likeNum = jsonObj.optInt("like_num");
               TopicIdea.this.mIdeaExtInfo.is_vip = jsonObj.optBoolean("is_vip");
               TopicIdea.this.mIdeaExtInfo.level = jsonObj.optInt("level");
            } catch (JSONException e) {
               TopicIdea.this.mIdeaExtInfo.mAvatarFrameUrl = "";
               e.printStackTrace();
            }
         }

      }
   }
}
