/*
 * Opens book-list comment screens. Each method builds an explicit Intent carrying the book list
 * id, name and canAdd value (plus the comment id for detail screens), then starts it with the
 * push-left animation pair. The list launcher uses the fixed request code 4355, the detail
 * launcher takes the caller's code, and the web variant starts without expecting a result.
 */
package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.online.ui.booklist.Comment.ActivityComment;
import com.torbedor.iReader.online.ui.booklist.Comment.ActivityCommentDetail;
import com.torbedor.iReader.tools.Util;

public class CommentActivityLauncher {

	public CommentActivityLauncher() {
	}

	/**
	 * 书单评论
	 */
	public static void startActivityFroResultBookListComment(Activity activity,
			String bookListId, String bookListName, String canAdd) {
		Intent it = new Intent(activity, ActivityComment.class);
		it.putExtra("bookListId", bookListId);
		it.putExtra("bookListName", bookListName);
		it.putExtra("canAdd", canAdd);
		activity.startActivityForResult(it, 4355);
		Util.overridePendingTransition(activity, R.anim.push_left_in,
				R.anim.push_left_out);
	}

	/**
	 * 书单评论详情
	 */
	public static void startActivityCommentDetail(Activity activity,
			String bookListId, String commentId, String bookListName,
			String canAdd, int requestCode) {
		Intent it = new Intent(activity, ActivityCommentDetail.class);
		it.putExtra("bookListId", bookListId);
		it.putExtra("commentId", commentId);
		it.putExtra("bookListName", bookListName);
		it.putExtra("canAdd", canAdd);
		// The caller chooses requestCode and must match it in its own onActivityResult.
		activity.startActivityForResult(it, requestCode);
		Util.overridePendingTransition(activity, R.anim.push_left_in,
				R.anim.push_left_out);
	}

	/**
	 * 从网页打开书单评论详情
	 */
	public static void startActivityCommentDetailFromWeb(Activity activity,
			String bookListId, String commentId, String bookListName,
			String isShowTitle, String canAdd) {
		Intent it = new Intent(activity, ActivityCommentDetail.class);
		it.putExtra("bookListId", bookListId);
		it.putExtra("commentId", commentId);
		it.putExtra("canAdd", canAdd);
		it.putExtra("bookListName", bookListName);
		// Only the web entry sets isShowTitle, and it is passed as a String; the other detail
		// launcher does not set this extra.
		it.putExtra("isShowTitle", isShowTitle);
		activity.startActivity(it);
		Util.overridePendingTransition(activity, R.anim.push_left_in,
				R.anim.push_left_out);
	}
}
