/*
 * Queues downloads of chapter packs for a book through one shared manager, and charges through
 * FeeManager before a pack downloads unless the fee URL is empty. startTask turns one-based
 * chapter numbers into zero-based ids. It drops any pending single-chapter fee and download for
 * the first chapter, queues a PackageDownload as the current task, and then either starts it or
 * hands a fee request keyed by the pack path to FeeManager. startNextPackagetTask replaces the
 * current task with one that begins at the previous pack's next chapter. The progress helpers, the
 * dialog and openBookChap all read the same mPackageDownload, and openBookChap clears it once it
 * acts.
 */
package com.torbedor.iReader.core.ebk3;

import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.download.DownloadTaskManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;

public final class PackDownloadManager extends DownloadTaskManager {
   /**
    * Created on the first getInstance call and returned on every later one.
    */
   private static PackDownloadManager sInstance;
   public static final int PACK_DOWNLOAD_TYPE_NOW = 3;
   /**
    * The current pack task: replaced by startTask and startNextPackagetTask, read by the progress
    * and open methods, and set to null by openBookChap.
    */
   private PackageDownload mPackageDownload;
   /**
    * Reset to false at each startTask call; changed elsewhere only through setFeeSuccess.
    */
   private boolean mFeeSuccess = false;
   /**
    * When false, startTask calls downloadClose on each new task before queuing it.
    */
   private boolean mOpenEnabled = true;
   /**
    * Copied from ChapDownloadManager at each startTask call; openBookChap uses it to choose
    * between message 111 and sendOpenBookMSG.
    */
   private boolean mFromReaderBrowser;


   public static PackDownloadManager getInstance(){
      if (sInstance == null) {
         synchronized (PackDownloadManager.class) {
            sInstance = new PackDownloadManager();
         }
      }
      return sInstance;
   }
   /**
    * init() comes from DownloadTaskManager and runs once, when the single instance is built.
    */
   private PackDownloadManager(){
      init();
   }
   
   public void setFeeSuccess(boolean feeSuccess){
      mFeeSuccess = feeSuccess;
   }
   
   public boolean getFeeSuccess(){
      return mFeeSuccess ;
   }

   /**
    * Returns the pack path that keys the task, or an empty string when the range is invalid. For
    * example, start 3 and end 5 become 2 and 4, and the path is built from the book and chapter 2.
    * Either end below 1, or a start after the end, queues nothing. If a task with the same path is
    * already queued, its path comes back without a new task or fee request.
    */
   public synchronized String startTask(int bookID, String strPrice,  int startChapID, int endChapID, String downLoadFeeURL, String downLoadURL, String bookFullPath)
   {
      String packFullPathName = "";
	   mFromReaderBrowser = ChapDownloadManager.getInstance().getFromReaderBrowser();
	   mFeeSuccess = false;// 付费成功之前是false。
	   startChapID--;
      endChapID--;
      
      if( startChapID >= 0 && endChapID >= 0 && startChapID <= endChapID )
      {
         packFullPathName = PATH.getPACKPathName(bookID, startChapID);
         String chapFullPathName = PATH.getChapPathName(bookID, startChapID);
         // Removes any single-chapter fee and download for the first chapter, so only the pack
         // task covers that chapter.
         FeeManager.getInstance().removeFee(chapFullPathName);// 先从付费队列删除该章节
         ChapDownloadManager.getInstance().removeTask(chapFullPathName);
         if ( isHaveTask(packFullPathName))// 队列中已经存在 [该任务]
         {
            return packFullPathName;
         }
         
         mPackageDownload = new PackageDownload();
         // The opening chapter and the start chapter are both startChapID here;
         // startNextPackagetTask later advances only the start.
         mPackageDownload.init(bookID, startChapID, startChapID, endChapID, downLoadURL, bookFullPath, packFullPathName);
         
         if (mOpenEnabled==false) {
        	 mPackageDownload.downloadClose();
 		}
         addTask(mPackageDownload);
         
         // Price and bookId are added as query parameters, joined with "&" when a "?" appears
         // after the first character and with "?" otherwise. For example, price 10 and bookId 42
         // on ".../fee" give ".../fee?price=10&bookId=42".
         StringBuffer paramStr = new StringBuffer();
         paramStr.append("price=" + strPrice);//价格
         paramStr.append("&bookId=" + bookID);//bookId
         if (downLoadFeeURL.indexOf("?") > 0) {
            downLoadFeeURL += "&" + paramStr.toString();
         }else {
            downLoadFeeURL += "?" + paramStr.toString();
         }
         if( TextUtils.isEmpty(downLoadFeeURL) )
         {
            mPackageDownload.start();
         }else{
            // The fee request is keyed by the pack path, the same string the queued task uses.
            FeeManager.getInstance().startFee(downLoadFeeURL, packFullPathName, 6);
         }
      }
      return packFullPathName ;
   }
   
