/*
 * Finds and opens the counterpart of a book across the modes named by the READER_ constants.
 * loadRelation serves a relation from the RelationDao cache when it is present and not expired.
 * Otherwise it fetches the relation over HTTP, replaces the cached rows and passes valid results
 * to a RelationListener. jumpRelation combines the relation type with the caller's mode to open
 * either a book, through openBook, or the player activity. The other loaders fetch a server
 * command, directly or via a secret key, and run it through JavascriptAction.
 */
package floatview;

import android.app.Activity;
import android.content.Intent;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.JsonHttpChannel;
import com.torbedor.iReader.idea.JsonResponse;
import com.torbedor.iReader.idea.JsonResponseAdapter;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.voice.entity.ReadSecretKey;
import com.torbedor.iReader.voice.entity.Relation;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import app.relation.db.RelationDao;

import org.json.JSONException;
import org.json.JSONObject;

public class RelationManager {

    /**
     * loadRelation calls this only for relations whose isValid is true. The call comes at once for
     * a cached relation, or later from the HTTP success handler.
     */
    public interface RelationListener{
        public void onLoadRelation(Relation relation);
    }

    /**
     * Each relation type is the bitwise OR of two READER_ flags: 3 = 1 | 2, 5 = 4 | 1, 6 = 4 | 2.
     * jumpRelation XORs a type with the caller's flag to get the other side.
     */
    public static final int RELATION_BOOKS_VOICE = 3;
    public static final int RELATION_CARTOON_BOOKS = 5;
    public static final int RELATION_CARTOON_VOICE = 6;

    public static final int READER_BOOKS = 1;
    public static final int READER_VOICE = 2;
    public static final int READER_CARTOON = 4;

    //为2小时
    public static final int RELATION_CACHE_TIME = 1000 * 60 * 60 * 2;


    private static RelationManager instance;
    private RelationManager(){}

    /**
     * Lazily creates the single manager with double-checked locking on the class object.
     */
    public static RelationManager getInstance() {
        if (instance == null) {
            synchronized (RelationManager.class) {
                if (instance == null) {
                    instance = new RelationManager();
                }
            }
        }
        return instance;
    }

    /**
     * When the cached row is missing or isExpired is true, a request is sent and the method
     * returns at once, with the listener reached later from onSuccess. A cached relation that is
     * neither expired nor valid gives no callback, and a failed request gives none either.
     */
    public void loadRelation(final int bookid, final int relationType,
                             final int from,final RelationListener listener) {
        final Relation relation = RelationDao.getInstance().query(bookid, relationType);
        if (relation == null || relation.isExpired()) {
            // For bookid 42 and READER_VOICE this appends &bid=42&from=ting before
            // URL.appendURLParam adds its parameters.
            String url = URL.appendURLParam(URL.URL_RELATION + "&bid=" + bookid + "&from=" + fromToName(from));
            JsonHttpChannel<Relation> channel = new JsonHttpChannel<Relation>() {
                @Override
                protected Relation parseBody(String data) throws JSONException {
                    return parseRelation(data);
                }
                protected Relation parseRelation(String data)throws JSONException{
                    JSONObject temp = new JSONObject(data);
                    Relation resoult = new Relation();
                    // The cached id is reused when present and is -1 otherwise. Time is stamped
                    // now, so the new row falls inside the cache window. The JSON field
                    // relationType fills relationBookType, while the bean's relationType is the
                    // requested one. Missing fields default to 0.
                    resoult.id = relation != null ? relation.id : -1;
                    resoult.time = System.currentTimeMillis();
                    resoult.bookId = bookid;
                    resoult.relationBookId = temp.optInt("relationPzBookId",0);
                    resoult.relationFineBookId = temp.optInt("relationJzBookId",0);
                    resoult.relationBookType = temp.optInt("relationType",0);
                    resoult.relationType = relationType;
                    return  resoult;
                }
            };
            channel.setOnHttpJsonEventListener(new JsonResponseAdapter<Relation>() {
                @Override
                public void onSuccess(JsonResponse<Relation> resoult) {
                    if (resoult.body != null) {
                        // Deleting first removes any cached row for this type and book id, so the
                        // fresh bean does not sit next to the stale one. The insert that follows
                        // also prunes old rows.
                        RelationDao.getInstance().delete(resoult.body);
                        RelationDao.getInstance().insert(resoult.body);
                        if (listener != null && resoult.body.isValid()) {
                            listener.onLoadRelation(resoult.body);
                        }
                    }
                }

                @Override
                public void onFail(int errorCode, String msg) {

                }
            });
            channel.getUrlString(url);
            return;
        }else if(listener != null && relation.isValid()){
            listener.onLoadRelation(relation);
        }
    }

