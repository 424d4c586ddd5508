package com.torbedor.iReader.read.chap;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;

/**
 * The issues of a magazine this device has: the books on the shelf of that magazine.
 */
public class MagicLoader {

    /** code "0" when issues were found, with the issues. */
    public static class MagicLoadResult {
        public String code;
        public ArrayList<MagicPeriodical> periodicals = new ArrayList<MagicPeriodical>();
    }

    public MagicLoadResult sysTryLoadLocal(int magicId) {
        MagicLoadResult result = new MagicLoadResult();
        ArrayList<BookItem> books = DBAdapter.getInstance().queryALLBook();
        if (books != null) {
            for (BookItem book : books) {
                if (book.mResourceType == 1 && book.mResourceId == magicId) {
                    result.periodicals.add(new MagicPeriodical(String.valueOf(book.mResourceVersion)));
                }
            }
        }
        result.code = result.periodicals.isEmpty() ? "1" : "0";
        return result;
    }
}
