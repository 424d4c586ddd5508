/*
 * Turns a book-open failure report into a severity, a message for the user and a set of files to
 * upload. The constructor reads the scene reason, book path, book ID and serial-EPUB mark from the
 * report map. check() maps the numeric reason to a severity and message, and collectBySelf() uses
 * the same reason to choose which logs and book files go with the report. Both switch on
 * sceneReason, so it must hold a decimal integer string.
 */
package report;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.drm.DrmPaths;
import com.torbedor.iReader.core.serialEpub.SerialEpubHelper;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.report.Severity;
import com.torbedor.report.report.ReportField;

import app.report.ReportCollector;
import app.report.ReportUtil;

import java.io.File;
import java.util.Map;

public class OpenBookReport extends ReportCollector {
    public static final int REPORT_CODE = 2;

    // scene_reason字段
    public static final int DRM_NO_TIMESTAMP = 1;
    public static final int DRM_NO_TOKEN = 2; // token为空
    public static final int DRM_INVALID = 3;
    public static final int APPENDCHAP_FAIL = 4;// 追加书籍失败
    public static final int APPENDCHAP_HEADER_FAIL = 5;// 生成章节头失败
    public static final int OPEN_BOOK_FAIL_UNKNOW = 6;// 打开书流未知
    public static final int OPEN_BOOK_POSITION_FAIL = 7;
    public static final int DRM_TIMESTAMP_SO_FAIL = 8;   // 时间戳生成失败


    // 场景字段
    public static final String BOOK_PATH = "bookPath";
    public static final String CHAP_PATH = "chapPath";
    public static final String BOOK_ID = "book_id";
    public static final String CHAPTER_ID = "chapter_id";
    public static final String RES_TYPE = "res_type";
    public static final String IS_OPEN_BOOK = "isOpenBook";
    public static final String SERIALIZED_EPUB_MARK = "serialized_epub_mark"; // 是否为云图

    /**
     * Read once from the report map in the constructor and reused by both switch methods and the
     * file gathering below.
     */
    private String sceneReason;
    private String bookPath;
    private String bookId;
    private boolean serialEpub;

    public OpenBookReport(ReportField f, Map<String, String> report) {
        super(f, report);

        sceneReason = report.get("scene_reason");
        bookPath = report.get(BOOK_PATH);
        bookId = report.get(BOOK_ID);
        String ser = report.get(SERIALIZED_EPUB_MARK);
        try {
            // Only the exact value 1 marks a serial EPUB: null or empty gives false, "2" gives
            // false, and text such as "yes" throws, is logged and also gives false.
            if (!StringUtil.isEmptyNull(ser) && Integer.parseInt(ser) == 1) {
                serialEpub = true;
            } else {
                serialEpub = false;
            }
        } catch (NumberFormatException e) {
            serialEpub = false;
            e.printStackTrace();
        }
    }

    @Override
    public Severity check() {
        switch (Integer.valueOf(sceneReason)) {
            case DRM_NO_TIMESTAMP:
            case DRM_NO_TOKEN:
                // With no network the user is told to get online and the report stays INFO; if the
                // ping succeeds the book is treated as unauthorised and raised to WARNING.
                boolean flag = ReportUtil.ping();
                if (!flag) {
                    setShowUserMessage(APP.getString(R.string.open_book_drm_no_net));
                    return Severity.INFO;
                } else {
                    setShowUserMessage(APP.getString(R.string.open_book_no_author));
                    return Severity.WARNING;
                }
            case DRM_INVALID:
                setShowUserMessage(APP.getString(R.string.open_book_no_author));
                return Severity.WARNING;
            case APPENDCHAP_FAIL:
            case APPENDCHAP_HEADER_FAIL:
                // Without an SD card the failure is put down to storage, e.g. reason 5 on a device
                // with no card returns INFO with the no-SD-card text.
                if (!ReportUtil.hasSdcard()) {
                    setShowUserMessage(APP.getString(R.string.open_book_no_sdcard));
                    return Severity.INFO;
                }
                setShowUserMessage(APP.getString(R.string.append_chap_fail));
                return Severity.WARNING;
            case OPEN_BOOK_FAIL_UNKNOW:
            case OPEN_BOOK_POSITION_FAIL:
                if (!ReportUtil.hasSdcard()) {
                    setShowUserMessage(APP.getString(R.string.open_book_no_sdcard));
                    return Severity.INFO;
                }
                setShowUserMessage(APP.getString(R.string.open_book_fail));
                return Severity.WARNING;
            case DRM_TIMESTAMP_SO_FAIL:
                // Sets no user message and is the only reason that returns ERROR.
                return Severity.ERROR;
        }
        // Reasons outside 1 to 8 give INFO with no message set.
        return Severity.INFO;
    }