    /**
     * Any mode other than READER_BOOKS or READER_VOICE, including READER_CARTOON, yields null.
     */
    private String fromToName(int from){
        String resoult = null;
        switch (from){
            case READER_BOOKS:
                resoult = "read";
                break;
            case READER_VOICE:
                resoult = "ting";
                break;
        }
        return resoult;
    }

    /**
     * Returns false for a null or invalid relation, or when the XOR result is neither READER_BOOKS
     * nor READER_VOICE. Trace: type 3 from READER_VOICE (2) gives 3 ^ 2 = 1 and opens the book,
     * and from READER_BOOKS it gives 2 and opens the player. Type 6 from READER_VOICE gives 4 and
     * returns false.
     */
    public boolean jumpRelation(Relation relation,int from,int syncChapter){
        boolean resoult = true;
        if(relation != null && relation.isValid()){
            int type = relation.relationType ^ from;
            switch (type){
                case READER_BOOKS:
                    openBook(relation, syncChapter);
                    break;
                case READER_VOICE:
                    openClubPlayer(relation, syncChapter);
                    break;
                case READER_CARTOON:
                    resoult = false;
                    break;
                default:
                    resoult = false;
                    break;
            }
        }else{
            resoult = false;
        }
        return resoult;
    }

    /**
     * Passes relationBookId as albumId with playback requested, starting the player for a result
     * from the current activity. Nothing happens when no activity is current.
     */
    private void openClubPlayer(Relation relation,int syncChapter){
        Activity current = APP.getCurrActivity();
        if(current != null){
            Intent intent = new Intent(current, ClubPlayerActivity.class);
            intent.putExtra("reqType", 26);
            intent.putExtra("albumId", relation.relationBookId);
            intent.putExtra("isPlay", true);
            current.startActivityForResult(intent,8452);
        }
    }

    /**
     * Prefers the local book from relationFineBookId, then the one from relationBookId, skipping
     * zero ids and items with mType 26. A local path opens the text browser and adds syncChapter
     * only when isRelationByChapter is true. Without a path, a nonzero fine id opens its online
     * detail page, and otherwise the command for relationBookId is requested.
     */
    private void openBook(Relation relation,int syncChapter){
        BookItem bookItem = null;
        BookItem fineBookItem = null;

        if(relation.relationBookId != 0){
            bookItem = DBAdapter.getInstance().queryBookID(relation.relationBookId);
        }
        if(relation.relationFineBookId != 0){
            fineBookItem = DBAdapter.getInstance().queryBookID(relation.relationFineBookId);
        }

        String path = null;
        if(fineBookItem != null && fineBookItem.mType != 26){
            path = fineBookItem.mFile;
        }else if(bookItem != null && bookItem.mType != 26){
            path = bookItem.mFile;
        }

        if(path != null){
            Activity current = APP.getCurrActivity();
            if(current != null){
                Intent intent = new Intent(current,Activity_BookBrowser_TXT.class);
                intent.putExtra("FilePath", path);
                if(relation.isRelationByChapter()){
                    intent.putExtra("gotoChapter", syncChapter);
                }
                current.startActivity(intent);
            }
        }else{
            if(relation.relationFineBookId != 0){
                OnlineUrlLauncher.startURL(URL.URL_BOOK_ONLINE_DETAIL + relation.relationFineBookId,"");
            }else{
                loadEbk3Book(relation.relationBookId);
            }
        }
    }

