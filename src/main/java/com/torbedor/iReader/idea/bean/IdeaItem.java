/*
 * Abstract base for a displayed note. It keeps public social fields (topic, circle, level, likes,
 * liked flag, VIP flag) and leaves identity, text, type, position, privacy and author lookups to
 * subclasses, which decide how each value is derived.
 */
package com.torbedor.iReader.idea.bean;

import android.text.Spanned;


/**
 * 笔记展示基本信息
 * 
 */
public abstract class IdeaItem {

	public boolean    isAuthor;// 是本书作者
	public String topic_id;
	public String circle_id;
	public int level;//LV等级
	public int likeNum;
	public boolean liked;
	public boolean is_vip;

	public IdeaItem() {
	}

	public String getTopicId() {
		return topic_id;
	}

	public String getCycleId() {
		return circle_id;
	}

	/**
	 * Subclasses report whether the note belongs to another user; LocalIdeaBean always answers
	 * false.
	 */
	public abstract boolean isOrthersIdea();

	public abstract boolean isPercent();

    /**
     * 获取分组ID
     */
	public abstract double getGroupId();

	public abstract String getUnique();

	public abstract String getRemark();

	public abstract Spanned getRemarkFormat();

	public abstract String getSummary();

	public abstract int getIdeaType();

	public abstract boolean isPrivate();

	public abstract int getFloor();

	public abstract long getIdeaTime();

	public abstract String getNickName();

	public abstract String getId();

	public abstract String getUserId();

	public abstract String getUserIcon();

	public abstract String getUserAvatarUrl();
}
