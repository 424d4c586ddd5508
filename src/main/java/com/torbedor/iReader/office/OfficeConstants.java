/*
 * Names the extras exchanged with the WPS Office app. WpsOfficeEngine writes them into the launch
 * intent, and OfficeCloseReceiver reads the close-file, package, progress, scale and scroll keys
 * back from the close broadcast. The keys are protected, so only classes in this package use them.
 */
package com.torbedor.iReader.office;


public class OfficeConstants 
{
    public OfficeConstants()
    {
    }

    /**
     * Public route to the same package name as WPS_PACKAGE_NAME for code outside this package.
     */
    public static String getWpsPackageName()
    {
        return "cn.wps.moffice_eng";
    }
	
	protected static final String KEY_OPEN_MODE       = "OpenMode"; 	 //String
	protected static final String KEY_SEND_SAVE_BROAD = "SendSaveBroad"; //Boolean
	protected static final String KEY_SEND_CLOSE_BROAD= "SendCloseBroad";//Boolean
	protected static final String KEY_THIRD_PACKAGE   = "ThirdPackage";  //String
	protected static final String KEY_CLEAR_BUFFER    = "ClearBuffer";   //Boolean
	protected static final String KEY_CLEAR_TRACE     = "ClearTrace";    //Boolean
	protected static final String KEY_CLEAR_FILE      = "ClearFile";     //Boolean
	protected static final String KEY_VIEW_PROGRESS   = "ViewProgress";  //Float
	protected static final String KEY_AUTO_JUMP       = "AutoJump";      //Boolean
	protected static final String KEY_SAVE_PATH       = "SavePath";      //String
	protected static final String KEY_VIEW_SCALE      = "ViewScale";     //Float
	protected static final String KEY_VIEW_SCROLL_X   = "ViewScrollX";   //Int
	protected static final String KEY_VIEW_SCROLL_Y   = "ViewScrollY";   //Int
	protected static final String KEY_CLOSE_FILE      = "CloseFile";     //String
	
	protected static final String WPS_PACKAGE_NAME        = "cn.wps.moffice_eng";
	/**
	 * Activity that WpsOfficeEngine targets explicitly together with WPS_PACKAGE_NAME.
	 */
	protected static final String WPS_START_ACTIVITY      = "cn.wps.moffice.documentmanager.PreStartActivity2";
}
