package com.torbedor.iReader.message.data;

import java.io.Serializable;
import java.util.List;

/**
 * One page of the message list: its messages, the id to ask the next page from and the total.
 */
public class MsgBody implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<MsgItemData> msgList;
    private String lastId;
    private int totalCount;

    public List<MsgItemData> getMsgList() {
        return msgList;
    }

    public void setMsgList(List<MsgItemData> msgList) {
        this.msgList = msgList;
    }

    public String getLastId() {
        return lastId;
    }

    public void setLastId(String lastId) {
        this.lastId = lastId;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
