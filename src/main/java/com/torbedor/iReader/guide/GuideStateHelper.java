/*
 * Holds the string keys and numeric ids that name each guide, and decides whether a guide should
 * appear. A guide counts as seen once its key is stored as true in SPHelperTemp; needShowGuide
 * checks that flag first and, for guides aimed at new or old users, reads a JSON file at
 * PATH.getGuideFilePath() whose newUser and version fields saveNewUserProp and saveOldUserProp
 * write. isNewUser also requires the stored version to equal Device.APP_UPDATE_VERSION, and
 * hasShowGuide compares the last recorded app version, falling back to AppBackupUtil when none is
 * stored.
 */
package com.torbedor.iReader.guide;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.AppBackupUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class GuideStateHelper {
	// 编号
	@Deprecated
	public static final int GUIDE_BOOKLIST_EDIT_OLD_ID = 17;
	public static final int GUIDE_BOOKLIST_SETTING_OLD_ID = 18;
	/**
	 * This is the serial GuidePopupManager assigns to the left-slide popup, which getGuideSN
	 * returns while it is visible.
	 */
	public static final int GUIDE_BOOK_LEFT_SLIDE_ID = 19;
	public static final int GUIDE_BOOK_FEATURE_OLD_ID = 20;
	public static final int GUIDE_SLIDE_SETTING_ID = 21;
	public static final int GUIDE_BOOKLIST_VOICE_OLD_ID = 22;
	public static final int GUIDE_BOOKLIST_ALL_ID = 101;

	/**
	 * Field name in the guide JSON file that holds the app version written with the new or old
	 * user mark.
	 */
	public static final String GUIDE_VERSION = "guideAppVersion";

	@Deprecated
	public final static String GUIDE_MAIN_TAB_DISCOVER = "guide9";// 发现
	@Deprecated
	public final static String GUIDE_MAIN_TAB_BOOKSHELF = "guide10";// 书架
	@Deprecated
	public final static String GUIDE_MAIN_TAB_MINE_ACCOUNT = "guide11";// 个人账户

	public final static String GUIDE_BOOKSHELF_FOLDER = "guideNew2";	//长按引导分组
	public final static String GUIDE_BOOKLIST = "guideNew6";				//书单介绍引导
	@Deprecated
	public final static String GUIDE_MAGZINE_PRE = "guideNew4";			//杂志流引导
	@Deprecated
	public final static String GUIDE_MAGZINE_INTRUDUCE = "guideNew5";	//杂志列表界面左右滑动浏览介绍
	
	public final static String GUIDE_READ_BOTTOM_MENU_S = "guideReadBottomMenu";//阅读界面底部，各种设置介绍
	
	public final static String GUIDE_HEAD_RECOMMEND = "guideHeadRecommend";				
	
	@Deprecated
	public final static String GUIDE_IMMERSIVE = "guideImmersive";				//沉浸式阅读引导
	
	public final static String GUIDE_HIGHLIGHT = "guideHighlight";				//划线操作提示
	
	public final static String GUIDE_IDEA_SHARE_CENTER = "guideNew13";			//点想法框，和分享框引导
	
	public final static String GUIDE_IDEA_SHARE_PRIVATE = "privateNoe";			//私密想法引导

	public final static String GUIDE_DICT = "guideDict";

	public final static String GUIDE_CLICK_READCENTER = "guideNew12";			//阅读界面，中央区域点击引导
	
	public final static String GUIDE_BOOKLIST_DETAIL = "booklist_detail";		//点击书单，书单详情
	
	public final static String GUIDE_BOOKLIST_SELF = "booklist_self";			//自己创建书单
	public final static String GUIDE_BOOKLIST_SELF2 = "booklist_self2";        // 自己创建书单2，当创建书单选项拉起的dialog弹出后不关闭提示,防止一个activity叠加两个guide
	
	public final static String GUIDE_BOOKLIST_SELF8 = "guideNew8";				//列表长按事件
	
	public static final String GUIDE_CLOUD_LONG_CLICK = "guideNew14";	//云书架长按引导
	
	public static final String GUIDE_NEW_USER = "newUser";
	/**
	 * Built from the app version and package name when the class loads, so each version and
	 * package gets its own key.
	 */
	public static final String GUIDE_RECORD_STEP = "guideStep" + Device.APP_UPDATE_VERSION + APP.getPackageName();
	
	public final static String GUIDE_TO_LEFT_RIGHT = "guideNew1";

	// 书架引导
	public final static String GUIDE_KEY_ONLINE_DISCOVER = "online_discover";// 发现
	public final static String GUIDE_KEY_BOOK_SHELF_SEARCH = "book_shelf_search"; // 书架搜索
	public static final String GUIDE_KEY_ONLINE_HOME =  "online_home"; // 首页
	public final static String GUIDE_KEY_ONLINE_GESTURE_BACK = "online_gesture_back";// 左滑后退

	/**
	 * 老用户新手引导
	 */
	public static final String GUIDE_SEND_GIFT_WINDOW = "guide_send_gift";                   	//送礼物
	public static final String GUIDE_SEND_GIFT_WINDOW_CARTOON = "guide_send_gift_cartoon";      //漫画送礼物
	@Deprecated
	public static final String GUIDE_IDEA_WINDOW = "guide_idea_window";                      //点评
	public static final String GUIDE_CIRCEL_COMMUNICATION_WINDOW = "guide_idea_circel_communication";  //圈子
	@Deprecated
	public static final String GUIDE_IDEA_MENU_TOP = "guide_idea_menu_top";
	@Deprecated
	public static final String GUIDE_IDEA_MENU_BOTTOM = "guide_idea_menu_bottom";
	@Deprecated
	public static final String GUIDE_IDEA_MENU = "guide_idea_menu";  //阅读顶部菜单栏圈子
	@Deprecated
	public static final String GUIDE_DIALOG_IDEA_VISIBLILITY = "guide_idea_visible";

	public static final String GUIDE_MERGE_VOICE_CHANNEL_POINT = "guide_merge_voice_channel_point";    //有声书从我的频道到发现频道的小红点
	@Deprecated
	public static final String GUIDE_MERGE_VOICE_CHANNEL = "guide_merge_voice_channel";                //有声书发现、我的频道合并引导

	public static final String GUIDE_COMPLETE = "guideComplete";        //书籍大结局标记
	public static final String GUIDE_ENTER_CATEGORY = "guide_enter_category";        //全部分类入口标记

    public static final String GUIDE_READ_MORE = "read_more";
    public static final String GUIDE_READ_MORE_CARTOON = "read_more_cartoon";
	public static final String GUIDE_READ_MORE_REDPOINT = "read_more_redpoint";         //阅读页第一个设置小红点
	public static final String GUIDE_FREE_CHANNEL = "guide_free_channel";         //免流量频道icon提示
	public static final String GUIDE_LONG_PRESS_HIDE_DANMU = "guide_long_press_hide_danmu";         //弹幕长按隐藏引导

	public static final String GUIDE_EPUB_FONT = "guide_epub_font";

	public static final String GUIDE_BOOK_LEFT_SLIDE = "guideOld19";
	public static final String GUIDE_BOOKLIST_SETTING_OLD = "guideOld18";			//书单设置菜单引导
	@Deprecated
	public static final String GUIDE_BOOKLIST_EDIT_OLD = "guideOld17";				//书单长按引导
	public final static String GUIDE_BOOK_FEATURE_OLD = "guideOld20";
	public static final String GUIDE_SLIDE_SETTING = "guideOld21";						//阅读界面左右滑动
	public static final String GUIDE_BOOKLIST_VOICE_OLD = "guideOld22";				//加入播放列表引导


	/**新用户1001 老用户1002 全部用户1003*/
	public static final int GUIDE_NEW_USER_ID = 1001;
	public static final int GUIDE_OLD_USER_ID = 1002;
	public static final int GUIDE_ALL_USER_ID = 1003;

	public GuideStateHelper() {
	}

	/**
	 * Uses GUIDE_ALL_USER_ID, so only the seen flag decides and the guide file is never read.
	 */
	public static boolean needShowGuide(String fileName) {
	    //表示全部用户
	    return needShowGuide(fileName,GUIDE_ALL_USER_ID);
	}
	/**判断是否需要显示指引*/
	public static boolean needShowGuide(String fileName,int userType) {
		boolean needShown = false;
		// A key already stored as seen returns false without touching the guide file.
		if(!SPHelperTemp.getInstance().getBoolean(fileName, false)){
			if (userType == GUIDE_ALL_USER_ID){
				needShown = true;
			}else{
				boolean isNewUser = false;
				try {
					// A missing file leaves isNewUser false, so the user is treated as old.
					File file = new File(PATH.getGuideFilePath());
					if (file.exists()) {
						String result = FILE.read(PATH.getGuideFilePath());
						if (!TextUtils.isEmpty(result)) {
							JSONObject object = new JSONObject(result.toString());
							
							String result1 = object.optString(GuideStateHelper.GUIDE_NEW_USER,"false");
							if ("true".equals(result1)){
								isNewUser = true;
							}
						}else{
							// An empty file returns false at once and, unlike the mismatch cases
							// below, does not store the key as seen.
							return false;
						}
					}
				} catch (Exception e) {
					// A read or JSON error is only printed and leaves isNewUser false, so the user
					// is treated as old.
					e.printStackTrace();
				}
				// For example, userType 1001 with newUser "true" shows the guide; 1001 for an old
				// user, 1002 for a new user, or any userType other than 1001, 1002 and 1003 stores
				// the key as seen, so later calls return false even when the user type would
				// match.
				if (userType == GUIDE_NEW_USER_ID && isNewUser){
					needShown = true;
				}else{
					if (userType == GUIDE_OLD_USER_ID && !isNewUser){
						needShown = true;
					}else{
						SPHelperTemp.getInstance().setBoolean(fileName,true);
					}
				}
			}
		}
		return needShown;
	}
	
	/**
	 * Overwrites the guide file with newUser "true" and the current version; an encoding or write
	 * failure is only printed.
	 */
	public static void saveNewUserProp() {
		try {
			JSONObject jObj = new JSONObject();
			jObj.put(GUIDE_NEW_USER, "true");
			jObj.put(GUIDE_VERSION, Device.APP_UPDATE_VERSION);
			FILE.writeFile(jObj.toString().getBytes("UTF-8"), PATH.getGuideFilePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveOldUserProp(String version) {
		// A null or empty version is replaced with the current one before being written with
		// newUser "false".
		if(TextUtils.isEmpty(version)){
			version = Device.APP_UPDATE_VERSION;
		}

		try {
			JSONObject jObj = new JSONObject();
			jObj.put(GUIDE_NEW_USER, "false");
			jObj.put(GUIDE_VERSION, version);
			FILE.writeFile(jObj.toString().getBytes("UTF-8"), PATH.getGuideFilePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when the file says newUser "true" and its version equals the current one; a
	 * missing version field counts as current, while an empty file or a parse error gives false.
	 */
	public static boolean isNewUser() {
		boolean isNew = false;
		String result = FILE.read(PATH.getGuideFilePath());
		if (!TextUtils.isEmpty(result)) {
			String temp ;
			String tempVersion;
			boolean isNewUser = false;
			boolean isCurrentVersion = false;
			try {
				JSONObject object = new JSONObject(result.toString());
				temp = object.optString(GUIDE_NEW_USER, "false");
				tempVersion = object.optString(GUIDE_VERSION, Device.APP_UPDATE_VERSION) ;
				isNewUser = "true".equals(temp);
				isCurrentVersion = Device.APP_UPDATE_VERSION.equals(tempVersion) ;
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return isNewUser && isCurrentVersion;
		}

		return isNew;
	}
	
	public static  boolean hasShowGuide() {
		// With no stored version, it reads AppBackupUtil's backup for argument 2 and, if that is
		// non-empty, writes it back to SPHelper so later calls skip the file.
		String version = SPHelper.getInstance().getString("iReader_version", "");
		if (StringUtil.isEmptyNull(version)) {
			if(AppBackupUtil.isBackUpFileExist(2)){
				version = AppBackupUtil.readBackUpFromFile(2);
				if(!StringUtil.isEmptyNull(version)){
					SPHelper.getInstance().setString("iReader_version", version);
				}
			}
		}
		LOG.time("ActivityBookshelf hasShowGuid");
		// True when the version is null or equals the current one; any other recorded version,
		// such as one from an earlier release, returns false.
		if (null == version || version.equals(Device.APP_UPDATE_VERSION))
			return true;
		return false;
	}
}
