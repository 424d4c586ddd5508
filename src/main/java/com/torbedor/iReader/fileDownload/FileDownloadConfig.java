/*
 * Holds process-wide download settings: the shared task sequence counter and the root directories
 * read from PATH once when the class loads. Helpers map a display name or icon URL to a local
 * path. Each helper except getDownloadFullPathFix returns an empty string for null or empty input
 * instead of throwing.
 */
package com.torbedor.iReader.fileDownload;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;

import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 文件下载 全局通用的配置信息</br>
 * */
public class FileDownloadConfig {
	/**
	 * Shared by every FileDownload to number tasks; it starts at 0, so the first task gets 1.
	 */
	public static final AtomicInteger SequenceGenerator = new AtomicInteger();
	// 设置下载的根目录
    public static final String DOWNLOAD_ROOT_PATH = PATH.getMarketDir();
    /**
     * Icons are cached under the cache directory rather than the download root.
     */
    public static final String DOWNLOAD_ROOT_ICON_PATH = PATH.getCacheDir();
    //文件下载管理数据库
    public static final String DOWNLOAD_DB_PATH = PATH.getMarketDir() + "DB_FileDownload_1119.db";  

    private static final DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
    
    /**
     * 本地缓存路径用文件名字
     * @param showName 文件名
     */
    public final static String getDownloadFullPath(String showName){
    	String strPath = "";
    	if(showName != null && !showName.equals("")){
    		try{
    			// The pdf plugin name, in any letter case, goes to the plugin zip path after its
    			// directory is made; if that step throws, the name falls through to the ordinary
    			// rule below.
    			if(showName.equalsIgnoreCase("pluginwebdiff_pdf")){
					FILE.createDir(PluginUtil.getPlugDir("pluginwebdiff_pdf"));
    				strPath = PluginUtil.getZipPath("pluginwebdiff_pdf");
    				return strPath;
    			}
    		}catch (Exception e) {
				e.printStackTrace();
			}
	    	// Names judged to be apks get an extra i: if Util.getLegalFileName gives game.apk, the
	    	// path ends in game.apki, while one already ending in apki is left as is.
	    	boolean isApk = FILE.isApk(showName);
	    	strPath = DOWNLOAD_ROOT_PATH + Util.getLegalFileName(showName);
	    	if (isApk && !strPath.endsWith("apki")) {
	    		strPath += "i";
			}
    	}   	
    	return strPath;
    }
    
    /**
     * Joins the name to the root exactly as given, with no empty check, renaming or apk suffix.
     */
    public final static String getDownloadFullPathFix(String showName){
    	String strPath =DOWNLOAD_ROOT_PATH + showName;
    	return strPath;
    }
    
    public final static String getSkinUnzipDstPath(String showName){
    	String strPath = "";
    	if(showName != null && !showName.equals("")){
			strPath = PATH.getSkinDir() + showName;
    	}  
    	return strPath;
    }
    
    public final static String getFontUnzipDstPath(String showName){
    	String strPath = "";
    	if(showName != null && !showName.equals("")){
			// Always adds .ttf, so a name of song yields the font directory plus song.ttf.
			strPath =  PATH.getFontDir() + showName + ".ttf";
    	}  
    	return strPath;
    }
    
    /**
     * 获取图标的本地缓存路径
     * @param ICON 图标地址
     */
    public final static String getDownloadFullIconPath(String ICON){
    	String strPath = "";
    	if(ICON != null && !ICON.equals("")){
			// Keys the icon by the MD5 of its URL, so the same URL always maps to the same file.
			strPath = DOWNLOAD_ROOT_ICON_PATH + MD5.getMD5(ICON);
    	}
    	return strPath;
    }
    
    public final static String getDownloadFullIconPathHashCode(String ICON){
    	String strPath = "";
    	if(ICON != null && !ICON.equals("")){
			// String.hashCode can be negative, so the file name may begin with a minus sign, and
			// distinct URLs can share one name.
			strPath = DOWNLOAD_ROOT_ICON_PATH + ICON.hashCode();
    	}
    	return strPath;
    }
    
    /**
     * Gives exactly the same result as getDownloadFullIconPathHashCode.
     */
    public final static String getDownloadFullIconByUrlPath(String ICON){
    	String strPath = "";
    	if(ICON != null && !ICON.equals("")){
			strPath = DOWNLOAD_ROOT_ICON_PATH + ICON.hashCode();
    	}
    	return strPath;
    }
}
