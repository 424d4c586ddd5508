/*
 * Converts the handwriting note model to and from org.json trees: resource tables, note metadata,
 * pages with their drawn layer and inserted pictures or text boxes, background tables, and themes.
 * Most model types have a writer and a reader that use the same key names, so a field renamed in
 * one must be renamed in the other. Pages nest picture objects, so page2Json and json2Page
 * delegate each picture to picInfo2Json and json2PicInfo. The methods are static and share no
 * state, and every method except parseTheme returns null when handed null.
 */
package com.torbedor.iReader.handwrite.engine;

import android.text.TextUtils;

import com.torbedor.iReader.tools.FILE;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import theme.Theme;
import theme.Theme.PageBackground;

public class NoteJsonCodec
{
    /**
     * Holds no fields, so an instance adds nothing over calling the static methods directly.
     */
    public NoteJsonCodec()
    {
        
    }
    
    /**
     * Reads an array of {name, md5, ref} objects into a map keyed by md5, the inverse of
     * resourceTable2Json.
     */
    public static Map<String, NoteData.ResourceInfo> json2ResourceTable(JSONArray jsonArray)
        throws JSONException
    {
        Map<String, NoteData.ResourceInfo> imageMap = null;
        if (jsonArray != null)
        {
            imageMap = new HashMap<String, NoteData.ResourceInfo>();
            int j = jsonArray.length();
            // A missing name, md5 or ref in any element makes getString or getInt throw
            // JSONException, and the partly built map is dropped.
            for (int i = 0; i < j; i++)
            {
                JSONObject jObj = jsonArray.getJSONObject(i);
                
                NoteData.ResourceInfo resInfo = new NoteData.ResourceInfo();
                
                resInfo.name = jObj.getString("name");
                resInfo.md5 = jObj.getString("md5");
                resInfo.ref = jObj.getInt("ref");
                // Keying by md5 means two entries with the same md5 collapse into one, and the
                // later array element wins.
                imageMap.put(resInfo.md5, resInfo);
            }
        }
        return imageMap;
    }
    
    /**
     * Only the map values are written, not the keys. json2ResourceTable rebuilds the keys from
     * each entry's md5 field, so a key that differs from its entry's md5 does not survive a round
     * trip.
     */
    public static JSONArray resourceTable2Json(Map<String, NoteData.ResourceInfo> resTable)
        throws JSONException
    {
        JSONArray array = null;
        if (resTable != null)
        {
            Collection<NoteData.ResourceInfo> res = resTable.values();
            array = new JSONArray();
            // Array order follows the map's own iteration order. For a HashMap that order is not
            // the insertion order.
            for (NoteData.ResourceInfo resInfo : res)
            {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", resInfo.name);
                jsonObject.put("md5", resInfo.md5);
                jsonObject.put("ref", resInfo.ref);
                array.put(jsonObject);
            }
        }
        return array;
    }
    
    /**
     * The six scalar fields are always written, and json2Meta requires all six back.
     */
    public static JSONObject meta2Json(NoteData.MetaInfo metaInfo)
        throws JSONException
    {
        JSONObject jsonObject = null;
        if (metaInfo != null)
        {
            jsonObject = new JSONObject();
            
            jsonObject.put("version", metaInfo.version);
            
            jsonObject.put("id", metaInfo.id);
            
            jsonObject.put("author", metaInfo.author);
            
            jsonObject.put("creTime", metaInfo.creTime);
            
            jsonObject.put("lmTime", metaInfo.lmTime);
            
            jsonObject.put("creator", metaInfo.creator);
            
            // res, bg and theme are left out when null, which matches the has() checks in
            // json2Meta.
            if (metaInfo.res != null)
            {
                jsonObject.put("res", metaInfo.res);
            }
            
            if (metaInfo.bg != null)
            {
                jsonObject.put("bg", metaInfo.bg);
            }
            
            if (metaInfo.theme != null)
            {
                jsonObject.put("theme", metaInfo.theme);
            }
            
            List<String> pages = metaInfo.pages;
            // An empty page list writes no "page" key at all. Reading it back leaves pages
            // unassigned rather than producing an empty list.
            if (pages != null && pages.size() > 0)
            {
                JSONArray jsonArray = new JSONArray();
                for (String str : pages)
                {
                    jsonArray.put(str);
                }
                jsonObject.put("page", jsonArray);
            }
        }
        return jsonObject;
    }
    
