package com.torbedor.iReader.idea.bean;

import java.util.ArrayList;

/**
 * One page of a paragraph's server ideas and how many the paragraph has in all.
 */
public class IdeaParagraphBody {

    private int total;
    private ArrayList<TopicIdea> ideas;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public ArrayList<TopicIdea> getIdeaBeanList() {
        return ideas;
    }

    public void setServerIdeaData(ArrayList<TopicIdea> ideas) {
        this.ideas = ideas;
    }
}