    @Override
    public void collectBySelf() {
        // DRM reasons 1 to 3 send the monitor log folders plus the gathered book files, append
        // failures send the book and chapter file directly, open failures send only the gathered
        // files, and reason 8 or any other value adds nothing.
        switch (Integer.valueOf(sceneReason)) {
            case DRM_NO_TIMESTAMP:
            case DRM_INVALID:
            case DRM_NO_TOKEN:
                String monitor = PATH.getMonitorLogPath();
                String monitorErr = PATH.getMonitorHttpChannelErrLogPath();
                if (FILE.isDirExist(monitor)) {
                    addUploadFile(new File(monitor));
                }
                if (FILE.isDirExist(monitorErr)) {
                    addUploadFile(new File(monitorErr));
                }
                deleteCompressedFiles();
                break;
            case APPENDCHAP_FAIL:
            case APPENDCHAP_HEADER_FAIL:
                // 直接上传书
                addUploadMessage(BOOK_ID, bookId);
                if (FILE.isExist(bookPath)) {
                    addUploadFile(new File(bookPath));
                }

                // 对应的章节文件
                String chapPath = reportData.get(CHAP_PATH);
                if (FILE.isExist(chapPath)) {
                    addUploadFile(new File(chapPath));
                }
                break;
            case OPEN_BOOK_FAIL_UNKNOW:
            case OPEN_BOOK_POSITION_FAIL:
                deleteCompressedFiles();
                break;
        }
    }

    // 收集该书籍对应的资源、目录、章节及DRM文件用于上传
    private void deleteCompressedFiles() {
        // The book ID message is added first, so it is sent even when the ID fails to parse and
        // the method returns before attaching any file.
        addUploadMessage(BOOK_ID, bookId);
        int bId = 0;
        int cId = 0;
        try {
            bId = Integer.parseInt(bookId);
            // The chapter ID is parsed only for serial EPUBs; a non-numeric chapter_id there also
            // stops the gathering.
            if (serialEpub) {
                String chapId = reportData.get(CHAPTER_ID);
                cId = Integer.parseInt(chapId);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        }

        // Files are keyed by both IDs, e.g. book_id "123" and chapter_id "45" attach book 123's
        // resource folder if it has resources, its chapter list, and the chapter, DRM and
        // DRM-expand files for 123 and 45, each only if present.
        if (serialEpub) {
            String path = PATH.getSerialEpubBookResDir(bId);

            if (SerialEpubHelper.havePubRes(bId)) {
                addUploadFile(new File(path));
            }
            String appned = PATH.getChapListPathName_New(bId); // 目录文件
            if (FILE.isExist(appned)) {
                addUploadFile(new File(appned));
            }

            String chap = PATH.getSerialEpubChapPathName(bId, cId);
            if (FILE.isExist(chap)) {
                addUploadFile(new File(chap));
            }

            String drm = DrmPaths.getSerialEpubDrmPath(bId, cId);
            if (FILE.isExist(drm)) {
                addUploadFile(new File(drm));
            }

            String drmExpand = DrmPaths.getSerialEpubDrmExpandPath(bId, cId);
            if (FILE.isExist(drmExpand)) {
                addUploadFile(new File(drmExpand));
            }
        } else {
            // This path is attached whenever the returned string is non-empty, without checking
            // that the file exists.
            String path = DrmPaths.getDRMExpandDownloadPath(Integer.valueOf(bookId));
            if (!StringUtil.isEmptyNull(path)) {
                addUploadFile(new File(path));
            }
        }

        if (FILE.isExist(bookPath)) {
            addUploadFile(new File(bookPath));
        }
    }
}
