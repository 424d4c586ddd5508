/*
 * Static helpers for cartoon and comic reading, shared by all callers in the process. The read
 * mode is one int per format, kept in the ConfigMgr read config: bits 0x1 and 0x2 pick portrait
 * page or scroll, bits 0x4 and 0x8 pick landscape page or scroll, and a set 0x10 bit means
 * landscape. isScreenPortrait seeds default modes before it reads them, and changeReadMode and
 * setScreenPortrait rewrite only their own bits. The class also holds static flags and download
 * results shared across screens, reads and writes guide and sort flags through SPHelper, and
 * collects cached page paths from the cache and DRM directories.
 */
package com.torbedor.iReader.cartoon;

import android.content.SharedPreferences;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.read.Config.ConfigMgr;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * 漫画助手
 */
public class CartoonHelper 
{
	/**
	 * 竖屏设置的掩码
	 */
	private static final int READ_MODE_PORTRAIT_MASK = 0x0003;
	
	/**
	 * 横屏设置的掩码
	 */
	private static final int READ_MODE_LANDSCAPE_MASK = 0x000C;
	
	/**
	 * 屏幕方向标志位，置位表示横屏
	 */
	private static final int SCREEN_PORTRAIT_FLAG = 0x0010;
	
	/**
	 * 卡通：竖屏翻页
	 */
	public final static int READ_MODE_PORTRAIT_PAGE = 0x0001;
	
	/**
	 * 卡通：竖屏滚动
	 */
	public final static int READ_MODE_PORTRAIT_SCROLL = 0x0002;
	
	/**
	 * 卡通：横屏翻页
	 */
	public final static int READ_MODE_LANDSCAPE_PAGE = 0x0004;
	
	/**
	 * 卡通：横屏滚动
	 */
	public final static int READ_MODE_LANDSCAPE_SCROLL = 0x0008;
	
	/**
	 * 卡通：竖屏翻页、竖屏滚动和横屏滚动设置掩码
	 */
	private static final int CARTOON_SUPPORT_MASK = 0x000B;
	
	/**
	 * 卡通格式
	 */
	public static final int READ_TYPE_CARTOON = 0;
	/**
	 * 漫画格式
	 */
	public static final int READ_TYPE_COMIC = 1;
	
	/**
	 * 漫画：竖屏/横屏的翻页和滚动设置掩码
	 */
	private static final int COMIC_SUPPORT_MASK = 0x000F;
	
	/**
	 * 横向翻页打开
	 */
	public static final int OPEN_TYPE_HORIZ = 0;
	/**
	 * 竖向滚动打开
	 */
	public static final int OPEN_TYPE_VERTICAL = 1;
	
	/**
	 * 横看漫画行的高度
	 */
	public static final int CARTOON_LINE_HEI = 1000;
	
	public CartoonHelper()
	{
	}
	
	/**
	 * 当前阅读模式是否支持
	 */
	public static boolean isSupportReadMode(int type, int readMode)
	{
		// Any type other than cartoon or comic stays supported. Cartoon masks with 0xB, so only
		// landscape page is refused: READ_MODE_LANDSCAPE_PAGE 0x4 & 0xB gives 0, so the result is
		// false. Comic masks with 0xF, so any of the four mode bits passes.
		boolean isSupport = true;
		if (type == READ_TYPE_CARTOON)
		{
			isSupport = ((readMode & CartoonHelper.CARTOON_SUPPORT_MASK) != 0);
		}
		else if (type == READ_TYPE_COMIC)
		{
			isSupport = ((readMode & CartoonHelper.COMIC_SUPPORT_MASK) != 0);
		}
		
		return isSupport;
	}
	
	/**
	 * 缓存图像最大数量
	 */
	public static final int CARTOON_CACHE_MAX_SIZE = 5;
	
	/**
	 * 是否来自网页
	 */
	private static boolean fromWeb = false;
	
	/**
	 * 设置从网页启动
	 */
	public static final void setFromWeb(boolean is) { fromWeb = is; }
	/**
	 * 返回是否从网页启动
	 */
	public static final boolean isFromWeb() { return fromWeb; }
	
	/**
	 * 记录当前卡通是否整本付费
	 */
	private static boolean wholeBookPaid = false;
	
	/**
	 * 设置是否是整本付费
	 * @param payed
	 */
	public static final void setWholeBookPayed(boolean payed) { wholeBookPaid = payed; }
	
	/**
	 * 是否是整本付费
	 */
	public static final boolean isWholeBookPayed() { return wholeBookPaid; }
	