   /**
    * Takes the finished pack and builds the next task from getNextStartChapId. It keeps the book,
    * opening chapter, end chapter, download site and book path, and starts the task right away
    * without a fee request. It first clears any pending single-chapter download for the new start
    * chapter.
    */
   public synchronized void startNextPackagetTask(PackageDownload packageDownload){
      int startChapID = packageDownload.getNextStartChapId();
      String packFullPathName = PATH.getPACKPathName(packageDownload.getBookID(), startChapID );
      String chapFullPathName = PATH.getChapPathName(packageDownload.getBookID(), startChapID);
      ChapDownloadManager.getInstance().removeTask(chapFullPathName);

      mPackageDownload = null ;
      mPackageDownload = new PackageDownload();
      // A closed state on the previous pack carries over to the new one.
      if(!packageDownload.isOpen()){
    	  mPackageDownload.downloadClose();
      }
      mPackageDownload.init(packageDownload.getBookID(), packageDownload.getOpenBookChapID() , startChapID , packageDownload.getEndChapID() ,
            packageDownload.getDownURLSite() , packageDownload.getBookFullPath(), packFullPathName);
      
      if(mPackageDownload != null )
      {
         mPackageDownload.start();
      }
   }

   /**
    * Restarts the current task through the single-argument startTask, using its file path as the
    * key; does nothing when there is no current task.
    */
   public synchronized void onRetry(){
      if(mPackageDownload != null  )
      {        
         startTask(mPackageDownload.mDownloadInfo.filePathName);
      }
   }
   
   /**
    * Counts the chapters passed since the opening chapter: a start of 7 with an opening chapter of
    * 4 gives 3. Returns 0 when there is no current task.
    */
   public synchronized int currDownSize(){
      int currDownSize = 0 ;
      if(mPackageDownload != null){
         currDownSize =  mPackageDownload.getStartChapID() - mPackageDownload.getOpenBookChapID()  ;
      }
      return currDownSize ;
   }
   
   /**
    * The pack's span, end minus opening chapter: an opening chapter of 4 and an end of 9 give 5,
    * the total against which currDownSize counts.
    */
   public int downSize(){
      int downSize = 0 ;
      if(mPackageDownload != null){
         downSize = mPackageDownload.getEndChapID() - mPackageDownload.getOpenBookChapID() ;
      }
      return downSize ;
   }
   
   /**
    * Shows the dialog only when there is no current task or the current one is open. On cancel it
    * cancels the task named by the dialog's tag, the pack path passed in here. If the book file
    * already exists, it then opens the book at the opening chapter.
    */
   public void showTaskProgressDialog( String message , String packFullPathName)
   {
      if( mPackageDownload == null || (mPackageDownload.isOpen())){
			      APP.showProgressDialog(message, new APP.ProgressDialogListener() {
	
			         @Override
			         public void onCancel(Object obj) {
			            String tag = (String)obj ;
			            PackDownloadManager.getInstance().cancelTask(tag); 
			            
			            if (mPackageDownload != null && FILE.isExist(mPackageDownload.getBookFullPath()))
			            {
			               int bookID = mPackageDownload.getBookID() ;
			               String chapFullPathName = PATH.getChapPathName(bookID, mPackageDownload.getOpenBookChapID() );
			               openBookChap(mPackageDownload.getBookFullPath(), chapFullPathName, bookID , mPackageDownload.getOpenBookChapID() ) ;
			            }
			         }
			         
			      } , packFullPathName );
	    	 }
   }  
   
   /**
    * Acts only when there is no current task or the current task is open, and then clears
    * mPackageDownload even if the book file is missing.
    */
   public void openBookChap(String bookFullPath , String chapFullPathName , int bookId , int chapId ){
      
      if (mPackageDownload == null || mPackageDownload.isOpen() ) {
         if(FILE.isExist(bookFullPath))
         {
            // Reader-browser sessions get message 111 carrying the chapter path; all others go
            // through sendOpenBookMSG with the chapter id.
            if (mFromReaderBrowser) {
               Message msg = new Message();
               msg.what = 111;
               msg.obj  = chapFullPathName ;
               APP.sendMessage(msg);
            }
            else {
               ChapDownloadManager.sendOpenBookMSG(bookFullPath , chapId, true);
            }
           }
           mPackageDownload = null ;
      }
   }
   
   /**
    * Sets mOpenEnabled, which only startTask reads, so it affects tasks created after this call.
    */
   public void isOpen(boolean isOpen){
      mOpenEnabled = isOpen;
   }
   
   /**
    * Cancels the current task by its file path; with no current task or an empty path, nothing is
    * cancelled.
    */
   public void cancelDownloadTask(){
      if (mPackageDownload != null)
      {
         String packFullPathName = mPackageDownload.mDownloadInfo.filePathName ;
         if(StringUtil.isEmpty(packFullPathName) == false  )
         {
           cancelTask(packFullPathName);
         }

      }
   }
}
