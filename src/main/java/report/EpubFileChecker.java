/*
 * Decides whether a path names an existing, non-empty file whose extension, as FILE.getExt reports
 * it, is one of four accepted book formats; every other case gives false.
 */
package report;

import com.torbedor.iReader.tools.FILE;

public class EpubFileChecker {
    public static boolean shouldCollect(String filePath) {
        if (filePath == null || !FILE.isExist(filePath) || FILE.getSize(filePath) <= 0) {
            return false;
        }

        boolean result = false;
        String fileExt = FILE.getExt(filePath);
        if ("ebk3".equals(fileExt)
                || "ebk2".equals(fileExt)
                || "epub".equals(fileExt)
                || "zyepub".equals(fileExt)) {
            result = true;
        }

        return result;
    }
}
