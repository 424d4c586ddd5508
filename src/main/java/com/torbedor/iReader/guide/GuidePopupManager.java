/*
 * Shows guide overlays one at a time as popup windows, choosing which one from a string key
 * defined in GuideStateHelper. postShow routes the key to a show method, which inflates a layout
 * through GuideViewFactory, configures a GuidePopupWindow and shows it against an anchor view;
 * most show methods also store the key as true in SPHelperTemp, which is the seen flag that
 * needShowGuide checks. Only one popup is held at a time, in a shared field, and
 * bindDismissListeners must run after that field is set so the dismiss callback can clear it and
 * notify the registered GuideDismissListener. isShowing, dismiss and getGuideSN all read this
 * shared popup and dialog state.
 */
package com.torbedor.iReader.guide;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

public class GuidePopupManager implements View.OnTouchListener
{
	/**
	 * The current guide popup, replaced by each show method and set back to null by the dismiss
	 * callback that bindDismissListeners installs; a non-null value alone does not mean it is on
	 * screen, so readers also check isShowing.
	 */
	private GuidePopupWindow popup;
	/**
	 * Checked together with popup by isShowing, dismiss and onTouch, and given its own dismiss
	 * callback in bindDismissListeners when non-null.
	 */
	private Dialog dialog;
	private GuideDismissListener dismissListener;
	/**
	 * Static, so the count is shared by every manager instance: postShow adds one each time the
	 * folder guide is shown, and the dialog dismiss callback takes one away.
	 */
	public static int mShowCount;
	
	public GuidePopupManager() {
	}
	
    /**
     * Does nothing when the activity or anchor is null or this manager already shows a guide,
     * which keeps guides from stacking; a key that matches no branch is ignored. point gives the
     * folder guide's book cutout position, x first, then y.
     */
    public void postShow(Activity activity, View anchor, int point[], String from){
		if(activity == null || anchor == null || isShowing()) return;
		
		if(GuideStateHelper.GUIDE_BOOKSHELF_FOLDER.equals(from)){
			// The folder guide only appears once the stored run-times counter reaches 2; while it
			// is 0 or 1 nothing is shown or recorded, so a later call can try again.
			if(SPHelper.getInstance().getInt(CONSTANT.IREADER_RUN_TIMES, 0) >= 2){
				// Raised before showing; the dismiss callback bound inside showFolderGuide lowers
				// it again for this key.
				GlobalFieldRely.isShowingFolderGuide = true;
				
				showFolderGuide(activity, anchor, point);
				GuidePopupManager.mShowCount++;
			}
		}else if(GuideStateHelper.GUIDE_BOOK_LEFT_SLIDE.equals(from)){
			showReadSettingGuide(anchor);
		}else if(GuideStateHelper.GUIDE_CIRCEL_COMMUNICATION_WINDOW.equals(from)){
			showGuideCommunicateIdea(activity, anchor);
		}else if(GuideStateHelper.GUIDE_SEND_GIFT_WINDOW.equals(from) || GuideStateHelper.GUIDE_SEND_GIFT_WINDOW_CARTOON.equals(from)){
			showSendGift(activity,anchor,from);
		}else if(GuideStateHelper.GUIDE_FREE_CHANNEL.equals(from)){
			showFreeChannelGuide(activity,anchor);
		}else if(GuideStateHelper.GUIDE_LONG_PRESS_HIDE_DANMU.equals(from)){
			showHideDanmu(activity,anchor);
		}
	}
	
    public void postShow(Activity activity, View anchor, String from){
		// Passes a new two-element array, which Java fills with zeros, so a folder guide reached
		// this way places its cutout at 0,0.
		int point[] = new int[2];
		
		postShow(activity, anchor, point, from);
	}
	
	public ColorMatrixColorFilter getNightModeColorFilter(){
		return Util.getNightModeColorFilter();
	}
	
