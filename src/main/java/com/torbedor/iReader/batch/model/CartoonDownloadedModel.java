/*
 * Keeps the list of downloaded cartoons and the total storage they use. loadBookList() rebuilds
 * that list by scanning the cartoon files directory. loadBookList(cartoonId, paintId) instead
 * patches the cached list after one chapter finishes and moves that cartoon to the head. Both post
 * the list and a megabyte total to the listener on the application handler. The cached bookList is
 * shared by these calls and can be saved into a Bundle; deletions send resource id lists as
 * message 201, and updateTimeStamp rewrites one cartoon's paint list file on the thread pool.
 */
package com.torbedor.iReader.batch.model;

import android.os.Bundle;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.cartoon.CartoonPaintListThread;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class CartoonDownloadedModel extends DownloadedModel<ParserPaints> {

    private IDownloadListener<ParserPaints> listener;

    /**
     * Cached result of the last scan or patch; every assignment comes from scanDownloadedBooks, so
     * it is an ArrayList.
     */
    private List<ParserPaints> bookList;

    /**
     * Id of the cartoon whose timestamp update was last started; used to skip repeated requests
     * for the same cartoon.
     */
    private String updatingCartoonId;

    public CartoonDownloadedModel(IDownloadListener<ParserPaints> listener) {
        this.listener = listener;
    }

    @Override
    public void loadBookList() {
        try {
            // The first call creates the list; later calls clear and refill the same instance, so
            // a list already handed to the listener sees the new contents.
            if (bookList == null) {
                bookList = scanDownloadedBooks();
            } else {
                bookList.clear();
                bookList.addAll(scanDownloadedBooks());
            }
            long storageSpace = 0;
            for (ParserPaints paints : bookList) {
                storageSpace += paints.storageSpace;
            }
            // Sorted by the natural order that ParserPaints defines.
            Collections.sort(bookList);
            final String space = Util.fastFileSizeToM(storageSpace);
            IreaderApplication.getInstance().getHandler().post(new Runnable() {

                @Override
                public void run() {
                    listener.onLoadBookList(bookList, space);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载单个漫画,直接刷新我的下载,避免重新扫描文件
     * 
     * @param cartoonId
     * @param paintId
     */
    public void loadBookList(String cartoonId, int paintId) {
        // A null or empty id does nothing, not even a callback.
        if (StringUtil.isEmptyNull(cartoonId)) {
            return;
        }
        try {
            if (bookList != null) {
                // The list is sorted first and the touched cartoon is then moved to index 0, so it
                // ends up at the head whatever the sort order is. For example, [A, B, C] with C
                // matching at index 2 becomes [C, A, B].
                Collections.sort(bookList);
                ParserPaints existDetail = null;
                int index = -1;
                for (int i = 0; i < bookList.size(); i++) {
                    ParserPaints paints = bookList.get(i);
                    if (paints.getBookId().equals(cartoonId)) {
                        existDetail = paints;
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    //如果已经下载过同一本漫画的其它话，则将其移到表头显示
                    ParserPaints refreshedBook = bookList.remove(index);
                    bookList.add(0, refreshedBook);
                }
                if (existDetail == null) {
                    //如果之前没有下载过同一本漫画的其它话则重新加载漫画详细数据，并添加到表头显示
                    existDetail = loadParserPaints(cartoonId);
                    // If loadParserPaints returns null, the update is dropped and no callback is
                    // posted.
                    if (existDetail == null) {
                        return;
                    }
                    bookList.add(0, existDetail);
                }
                // Marks the finished paint, then recomputes count and size from the paint list
                // itself rather than adding to the old values.
                existDetail.markAsDownloaded(paintId);
                existDetail.count = existDetail.getDownloadedSize();
                existDetail.storageSpace = existDetail.getDownloadedStorageSpace();
            } else {
                // Without a cached list, a full scan builds it from the files on disk instead.
                bookList = scanDownloadedBooks();
            }
            // The total is summed over all cartoons, not just the updated one.
            long storageSpace = 0;
            for (ParserPaints paints : bookList) {
                storageSpace += paints.storageSpace;
            }
            final String space = Util.fastFileSizeToM(storageSpace);
            IreaderApplication.getInstance().getHandler().post(new Runnable() {

                @Override
                public void run() {
                    listener.onLoadBookList(bookList, space);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteBookList(List<ParserPaints> selectedBook) {
        // Sends one message per selected cartoon; a null or empty selection sends nothing.
        if (selectedBook != null && !selectedBook.isEmpty()) {
            for (ParserPaints paints : selectedBook) {
                // The cast requires getResourceIdList to return an ArrayList, or a
                // ClassCastException is thrown. The ids travel with the cartoon id in a Bundle
                // under the keys list and cartoonId.
                ArrayList<Integer> list =
                        (ArrayList<Integer>) VoiceDownloadManager.instance()
                                .createPath(28)
                                .getResourceIdList(paints.mCartoonId);
                Bundle data = new Bundle();
                data.putSerializable("list", list);
                data.putString("cartoonId", paints.mCartoonId);
                APP.sendMessage(201, data);
            }
        }
    }

    @Override
    public void deleteBook(ParserPaints selected) {
        // Sends the same payload as one iteration of deleteBookList.
        ArrayList<Integer> list =
                (ArrayList<Integer>) VoiceDownloadManager.instance()
                        .createPath(28)
                        .getResourceIdList(selected.mCartoonId);
        Bundle data = new Bundle();
        data.putSerializable("list", list);
        data.putString("cartoonId", selected.mCartoonId);
        APP.sendMessage(201, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (bookList != null) {
            // The cast holds because bookList only ever comes from scanDownloadedBooks, which
            // returns an ArrayList, a Serializable type the Bundle accepts.
            ArrayList<ParserPaints> list = (ArrayList<ParserPaints>) bookList;
            outState.putSerializable("data", list);
        }
    }

    @Override
    public List<ParserPaints> restoreData(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return null;
        } else {
            return (List<ParserPaints>) savedInstanceState.getSerializable("data");
        }
    }

    /**
     * 扫描已下载的漫画
     */
    private List<ParserPaints> scanDownloadedBooks() throws Exception {
        // Expects one subdirectory per cartoon, named by its numeric id, holding files named
        // prefix_paintId.epub. For example, a_345.epub is trimmed to a_345, split on the
        // underscore, and temp[1] gives paint id 345.
        List<ParserPaints> rltList = new ArrayList<ParserPaints>();
        final String cartoonFilesPath =
                VoiceDownloadManager.instance().createPath(28).getFilesPath();
        // A missing files directory yields an empty list.
        if (FILE.isDirExist(cartoonFilesPath)) {
            File cartoonFilesDir = new File(cartoonFilesPath);
            // The LinkedHashMap keeps cartoons in directory listing order until the caller sorts
            // them.
            Map<Integer, List<Integer>> tempList = new LinkedHashMap<Integer, List<Integer>>();
            for (File cartoonDir : cartoonFilesDir.listFiles()) {
                if (!FILE.isDirExist(cartoonDir.getAbsolutePath())) {
                    continue;
                }
                // Entries whose names start with a dot are skipped.
                if (cartoonDir.getName().startsWith(".")) {
                    continue;
                }
                List<Integer> epubs = new ArrayList<Integer>();
                for (File epubFile : cartoonDir.listFiles()) {
                    if (!FILE.isExist(epubFile.getAbsolutePath())) {
                        continue;
                    }
                    if (StringUtil.isEmptyNull(epubFile.getName())) {
                        continue;
                    }
                    if (!epubFile.getName().endsWith(".epub")) {
                        continue;
                    }
                    String epubName =
                            epubFile.getName()
                                    .substring(0, epubFile.getName().lastIndexOf("."));
                    String[] temp = epubName.split("_");
                    // A name without an underscore throws ArrayIndexOutOfBoundsException and a
                    // non-numeric part throws NumberFormatException; either one aborts the whole
                    // scan.
                    Integer epub = Integer.parseInt(temp[1]);
                    epubs.add(epub);
                }
                if (!StringUtil.isEmptyNull(cartoonDir.getName()) && !epubs.isEmpty()) {
                    // Directories with no epub files are left out, and the directory name must
                    // parse as an integer.
                    tempList.put(Integer.parseInt(cartoonDir.getName()), epubs);
                }
            }
            if (!tempList.isEmpty()) {
                for (Map.Entry<Integer, List<Integer>> entry : tempList.entrySet()) {
                    // Cartoons whose info file parses to null are dropped from the result.
                    ParserPaints detail = loadParserPaints(String.valueOf(entry.getKey()));
                    if (detail != null) {
                        long storageSpace = 0;
                        for (int epub : entry.getValue()) {
                            String epubPath =
                                    VoiceDownloadManager.instance()
                                            .createPath(28)
                                            .getResourcePath(String.valueOf(entry.getKey()), epub);
                            File epubFile = new File(epubPath);
                            // The size is read from the resource path built by the manager, not
                            // from the scanned file; a missing file adds 0, since File.length
                            // returns 0 for it.
                            storageSpace += epubFile.length();
                            detail.markAsDownloaded(epub);
                        }
                        // count is the number of epub files found, and storageSpace is their
                        // summed length in bytes.
                        detail.count = entry.getValue().size();
                        detail.storageSpace = storageSpace;
                        rltList.add(detail);
                    }
                }
            }
        }
        return rltList;
    }

    /**
     * 加载漫画
     * 
     * @param cartoonId
     */
    private ParserPaints loadParserPaints(String cartoonId) throws IOException, JSONException {
        // Reads the chaptersInfo file for the id under path type 28 and parses it; IO and JSON
        // errors propagate to the caller.
        String path =
                VoiceDownloadManager.instance()
                        .createPath(28)
                        .getChaptersInfoPath(String.valueOf(cartoonId));
        ParserPaints paints = CartoonUtil.onParserList(CartoonUtil.read(path));
        return paints;
    }

    /**
     * 修改timestamp
     * 
     * @param cartoonId
     */
    public void updateTimeStamp(String cartoonId) {
        // A new update starts only when the id differs from the last one. The field stays set
        // after a successful update, so later calls for that same cartoon are skipped until
        // another id is requested.
        if (StringUtil.isEmptyNull(updatingCartoonId)
                || !updatingCartoonId.equals(cartoonId)) {
            updatingCartoonId = cartoonId;
            ThreadPool.submit(new Runnable() {

                @Override
                public void run() {
                    // The task reads the field when it runs, not the argument, so if another call
                    // changed the field first, the newer id's file is the one rewritten.
                    String toUpdatePath = PATH.getPaintListPath(updatingCartoonId);
                    String newPath = null;
                    try {
                        ParserPaints paints =
                                CartoonUtil.onParserList(CartoonUtil.read(toUpdatePath));
                        if (paints != null) {
                            paints.timeStamp = System.currentTimeMillis();
                            // The new content is written to a .n sibling file, which is then
                            // renamed onto the original path once the original has been deleted.
                            newPath = toUpdatePath + ".n";
                            String cartoonPaintListInfo = CartoonPaintListThread.onParser(paints);
                            FILE.deleteFileSafe(toUpdatePath);
                            FILE.writeFile(cartoonPaintListInfo.getBytes("UTF-8"), newPath);
                            FILE.rename(newPath, toUpdatePath);
                        } else {
                            // Clearing the id when parsing gives null lets the next call for this
                            // cartoon try again.
                            updatingCartoonId = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }
}
