/*
 * Gates the cloud bookshelf and cloud note screens behind login. Each public entry returns early
 * on a null activity and then checks Account for a token. With a token it opens the target at
 * once; without one it shows a login dialog whose listener resumes the flow picked by the
 * fromSource constant, but only for event 11. For the shelf, that flow logs in first and then
 * opens CloudFragment; for notes, it opens the note list directly. The logged-in shelf path casts
 * the caller to ActivityBase to reach its cover fragment manager.
 */
package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginHelper;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cloud3.ui.ActivityMyCloudNoteList;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

/**
 * 云书架、云笔记入口
 */
public class CloudActivityLauncher {

	public static  int CLOUD_FROM_SOURCE_SHELF = 0x01 ;//书架进云端的

	public static  int CLOUD_FORM_SOURCE_NOTE = 0x02 ;//笔记进云端笔记功能的

	public CloudActivityLauncher() {
	}

	/**
	 * 点击书架进入云端
	 */
	public static  void startCloudShelf(final Activity activity) {
		if(activity == null)
			return;
		// 进入云端的时候，未登录状态下，弹出dialog.已登陆状态进入云端
		if (!Account.getInstance().hasToken()) {
			showLoginDialog(activity, CLOUD_FROM_SOURCE_SHELF);
		} else {
			TaskMgr.getInstance().addFeatureTask(3);
			((ActivityBase)activity).getCoverFragmentManager().startFragment(new CloudFragment());
		}
	}

	/**
	 * 未登陆状态下显示登陆的dialog
	 * @param activity
	 * @param fromSource 1.书架界面 2.笔记界面 状态
	 */
	private static void showLoginDialog(final Activity activity,final int fromSource){
		// The listener is registered before showDialog is called, so the dialog's result reaches
		// it. Any event other than 11, or an activity that is not an ActivityBase, leaves the flow
		// stopped with nothing opened.
		if(activity instanceof ActivityBase){
			((ActivityBase)activity).getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
				@Override
				public void onEvent(int what, Object msg) {
					// 只有事件11才继续进入云端
					if (what == 11) {
						if(fromSource == CLOUD_FROM_SOURCE_SHELF){
							startCloudAfterLogin(activity);
						}else if(fromSource == CLOUD_FORM_SOURCE_NOTE){
							openCloudNoteList(activity);
						}
					}
				}
			});
			String title = activity.getString(R.string.login_tip);
			String msg = activity.getString(R.string.cloud_bind_phone_msg);
			((ActivityBase)activity).getAlertDialogController().showDialog(activity, msg, title, R.array.alert_cloud_login);
		}
	}
	
	/**
	 * 云笔记
	 */
	public static  void startCloudNote(final Activity activity) {
		if(activity == null)
			return;
		if (!Account.getInstance().hasToken()) {
			showLoginDialog(activity, CLOUD_FORM_SOURCE_NOTE);
		} else {
			Intent it = new Intent(activity, ActivityMyCloudNoteList.class);
			activity.startActivityForResult(it,36864) ;
			Util.overridePendingTransition(activity,
					R.anim.push_left_in, R.anim.push_left_out);
		}

	}

	/**
	 *登陆之后的打开云端
	 */
	private static  void startCloudAfterLogin(final Activity activity){

		AccountLoginHelper.login(activity,new Runnable() {//登录成功之后
			{
			}

			@Override
			public void run() {
				// Runs after a successful login. It sets the first_login flag, adds feature task 3
				// as the logged-in shelf path does, and opens CloudFragment through a page URL
				// handed to UrlRouter rather than through the fragment manager.
				SPHelper.getInstance().setBoolean("first_login", true);
				TaskMgr.getInstance().addFeatureTask(3);
				UrlRouter.startActivityOrFragment(activity, UrlRouter.makePageUrl("CloudFragment"), null);
			}
		});
	}
	
	private static  void openCloudNoteList(Activity activity){
		Intent it = new Intent(activity, ActivityMyCloudNoteList.class);
		activity.startActivityForResult(it, 36864);
		Util.overridePendingTransition(activity,
				R.anim.push_left_in, R.anim.push_left_out);
	}
}
