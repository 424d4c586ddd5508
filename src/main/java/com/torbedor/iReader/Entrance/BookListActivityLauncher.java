/*
 * Opens book-list screens. Each static method builds an explicit Intent whose string extras are
 * keyed by the receiving screen's names, starts the target Activity either plainly or for a result
 * with a fixed request code, and then applies the push_left_in/push_left_out animation pair. The
 * methods share no state and need no call order.
 */
package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.booklist.detail.ActivityDetailEdit;
import com.torbedor.iReader.online.ui.booklist.detail.ActivityDetailReplenishMore;
import com.torbedor.iReader.tools.Util;

public class BookListActivityLauncher {

	public BookListActivityLauncher() {
	}

	public static void startActivityBookListDetail(Activity activity,
			String bookListId) {
		Intent it = new Intent(activity, ActivityOnline.class);
		it.putExtra("bookListId", bookListId);
		activity.startActivity(it);
		Util.overridePendingTransition(activity, R.anim.push_left_in,
				R.anim.push_left_out);
	}

	/**
	 * Uses the same target and extras as startActivityBookListDetail, but launches for a result
	 * with request code 4353, so the caller's onActivityResult can tell this return apart from
	 * others.
	 */
	public static void startActivityBookListDetailForResult(Activity activity,
			String bookListId) {
		Intent it = new Intent(activity, ActivityOnline.class);
		it.putExtra("bookListId", bookListId);
		activity.startActivityForResult(it, 4353);
		Util.overridePendingTransition(activity, R.anim.push_left_in,
				R.anim.push_left_out);
	}

	/**
	 * 书单编辑
	 * 
	 * @param activity
	 * @param bookListId
	 */
	public static void startActivityBookListDetailEditForResult(Activity activity,
			String bookListId,String bookListName) {
		Intent it = new Intent(activity, ActivityDetailEdit.class);
		it.putExtra("bookListId", bookListId);
		it.putExtra("bookListName", bookListName);
		activity.startActivityForResult(it, 4354);
		Util.overridePendingTransition(activity, R.anim.push_left_in,
				R.anim.push_left_out);
	}

	/**
	 * 书单添加书籍
	 * 
	 * @param activity
	 * @param totalcount
	 * @param canAdd
	 */
	public static void startActivityReplenishMore(Activity activity,
			int totalcount, String bookListId,String bookListName, String canAdd) {
		// This is a plain start, so no result comes back to the caller. Note that totalcount is
		// put under the key totalCount, with that casing.
		Intent it = new Intent(activity, ActivityDetailReplenishMore.class);
		it.putExtra("totalCount", totalcount);
		it.putExtra("bookListId", bookListId);
		it.putExtra("bookListName", bookListName);
		it.putExtra("canAdd", canAdd);
		activity.startActivity(it);
		Util.overridePendingTransition(activity, R.anim.push_left_in,
				R.anim.push_left_out);
	}
}
