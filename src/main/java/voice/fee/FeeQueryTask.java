/*
 * Runs one fee query for a FeeRequest and reports every outcome through the FeeResultDispatcher
 * singleton, keyed by request.key. For most single-chapter actions it first checks a locally
 * stored order record and, if that record is valid, reports success without any network call.
 * Otherwise it posts the query through HttpChannel, whose listener passes the response text to
 * handleFeeResponse. That method parses the reply and may let a FeeCallback take it over. It saves
 * a fresh order record for single chapters, or fetches an order page through requestOrderUrl and
 * hands it to jumpOrder.
 */
package voice.fee;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.entity.ClubFeeBean;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;

import floatview.PlayConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class FeeQueryTask implements Runnable {
    private FeeRequest request;
    /**
     * These constants fill the quality, fromType and autoBuy parameters of the query.
     */
    public static final int QUALITY_DEFAULT = 0;
    public static final int QUALITY_HIGH = 1;
    public final static int FEE_ONLY_TOKEN = 1;
    public final static String FEE_SIGNLE = "single";
    public final static String FEE_BATCH = "batch";
    public final static int FEE_AUTOBUY = 1;
    public final static int FEE_NOT_AUTOBUY = 0;

    public FeeQueryTask(FeeRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        // A null or canceled request ends here without any dispatcher call.
        if (request == null || request.isCanceled) return;
        //先检查本地包月或购买信息
        if (!request.isBatch && (request.action != 0 && request.action != 7 && request.action != 9)) {
            // Reached only for non-batch requests whose action is not 0, 7 or 9; those always go
            // to the server. A valid stored record is reported with its own url, token, token type
            // and quality.
            AlbumAssetBean info = VoiceDownloadManager.instance().createFileManager(request.type).getOrderInfo(request.bookId, request.getFirstChapterId());
            if (info != null && info.isValid()) {
                FeeResultDispatcher.getInstance().onSuccess(request.key, info.mUrl, info.mToken,
                        info.mTokenType, false, null, info.mQuality);
                return;
            }
        }

        HttpChannel hc = new HttpChannel();
        hc.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest httpClient, int eventCode, Object param) {
                switch (eventCode) {
                    // Event 0 is reported as a failure with the network error message. Event 5
                    // carries the response body as a String. Any other event code is ignored.
                    case 0:
                        FeeResultDispatcher.getInstance().onFail(request.key, new NetworkErrorException(APP.getString(R.string.online_net_error_tip)));
                        break;
                    case 5:
                        PlayConstants.consumptionTime("fee query success");
                        handleFeeResponse(request, (String) param);
                        break;
                }
            }
        });
        // The auto-buy preference is looked up per book. Action 4 forces not-autobuy.
        int autoBuy = FeeManager.isAutoOrder(request.bookId) ? FEE_AUTOBUY : FEE_NOT_AUTOBUY;
        if (request.action == 4)
            autoBuy = FEE_NOT_AUTOBUY;
        StringBuilder url = new StringBuilder();
        // The action parameter carries request.key, not request.action. fromType is "batch" for
        // batch requests, otherwise mFromPage, or "single" when mFromPage is empty.
        url.append(URL.appendURLParam(URL.URL_VOICE_BATCH_FEE))
                .append("&reqType=").append(request.type)
                .append("&id=").append(request.bookId)
                .append("&action=").append(request.key)
                .append("&fromType=").append(request.isBatch ? FEE_BATCH : (TextUtils.isEmpty(request.mFromPage) ? FEE_SIGNLE : request.mFromPage))
                .append("&plug=").append(PluginManager.getBookStoreVersion());

        // Action 4 queries send no autoBuy parameter at all.
        if (request.action != 4) {
            url.append("&autoBuy=").append(autoBuy);
        }

        // The body always uses QUALITY_DEFAULT, so type 26 requests post quality "0".
        byte[] bytes = PostParamBuilder.createPostParams(request.type, request.bookId, request.chapterId, request.isBatch, QUALITY_DEFAULT).getBytes();
        hc.getUrlStringSync(url.toString(), bytes);

    }


    /**
     * Parses the reply into ClubFeeBean. A JSONCodeException goes to the login or cancel branch,
     * or to a substitute bean for action 7. A JSONException is reported as a failure.
     */
    private void handleFeeResponse(FeeRequest request, String string) {
        try {
            ClubFeeBean fee = JsonUtil.parseObject(string, ClubFeeBean.class);
            if (fee != null && request != null) {
                // isPreview is true only when the field equals "Y". It is set before the cancel
                // check, so even a canceled request records it.
                request.isPreview = "Y".equals(fee.isPreview);
            }
            if (request.isCanceled) return;
            if (request.callback instanceof FeeCallback) {
                // For action 7, the FeeCallback sees the result first, and a true return ends
                // handling. Otherwise a valid stored record is reported through the overload that
                // takes a boolean and a status.
                if (request.action == 7) {
                    boolean result = ((FeeCallback) request.callback).processResult(fee);
                    if (result) return;

                    AlbumAssetBean info = VoiceDownloadManager.instance().createFileManager(request.type).getOrderInfo(request.bookId, request.getFirstChapterId());
                    if (info != null && info.isValid()) {
                        FeeResultDispatcher.getInstance().onSuccess(request.key, info.mUrl, info.mToken,
                                info.mTokenType, false, null,
                                true,info.mStatus, info.mQuality);
                        return;
                    }
                }
            }
            // On status 3, actions 2, 6 and 9 are reported as canceled. All other actions go on to
            // fetch the order URL.
            if (fee.mStatus == 3) {
                if (request.action == 2 || request.action == 6
                        || request.action == 9) {
                    FeeResultDispatcher.getInstance().onCancel(request.key);
                    return;
                }
                requestOrderUrl(request, fee);
            } else {
                // Keys containing "buy" get success with empty url, token and type. Only the
                // quality comes from the reply, and nothing is saved.
                if (request.key.contains("buy")) {
                    FeeResultDispatcher.getInstance().onSuccess(request.key, "", "", "", true, null, fee.mDownloadInfo.isHighQuality);
                    return;
                }

                // The order record takes the request's book, first chapter and type, plus the
                // token, url, quality, vip code and drm status from the reply.
                final AlbumAssetBean info = new AlbumAssetBean();
                info.mAlbumId = request.bookId;
                info.mAudioId = request.getFirstChapterId();
                info.mType = request.type;
                info.mToken = fee.mDownloadInfo.mToken;
                info.mUrl = fee.mDownloadInfo.mDownloadUrl;
                info.mQuality = fee.mDownloadInfo.isHighQuality;
                info.mStatus = fee.mStatus;
                info.mTokenType = fee.mDownloadInfo.mType;
                info.mVipCode = fee.mDownloadInfo.mVipCode;
                info.mDrmStatus = fee.mDownloadInfo.mDrmStatus;
                // Batch results are reported straight from the reply, without validating or saving
                // the record.
                if (request.isBatch) // 多章,需要一个个校验
                    FeeResultDispatcher.getInstance().onSuccess(request.key,
                            fee.mDownloadInfo.mDownloadUrl, fee.mDownloadInfo.mToken,
                            info.mTokenType, false, null, info.mQuality);
                else  {
                    // An incomplete single-chapter record fails the request and is not saved.
                    if (!info.isValid()) {
                        FeeResultDispatcher.getInstance().onFail(request.key, new Exception("数据缺失关键属性"));
                        return;
                    }
                    // Saving the record first lets a later run() for the same book and first
                    // chapter succeed from the stored record.
                    VoiceDownloadManager.instance().createFileManager(request.type).saveOrderInfo(info);
                    FeeResultDispatcher.getInstance().onSuccess(request.key,
                            fee.mDownloadInfo.mDownloadUrl, fee.mDownloadInfo.mToken,
                            info.mTokenType, false, null, false,info.mStatus,info.mQuality);

                }
            }
        } catch (JSONCodeException e) {
            // For action 7 with a FeeCallback, the error reply becomes a status 3 bean whose
            // preview fields come from the raw "body" object. If reading them fails, the fields
            // keep their defaults.
            if (request.callback instanceof FeeCallback) {
                if (request.action == 7) {
                    ClubFeeBean fee = new ClubFeeBean();
                    fee.mStatus = 3;
                    try {
                        JSONObject obj = new JSONObject(string).optJSONObject("body");
                        fee.preAudioUrl = obj.optString("preAudioUrl");
                        fee.isPreview = obj.optString("isPreview");
                        fee.audioDuration = obj.optInt("audioDuration");
                        fee.preAudioDuration = obj.optInt("preAudioDuration");
                    } catch (Exception je) {
                        e.printStackTrace();
                    }

                    boolean result = ((FeeCallback) request.callback).processResult(fee);
                    if (result) return;

                    AlbumAssetBean info = VoiceDownloadManager.instance().createFileManager(request.type).getOrderInfo(request.bookId, request.getFirstChapterId());
                    if (info != null && info.isValid()) {
                        FeeResultDispatcher.getInstance().onSuccess(request.key, info.mUrl, info.mToken,
                                info.mTokenType, false, null, info.mQuality);
                        return;
                    }
                }
            }

            e.printStackTrace();
            // Code 50000 leads to jumpLogin unless the action is 2, 6 or 9. Every other case is
            // reported as canceled.
            if (e.mCode == 50000
                    && request.action != 2 && request.action != 9 && request.action != 6) {
                FeeResultDispatcher.getInstance().jumpLogin(request);//跳转登录
            } else {
                FeeResultDispatcher.getInstance().onCancel(request.key);//用户取消
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Any other parse error is reported as a failure carrying the exception.
            FeeResultDispatcher.getInstance().onFail(request.key, e);//解析数据
        }
    }


    /**
     * Takes the order URL from the reply and appends parameters without a signature. The final URL
     * is kept so that jumpOrder receives it together with the response text. Event 0 fails the
     * request as in run().
     */
    private void requestOrderUrl(final FeeRequest request, ClubFeeBean fee) {
        final String url = URL.appendURLParamNoSign(fee.mOrderInfo.mUrl);
        HttpChannel hc = new HttpChannel();
        hc.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest httpClient, int eventCode, Object param) {
                switch (eventCode) {
                    case 0:
                        FeeResultDispatcher.getInstance().onFail(request.key, new NetworkErrorException(APP.getString(R.string.online_net_error_tip)));
                        break;
                    case 5:
                        FeeResultDispatcher.getInstance().jumpOrder(request, url, (String) param);
                        break;
                }
            }
        });
        hc.getUrlStringSync(url);
    }

}