    /**
     * The progress dialog is shown before the request starts and is hidden first on either an
     * error or a finished string. Only a response with status 0 has its command run. A missing
     * status or command field throws inside the try and is only printed.
     */
    public void loadEbk3Book(int albumid) {
        String url = URL.URL_VOICE_READ_EBK3 + "&bid=" + albumid;
        url = URL.appendURLParam(url);

        final HttpChannel ch = new HttpChannel();
        ch.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest baseHttpRequest, int what, Object msg) {
                switch (what) {
                    case HttpConstants.EVENT_ON_ERROR:
                        APP.hideProgressDialog();
                        APP.showToast(R.string.reminder_update_fail);
                        break;
                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        APP.hideProgressDialog();
                        try {
                            JSONObject jsonObj = new JSONObject((String) msg);
                            int code = jsonObj.getInt("status");
                            String message = jsonObj.optString("msg");
                            String command  = jsonObj.getString("command");
                            if(code == 0){
                                JavascriptAction jsonObject = new JavascriptAction();
                                jsonObject.do_command(command);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    default:
                        break;
                }
            }
        });

        // 加载对话框显示并处理取消
        APP.showProgressDialog(APP.getString(R.string.opening_tip), new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object obj) {
                // Cancelling the dialog aborts the in-flight request through the channel captured
                // above.
                ch.cancel();
            }
        }, null);
        ch.getUrlString(URL.appendURLParam(url));
    }

    /**
     * encStr is read with getString, so a response lacking it makes parseBody throw, while btnText
     * and type default to empty strings. A parsed key goes straight to openBookByKey.
     */
    public void loadReadSecretKey(final int bookid){
        String url = URL.appendURLParam(URL.URL_READ_SECRET + "&bid=" + bookid);

        JsonHttpChannel<ReadSecretKey> channel = new JsonHttpChannel<ReadSecretKey>() {
            @Override
            protected ReadSecretKey parseBody(String data) throws JSONException {
                return parseSecretKey(data);
            }
            protected ReadSecretKey parseSecretKey(String data)throws JSONException{
                JSONObject temp = new JSONObject(data);
                ReadSecretKey relation = new ReadSecretKey();
                relation.btnText = temp.optString("btnText");
                relation.encStr = temp.getString("encStr");
                relation.type = temp.optString("type");
                return relation;
            }
        };
        channel.setOnHttpJsonEventListener(new JsonResponseAdapter<ReadSecretKey>() {
            @Override
            public void onSuccess(JsonResponse<ReadSecretKey> resoult) {
                openBookByKey(resoult.body);
            }
            @Override
            public void onFail(int errorCode, String msg) {
            }
        });
        channel.getUrlString(url);
    }

    /**
     * Sends encStr as the dk parameter and keeps the whole response body unparsed as a command
     * string, which JavascriptAction runs on success.
     */
    private void openBookByKey(ReadSecretKey readSecret){
        String url = URL.appendURLParam(URL.URL_READ_BOOK + "?dk=" + readSecret.encStr);

        JsonHttpChannel<String> channel = new JsonHttpChannel<String>() {
            @Override
            protected String parseBody(String data) throws JSONException {
                return parseRaw(data);
            }
            protected String parseRaw(String data)throws JSONException{
                return data;
            }
        };
        channel.setOnHttpJsonEventListener(new JsonResponseAdapter<String>() {
            @Override
            public void onSuccess(JsonResponse<String> resoult) {
                JavascriptAction jsonObject = new JavascriptAction();
                jsonObject.do_command(resoult.body);
            }
            @Override
            public void onFail(int errorCode, String msg) {

            }
        });
        channel.getUrlString(url);
    }

}
