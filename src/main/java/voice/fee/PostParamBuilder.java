/*
 * Builds the URL-encoded POST body for a fee query from a content type, a book id and a list of
 * chapter ids. The ids are joined into one comma-separated string. Batch bodies carry only that
 * string. Single bodies add device, account and id fields for types 27 and 26, plus sign
 * parameters.
 */
package voice.fee;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.Map;

public class PostParamBuilder {

    /**
     * Wraps the single id in a one-element list and builds a non-batch body.
     */
    public static String createPostParams(int type, int bookId, int chapterId, int quality) {
        ArrayList<Integer> chapterIds = new ArrayList<Integer>();
        chapterIds.add(chapterId);
        return createPostParams(type, bookId, chapterIds, false, quality);
    }

    public static String createPostParams(int type, int bookId, ArrayList<Integer> chapterId, boolean isBatch, int quality) {
        // For example, [5, 6, 7] becomes "5,6,7", and an empty list gives "".
        StringBuilder audioIds = new StringBuilder();
        for (int j = 0; j < chapterId.size(); j++) {
            audioIds.append(chapterId.get(j));
            if (j < chapterId.size() - 1)
                audioIds.append(",");
        }
        String param;
        Map<String, String> postData = new ArrayMap<String, String>();
        if (isBatch) {
            postData.put("programId", audioIds.toString());
        } else {
            // Type 27 uses album and program keys. Type 26 uses book and chapter keys plus
            // quality. Other types get no id fields besides programId.
            if (type == 27) {
                postData.put("devId", DeviceInfor.getOriginIMEI());
                postData.put("albumId", String.valueOf(bookId));
                postData.put("programId", audioIds.toString());
                postData.put("usrName", Account.getInstance().getUserName());
            } else if (type == 26) {
                postData.put("devId", DeviceInfor.getOriginIMEI());
                postData.put("bookId", String.valueOf(bookId));
                postData.put("chapterId", audioIds.toString());
                postData.put("usrName", Account.getInstance().getUserName());
                postData.put("quality", String.valueOf(quality));
            }

            AccountLoginBase.addSignParam(postData);
            // programId is put after addSignParam runs. For type 27 it is already present with the
            // same value.
            postData.put("programId", audioIds.toString());
        }
        param = Util.getUrledParamStr(postData);
        return param;
    }

}
