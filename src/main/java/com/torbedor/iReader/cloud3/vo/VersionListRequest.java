/*
 * Serializes the request that asks the server for note sync versions of one book. The outer object
 * carries the user, the user type and a "versionlist" object built from BookVersionInfo.
 * BookVersionInfo holds the book id, three digest strings and three lists of NoteVersionItem, each
 * a unique key plus a time: one list for highlights, one for scale notes and one for bookmarks.
 */
package com.torbedor.iReader.cloud3.vo;


import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.torbedor.iReader.idea.bean.JSONSerializable;

/**
 * 获取笔记同步版本 请求
 */
public class VersionListRequest implements JSONSerializable {

    public String mUser;

    public String mUserType;

    public BookVersionInfo mNoteVersion;

    public VersionListRequest() {
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jo = new JSONObject();

        try {
            jo.put("usr", mUser);
            jo.put("rgt", mUserType);
            // A missing BookVersionInfo still sends "versionlist" as an empty object.
            jo.put("versionlist", mNoteVersion == null ? new JSONObject() : mNoteVersion.getJSONObject());
        } catch (Exception e) {
        }

        return jo;
    }

    public static class BookVersionInfo implements JSONSerializable {
        public String mBookId;

        public String mNoteMd5;

        public String mScaleNoteMd5;

        public String mMarkMd5;

        /**
         * Lists start empty, so unless they are replaced with null they serialize as empty arrays.
         */
        public ArrayList<NoteVersionItem> mNoteVersions = new ArrayList<NoteVersionItem>();

        public ArrayList<NoteVersionItem> mScaleNoteVersions = new ArrayList<NoteVersionItem>();

        public ArrayList<NoteVersionItem> mMarkVersions = new ArrayList<NoteVersionItem>();

        public BookVersionInfo() {
        }

        @Override
        public JSONObject getJSONObject() throws JSONException {
            JSONObject jo = new JSONObject();

            // Null string fields and null lists are omitted because org.json's put drops a key
            // whose value is null; exceptions from array2Json or a NoteVersionItem stop at this
            // catch.
            try {
                jo.put("bookid", mBookId);
                jo.put("booknotesmd5", mNoteMd5);
                jo.put("bookScaleNotesMd5", mScaleNoteMd5);
                jo.put("bookmarksmd5", mMarkMd5);
                jo.put("booknotesVerList", array2Json(mNoteVersions));
                jo.put("bookScaleNotesVerList", array2Json(mScaleNoteVersions));
                jo.put("bookmarksVerList", array2Json(mMarkVersions));
            } catch (Exception e) {
            }
            return jo;
        }

        /**
         * Returns null rather than an empty array for a null list, which makes the caller leave
         * that key out.
         */
        public JSONArray array2Json(ArrayList<NoteVersionItem> noteVersionItems) throws JSONException {
            if (noteVersionItems == null) {
                return null;
            }
            JSONArray ja = new JSONArray();
            for (int i = 0; i < noteVersionItems.size(); i++) {
                ja.put(i, noteVersionItems.get(i).getJSONObject());
            }
            return ja;
        }

    }

    public static class NoteVersionItem implements JSONSerializable {
        public String uniquecheck;

        public long marktime;

        public NoteVersionItem() {
        }

        @Override
        public JSONObject getJSONObject() throws JSONException {
            JSONObject jo = new JSONObject();
            // Unlike the outer builders, this method lets JSONException propagate to its caller.
            jo.put("uniquecheck", uniquecheck);
            jo.put("marktime", marktime);
            return jo;
        }
    }

}
