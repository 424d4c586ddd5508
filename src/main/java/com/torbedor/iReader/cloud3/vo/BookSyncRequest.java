/*
 * Builds the JSON body for a book sync upload. The outer object carries the account's user name
 * and type plus a "books" array, and each BookSyncData adds one entry with a book's base record
 * and its bookmarks, highlights, percent-position ideas and deletion keys. Callers create a
 * BookSyncData per book, attach lists through its setters, wrap the data with setBook or setBooks,
 * then call getJSONObject. Lists are held by reference, so changes made to them before
 * serialization show up in the output.
 */
package com.torbedor.iReader.cloud3.vo;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.idea.bean.JSONSerializable;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;

import app.cloud.sync.CloudHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 书籍同步请求
 */
public class BookSyncRequest implements JSONSerializable {

    /**
     * Null until setBook or setBooks runs; while it is null the "books" key is left out, whereas
     * an empty list yields an empty array.
     */
    private ArrayList<BookSyncData> books;

    public BookSyncRequest() {
    }

    public void setBook(BookSyncData book) {
        // Replaces any list set earlier instead of appending, so a second call leaves only the
        // latest book.
        books = new ArrayList<BookSyncData>();
        books.add(book);
    }

    public void setBooks(ArrayList<BookSyncData> b) {
        books = b;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jo = new JSONObject();

        // Any exception ends the filling early, and the object is returned with whatever keys were
        // already put.
        try {
            jo.put("usr", Account.getInstance().getUserName());
            jo.put("rgt", Account.getInstance().getUserType());
            if (books != null) {
                JSONArray ja = new JSONArray();
                for (int i = 0; i < books.size(); i++) {
                    ja.put(i, books.get(i).getJSONObject());
                }
                jo.put("books", ja);
            }
        } catch (Exception e) {
        }
        return jo;
    }

    public static class BookSyncData implements JSONSerializable {
        /**
         * When null, the "bookbase" object is omitted, yet the other arrays are still written.
         */
        private BookItem bookItem;
        private ArrayList<BookHighLight> highLights;
        private ArrayList<BookMark> marks;
        private ArrayList<PercentIdeaBean> scaleNotes;
        private ArrayList<String> deleteList;

        public BookSyncData(BookItem b) {
            bookItem = b;
        }

        public void setNote(BookHighLight h) {
            // Like setBook, each single-item setter discards any list set before it.
            highLights = new ArrayList<BookHighLight>();
            highLights.add(h);
        }

        public void setNotes(ArrayList<BookHighLight> h) {
            this.highLights = h;
        }

        public void setBookMark(BookMark bookMark) {
            marks = new ArrayList<BookMark>();
            marks.add(bookMark);
        }

        public void setBookMarks(ArrayList<BookMark> m) {
            marks = m;
        }

        public void setScaleNote(PercentIdeaBean scaleNote) {
            scaleNotes = new ArrayList<PercentIdeaBean>();
            scaleNotes.add(scaleNote);
        }

        public void setScaleNotes(ArrayList<PercentIdeaBean> ideas) {
            scaleNotes = ideas;
        }

        public void setDeleteList(ArrayList<String> dels) {
            deleteList = dels;
        }

        @Override
        public JSONObject getJSONObject() {
            JSONObject jo = new JSONObject();

            try {
                if (bookItem != null) {
                    JSONObject bookbase = new JSONObject();
                    bookbase.put("name", bookItem.mName);
                    bookbase.put("type", bookItem.mType);
                    bookbase.put("readpostion", bookItem.mReadPosition);
                    bookbase.put("readpercent", bookItem.mReadPercent);
                    bookbase.put("bookid", CloudHelper.getFileUnique(bookItem));
                    bookbase.put("updatetime", bookItem.mReadTime);
                    // Brand and model are joined with no separator.
                    bookbase.put("deviceName", DeviceInfor.mBrand + DeviceInfor.mModelNumber);

                    // Counts come from the attached lists, 0 when a list is null, and scale notes
                    // get no count field; for example 3 marks and no highlights give marknum 3 and
                    // notenum 0.
                    bookbase.put("marknum", marks == null ? 0 : marks.size());
                    bookbase.put("notenum", highLights == null ? 0 : highLights.size());
                    jo.put("bookbase", bookbase);
                }

                // Each array is written only when its list has at least one element, so an empty
                // list and a null list both leave the key out.
                if (marks != null && marks.size() > 0) {
                    JSONArray ja = new JSONArray();

                    for (int i = 0; i < marks.size(); i++) {
                        ja.put(i, marks.get(i).getJSONObject());
                    }
                    jo.put("bookmarks", ja);
                }

                if (highLights != null && highLights.size() > 0) {
                    JSONArray ja = new JSONArray();
                    for (int i = 0; i < highLights.size(); i++) {
                        ja.put(i, highLights.get(i).getJSONObject());
                    }
                    jo.put("booknotes", ja);
                }

                if (scaleNotes != null && scaleNotes.size() > 0) {
                    JSONArray ja = new JSONArray();
                    for (int i = 0; i < scaleNotes.size(); i++) {
                        ja.put(i, scaleNotes.get(i).getJSONObject());
                    }
                    jo.put("bookScaleNotes", ja);
                }

                if (deleteList != null && deleteList.size() > 0) {
                    // Strings go in directly through the JSONArray collection constructor, while
                    // the other lists are serialized item by item.
                    JSONArray ja = new JSONArray(deleteList);
                    jo.put("delList", ja);
                }

            } catch (Exception e) {
            }

            return jo;
        }
    }

}
