/*
 * Holds shared constants for book-reading data. These are JSON key names for server responses
 * (J_RESP_*) and for per-book upload records (J_REQ_*), integer error codes, three synch key
 * strings and two file paths. ReadRecord uses the J_REQ_* book, action and timestamp keys both to
 * build and to parse its JSON. Only deleteLocal has behaviour: it resets the file at
 * FILE_EXP_LOCAL.
 */
package com.torbedor.iReader.account;

import com.torbedor.iReader.tools.FILE;

public final class ExperienceUtil {

    /**
     * Not assigned here, so both paths must be set elsewhere before deleteLocal or any other
     * reader of them runs.
     */
    public static String FILE_EXP_LOCAL;
    public static String FILE_EXP_SERVER;

    /**
     * Response field names, read from server JSON rather than written.
     */
    public static final String J_RESP_COUNT = "count";
    public static final String J_RESP_USERNAME = "userName";
    public static final String J_RESP_BEATRATE = "beatRate";
    public static final String J_RESP_FIRSTREADTIME = "firstReadTime";
    public static final String J_RESP_READNUM = "readNum";
    public static final String J_RESP_HOURS = "hours";
    public static final String J_RESP_DAYNUM = "dayNum";
    public static final String J_RESP_READCOMPLETENUM = "readCompleteNum";
    public static final String J_RESP_SECONDNUM = "secondNum";
    public static final String J_RESP_BOOKTYPENAME = "typeName";
    public static final String J_RESP_BOOKTYPESAT = "bookTypeStat";
    public static final String J_RESP_TIMELINE = "timeline";

    /**
     * Record field names; ReadRecord writes and reads bookId, bookName, fileType, endFlag,
     * readActions, openDate and closeDate with these.
     */
    public static final String J_REQ_UPLOAD_ITEMS = "uploadItems";
    public static final String J_REQ_BOOKID = "bookId";
    public static final String J_REQ_BOOKNAME = "bookName";
    public static final String J_REQ_BOOKTYPE = "fileType";
    public static final String J_REQ_BOOKOPEN = "openDate";
    public static final String J_REQ_BOOKCLOSE = "closeDate";
    public static final String J_REQ_BOOKENDFLAG = "endFlag";
    public static final String J_REQ_READACTIONS = "readActions";
    public static final String J_REQ_ORDERID = "orderId";
    // 错误类型
    public static final int EXP_ERROR_CODE_USER = 1;
    public static final int EXP_ERROR_CODE_NET = 2;
    public static final int EXP_ERROR_CODE_UPLOAD_RESULT = 2;

    /**
     * These are key strings, not values; the values stored under them are kept elsewhere.
     */
    public static final String EXP_SYNCH_INTERVALSECOND = "Exp_Syn_Date_Length";
    public static final String EXP_SYNCH_DATE_UPLOAD = "Exp_Syn_Date";
    public static final String EXP_SYNCH_DATE_ORDERID = "Exp_Syn_Date_OrderId";

    /**
     * Deletes first and then creates an empty file at the same path, so afterwards the path is
     * present but holds nothing from before.
     */
    public static final void deleteLocal() {
        FILE.delete(FILE_EXP_LOCAL);
        FILE.createEmptyFile(FILE_EXP_LOCAL);
    }

}
