/*
 * Handles JSON payloads for book orders, recharges and audio-album purchases by choosing a payment
 * channel or reporting an immediate result. order records download and resource details on the
 * FeeManager singleton, then sends message 601 right away, starts a channel payment through
 * startSmsFee, or only logs. recharge routes to startSmsFee or builds a TclFee from
 * ChargingChannel. orderVoice reports fee success first, then either finishes locally, adds the
 * album to the bookshelf and cancels, or posts a request and reports the parsed download info. The
 * only mutable instance state is the payeco gate, which a delayed handler task resets.
 */
package app.jsbridge;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.download.CartoonHeadManager;
import com.torbedor.iReader.core.fee.CmccFeeTask;
import com.torbedor.iReader.core.fee.FeeHuaFuBao2;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.core.fee.FeeSMS3;
import com.torbedor.iReader.core.fee.FeeZhiFuBao3;
import com.torbedor.iReader.core.fee.Fee;
import com.torbedor.iReader.core.fee.OrderFee;
import com.torbedor.iReader.core.fee.PayecoFee;
import com.torbedor.iReader.core.fee.QQPayFee;
import com.torbedor.iReader.core.fee.SmsMultiFee;
import com.torbedor.iReader.core.fee.SmsSystemFee;
import com.torbedor.iReader.core.fee.TclFee;
import com.torbedor.iReader.core.fee.WxPayTask;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.voice.entity.ClubFeeBean;
import voice.fee.FeeResultDispatcher;
import voice.fee.PostParamBuilder;
import com.torbedor.iReader.voice.media.VoicePlayer;
import app.serialepub.task.ReadOrderDispatcher;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 计费模块
 * 
 * @see FeeManager
 */
public class PaymentOrderHandler {
    
    private static final String ZERO_ID = "0";
    /**
     * Gate for the "payeco" channel: it is cleared when such a Fee is created and set again by a
     * delayed task, so at most one payeco Fee is created per window.
     */
    private boolean payecoReady = true;
    /**
     * Length of that window in milliseconds: 10 * 1000 = 10000, ten seconds.
     */
    private long payecoDelay = 10 * 1000L;