	/*
	 * 阅读界面，中央区域，左右翻页引导
	 */
	public void showGuideReaderCenter(Activity act, String from){
		// This entry point is not routed through postShow, so it makes its own null and
		// already-showing checks.
		if (!isShowing() && act != null) {
			View viewGroup = GuideViewFactory.getLayout(act,R.layout.guide_read_center_remind);
			popup = new GuidePopupWindow(viewGroup);
			popup.setClippingEnabled(false);
			// Anchored to the decor view at the bottom gravity with clipping off, so the popup may
			// be placed past the screen edges.
			popup.showAtLocation(act.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
			
			SPHelperTemp.getInstance().setBoolean(GuideStateHelper.GUIDE_CLICK_READCENTER, true);
			
			// The caller's key goes to the dismiss listener, while the seen flag above is always
			// stored under GUIDE_CLICK_READCENTER.
			bindDismissListeners(from);
		}
	}
	
	/*
	 * 新建分组引导
	 */
	public void showFolderGuide(Activity activity, View mainLayout, int[] point){
		ViewGroup mViewGroup = (ViewGroup) GuideViewFactory.getLayout(activity, R.layout.guide_create_book_group);
		RelativeLayout mRlContent = (RelativeLayout) mViewGroup.findViewById(R.id.rl_book);
		ImageView ivToch = (ImageView) mViewGroup.findViewById(R.id.iv_touch);
		ImageView ivTouchCircle = (ImageView) mViewGroup.findViewById(R.id.iv_touch_circle);

		// Moves the cutout to the book's position inside the popup; for example point {40, 300}
		// gives leftMargin 40 and topMargin 300. A shorter or null array keeps the layout's own
		// position.
		if(point != null && point.length > 1){
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mRlContent.getLayoutParams();
			rlp.topMargin = point[1];
			rlp.leftMargin = point[0];
			
			// Whenever point has two or more entries, mainLayout must be a BookImageView or this
			// cast throws ClassCastException; if it has no cover drawable, the cutout keeps its
			// layout size.
			if(((BookImageView)mainLayout).getBookCoverDrawable() != null){
				rlp.height = ((BookImageView)mainLayout).getBookCoverDrawable().getCoverHeight();
				rlp.width = ((BookImageView)mainLayout).getBookCoverDrawable().getCoverWidth();
			}

			mRlContent.setLayoutParams(rlp);
		}
		popup = new GuidePopupWindow(mViewGroup);
		popup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		
		if(ConfigMgr.getInstance().getGeneralConfig().mEnableNight){
			// In night mode both the cutout background and the hand icon are tinted with the
			// shared night filter.
			mRlContent.getBackground().setColorFilter(getNightModeColorFilter());
			ivToch.setColorFilter(getNightModeColorFilter());
		}
		popup.setWidth(DeviceInfor.DisplayWidth());
		// The height leaves out the status bar and smart bar; for example a 1920 px display with a
		// 72 px status bar and no smart bar gives 1848.
		popup.setHeight(DeviceInfor.DisplayHeight() - Util.getStatusBarHeight() - Util.getMZSmartBarHeight());
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
		// A non-touchable popup does not take touches, so they reach the views under it.
		popup.setTouchable(false);
		popup.setClippingEnabled(false);
		popup.showAtLocation(mainLayout, Gravity.TOP, 0, 0);
		
		//添加动画
		AnimationSet animationSet = new AnimationSet(true);
		// Together with the scale below, the circle fades from 0.5 to 0.2 alpha and shrinks to
		// half size around its centre, over 1000 ms, reversing and repeating forever.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 0.2f);
		alphaAnimation.setDuration(1000);
		alphaAnimation.setRepeatMode(Animation.REVERSE);
		alphaAnimation.setRepeatCount(Animation.INFINITE);
		ScaleAnimation scaleAnimation = new ScaleAnimation(
				 1f,0.5f, 1f, 0.5f,    
			        Animation.RELATIVE_TO_SELF, 0.5f,    
			        Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(1000);
		scaleAnimation.setRepeatMode(Animation.REVERSE);
		scaleAnimation.setRepeatCount(Animation.INFINITE);
		 animationSet.addAnimation(alphaAnimation);
		 animationSet.addAnimation(scaleAnimation);
		 animationSet.setRepeatMode(Animation.REVERSE);
		 animationSet.setRepeatCount(Animation.INFINITE);
		 ivTouchCircle.startAnimation(animationSet);
		 // The hand icon runs the same ScaleAnimation object that is also inside the set on the
		 // circle.
		 ivToch.startAnimation(scaleAnimation);
		 
		 bindDismissListeners(GuideStateHelper.GUIDE_BOOKSHELF_FOLDER);
		 
		 // Marks the folder guide as seen so needShowGuide reports false for it afterwards.
		 SPHelperTemp.getInstance().setBoolean(GuideStateHelper.GUIDE_BOOKSHELF_FOLDER, true);
	}
	
	/*
	 * 圈子引导
	 */
	public void showGuideCommunicateIdea(Activity ac, View view){
		ViewGroup mViewGroup = (ViewGroup) GuideViewFactory.getLayout(ac, R.layout.guide_circle_entry);
		TextView tvTip = (TextView) mViewGroup.findViewById(R.id.tv_tip);
		Drawable background;
		// The tip background follows the night-mode setting read from ConfigMgr at the time of the
		// call.
		if(ConfigMgr.getInstance().getGeneralConfig().mEnableNight){
			background = APP.getResources().getDrawable(R.drawable.guide_tip_night_bg);
		}
		else{
			background = APP.getResources().getDrawable(R.drawable.guide_tip_bg);
		}

		tvTip.setBackgroundDrawable(background);
		popup = new GuidePopupWindow(mViewGroup);
		// A fully transparent background, so only the layout's own views are drawn.
		popup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
		popup.setTouchable(false);
		popup.setClippingEnabled(false);
		popup.showAtLocation(view,Gravity.TOP, 0, 0);

		//添加动画
		TranslateAnimation translate = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, -0.15f);
		// The tip moves up by 15% of its own height over 800 ms and back, repeating until the
		// popup closes.
		translate.setDuration(800);
		translate.setRepeatMode(Animation.REVERSE);
		translate.setRepeatCount(Animation.INFINITE);
		tvTip.startAnimation(translate);

		bindDismissListeners(GuideStateHelper.GUIDE_CIRCEL_COMMUNICATION_WINDOW);
		// Marks the circle guide as seen once it has been shown.
		SPHelperTemp.getInstance().setBoolean(GuideStateHelper.GUIDE_CIRCEL_COMMUNICATION_WINDOW, true);
	}
	/*
	 * 菜单栏圈子入口
	 */
	@Deprecated
	public void showGuideMenuIdea(Activity ac, View view){
	}
	public void showSendGift(Activity ac,View view,String from){
		ViewGroup mViewGroup = (ViewGroup) GuideViewFactory.getLayout(ac, R.layout.guide_send_gift);
		TextView tvTip = (TextView) mViewGroup.findViewById(R.id.tv_tip);
		Drawable background;
		if(ConfigMgr.getInstance().getGeneralConfig().mEnableNight){
			background = APP.getResources().getDrawable(R.drawable.icon_gift_guide);
		}
		else{
			background = APP.getResources().getDrawable(R.drawable.icon_gift_guide);
		}

		tvTip.setBackgroundDrawable(background);
		// Horizontal popup offset: 56 dp to the left for GUIDE_SEND_GIFT_WINDOW, and 2 dp to the
		// left for the cartoon key or any other value.
		int locationX ;
		if(GuideStateHelper.GUIDE_SEND_GIFT_WINDOW.equals(from)){
			locationX = -Util.dipToPixel2(ac,56);
		}
		else {
			locationX = -Util.dipToPixel2(ac,2);
		}
		popup = new GuidePopupWindow(mViewGroup);
		popup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
		popup.setTouchable(false);
		popup.setClippingEnabled(false);
		popup.showAtLocation(view,Gravity.TOP, locationX, 0);

		bindDismissListeners(from);
		// Both gift keys store only the GUIDE_SEND_GIFT_WINDOW flag, while the dismiss listener
		// receives the key the caller passed in.
		SPHelperTemp.getInstance().setBoolean(GuideStateHelper.GUIDE_SEND_GIFT_WINDOW, true);
	}

	private void showFreeChannelGuide(Activity ac,View view){
	}

	/**
	 * 阅读界面左右切换引导
	 */
	public void showReadSettingGuide(View view){
		// Inflated with the application context, which is why this method needs no Activity.
		RelativeLayout mViewGroup = (RelativeLayout) GuideViewFactory.getLayout(APP.getAppContext(), R.layout.guide_read_setting);
		ImageView ivSlide = (ImageView) mViewGroup.findViewById(R.id.iv_slide_to_right);
		ivSlide.setImageResource(R.drawable.guide_slide_left);
		// The cast requires guide_slide_left to be a frame animation; start() begins playing its
		// frames.
		AnimationDrawable animationDrawable = (AnimationDrawable)ivSlide.getDrawable();
		animationDrawable.start();

		popup = new GuidePopupWindow(mViewGroup);
		popup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		popup.setTouchable(false);
		// Tags the popup with the value of GUIDE_BOOK_LEFT_SLIDE_ID so getGuideSN can identify it;
		// no dismiss listener or seen flag is set here, so the field is not cleared when it
		// closes.
		popup.mSN = 19;
		popup.showAtLocation(view, Gravity.BOTTOM, 0, 0);
	}
	public void showHideDanmu(Activity ac, View anchor) {
		ViewGroup mViewGroup = (ViewGroup) GuideViewFactory.getLayout(ac, R.layout.guide_long_press_hide_danmu);
		popup = new GuidePopupWindow(mViewGroup);
		popup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		popup.setFocusable(true);
		// Unlike the other guides, touches outside this popup are not delivered to it.
		popup.setOutsideTouchable(false);
		popup.setTouchable(false);
		popup.setClippingEnabled(false);
		// Enter and exit of this popup use the guide_hide_danmu_animation style.
		popup.setAnimationStyle(R.style.guide_hide_danmu_animation);
		popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
		bindDismissListeners(GuideStateHelper.GUIDE_LONG_PRESS_HIDE_DANMU);
		SPHelperTemp.getInstance().setBoolean(GuideStateHelper.GUIDE_LONG_PRESS_HIDE_DANMU, true);
	}
	
	
	
	
	/**
	 * Binds to whatever popup and dialog currently hold, so each show method calls it only after
	 * assigning popup.
	 */
	private void bindDismissListeners(final String from){
		if (popup != null) {  
			popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// Only the folder guide lowers the global flag that postShow raised for it.
					if(GuideStateHelper.GUIDE_BOOKSHELF_FOLDER.equals(from)){
						GlobalFieldRely.isShowingFolderGuide = false;
					}
					if(dismissListener != null){
						dismissListener.onDismiss(from);
					}
					// Clearing the field makes getGuideSN return 0 and lets the next show method
					// replace it.
					popup = null;
				}
			});
		}
		
		if (popup != null) {
			popup.setTouchInterceptor(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// A touch caught by the interceptor closes the guide; returning false leaves
					// the event to normal handling.
					dismiss();
					return false;
				}
			});
		}

		if (dialog != null) {
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Balances the increment made in postShow for the folder guide.
					GuidePopupManager.mShowCount --;
				}
			});
		}
	}
	
	public void dismiss(){
		// Each window is closed only if present and visible, so calling this repeatedly or with
		// nothing shown does nothing.
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		}
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
	}
	
	public boolean isShowing(){
		// True if either the popup or the dialog is on screen; postShow and showGuideReaderCenter
		// use it to refuse a second guide.
		return (popup != null && popup.isShowing()) || (dialog != null && dialog.isShowing());
	}
	
	/**
	 * Returns the visible popup's serial, such as 19 for the left-slide guide, or 0 when no popup
	 * is showing.
	 */
	public int getGuideSN(){
		if(popup != null && popup.isShowing()) {
			return popup.mSN;
		}
		return 0;
	}
	
	/**
	 * Only one listener is kept; a later call replaces the earlier one, and null stops
	 * notifications.
	 */
	public void setmIDismissListener(GuideDismissListener iDismissListener) {
		this.dismissListener = iDismissListener;
	}
	
	public interface GuideDismissListener {
		void onDismiss(String from);
	}
	
	/**
	 * Used by callers as a touch listener: it closes only the dialog, never the popup, and returns
	 * false so the touch still reaches the view.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		return false;
	}
}