	/**
	 * 批量下载时文件的头部信息
	 */
	private static CartoonHeadResult headResultForBatch = null;
	
	/**
	 * This is static state, so the value stays until it is replaced, even after another book is
	 * opened.
	 */
	public static final void setHeadResultForBatch(CartoonHeadResult result) { headResultForBatch = result; }
	
	public static final CartoonHeadResult getHeadResultForBatch() { return headResultForBatch; }
	
	/**
	 * 下载的返回结果
	 */
	private static List<CartoonDownloadResult> downloadResults = new ArrayList<CartoonDownloadResult>();
	
	/**
	 * Null results are ignored. The list is created again if it is missing, so adding never fails
	 * on a null list.
	 */
	public static final void addLstDownloadResult(CartoonDownloadResult result) 
	{ 
		if (result != null)
		{
			if (null == downloadResults)
				downloadResults = new ArrayList<CartoonDownloadResult>();
			downloadResults.add(result);
		}
	}
	
	/**
	 * Returns the live shared list, so callers see later adds and clears.
	 */
	public static final List<CartoonDownloadResult> getLstDownloadResult() { return downloadResults; }
	
	/**
	 * Empties the list in place, so any reference taken earlier from getLstDownloadResult becomes
	 * empty too.
	 */
	public static final void clearLstDownloadResult()
	{
		if (null == downloadResults)
			downloadResults = new ArrayList<CartoonDownloadResult>();
		
		downloadResults.clear();
	}
	
	private static boolean openBookFirst = false;
	
	public static final void setFristOpenBook(boolean frist) { openBookFirst = frist; }
	
	public static final boolean isFristOpenBook() { return openBookFirst; }
	
	/**
	 * Writes default modes into the read config. Both isScreenPortrait and the mode getters can
	 * then rely on a landscape choice being present.
	 */
	private static void applyDefaultReadMode()
	{
		// A comic mode of 0 means nothing was ever stored. It becomes 0x2 | 0x4 | 0x10 = 0x16,
		// which is portrait scroll, landscape page and the landscape flag.
		if (ConfigMgr.getInstance().getReadConfig().mComicReadMode == 0)
		{
			int mode = CartoonHelper.READ_MODE_PORTRAIT_SCROLL | CartoonHelper.READ_MODE_LANDSCAPE_PAGE | SCREEN_PORTRAIT_FLAG;
			ConfigMgr.getInstance().getReadConfig().setComicReadMode(mode);
		}
		
		// The cartoon mode is only touched when neither landscape bit is set, so a stored
		// landscape choice is kept.
		if ((ConfigMgr.getInstance().getReadConfig().mCartoonReadMode & CartoonHelper.READ_MODE_LANDSCAPE_MASK) == 0)
		{
			int mode = ConfigMgr.getInstance().getReadConfig().mCartoonReadMode;
			// 0 becomes 0x1 | 0x8 = 0x9. Otherwise the portrait bits are kept and landscape scroll
			// is added, so a stored 0x2 becomes 0xA.
			if (mode == 0)
			{
				mode = CartoonHelper.READ_MODE_PORTRAIT_PAGE | CartoonHelper.READ_MODE_LANDSCAPE_SCROLL;
			}
			else
			{
				mode |= CartoonHelper.READ_MODE_LANDSCAPE_SCROLL;
			}
			
			// The orientation comes from the "ScreenPortrait" preference, which defaults to true.
			// false sets the 0x10 landscape flag.
			SharedPreferences p = APP.getAppContext().getSharedPreferences("ReadSetting", APP.getPreferenceMode());
			boolean oriention = p.getBoolean("ScreenPortrait", true);
			if (!oriention)
				mode |= SCREEN_PORTRAIT_FLAG;
			
			ConfigMgr.getInstance().getReadConfig().setCartoonReadMode(mode);
		}
	}
	