    public static NoteData.MetaInfo json2Meta(JSONObject jsonObject)
        throws JSONException
    {
        NoteData.MetaInfo metaInfo = null;
        
        if (jsonObject != null)
        {
            metaInfo = new NoteData.MetaInfo();
            
            // Each of these six required reads throws JSONException if its key is absent.
            metaInfo.version = jsonObject.getInt("version");
            
            metaInfo.id = jsonObject.getString("id");
            
            metaInfo.author = jsonObject.getString("author");
            
            metaInfo.creTime = jsonObject.getLong("creTime");
            
            metaInfo.lmTime = jsonObject.getLong("lmTime");
            
            metaInfo.creator = jsonObject.getString("creator");
            
            if (jsonObject.has("res"))
            {
                metaInfo.res = jsonObject.getString("res");
            }
            
            if (jsonObject.has("bg"))
            {
                metaInfo.bg = jsonObject.getString("bg");
            }
            
            if (jsonObject.has("theme"))
            {
                metaInfo.theme = jsonObject.getString("theme");
            }
            
            // optJSONArray yields null for a missing or non-array "page" value, which the zero
            // count below turns into a skipped loop.
            JSONArray jsonArr = jsonObject.optJSONArray("page");
            int pageCount = jsonArr == null ? 0 : jsonArr.length();
            
            if (pageCount > 0)
            {
                List<String> pages = new ArrayList<String>();
                for (int i = 0; i < pageCount; i++)
                {
                    pages.add(jsonArr.getString(i));
                }
                metaInfo.pages = pages;
            }
        }
        return metaInfo;
    }
    
    /**
     * Writes one picture's bounds, orientation values and resource link, plus an optional nested
     * text-box object. The short key names here (name, textSize, lineSpe, lineHei, pdLeft and so
     * on) are exactly the ones json2PicInfo reads.
     */
    public static JSONObject picInfo2Json(NotePage.PicInfo picInfo)
        throws JSONException
    {
        JSONObject obj = null;
        if (picInfo != null)
        {
            obj = new JSONObject();
            obj.put("id", picInfo.id);
            obj.put("md5", picInfo.md5);
            obj.put("left", picInfo.left);
            obj.put("top", picInfo.top);
            obj.put("right", picInfo.right);
            obj.put("bottom", picInfo.bottom);
            obj.put("name", picInfo.resName);
            
            obj.put("picOri", picInfo.picOri);
            obj.put("coordOri", picInfo.coordOri);
            
            // With no textInfo the "textInfo" key is omitted, and json2PicInfo then leaves its
            // textInfo unset.
            if (picInfo.textInfo != null)
            {
                NotePage.TextInfo textInfo = picInfo.textInfo;
                JSONObject txtJObj = new JSONObject();
                txtJObj.put("text", textInfo.text);
                txtJObj.put("color", textInfo.color);
                txtJObj.put("textSize", textInfo.fontSize);
                txtJObj.put("lineSpe", textInfo.lineSpacing);
                txtJObj.put("lineSpeExtra", textInfo.lineSpacingExtra);
                txtJObj.put("lineHei", textInfo.lineHeight);
                txtJObj.put("gravity", textInfo.gravity);
                txtJObj.put("pdLeft", textInfo.paddingLeft);
                txtJObj.put("pdRight", textInfo.paddingRight);
                txtJObj.put("pdTop", textInfo.paddingTop);
                txtJObj.put("pdBottom", textInfo.paddingBottom);
                obj.put("textInfo", txtJObj);
            }
        }
        return obj;
    }
    
