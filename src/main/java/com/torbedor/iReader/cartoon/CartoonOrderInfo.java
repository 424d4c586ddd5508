/*
 * Parses an order response string into public fields. Fee data comes from Data.Charging, book type
 * and id from Data.bookCatalog, and name, chapter id and fee unit from Data.DownloadInfo.
 */
package com.torbedor.iReader.cartoon;

import android.text.TextUtils;

import org.json.JSONObject;

public class CartoonOrderInfo {

	public long mBookId;
	public int mChapterId;
	public String mBookName;
	public String mChapterName;
	public int mFeeType;
	public double mPrice;
	public String mDiscountInfo;
	public int mBookType;
	public String mOrderUrl;
	public int mFeeUnit;
	/**
	 * Stays true unless the response supplies IsBatch.
	 */
	public boolean mIsBatch = true;

	public CartoonOrderInfo(String data) {
		parseOrderInfo(data);
	}

	private void parseOrderInfo(String data) {
		// Null or empty input leaves every field at its default.
		if (TextUtils.isEmpty(data)) {
			return;
		}
		try {
			// Required keys use the get* methods, so a missing one throws into the catch, leaving
			// only the fields assigned before it.
			JSONObject json = new JSONObject(data);
			JSONObject jsonData = json.getJSONObject("Data");
			JSONObject feeJSON = jsonData.getJSONObject("Charging");
			JSONObject downloadJSON = jsonData.getJSONObject("DownloadInfo");
			JSONObject bookCatalogJSON = jsonData.getJSONObject("bookCatalog");
			mFeeType = feeJSON.getInt("FeeType");
			mDiscountInfo = feeJSON.getString("DiscountInfo");
			mPrice = feeJSON.getDouble("Price");
			mOrderUrl = feeJSON.getString("OrderUrl");

			mBookType = bookCatalogJSON.getInt("bookType");
			mBookId = bookCatalogJSON.getLong("bookId");

			mBookName = downloadJSON.getString("BookName");
			mChapterId = downloadJSON.getInt("ChapterId");
			mFeeUnit = downloadJSON.getInt("FeeUnit");
			// Both checks search the whole raw string rather than the object they then read from.
			if (data.contains("ChapterName")) {
				mChapterName = downloadJSON.getString("ChapterName");
			}
			if (data.contains("IsBatch")) {
				mIsBatch = jsonData.getBoolean("IsBatch");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
