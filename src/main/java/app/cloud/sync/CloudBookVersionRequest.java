/*
 * Asks the server for a book's cloud notes by its unique id alone, without reading any local note
 * versions. It reuses the parent's sendRequest and response handling but leaves restoredBooks
 * empty, so the restorer receives no local snapshot for the book.
 */
package app.cloud.sync;

import com.torbedor.iReader.cloud3.vo.BookVersionSnapshot;
import com.torbedor.iReader.cloud3.vo.VersionListRequest;
import com.torbedor.iReader.tools.StringUtil;

import java.util.LinkedHashMap;

/**
 * 按照本书唯一id标识获取版本号，请求同步笔记原文
 *
 */
public class CloudBookVersionRequest extends CloudRestoreRequest
{
    private String bookUnique;

    protected CloudBookVersionRequest(String bookUnique, String url, String userName, String userType)
    {
        super(url, userName, userType);
        this.bookUnique = bookUnique;
    }

    @Override
    protected void execute()
    {
        // An empty id sends nothing and leaves restoredBooks untouched, so this call produces no
        // listener callback.
        if (StringUtil.isEmpty(bookUnique))
            return;
        restoredBooks = new LinkedHashMap<String, BookVersionSnapshot>();
        try
        {
            VersionListRequest versionBean = new VersionListRequest();
            versionBean.mUser = userName;
            versionBean.mUserType = userType;
            VersionListRequest.BookVersionInfo noteVersion = new VersionListRequest.BookVersionInfo();
            noteVersion.mBookId = bookUnique;
            // All three digest fields get the same fixed string, and no version lists are set on
            // the request.
            noteVersion.mNoteMd5 = "670b14728ad9902aecba32e22fa4f6bd";
            noteVersion.mScaleNoteMd5 = "670b14728ad9902aecba32e22fa4f6bd";
            noteVersion.mMarkMd5 = "670b14728ad9902aecba32e22fa4f6bd";
            versionBean.mNoteVersion = noteVersion;
            sendRequest(versionBean.getJSONObject().toString());
        }
        catch (Exception e)
        {
        }

    }
}
