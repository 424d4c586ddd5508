/*
 * Answers a book-list request by walking the book directory recursively and returning each visible
 * file whose extension matches one of FileExtFilters.EXTFILTER, with its name and size. doAction
 * calls scanBooks on the root directory. scanBooks recurses into subdirectories and appends each
 * match to the books field, which every recursive call shares. An empty or null result becomes
 * code -1 with no body.
 */
package com.torbedor.iReader.wifi.action;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.wifi.liteserver.ActionResponse;
import com.torbedor.iReader.wifi.liteserver.RequestContext;

import app.book.FileExtFilters;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * 获取书单列表
 * 
 */

public class GetBookList extends AbsAction {
    /**
     * Serialized by fastjson under the annotated names; the scan fills only bookName and bookSize.
     */
    public static class WifiBook implements Serializable {

        @JSONField(name = "bookName")
        public String bookName;

        @JSONField(name = "md5")
        public String md5;

        @JSONField(name = "bookSize")
        public long bookSize;

        public WifiBook() {
        }

    }

    public GetBookList() {
    }

    @Override
    public ActionResponse doAction(String pAction, RequestContext pContext) {
        ActionResponse<ArrayList<WifiBook>> response = new ActionResponse<ArrayList<WifiBook>>();

        ArrayList<WifiBook> books = scanBooks(new File(PATH.getBookDir()));
        if (books == null || books.size() == 0) {
            response.code = -1;
            response.body = null;
            response.msg = "未找到书籍";
        } else {
            response.code = this.code;
            response.body = books;
            response.msg = this.statusMsg;
        }

        return response;
    }

    ArrayList<WifiBook> books;

    /**
     * Each level appends to the same field, so the recursive calls' return values are not needed.
     * listFiles returns null for a missing or unreadable directory, which is then skipped. Hidden
     * files are excluded, but hidden directories are still searched.
     */
    private ArrayList<WifiBook> scanBooks(File pfile) {
        File[] childs = pfile.listFiles();
        if (childs != null) {
            for (int i = 0; i < childs.length; i++) {
                if (childs[i].isDirectory())
                    scanBooks(childs[i]);
                else if (!childs[i].isHidden()) {
                    String name = childs[i].getName();
                    String fileType = FILE.getExt(name);
                    for (int j = 0; j < FileExtFilters.EXTFILTER.length; j++) {
                        // Extensions compare case-insensitively, and the break keeps each file to
                        // one entry even if EXTFILTER repeats an extension.
                        if (fileType.equalsIgnoreCase(FileExtFilters.EXTFILTER[j])) {
                            WifiBook book = new WifiBook();
                            book.bookName = name;
                            book.bookSize = childs[i].length();
                            // The list is created only on the first match, so it stays null when
                            // nothing matches.
                            if (books == null) {
                                books = new ArrayList<WifiBook>();
                            }
                            books.add(book);
                            break;
                        }
                    }
                }
            }
        }
        return books;
    }
}
