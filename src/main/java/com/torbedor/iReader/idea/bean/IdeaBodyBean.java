package com.torbedor.iReader.idea.bean;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A chapter's server ideas by percent group, and how many the chapter has in all.
 */
public class IdeaBodyBean {

    private int total;
    private HashMap<Double, ArrayList<TopicIdea>> ideas;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public HashMap<Double, ArrayList<TopicIdea>> getIdeaBeanList() {
        return ideas;
    }

    public void setServerIdeaData(HashMap<Double, ArrayList<TopicIdea>> ideas) {
        this.ideas = ideas;
    }
}