	/**
	 * A cartoon in landscape always scrolls. In every other case it pages only when the open mode
	 * is OPEN_TYPE_HORIZ.
	 */
	public static boolean isReadModeByPage(int openMode, int fileType ,boolean isPortrait ) {

		if ( fileType == READ_TYPE_CARTOON && isPortrait == false) // 卡通不是竖屏的直接滚动
			return false;

		if ( openMode == OPEN_TYPE_HORIZ )
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Landscape scroll is the fallback. In portrait the open mode picks page or scroll. In
	 * landscape only a non-cartoon opened with OPEN_TYPE_HORIZ gets landscape page, which matches
	 * the cartoon support mask leaving out 0x4.
	 */
	public static final int getReadModeByOpenType( int strBook , int openMode, boolean isPortrait )
	{
		int mode = READ_MODE_LANDSCAPE_SCROLL;
		if (isPortrait)
		{
			if (openMode == OPEN_TYPE_HORIZ) 
				mode =  READ_MODE_PORTRAIT_PAGE;
			else
				mode =  READ_MODE_PORTRAIT_SCROLL;

		}
		else
		{
			  if ( strBook!=READ_TYPE_CARTOON && openMode == OPEN_TYPE_HORIZ)
				mode =  READ_MODE_LANDSCAPE_PAGE;
		}
		
		return mode;
	}
	
	public static final void changeReadMode(boolean isPortrait, int strBook , int mode)
	{
		// Clears the two bits of the chosen orientation and ORs in mode as given. mode should be a
		// READ_MODE constant of that same orientation. Example: cm 0x16, portrait, mode 0x1 gives
		// (0x16 & ~0x3) | 0x1 = 0x15.
		int m = isPortrait ? READ_MODE_PORTRAIT_MASK : READ_MODE_LANDSCAPE_MASK;
		// Any type other than comic writes to the cartoon mode.
		if ( strBook == READ_TYPE_COMIC ){
			int cm = ConfigMgr.getInstance().getReadConfig().mComicReadMode;
			cm = (cm & (~m)) | mode;
			ConfigMgr.getInstance().getReadConfig().setComicReadMode(cm);
		}
		else
		{
	        int cm = ConfigMgr.getInstance().getReadConfig().mCartoonReadMode;
	        cm = (cm & (~m)) | mode;
	        ConfigMgr.getInstance().getReadConfig().setCartoonReadMode(cm);
		}
	}
	
	/**
	 * The sort flag is stored per book under "chapter_sort_" plus the id. It reads back false
	 * until it is saved.
	 */
	public static final void saveChaptersSort(String bookId, boolean flag)
	{
		SPHelper.getInstance().setBoolean("chapter_sort_" + bookId, flag);
	}
	
	public static final boolean getChaptersSort(String bookId)
	{
		return SPHelper.getInstance().getBoolean("chapter_sort_" + bookId, false);
	}
	
	public static final boolean isScreenPortrait(int type)
	{
		// Defaults are applied first, so the flag tested below is always present in the stored
		// mode.
		applyDefaultReadMode();
		
		boolean ret = true;
		if (type == READ_TYPE_COMIC)
		{
			// Portrait is reported when the 0x10 bit is clear. A comic with the default 0x16
			// therefore reports landscape.
			ret = ((ConfigMgr.getInstance().getReadConfig().mComicReadMode & SCREEN_PORTRAIT_FLAG) == 0);
		}
		else
		{
			ret = ((ConfigMgr.getInstance().getReadConfig().mCartoonReadMode & SCREEN_PORTRAIT_FLAG) == 0);
		}
		
		return ret;
	}
	
	/**
	 * 设置竖屏标志
	 * @param type 阅读类型
	 * @param isPortrait 是否是竖屏
	 */
	public static final void setScreenPortrait(int type, boolean isPortrait)
	{
		// Maps portrait to 0 and landscape to 1 << 4 = 0x10, the same bit that isScreenPortrait
		// tests.
		int flag = isPortrait ? 0 : 1;
		flag <<= 4;
		
		if (type == CartoonHelper.READ_TYPE_COMIC)
		{
			//保留低4位，重置方向标志
			int mode = ConfigMgr.getInstance().getReadConfig().mComicReadMode;
			// Masking with 0xF keeps the four mode bits and drops every higher bit before the new
			// flag is ORed in. Example: 0x16 set to portrait becomes 0x6.
			mode = mode & 0xF;
			mode |= flag;
			ConfigMgr.getInstance().getReadConfig().setComicReadMode(mode);
		}
		else
		{
			//保留低4位，重置方向标志
			int mode = ConfigMgr.getInstance().getReadConfig().mCartoonReadMode;
			mode = mode & 0xF;
			mode |= flag;
			ConfigMgr.getInstance().getReadConfig().setCartoonReadMode(mode);
		}
	}
	
	/**
	 * 是否是网络提示
	 */
	public static final boolean isNetworkAlertEnable()
	{
		return ConfigMgr.getInstance().getReadConfig().mCartoonNetAlertEnable;
	}
	
	/**
	 * 设置网络提示
	 * @param enable
	 */
	public static final void setNetworkAlertEnable(boolean enable)
	{
		ConfigMgr.getInstance().getReadConfig().enableCartoonNetworkAlert(enable);
	}
	
	/**
	 * 传感器是否启用
	 */
	public static final boolean isSensorEnable()
	{
		return ConfigMgr.getInstance().getReadConfig().mCartoonSensorEnable;
	}
	
	/**
	 * 设置传感器
	 * @param enable
	 */
	public static final void setSensorEnable(boolean enable)
	{
		ConfigMgr.getInstance().getReadConfig().enableCartoonSensorEnable(enable);
	}
	
	/**
	 * 是否允许双击放大
	 */
	public static final boolean isDoubleClickZoomable()
	{
		return ConfigMgr.getInstance().getReadConfig().mCartoonDoubleClickZoomable;
	}
	
	/**
	 * 设置双击点击放大
	 * @param enable
	 */
	public static final void setDoubleClickZoomable(boolean enable)
	{
		ConfigMgr.getInstance().getReadConfig().enableCartoonDoubleClickZoom(enable);
	}
	
	/**
	 * 获取菜单教程
	 */
	public static final boolean needMenuGuide(boolean isPortrait)
	{
		// Portrait and landscape each keep their own key. A guide is needed until its key has been
		// saved as true.
		boolean ret = false;
		if (isPortrait)
		{
			ret = !SPHelper.getInstance().getBoolean("MenuGuide_p", false);
		}
		else
		{
			ret = !SPHelper.getInstance().getBoolean("MenuGuide_l", false);
		}
		
		return ret;
	}
	
	/**
	 * 保存菜单教程
	 */
	public static final void saveMenuGuide(boolean isPortrait, boolean status)
	{
		if (isPortrait)
		{
			SPHelper.getInstance().setBoolean("MenuGuide_p", status);
		}
		else
		{
			SPHelper.getInstance().setBoolean("MenuGuide_l", status);
		}
	}
	
	/**
	 * 获取菜单中的功能指导页
	 */
	public static final boolean needMenuFunctionGuide()
	{
		// Returns true until saveMenuGuideFunction(true) has been called.
		return !SPHelper.getInstance().getBoolean("MenuGuideFunction", false);
	}
	
	/**
	 * 保存菜单中的功能指导页
	 * @param enable
	 */
	public static final void saveMenuGuideFunction(boolean enable)
	{
		SPHelper.getInstance().setBoolean("MenuGuideFunction", enable);
	}
	
	/**
	 * 是否需要提示章节下载
	 */
	public static final boolean needChapterDownload()
	{
		// Returns true until saveChapterDownload(true) has been called.
		return !SPHelper.getInstance().getBoolean("CartoonGuideChapterDownload", false);
	}
	
	/**
	 * 保存章节下载提示过
	 * @param enable
	 */
	public static final void saveChapterDownload(boolean enable)
	{
		SPHelper.getInstance().setBoolean("CartoonGuideChapterDownload", enable);
	}
	
	/**
	 * Returns an empty list when the cache directory is missing or is not a directory.
	 */
	public static final ArrayList<String> getCartoonPageCacheList(final int pageId)
	{
		final ArrayList<String> lstPath = new ArrayList<String>();
		
		String cartoonCachePath = PATH.getCartoonCacheDir();
		File file = new File(cartoonCachePath);
		if (file.exists() && file.isDirectory())
		{
			// The filter is used only for its side effect of collecting full paths into lstPath.
			// It returns false for every name, so the array from listFiles is empty and is
			// discarded.
			file.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) 
				{
					String destName = PATH.getCartoonDirNameStart(String.valueOf(pageId));
					// Matches names that contain the prefix for this page id anywhere, not only at
					// the start.
					if (filename.indexOf(destName) >= 0)
					{
						String destDir = dir.getAbsolutePath() + File.separator + filename;
						lstPath.add(destDir);
					}
					
					return false;
				}
			});
		}
		
		return lstPath;
	}
	
	/**
	 * Works like getCartoonPageCacheList, but scans the DRM directory with the same name prefix.
	 */
	public static final ArrayList<String> getCartoonDrmList(final int pageId)
	{
		final ArrayList<String> lstPath = new ArrayList<String>();
		
		String cartoonCachePath = PATH.getDRMDir();
		File file = new File(cartoonCachePath);
		if (file.exists() && file.isDirectory())
		{
			file.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) 
				{
					String destName = PATH.getCartoonDirNameStart(String.valueOf(pageId));
					if (filename.indexOf(destName) >= 0)
					{
						String destDir = dir.getAbsolutePath() + File.separator + filename;
						lstPath.add(destDir);
					}
					
					return false;
				}
			});
		}
		
		return lstPath;
	}
}
