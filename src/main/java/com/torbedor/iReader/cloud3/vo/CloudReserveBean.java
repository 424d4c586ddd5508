package com.torbedor.iReader.cloud3.vo;

import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;

import java.util.List;

/**
 * The reserved (pre-ordered) books of the cloud shelf and the tip shown above them.
 */
public class CloudReserveBean {

	public String mTipMessage;
	public List<ReserveBookItem> mBookList;

	public static class ReserveBookItem extends CloudItem {
		public String mId;
		public String mName;
		public String mAuthor;
		public String mPicUrl;
		/** Reservation time as the server writes it, "yyyy-MM-dd HH:mm:ss". */
		public String mCreateTime;
		public String mIsbn;
		public String mBookUrl;
		public String mBuyUrl;
		/** Discount text of the buy button. */
		public String mBottom;
		/** The book is on sale already. */
		public boolean mIsShelf;

		@Override
		public String getPinYin() {
			return SearchLocalBookUtil.getPinYin(mName);
		}

		@Override
		public long getTime() {
			// Fixed-width date text orders the same way as the time it writes.
			return mCreateTime == null ? 0 : Long.parseLong("0" + mCreateTime.replaceAll("\\D", ""));
		}
	}
}
