/*
 * Completes a chapter-pack fee request by reading its response according to the trigger action.
 * For the web and reader actions it requires Result "chapPackDownload" and a Charging status of 0
 * or -1, shows the acceptance toast, and passes the parsed DownLoadInfo to observers. For the
 * purchased action it copies the body's fields into the given fee info and passes that object on.
 * Other actions notify nothing, and any parse error is reported to CrashHandler and turned into a
 * failure.
 */
package app.serialepub.task;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.core.serialEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.StringUtil;

import org.json.JSONObject;

/**
 * 章节包购买
 */
final class ChapPackFeeTask extends FeeTask {

	private int action;
	private ChapPackFeeInfo feeInfo;

	public ChapPackFeeTask(String url, int action, ChapPackFeeInfo feeInfo) {
		super(url);
		this.action = action;
		this.feeInfo = feeInfo;
	}

	@Override
	public final String getKey() {
		// Keys are the parent key behind a "ChapPackFeeTask_" prefix.
		return "ChapPackFeeTask_" + super.getKey();
	}

	@Override
	protected int getBookId() {
		return super.getBookId();
	}

	@Override
	public void notifyTaskFinish() {
		try {
			if (action == ChapPackDownloadTask.DOWNLOAD_FROM_WEB || action == ChapPackDownloadTask.DOWNLOAD_FROM_READER) {
				String chapPackDownloadJson = result;
				JSONObject jsonObject = new JSONObject(chapPackDownloadJson);
				String resultStr = jsonObject.optString("Result");
				String data = jsonObject.optString("Data");
				if (StringUtil.isEmptyNull(resultStr) || StringUtil.isEmptyNull(data) || !resultStr.equalsIgnoreCase("chapPackDownload")) {
					notifyTaskFail();
					return;
				}
				JSONObject dataJsonObj = new JSONObject(data);
				JSONObject chargingJson = dataJsonObj.optJSONObject("Charging");
				if (chargingJson == null) {
					notifyTaskFail();
					return;
				}
				// A missing status reads as -1000, which leads to failure.
				int statu = chargingJson.optInt("status", -1000);

				if (statu == 0 || statu == -1) {// statu为0或-1时接受章节包
					APP.showToast(AppStrings.STR_PACK_ACCEPT_SUCCESS);
					APP.sendEmptyMessage(601);
				} else {
					notifyTaskFail();
					return;
				}
				String downInfoStr = dataJsonObj.optString("DownLoadInfo");
				if (StringUtil.isEmptyNull(downInfoStr)) {
					notifyTaskFail();
					return;
				}

				ChapPackFeeInfo chapPackInfo = JSON.parseObject(downInfoStr, ChapPackFeeInfo.class);
				setChanged();
				notifyObservers(true, chapPackInfo);
			} else if (action == ChapPackDownloadTask.DOWNLOAD_FROM_PURCHASED) {
				JSONObject jsonObject = new JSONObject(result);
				int code = jsonObject.optInt("code", -1);
				jsonObject = jsonObject.optJSONObject("body");
				// A missing maxChapId gives 0, which the download task's constructor turns into
				// -1, meaning no upper bound.
				int endId = jsonObject.optInt("maxChapId", 0);
				String fileName = jsonObject.optString("fileName", "");
				int type = jsonObject.optInt("type", -1);
				String downUrl = jsonObject.optString("downUrl");
				// Fails on a non-zero code or a type of 0.
				if (code != 0 || type == 0) {
					notifyTaskFail();
					return;
				}
				String assetInfo = jsonObject.optString("assetInfo");
				// The given fee info is changed in place and that same object goes to observers.
				feeInfo.bookName = fileName;
				feeInfo.downloadURL = downUrl;
				feeInfo.endIndex = endId;
				feeInfo.assetInfo = assetInfo;
				setChanged();
				notifyObservers(true, feeInfo);
			}

		} catch (Exception e) {
			if (e != null){
				CrashHandler.throwCustomCrash(e);
				e.printStackTrace();
			}
			notifyTaskFail();
		}
	}
}