    /**
     * Every top-level picture field is required. Only the nested text box is optional, checked
     * with has().
     */
    public static NotePage.PicInfo json2PicInfo(JSONObject jObj)
        throws JSONException
    {
        NotePage.PicInfo picInfo = null;
        if (jObj != null)
        {
            picInfo = new NotePage.PicInfo();
            picInfo.id = jObj.getInt("id");
            picInfo.md5 = jObj.getString("md5");
            picInfo.left = jObj.getInt("left");
            picInfo.top = jObj.getInt("top");
            picInfo.right = jObj.getInt("right");
            picInfo.bottom = jObj.getInt("bottom");
            picInfo.resName = jObj.getString("name");
            
            picInfo.picOri = jObj.getInt("picOri");
            picInfo.coordOri = jObj.getInt("coordOri");
            
            if (jObj.has("textInfo"))
            {
                JSONObject textJObj = jObj.getJSONObject("textInfo");
                
                NotePage.TextInfo textInfo = new NotePage.TextInfo();
                textInfo.text = textJObj.getString("text");
                textInfo.color = textJObj.getInt("color");
                // The float fields are read with getDouble and narrowed to float, because
                // JSONObject offers no float getter. A stored 14.5 comes back as 14.5f.
                textInfo.fontSize = (float)textJObj.getDouble("textSize");
                textInfo.lineSpacing = (float)textJObj.getDouble("lineSpe");
                textInfo.lineSpacingExtra = (float)textJObj.getDouble("lineSpeExtra");
                textInfo.lineHeight = (float)textJObj.getDouble("lineHei");
                textInfo.gravity = textJObj.getInt("gravity");
                textInfo.paddingLeft = textJObj.getInt("pdLeft");
                textInfo.paddingRight = textJObj.getInt("pdRight");
                textInfo.paddingTop = textJObj.getInt("pdTop");
                textInfo.paddingBottom = textJObj.getInt("pdBottom");
                picInfo.textInfo = textInfo;
            }
        }
        return picInfo;
    }
    
    /**
     * Writes the page size and creation time, then the drawn layer under "drawImg" and the
     * inserted pictures under "pics".
     */
    public static JSONObject page2Json(NotePage page)
        throws JSONException
    {
        JSONObject jObj = null;
        if (page != null)
        {
            jObj = new JSONObject();
            
            jObj.put("wid", page.getWidth());
            jObj.put("hei", page.getHeight());
            jObj.put("creTime", page.getCreateTime());
            
            // The drawn layer goes through picInfo2Json like any inserted picture, so it uses the
            // same key set.
            if (page.getContent() != null)
            {
                jObj.put("drawImg", picInfo2Json(page.getContent()));
            }
            
            List<NotePage.PicInfo> pics = page.getInsertedPics();
            // An empty or null picture list writes no "pics" key.
            if (pics != null && pics.size() > 0)
            {
                JSONArray jArr = new JSONArray();
                for (NotePage.PicInfo picInfo : pics)
                {
                    JSONObject picJObj = picInfo2Json(picInfo);
                    // picInfo2Json returns null only for a null entry, so this check keeps null
                    // list elements out of the array.
                    if (picInfo != null)
                    {
                        jArr.put(picJObj);
                    }
                }
                jObj.put("pics", jArr);
            }
        }
        return jObj;
    }
    
    public static NotePage json2Page(JSONObject jObj)
        throws JSONException
    {
        NotePage page = null;
        
        if (jObj != null)
        {
            page = new NotePage();
            
            // Width and height are required, but a missing "creTime" reads as 0 through optLong.
            page.setWidth(jObj.getInt("wid"));
            page.setHeight(jObj.getInt("hei"));
            page.setCreateTime(jObj.optLong("creTime"));
            
            if (jObj.has("drawImg"))
            {
                JSONObject drawImgJObj = jObj.getJSONObject("drawImg");
                page.setContent(json2PicInfo(drawImgJObj));
            }
            
            if (jObj.has("pics"))
            {
                JSONArray picsJArr = jObj.getJSONArray("pics");
                int j = picsJArr.length();
                // Pictures are added in array order, so page2Json followed by json2Page keeps
                // their order.
                for (int i = 0; i < j; i++)
                {
                    JSONObject picJObj = picsJArr.getJSONObject(i);
                    NotePage.PicInfo picInfo = json2PicInfo(picJObj);
                    // json2PicInfo returns null only for a null object. A malformed element throws
                    // instead of being skipped.
                    if (picInfo != null)
                    {
                        page.addInserted(picInfo);
                    }
                }
            }
        }
        return page;
    }
    
    /**
     * Reads a background table. A missing "bgColor" becomes -1, and each string pair under "bgImg"
     * is added through BgTable.put.
     */
    public static NoteData.BgTable json2BgTable(JSONObject jObj)
        throws JSONException
    {
        NoteData.BgTable table = null;
        
        if (jObj != null)
        {
            table = new NoteData.BgTable();
            
            table.bgColor = jObj.optInt("bgColor", -1);
            
            JSONObject object = jObj.optJSONObject("bgImg");
            
            if (object != null)
            {
                // Iterates the keys of the nested "bgImg" object. For
                // {"bgColor":5,"bgImg":{"p":"a.png"}} the table gets bgColor 5 and put("p",
                // "a.png").
                Iterator<String> iterator = object.keys();
                if (iterator != null)
                {
                    while (iterator.hasNext())
                    {
                        String key = iterator.next();
                        // getString turns a non-string value into its text form. A JSON null value
                        // throws instead.
                        String value = object.getString(key);
                        table.put(key, value);
                    }
                }
                
            }
        }
        return table;
    }
    
