package com.torbedor.iReader.message.data;

import java.io.Serializable;
import java.util.List;

/**
 * One row of the message list: a message, a group of messages (style "msg_group") or the
 * "division" row between groups and single messages. Parsed from the server's JSON by its
 * setters.
 */
public class MsgItemData extends BaseHolderBean {

    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    private String content;
    private String icon;
    private String url;
    /** Module or group type, e.g. "community". */
    private String type;
    /** Row layout, e.g. "msg_group", "division". */
    private String style;
    /** Kind of message, e.g. "subscribe". */
    private String styleName;
    private String publishTime;
    /** 1 once read. */
    private int isRead;
    private Ext ext;
    private boolean selected;
    /** Title and content as shown, filled by MsgItemFormatter; not saved with the list. */
    private String titleFormat;
    private String contentFormat;

    /** The extra fields of the message kinds. */
    public static class Ext implements Serializable {
        private static final long serialVersionUID = 1L;

        public String avatar;
        public List<String> avatarList;
        public String nick;
        public String source;
        public boolean isAuthor;
        public String prefix;
        public String suffix;
        public String authorName;
        public String picUrl;
        public String bookName;
        public String bannerUrl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getStyleName() {
        return styleName;
    }

    public void setStyleName(String styleName) {
        this.styleName = styleName;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public Ext getExt() {
        return ext;
    }

    public void setExt(Ext ext) {
        this.ext = ext;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getTitleFormat() {
        return titleFormat;
    }

    public void setTitleFormat(String titleFormat) {
        this.titleFormat = titleFormat;
    }

    public String getContentFormat() {
        return contentFormat;
    }

    public void setContentFormat(String contentFormat) {
        this.contentFormat = contentFormat;
    }
}
