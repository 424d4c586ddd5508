/*
 * Loads a handwritten note described by a meta JSON file and renders its pages into bitmaps on one
 * low-priority background thread. The public async methods only post messages, and EngineHandler
 * runs each one while holding the engine's monitor. Because messages sent without delay run in
 * send order, an open request sets currentNote before later page-list or page-bitmap requests read
 * it. The open result goes to the callback given to setEngineCallback, while page lists and page
 * bitmaps go to the callback passed with each request. The static parseNote, parseNoteInfo and
 * pageToImage work on any NoteData without the thread, and recycle shuts the thread down.
 */
package com.torbedor.iReader.handwrite.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.tools.FILE;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import handwrite.notebitmap.NoteBitmapUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteEngine
{
    /**
     * Runs on the engine's own looper, so opening, parsing and rendering stay off the caller's
     * thread.
     */
    private class EngineHandler extends Handler
    {
        EngineHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Holding the engine's monitor here keeps the synchronized methods openNoteFile and
            // loadPage from running at the same time on another thread while a message is handled;
            // the lock is re-entrant, so calling them from here does not block.
            synchronized (NoteEngine.this)
            {
                switch (msg.what)
                {
                    case MSG_OPEN_NOTE:
                    {
                        int code = openNoteFile((String) msg.obj);
                        if (engineCallback != null)
                        {
                            // One event code is sent for RESULT_OK and another for any other
                            // result, and the raw result is passed as the second argument:
                            // RESULT_INVALID when parsing failed, RESULT_MULTI_PAGE when the meta
                            // version is above 1.
                            engineCallback.onEvent(code == RESULT_OK ? 1048579 : 1048580,
                                    code);
                        }
                    }
                    break;
                    case MSG_EXTRACT_PAGE_BITMAP:
                    {
                        Bundle param = msg.getData();
                        EngineCallback callback = (EngineCallback) msg.obj;

                        NotePage np = null;
                        // Failure event by default; it changes only when a bitmap is obtained. The
                        // callback still receives np on failure, and np may be null if the bundle
                        // carried no page.
                        int event = 1048834;
                        if (null != param)
                        {
                            np = param.getParcelable(NOTE_PAGE_KEY);
                            // The int parameter is a divisor turned into a factor: a scale of 4
                            // gives 0.25, so a page 1200 units wide renders 300 pixels wide; a
                            // missing key gives 1.0.
                            float scale = 1.0f / param.getInt(SCALE_KEY, 1);
                            // Page numbers are 1-based and must fall within 1..getPageCount();
                            // with no note open the count is 0, so every page is rejected.
                            if (np != null && np.mPageNum > 0 && np.mPageNum <= getPageCount())
                            {
                                // 是否有缩略图
                                Bitmap bmp = NoteBitmapUtils.getNotePageImageFromSD(currentNote.getBookId(),
                                        String.valueOf(np.mPageNum));
                                // An image already saved for this book and page is used first;
                                // renderPage runs only when none exists, and its result is then
                                // saved so the next request reads the saved file.
                                if (bmp == null)
                                {
                                    bmp = renderPage(np.mPageNum, scale);

                                    if (bmp != null)
                                    {
                                        // 保存缩略图到SD卡
                                        String image = NoteBitmapUtils.getNotePageImagePath(currentNote.getBookId(),
                                                String.valueOf(np.mPageNum));
                                        NoteBitmapUtils.saveBitmap(bmp, image);
                                    }

                                }

                                if (bmp != null)
                                {
                                    // The bitmap is attached as the background of the NotePage
                                    // taken from the bundle, and that same object is what the
                                    // callback receives.
                                    NotePage.PicInfo pic = new NotePage.PicInfo();
                                    pic.bitmap = bmp;
                                    np.setBackground(pic);
                                    event = 1048833;
                                }
                            }
                        }

                        if (callback != null)
                        {
                            callback.onEvent(event, np);
                        }
                    }
                    break;

                    case MSG_EXTRACT_PAGE_LIST:
                    {
                        List<NotePage> pages = new ArrayList<NotePage>();
                        int cnt = getPageCount();
                        // Pages that fail to load are skipped, so the list can be shorter than the
                        // page count and list positions need not match page numbers; each entry
                        // carries its own mPageNum.
                        for (int i = 1; i <= cnt; i++)
                        {
                            NotePage np = loadPage(i);
                            if (np != null)
                            {
                                pages.add(np);
                            }
                        }

                        EngineCallback callback = (EngineCallback) msg.obj;
                        if (callback != null)
                        {
                            callback.onEvent(1048832, pages);
                        }
                    }
                    break;

                    case MSG_RECYCLE:
                    {
                        // Clears the shared BufferPool, drops every queued request without a
                        // reply, detaches the listener, then quits the looper. Messages sent after
                        // this are not handled.
                        BufferPool.clear();
                        removeCallbacksAndMessages(null);
                        engineCallback = null;
                        // quitSafely exists from API 18; older systems fall back to quit.
                        if (Build.VERSION.SDK_INT >= 18)
                            getLooper().quitSafely();
                        else
                            getLooper().quit();
                    }
                    break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Bundle keys used to pass the page and scale divisor from extractNotePageBitmapAsync to the
     * handler.
     */
    private static final String NOTE_PAGE_KEY          = "param_note_page";
    private static final String SCALE_KEY              = "param_scale";
    private static final String THREAD_NAME            = "NoteEngineThread";
    private EngineHandler      handler;
    /**
     * Written on the engine thread by openNoteFile and read without a lock by the getters on any
     * thread, hence volatile.
     */
    private volatile NoteData  currentNote;
    private static final int   MSG_RECYCLE             = 0x1000;
    /**
     * Return codes of openNoteFile, forwarded to engineCallback; they are never used as msg.what.
     */
    private static final int   RESULT_OK               = 0x1001;
    private static final int   RESULT_INVALID          = 0x1002;
    private static final int   RESULT_MULTI_PAGE       = 0x1003;
    private static final int   MSG_RESERVED_1          = 0x1004;
    private static final int   MSG_RESERVED_2          = 0x1005;
    private static final int   MSG_RESERVED_3          = 0x1006;
    private static final int   MSG_OPEN_NOTE           = 0x1007;
    private static final int   MSG_RESERVED_4          = 0x1008;
    private static final int   MSG_RESERVED_5          = 0x1009;
    private static final int   MSG_RESERVED_6          = 0x1010;
    private static final int   MSG_RESERVED_7          = 0x1011;
    private static final int   MSG_EXTRACT_PAGE_LIST   = 0x1500;
    private static final int   MSG_EXTRACT_PAGE_BITMAP = 0x1501;
    /**
     * Receives only the open result; set from the caller's thread and set to null when the engine
     * recycles.
     */
    private EngineCallback     engineCallback;

    /**
     * Each engine starts its own thread at construction, and it keeps running until recycle quits
     * its looper.
     */
    public NoteEngine()
    {
        HandlerThread thread = new HandlerThread(THREAD_NAME);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        handler = new EngineHandler(thread.getLooper());
    }

    /**
     * The result arrives later through engineCallback, not as a return value.
     */
    public void openNoteAsync(String file)
    {
        handler.sendMessage(handler.obtainMessage(MSG_OPEN_NOTE, file));
    }

    /**
     * Every page of the current note is parsed on the engine thread, and the list goes to this
     * callback rather than to engineCallback.
     */
    public void extractNotePageListAsync(EngineCallback callback)
    {
        handler.sendMessage(handler.obtainMessage(MSG_EXTRACT_PAGE_LIST, callback));
    }

    public void extractNotePageBitmapAsync(NotePage page, int scale, EngineCallback callback)
    {
        extractNotePageBitmapAsync(page, scale, callback, 0);
    }

    /**
     * The delay is in milliseconds; a request sent later with no delay can run before this one.
     * The scale is an integer divisor, not a factor.
     */
    public void extractNotePageBitmapAsync(NotePage page, int scale, EngineCallback callback, long delay)
    {
        Message msg = handler.obtainMessage(MSG_EXTRACT_PAGE_BITMAP, callback);
        Bundle param = new Bundle();
        param.putParcelable(NOTE_PAGE_KEY, page);
        param.putInt(SCALE_KEY, scale);
        msg.setData(param);
        handler.sendMessageDelayed(msg, delay);
    }

    public void recycle()
    {
        // The hasMessages check keeps at most one recycle queued. Requests still waiting when it
        // runs are dropped without a reply.
        if (handler != null && !handler.hasMessages(MSG_RECYCLE))
        {
            handler.sendEmptyMessage(MSG_RECYCLE);
        }
    }

    public void setEngineCallback(EngineCallback l)
    {
        this.engineCallback = l;
    }

    public NoteInfo getNoteInfo()
    {
        // Null when no note is open or when the meta lists no pages.
        return currentNote == null ? null : toNoteInfo(currentNote.getMetaInfo());
    }

    public String getBookId()
    {
        return (currentNote == null)? null:currentNote.getMetaInfo().id;
    }
    
    public String getBookPath()
    {
        // Path of the meta resource inside the open note's folder, or null with no note open.
        return (currentNote == null)? null:currentNote.getResPath(currentNote.getMetaResName());
    }
    
    public int getPageNum(String pageName)
    {
        return (currentNote == null)? -1:currentNote.getPageNum(pageName);
    }
    
    public int getPageCount()
    {
        return (currentNote == null)? 0:currentNote.getPageCount();
    }

    /**
     * Reads the meta JSON and returns null for an empty path, an empty file, invalid JSON or a
     * meta with no pages. The optional resource table, background table and theme are loaded only
     * when their files exist; otherwise their names are set to null. A JSON error in one of those
     * tables is only printed and leaves that table unset, while any other exception discards the
     * whole result.
     */
    public static  NoteData parseNote(String metaFile)
    {
        NoteData data = null;
        if (TextUtils.isEmpty(metaFile))
        {
            return data;
        }

        try
        {
            data = new NoteData();
            String resPath = FILE.getDirName(metaFile);
            data.dirPath = resPath;
            String meta = FILE.read(metaFile);
            if (TextUtils.isEmpty(meta))
            {
                return null;
            }

            JSONObject jsonObject = new JSONObject(meta);
            NoteData.MetaInfo metaInfo = NoteJsonCodec.json2Meta(jsonObject);
            if (metaInfo == null || metaInfo.pages == null || metaInfo.pages.size() < 1)
            {
                return null;
            }
            
            // The note's name comes from the meta file path through FILE.getNameFix, replacing
            // whatever the JSON held.
            metaInfo.name = FILE.getNameFix(metaFile);
            data.setMetaInfo(metaInfo);

            if (!TextUtils.isEmpty(metaInfo.res)&& FILE.isExist(data.getResPath(metaInfo.res)))
            {
                // 解析表格数据
                String resourceTablePath = data.getResPath(metaInfo.res);
                String resTable = FILE.read(resourceTablePath);
                if (!TextUtils.isEmpty(resTable))
                {
                    try
                    {
                        JSONArray tabArray = new JSONArray(resTable);
                        data.resourceTable = NoteJsonCodec.json2ResourceTable(tabArray);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                // The name is cleared when the file is absent, so later code sees no resource
                // table at all rather than a name pointing nowhere.
                metaInfo.res = null;
            }

            if (!TextUtils.isEmpty(metaInfo.bg)&& FILE.isExist(data.getResPath(metaInfo.bg)))
            {
                // 解析页面背景数据
                String resourceTablePath = data.getResPath(metaInfo.bg);
                String bgTable = FILE.read(resourceTablePath);
                if (!TextUtils.isEmpty(bgTable))
                {
                    try
                    {
                        JSONObject tabObj = new JSONObject(bgTable);
                        data.bgTable = NoteJsonCodec.json2BgTable(tabObj);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                metaInfo.bg = null;
            }

            if (!TextUtils.isEmpty(metaInfo.theme) && FILE.isExist(data.getResPath(metaInfo.theme)))
            {
                // 解析主题数据
                String theme = data.getResPath(metaInfo.theme);
                if (!TextUtils.isEmpty(theme))
                {
                    try
                    {
                        // Unlike the resource and background tables, the theme is parsed from its
                        // path rather than from text read here, and any exception is caught, not
                        // just JSONException.
                        data.theme = NoteJsonCodec.parseTheme(theme);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                metaInfo.theme = null;
            }
        }
        catch (Exception e)
        {
            data = null;
            e.printStackTrace();
        }

        return data;
    }
    
    /**
     * Reads only the meta, with no resource or background tables. It returns null for a null path,
     * an empty file or any parse failure; a null meta from the codec fails on the name assignment
     * and also ends in null.
     */
    public static NoteInfo parseNoteInfo(String path)
    {
        NoteInfo info = null;
        if(path != null)
        {
            try
            {
                String metaStr = FILE.read(path);
                if (!TextUtils.isEmpty(metaStr))
                {
                    JSONObject jsonObj = new JSONObject(metaStr);
                    NoteData.MetaInfo meta = NoteJsonCodec.json2Meta(jsonObj);
                    meta.name = FILE.getNameFix(path);
                    info = toNoteInfo(meta);                
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return info;
    }
    
    /**
     * Static version of renderPage for any NoteData. Unlike renderPage, it keeps pictures whose
     * files are missing (they simply fail to decode) and reads the content layer without checking
     * that the file exists. It returns a BufferPool bitmap, or null on any failure.
     */
    public static Bitmap pageToImage(NoteData noteData, int pageNum, float scale)
    {
        Bitmap bmp = null;
        if(noteData == null)
            return bmp;
        
        try
        {
            // load page
            String pageName = noteData.getPageName(pageNum);
            if (TextUtils.isEmpty(pageName))
            {
                return bmp;
            }

            String pageContent = FILE.read(noteData.getResPath(pageName));
            // A missing or malformed page file throws here and ends in the catch, which returns
            // null.
            JSONObject jsonObject = new JSONObject(pageContent);

            NotePage np = NoteJsonCodec.json2Page(jsonObject);

            // 设置背景
            np.setBackgroundColor(noteData.getPageBackgroundColor(pageName));
            String bgPic = noteData.getPageBackground(pageName);
            Bitmap handwrite = null;
            if (!TextUtils.isEmpty(bgPic))
            {
                handwrite = BitmapFactory.decodeFile(noteData.getResPath(bgPic));
            }
            if (handwrite != null)
            {
                NotePage.PicInfo pic = new NotePage.PicInfo();
                pic.resName = bgPic;
                pic.bitmap = handwrite;
                np.setBackground(pic);
            }

            // Page units scaled and truncated: a 1080x1920 page at 0.5 gives a 540x960 bitmap.
            int width = (int) (np.getWidth() * scale);
            int height = (int) (np.getHeight() * scale);

            // The target comes from the shared BufferPool and may hold an earlier render, so it is
            // cleared before any layer is drawn.
            bmp = BufferPool.getBitmap(width, height, Bitmap.Config.RGB_565, false);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
            // 绘制背景层
            NotePage.PicInfo bg = np.getBackground();
            RectF dst = null;
            // The background image is stretched over the whole bitmap and recycled right away,
            // since it was decoded only for this render; without an image, the page's solid color
            // fills the bitmap.
            if (bg != null && bg.bitmap != null)
            {
                dst = new RectF();
                dst.set(0, 0, width, height);
                canvas.drawBitmap(bg.bitmap, null, dst, paint);
                bg.bitmap.recycle();
                bg.bitmap = null;
            }
            else
            {
                canvas.drawColor(np.getBackgroundColor());
            }
            // 绘制插图层
            Matrix m = null;
            List<NotePage.PicInfo> pictures = np.getInsertedPics();
            if (pictures != null && pictures.size() > 0)
            {
                m = new Matrix();
                if (dst == null)
                {
                    dst = new RectF();
                }
                // One Matrix is reused for every picture, so each iteration must fully reset it:
                // setRotate replaces the whole matrix, and the other branch calls reset.
                for (NotePage.PicInfo pi : pictures)
                {
                    pi.bitmap = BitmapFactory.decodeFile(noteData.getResPath(pi.resName));
                    if (pi.bitmap != null)
                    {
                        int pd = NoteBitmapUtils.getPicRotateDegree(pi.picOri, 0);
                        int orAngel = 0;

                        NotePage.adjustCoordinate(np.getWidth(), np.getHeight(), pi, orAngel);

                        // The picture's rectangle, after adjustCoordinate, is converted from page
                        // units into bitmap pixels.
                        dst.set(pi.left * scale, pi.top * scale, pi.right * scale,
                                pi.bottom * scale);
                        float scalePic = 0;
                        // The bitmap's height is matched to the target: its height when unrotated,
                        // or the target width when rotated, since a quarter turn makes the height
                        // horizontal. A 400x300 picture at 90 degrees into a 150-pixel-wide box
                        // gives 150/300 = 0.5.
                        if (pd == 0)
                        {
                            scalePic = dst.height() / pi.bitmap.getHeight();
                        }
                        else
                        {
                            scalePic = dst.width() / pi.bitmap.getHeight();
                        }
                        // A rotation about the origin leaves the picture in negative coordinates:
                        // at 90 degrees x spans -height..0, so translating by the height brings it
                        // back to 0..height; at -90 degrees y spans -width..0 and is shifted by
                        // the width. Only then are the scale and the offset to the box corner
                        // applied.
                        if (pd == 90)
                        {
                            m.setRotate(pd);
                            m.postTranslate(pi.bitmap.getHeight(), 0);
                        }
                        else if (pd == -90)
                        {
                            m.setRotate(pd);
                            m.postTranslate(0, pi.bitmap.getWidth());
                        }
                        else
                        {
                            m.reset();
                        }
                        m.postScale(scalePic, scalePic);
                        m.postTranslate(dst.left, dst.top);
                        canvas.drawBitmap(pi.bitmap, m, paint);
                        // Each decoded picture is recycled once drawn and its reference cleared,
                        // so no bitmap outlives the render.
                        pi.bitmap.recycle();
                        pi.bitmap = null;
                    }
                }
            }
            // 绘制矢量绘制层的内容
            NotePage.PicInfo draw = np.getContent();
            if (draw != null)
            {
                // The vector layer is turned into a bitmap by NoteBitmapUtils, and adjustMatrix
                // writes into the shared Matrix how it maps onto the width and height.
                draw.bitmap = NoteBitmapUtils.parseNoteBitmap(noteData.getResPath(draw.resName));
                if (draw.bitmap != null)
                {
                    if (m == null)
                    {
                        m = new Matrix();
                    }
                    int orAngel = 0;

                    NoteBitmapUtils.adjustMatrix(draw, width, height, orAngel, m);
                    canvas.drawBitmap(draw.bitmap, m, paint);
                    // The content bitmap goes back to BufferPool for reuse, whereas decoded
                    // pictures are recycled.
                    BufferPool.backBitmap(draw.bitmap);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            bmp = null;
        }            
        
        return bmp;
    }

    /**
     * currentNote is replaced even when parsing fails, so a failed open leaves no note open. A
     * version above 1 returns RESULT_MULTI_PAGE but keeps the parsed note, so the getters still
     * answer for it.
     */
    private synchronized int openNoteFile(String file)
    {
        currentNote = parseNote(file);
        if (currentNote == null || currentNote.getMetaInfo() == null)
        {
            return RESULT_INVALID;
        }
        if (currentNote.getMetaInfo().version > 1)
        {
            // unsupported format version
            return RESULT_MULTI_PAGE;
        }
        return RESULT_OK;
    }

    /**
     * Parses one page's JSON and stamps it with its name and 1-based number, which the page list
     * and bitmap requests rely on; it returns null with no note open, for an unknown page number
     * or on any read or parse error.
     */
    private synchronized NotePage loadPage(int pageNum)
    {
        NotePage np = null;
        try
        {
            if (currentNote == null)
                return np;

            // load page
            String pageName = currentNote.getPageName(pageNum);
            if (TextUtils.isEmpty(pageName))
            {
                return np;
            }

            String pageContent = FILE.read(currentNote.getResPath(pageName));
            JSONObject jsonObject = new JSONObject(pageContent);
            np = NoteJsonCodec.json2Page(jsonObject);

            np.mPageName = pageName;
            np.mPageNum = pageNum;
        }
        catch (Exception e)
        {
            np = null;
            e.printStackTrace();
        }

        return np;
    }

    /**
     * Copies the meta fields into a NoteInfo, with the page count taken from the size of the page
     * list; a meta with no pages gives null, matching parseNote's rule.
     */
    private static NoteInfo toNoteInfo(NoteData.MetaInfo metaInfo)
    {
        NoteInfo info = null;

        if (metaInfo != null && metaInfo.pages != null && metaInfo.pages.size() >= 1)
        {
            info = new NoteInfo();
            info.mAuthor = metaInfo.author;
            info.mBookId = metaInfo.id;
            info.mCreateTime = metaInfo.creTime;
            info.mCreator = metaInfo.creator;
            info.mLastModifyTime = metaInfo.lmTime;
            info.mVersion = metaInfo.version;
            info.mName = metaInfo.name;
            info.mPageCount = metaInfo.pages.size();
        }

        return info;
    }

    /**
     * Draws the current note's page in three layers: the background image or color, then inserted
     * pictures, then the vector content. It is called from the handler under the engine's monitor.
     * Unlike pageToImage, it changes currentNote: pictures with missing files are removed from the
     * page's list, and their md5 entries are removed from the note's resource table.
     */
    private Bitmap renderPage(int pageNum, float scale)
    {
        Bitmap bmp = null;
        if (currentNote == null)
            return bmp;

        try
        {
            // load page
            String pageName = currentNote.getPageName(pageNum);
            if (TextUtils.isEmpty(pageName))
            {
                return bmp;
            }

            String pageContent = FILE.read(currentNote.getResPath(pageName));
            JSONObject jsonObject = new JSONObject(pageContent);

            NotePage np = NoteJsonCodec.json2Page(jsonObject);

            // 设置背景
            np.setBackgroundColor(currentNote.getPageBackgroundColor(pageName));
            String bgPic = currentNote.getPageBackground(pageName);
            Bitmap handwrite = null;
            if (!TextUtils.isEmpty(bgPic))
            {
                handwrite = BitmapFactory.decodeFile(currentNote.getResPath(bgPic));
            }
            if (handwrite != null)
            {
                NotePage.PicInfo pic = new NotePage.PicInfo();
                pic.resName = bgPic;
                pic.bitmap = handwrite;
                np.setBackground(pic);
            }

            int width = (int) (np.getWidth() * scale);
            int height = (int) (np.getHeight() * scale);

            bmp = BufferPool.getBitmap(width, height, Bitmap.Config.RGB_565, false);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
            // 绘制背景层
            NotePage.PicInfo bg = np.getBackground();
            RectF dst = null;
            if (bg != null && bg.bitmap != null)
            {
                dst = new RectF();
                dst.set(0, 0, width, height);
                canvas.drawBitmap(bg.bitmap, null, dst, paint);
                bg.bitmap.recycle();
                bg.bitmap = null;
            }
            else
            {
                canvas.drawColor(np.getBackgroundColor());
            }
            // 绘制插图层
            Matrix m = null;
            List<NotePage.PicInfo> pictures = np.getInsertedPics();
            if (pictures != null && pictures.size() > 0)
            {
                m = new Matrix();
                if (dst == null)
                {
                    dst = new RectF();
                }
                for (Iterator<NotePage.PicInfo> it = pictures.iterator(); it.hasNext();)
                {
                    NotePage.PicInfo pi = it.next();
                    String path = currentNote.getResPath(pi.resName);
                    // drop pictures whose file is missing
                    if (!FILE.isExist(path))
                    {
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // while the list is being walked.
                        it.remove();
                        if (currentNote.resourceTable != null)
                        {
                            currentNote.resourceTable.remove(pi.md5);
                        }
                        continue;
                    }
                    pi.bitmap = BitmapFactory.decodeFile(path);
                    if (pi.bitmap != null)
                    {
                        int pd = NoteBitmapUtils.getPicRotateDegree(pi.picOri, 0);
                        int orAngel = 0;

                        NotePage.adjustCoordinate(np.getWidth(), np.getHeight(), pi, orAngel);

                        dst.set(pi.left * scale, pi.top * scale, pi.right * scale,
                                pi.bottom * scale);
                        float scalePic = 0;
                        if (pd == 0)
                        {
                            scalePic = dst.height() / pi.bitmap.getHeight();
                        }
                        else
                        {
                            scalePic = dst.width() / pi.bitmap.getHeight();
                        }
                        if (pd == 90)
                        {
                            m.setRotate(pd);
                            m.postTranslate(pi.bitmap.getHeight(), 0);
                        }
                        else if (pd == -90)
                        {
                            m.setRotate(pd);
                            m.postTranslate(0, pi.bitmap.getWidth());
                        }
                        else
                        {
                            m.reset();
                        }
                        m.postScale(scalePic, scalePic);
                        m.postTranslate(dst.left, dst.top);
                        canvas.drawBitmap(pi.bitmap, m, paint);
                        pi.bitmap.recycle();
                        pi.bitmap = null;
                    }
                }
            }
            // 绘制矢量绘制层的内容
            NotePage.PicInfo draw = np.getContent();
            if (draw != null)
            {
                String path = currentNote.getResPath(draw.resName);
                // The content bitmap is parsed only when its file exists; otherwise draw.bitmap
                // keeps whatever json2Page gave it.
                if (FILE.isExist(path))
                {
                    draw.bitmap = NoteBitmapUtils.parseNoteBitmap(path);
                }
                if (draw.bitmap != null)
                {
                    if (m == null)
                    {
                        m = new Matrix();
                    }
                    int orAngel = 0;

                    NoteBitmapUtils.adjustMatrix(draw, width, height, orAngel, m);
                    canvas.drawBitmap(draw.bitmap, m, paint);
                    BufferPool.backBitmap(draw.bitmap);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            bmp = null;
        }

        return bmp;
    }
}