    /**
     * bgColor is always written, while the image map is written only when it has entries, so an
     * empty map reads back with no put calls.
     */
    public static JSONObject bgTable2Json(NoteData.BgTable table)
        throws JSONException
    {
        JSONObject jsonObj = null;
        if (table != null)
        {
            jsonObj = new JSONObject();
            jsonObj.put("bgColor", table.bgColor);
            if (table.bgImg != null && !table.bgImg.isEmpty())
            {
                JSONObject jObj = new JSONObject();
                for (Map.Entry<String, String> entry : table.bgImg.entrySet())
                {
                    jObj.put(entry.getKey(), entry.getValue());
                }
                jsonObj.put("bgImg", jObj);
            }
        }
        return jsonObj;
    }
    
    //生成Theme实例对象
    public static Theme parseTheme(String path)
        throws Exception
    {
        String content = FILE.read(path);
        JSONObject jObj = new JSONObject(content);
        
        Theme info = new Theme();
        // id, name, type, pageCount, changeTheme and changePage are required. category and color
        // fall back to an empty string through optString.
        info.mId = jObj.getString("id");
        info.mCategory = jObj.optString("category");
        info.mName = jObj.getString("name");
        info.mType = jObj.getInt("type");
        info.mColor = jObj.optString("color");
        info.mPageCount = jObj.getInt("pageCount");
        info.mChangeTheme = jObj.getBoolean("changeTheme");
        info.mChangePage = jObj.getBoolean("changePage");
        JSONArray jArr = jObj.optJSONArray("pageBg");
        // Without a non-empty "pageBg" array, mBgList is not assigned here.
        if (jArr != null && jArr.length() > 0)
        {
            int j = jArr.length();
            List<PageBackground> bgList = new ArrayList<PageBackground>(jArr.length());
            for (int i = 0; i < j; i++)
            {
                JSONObject itemObj = jArr.getJSONObject(i);
                PageBackground bg = new PageBackground();
                bg.mPortrait = itemObj.optString("portrait");
                bg.mLandscape = itemObj.optString("landscape");
                // pageNum is required and kept as a string. portrait and landscape are optional
                // and default to an empty string.
                bg.mPageNum = itemObj.getString("pageNum");
                bgList.add(bg);
            }
            info.mBgList = bgList;
        }
        // parsePageNum runs last, after every field and the background list have been filled in
        // from the file.
        info.parsePageNum();
        return info;
    }
    
    /**
     * Writes a theme in the layout parseTheme reads. The exception is the input: parseTheme takes
     * a file path, while this method returns the object without writing any file.
     */
    public static JSONObject theme2Json(Theme theme)
        throws JSONException
    {
        JSONObject jObj = null;
        if (theme != null)
        {
            jObj = new JSONObject();
            
            jObj.put("id", theme.mId);
            jObj.put("category", theme.mCategory);
            jObj.put("name", theme.mName);
            jObj.put("type", theme.mType);
            // An empty or null color is left out. On reading, a missing key comes back as an empty
            // string through optString.
            if (!TextUtils.isEmpty(theme.mColor))
            {
                jObj.put("color", theme.mColor);
            }
            jObj.put("pageCount", theme.mPageCount);
            jObj.put("changeTheme", theme.mChangeTheme);
            jObj.put("changePage", theme.mChangePage);
            // The "pageBg" array is written only when the list has entries, matching parseTheme's
            // check for a non-empty array.
            if (theme.mBgList != null && (!theme.mBgList.isEmpty()))
            {
                JSONArray jArr = new JSONArray();
                int j = theme.mBgList.size();
                for (int i = 0; i < j; i++)
                {
                    PageBackground bg = theme.mBgList.get(i);
                    JSONObject bgObj = new JSONObject();
                    bgObj.put("portrait", bg.mPortrait);
                    bgObj.put("landscape", bg.mLandscape);
                    bgObj.put("pageNum", bg.mPageNum);
                    // put(i, bgObj) writes each background at its list index, so the array order
                    // matches mBgList.
                    jArr.put(i, bgObj);
                }
                jObj.put("pageBg", jArr);
            }
        }
        
        return jObj;
    }
}