    /**
     * Builds a TclFee from the ChargingChannel object, passing its Channel string (default empty)
     * to the constructor and ChannelData to initFormJson. Returns null when initialisation reports
     * false or anything throws, for example when a missing ChargingChannel leaves chargingChannel
     * null, so recharge can report failure.
     */
    private TclFee parseChargingChannel(JSONObject json) {
        try {
            JSONObject chargingChannel = json.optJSONObject("ChargingChannel");
            String channel = chargingChannel.optString("Channel", "");
            JSONObject channelData = chargingChannel.optJSONObject("ChannelData");
            TclFee fee = new TclFee(channel);
            boolean isInit = fee.initFormJson(channelData);
            if (isInit) {
                return fee;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Picks a Fee subclass by case-insensitive match of ChargingType, initialises it from jsonSMS,
     * tags it with feePurpose (1 from order, 2 from recharge) and runs it. An unrecognised type
     * leaves sms null and falls into the failure branch.
     */
    private void startSmsFee(String ChargingType, JSONObject jsonSMS, int feePurpose) {
        Fee sms = null;
        if (ChargingType.equalsIgnoreCase("sms2")) {
            sms = new SmsMultiFee();
        } else if (ChargingType.equalsIgnoreCase("sms3")) {
            sms = new FeeSMS3();
        } else if (ChargingType.equalsIgnoreCase("sms4")) {
            sms = new SmsSystemFee();
        } else if (ChargingType.equalsIgnoreCase("sms5")) {
            sms = new FeeHuaFuBao2();
        } else if (ChargingType.equalsIgnoreCase("alipay")) {
            sms = new FeeZhiFuBao3();
        } else if (ChargingType.equalsIgnoreCase("mm")) {
            sms = new CmccFeeTask();
        } else if (ChargingType.equalsIgnoreCase("unicom_wo")) {
            sms = new OrderFee();
        } else if (ChargingType.equalsIgnoreCase("weixin")) {
            sms = new WxPayTask();
        }else if(ChargingType.equalsIgnoreCase("qqwallet")){
        	sms=new QQPayFee();
        }else if(ChargingType.equalsIgnoreCase("payeco")){
        	// A second "payeco" request inside the window leaves sms null while payecoReady stays
        	// false.
        	if(payecoReady) {
        		payecoReady = false;
        		sms=new PayecoFee();
        		// Reopens the gate after payecoDelay on the handler returned by
        		// APP.getCurrHandler.
        		APP.getCurrHandler().postDelayed(new Runnable() {
        			
        			@Override
        			public void run() {
        				payecoReady = true;
        			}
        		}, payecoDelay);
        	}
        }
        // initFormJson must succeed before the purpose is set and exec is called; a false result
        // is handled the same as an unknown channel.
        if (sms != null && sms.initFormJson(jsonSMS)) {
            sms.mFeePurpose=feePurpose;
            // Every channel except "sms4" shows a progress dialog with the dealing_tip text before
            // executing.
            if (!ChargingType.equalsIgnoreCase("sms4")) {
                sms.showSMSProgressDialog(APP.getString(R.string.dealing_tip));
            }
            sms.exec();
        } else {
            // Message 602 carries feePurpose and 0, and it is suppressed whenever payecoReady is
            // false, that is while any payeco window is open, whichever channel failed.
            if(payecoReady){
            	APP.sendMessage(602, feePurpose, 0);
            }
            
        }
    }

    /**
     * 订购
     * 
     * @param json
     */
    public void order(JSONObject json) {
        // Data, DownloadInfo and its Type are required; a missing required key throws into the
        // catch below, which only logs.
        try {
            JSONObject jsonData = json.getJSONObject("Data");
            JSONObject jsonCatalog = jsonData.optJSONObject("bookCatalog");
            JSONObject jsonDownload = jsonData.getJSONObject("DownloadInfo");
            final int downlaodType = jsonDownload.getInt("Type");
            // Example: bookCatalog.bookType 1 with DownloadInfo.Type 2 hands the whole json to
            // ReadOrderDispatcher and skips every FeeManager update below.
            if (jsonCatalog != null) {
                final int bookType = jsonCatalog.optInt("bookType");
                if (bookType == 1 && downlaodType == 2) {
                    ReadOrderDispatcher.getInstance().dispatchReadOrder(json);
                    return;
                }
            }
            // DownloadUrl, Ebk3DownloadUrl, FileName, FileId and FeeUnit are all required; the
            // download URL gets appendURLParam applied before being stored as the current fee
            // download URL.
            String downloadURL = URL.appendURLParam(jsonDownload.getString("DownloadUrl"));
            String ebk3DownloadURL = jsonDownload.getString("Ebk3DownloadUrl");
            String ebk3PathName = PATH.getBookDir() + Util.getLegalFileName(jsonDownload.getString("FileName"));
            final int bookID = jsonDownload.getInt("FileId");
            final int feeUnit = jsonDownload.getInt("FeeUnit");
            FeeManager.getInstance().setCurrFeeDownloadURL(downloadURL);
            // EBK3 download info is recorded only when DownloadInfo has ChapterId: a non-empty
            // Ebk3DownloadUrl is used first, otherwise a target file name ending in ".epub" reuses
            // downloadURL.
            if (jsonDownload.has("ChapterId")) {
                if (ebk3DownloadURL.length() > 0) {
                    FeeManager.getInstance().setEBK3DownloadInfo(bookID, ebk3PathName,
                            URL.appendURLParam(ebk3DownloadURL));
                } else if (ebk3PathName != null && ebk3PathName.endsWith(".epub")) {
                    FeeManager.getInstance().setEBK3DownloadInfo(bookID, ebk3PathName,
                            URL.appendURLParam(downloadURL));
                }
            }

            // Resource fields default to empty or 0 and are filled from bookCatalog.type and from
            // bookCatalog.data's genreName, genreId and orderId; the map reaches FeeManager even
            // when the catalog is absent.
            String mResourceName = "";
            int mResourceVersion = 0;
            int mResourceId = 0;
            int mResourceType = 0;
            if (jsonCatalog != null) {
                JSONObject optJSONObject = jsonCatalog.optJSONObject("data");
                mResourceType = jsonCatalog.optInt("type");
                if (optJSONObject != null) {
                    mResourceName = optJSONObject.optString("genreName");
                    mResourceId = optJSONObject.optInt("genreId");
                    mResourceVersion = optJSONObject.optInt("orderId");
                }
            }
            HashMap<String, Object> paramsMap = new HashMap<String, Object>();
            paramsMap.put("resourceName", mResourceName);
            paramsMap.put("resourceId", mResourceId);
            paramsMap.put("resourceType", mResourceType);
            paramsMap.put("resourceVersion", mResourceVersion);
            FeeManager.getInstance().setEBK3MagazineInfo(paramsMap);

            JSONObject jsonCharging = jsonData.getJSONObject("Charging");
            // FeeType arrives as a string and is parsed; a non-numeric value throws
            // NumberFormatException, which the catch below logs.
            int feeType = Integer.parseInt(jsonCharging.getString("FeeType"));
            // FeeType -1 or 2 starts no payment: the optional IsWarn flag sets auto-order for
            // bookID, then message 601 is sent.
            if (feeType == -1 || feeType == 2) {
                if (jsonCharging.has("IsWarn")) {
                    boolean isAutoOrder = jsonCharging.getBoolean("IsWarn");
                    FeeManager.getInstance().setAutoOrderBookID(bookID, isAutoOrder);
                }
                // For resource type 2, ChapterId is required; the path from onFeeStatus is
                // recorded as the max fee paint id only when FeeType is 2 and the path is
                // non-empty.
                switch (mResourceType) {
                    case 2:
                        int chapId = jsonDownload.getInt("ChapterId");
                        String path = CartoonHeadManager.getInstance().onFeeStatus(downloadURL, bookID + "", chapId, true);
                        if(feeType == 2&&!TextUtils.isEmpty(path)){
                            CartoonHeadManager.getInstance().setMaxFeePaintId(path);
                        }
                        APP.sendMessage(601, Integer.valueOf(1));
                        break;

                    default:
                        // The last argument is 1 when FeeUnit is 10 and 0 otherwise; for example,
                        // FeeUnit 5 sends 601 with 1 and 0.
                        APP.sendMessage(601, 1, feeUnit == 10 ? 1 : 0);
                        break;
                }
            } else if (feeType == 1) {
                String ChargingType = jsonData.getString("ChargingType");
                JSONObject jsonSMS = jsonData.getJSONObject("SmsInfo");
                startSmsFee(ChargingType, jsonSMS,1);
            } else {
                LOG.E("json", "do_order:FeeType" + feeType);
            }
        } catch (Exception e) {
            LOG.E("json", "do_order");
        }
    }

    /**
     * 充值
     * 
     * @param jsonData
     */
    public void recharge(JSONObject jsonData) {
        try {
            String ChargingType = jsonData.getString("ChargingType");

            if (ChargingType == null) {
                return;
            }
            // These are exactly the ten types startSmsFee recognises; they read their settings
            // from Charging and use purpose 2. "UnionPay" goes through parseChargingChannel
            // instead, and any other type does nothing.
            if (ChargingType.equalsIgnoreCase("sms2") || ChargingType.equalsIgnoreCase("sms3")
                    || ChargingType.equalsIgnoreCase("sms4") || ChargingType.equalsIgnoreCase("sms5")
                    || ChargingType.equalsIgnoreCase("alipay") || ChargingType.equalsIgnoreCase("mm")
                    || ChargingType.equalsIgnoreCase("unicom_wo") || ChargingType.equalsIgnoreCase("weixin")
                    || ChargingType.equalsIgnoreCase("qqwallet") || ChargingType.equalsIgnoreCase("payeco")) {
                JSONObject jsonSMS = jsonData.getJSONObject("Charging");
                startSmsFee(ChargingType, jsonSMS,2);
            } else if (ChargingType.equalsIgnoreCase("UnionPay")) {
                TclFee pay = parseChargingChannel(jsonData);
                if (pay != null) {
                    pay.showSMSProgressDialog(APP.getString(R.string.dealing_tip));
                    pay.exec();
                } else {
                    // UnionPay failure is reported as 602 with purpose 2, with no payeco gate
                    // check on this path.
                    APP.sendMessage(602, 2, 0);
                }
            }
        } catch (Exception e) {
            LOG.E("json", "recharge error");
        }
    }

    /**
     * Splits audioIds on commas and compares exact strings, so spacing matters: for "11,12,13",
     * "12" matches but " 12" does not. A null value on either side gives false.
     */
    private boolean containsAudio(String audioIds, String audioId) {
        String[] audios = splitAudioIds(audioIds);
        if (audios == null || audioId == null) {
            return false;
        }
        for (int i = 0; i < audios.length; i++) {
            if (audioId.equals(audios[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * 电台的订购
     * 
     * @param json
     * @throws Exception
     *             请自行检查Data字段可能为空，导致JSONException
     */
    public void orderVoice(final JSONObject json) throws Exception {
        // Data, albumId and action are required and throw out of the method; audioId, reqType and
        // fromType default to empty or 0.
        final JSONObject jsonData = json.getJSONObject("Data");
        final int bookId = jsonData.getInt("albumId");
        String audioIds = jsonData.optString("audioId");
        int reqType = jsonData.optInt("reqType");
        String authorId = jsonData.optString("fromType");
        // The fromType value "batch" marks a batch purchase.
        boolean isBatchBuy = "batch".equals(authorId);// 是否是批量订购
        final String feeKey = jsonData.getString("action");
        // 如果下发IsWarn标识, 进行自动购买的设置
        final Runnable supportAutoBuyCallback = new Runnable() {
            @Override
            public void run() {
                // Reads IsWarn when the callback runs, not when it is created; a read failure
                // leaves auto-order false.
                if (jsonData.has("IsWarn")) {
                    boolean isAutoOrder = false;
                    try {
                        isAutoOrder = jsonData.getBoolean("IsWarn");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    FeeManager.getInstance();
                    FeeManager.updateAutoOrder(bookId, isAutoOrder);
                }
            }
            
        };
        // Success is reported to FeeResultDispatcher and VoicePlayer for the album before the
        // action key is examined, so every path below follows this notification.
        FeeResultDispatcher.getInstance().onFeeSuccess(bookId, feeKey, "", "", "", true,supportAutoBuyCallback);
        // The auto-buy callback is run on the UI thread here, in addition to the direct runs made
        // by addToBookshelf below.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                if(supportAutoBuyCallback != null){
                    supportAutoBuyCallback.run();
                }
            }
        });
        VoicePlayer.getInstance().onFeeSuccess(bookId);
        // A batch purchase only adds the album to the bookshelf and sends 601 delayed by 3000 ms.
        if (isBatchBuy) {
            addToBookshelf(jsonData,supportAutoBuyCallback);
            APP.sendEmptyMessage(601, 3000L);
            return;
        }
        // The action key is split on "_", and fewer than two parts ends with the delayed 601.
        // Example: "buy_0" gives ["buy","0"].
        String[] keys = splitKey(feeKey);
        if (keys == null || (keys != null && keys.length < 2)) {
            // 订购出现异常
            APP.sendEmptyMessage(601, 3000L);
            return;
        }
        int quality = 0;
        // For keys containing "buy", a second part of "0" or an id listed in audioIds reports
        // success with quality 0 and empty download data. Otherwise the album goes to the
        // bookshelf and the key is cancelled.
        if (feeKey.contains("buy")) {
            String audio = keys[1];
            if ("0".equals(audio) || containsAudio(audioIds, audio)) {
                FeeResultDispatcher.getInstance().onSuccess(feeKey, "", "", "", true,supportAutoBuyCallback, quality);
            } else {
                addToBookshelf(jsonData,supportAutoBuyCallback);
                FeeResultDispatcher.getInstance().onCancel(feeKey);
            }
            APP.sendEmptyMessage(601, 3000L);
        } else {
            // Other keys need their second part in audioIds before any request is made; for
            // example, key "x_12" with audioIds "11,12" proceeds.
            if (!containsAudio(audioIds, keys[1])) {
                addToBookshelf(jsonData,supportAutoBuyCallback);
                FeeResultDispatcher.getInstance().onCancel(feeKey);
                APP.sendEmptyMessage(601, 3000L);
                return;
            }
            // Integer.valueOf throws NumberFormatException for a non-numeric id, which leaves
            // orderVoice with that exception.
            final int id = Integer.valueOf(keys[1]);
            HttpChannel channel = new HttpChannel();
            channel.setOnHttpEventListener(new HttpEventListener() {

                @Override
                public void onHttpEvent(BaseHttpRequest httpClient, int event, Object Param) {
                    // Event 5 casts Param to a String and parses it into ClubFeeBean to report
                    // download URL, token, type and quality; a parse failure or missing download
                    // info reports onFail. Event 0 reports a network error with an immediate 601,
                    // and other events are ignored.
                    switch (event) {

                        case 5:
                            try {
                                String json = (String) Param;
                                ClubFeeBean feeBean = JsonUtil.parseObject(json, ClubFeeBean.class);
                                 FeeResultDispatcher.getInstance()
                                         .onSuccess(feeKey, feeBean.mDownloadInfo.mDownloadUrl,
                                                 feeBean.mDownloadInfo.mToken,
                                                 feeBean.mDownloadInfo.mType, true,supportAutoBuyCallback,feeBean.mDownloadInfo.isHighQuality);

                            } catch (Exception e) {
                                e.printStackTrace();
                                FeeResultDispatcher.getInstance().onFail(feeKey, e);
                            }
                            APP.sendEmptyMessage(601, 3000L);
                            break;
                        case 0:
                            FeeResultDispatcher.getInstance().onFail(feeKey,
                                    new NetworkErrorException(APP.getString(R.string.online_net_error_tip)));
                            APP.sendEmptyMessage(601);
                            break;
                    }
                }
            });
            // The URL carries reqType, album id, fromType and the book-store plugin version as
            // query parameters, while the audio id goes only into the post body.
            StringBuilder builder = new StringBuilder();
            builder.append(URL.appendURLParam(URL.URL_VOICE_BATCH_FEE));
            builder.append("&reqType=");
            builder.append(reqType);
            builder.append("&id=");
            builder.append(bookId);
            builder.append("&fromType=");
            builder.append(authorId);
            builder.append("&plug=");
            builder.append(PluginManager.getBookStoreVersion());
            channel.getUrlString(builder.toString(), PostParamBuilder.createPostParams(reqType, bookId, id, 0).getBytes());
        }
    }

    /**
     * Null input yields null, which containsAudio treats as no match.
     */
    private String[] splitAudioIds(String audios) {
        return audios != null ? audios.split(",") : null;
    }

    /**
     * Null input yields null, which orderVoice treats as a malformed key.
     */
    private String[] splitKey(String key) {
        return key != null ? key.split("_") : null;
    }
    
    /**
     * Copies album fields (reqType as type, albumId, player, albumName, pic) as strings, empty
     * when absent, passes them to PluginRely.add2Bookshelf, then runs the auto-buy callback
     * directly on the calling thread.
     */
    private void addToBookshelf(JSONObject json,final Runnable supportAutoBuyCallback ){
        HashMap<String,String> params = new HashMap<String,String>();
        params.put("type", json.optString("reqType"));
        params.put("albumId", json.optString("albumId"));
        params.put("player", json.optString("player"));
        params.put("albumName", json.optString("albumName"));
        
        params.put("pic", json.optString("pic"));
        PluginRely.add2Bookshelf(params);
        if(supportAutoBuyCallback != null){
            supportAutoBuyCallback.run();
        }
    }
}
