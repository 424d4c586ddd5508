/*
 * Wraps one Download created in the constructor and forwards each control call to it.
 * mDownloadInfo is taken from that Download at construction, so callers read the Download's info
 * object. onError, onReceive and onFinish pass events through, while save and onStart do nothing
 * here.
 */
package com.torbedor.iReader.core.download;

import java.util.HashMap;

public class DownloadTaskProxy { //下载代理类
	private Download task = null;
	public  DOWNLOAD_INFO mDownloadInfo = null;
	public void save(){
			
	}
	protected void onStart() {

	}
	protected void onError() {
		if (task != null) {
			task.onError();
		}
	}
	protected void onReceive() {
		if (task != null) {
			task.onRecv();
		}
	}
	protected void onFinish() {
		if (task != null) {
			task.onFinish();
		}
	}
	public DownloadTaskProxy(){
		task = new Download();
		mDownloadInfo = task.mDownloadInfo;
	}
	/**
	 * Passes true as the fifth init argument, the same as calling the five-argument init with
	 * reswitch true.
	 */
	public void init(String URL, String filePathName, int fileSize,boolean isTmpName) {
		task.init(URL, filePathName, fileSize, isTmpName,true);
	}
	public void init(DOWNLOAD_INFO downloadInfo) {
		task.init(downloadInfo);
	}
	public void setDownloadStatus(int status){
		task.setDownloadStatus(status);
	}
	public void setParamsMap(HashMap<String, Object> paramsMap){
		task.setParamsMap(paramsMap);
	}
	public Object getParamByKey(String key){
		return task.getParamByKey(key);
	}
	public void init(String URL, String filePathName, int fileSize, boolean isTmpName, boolean reswitch)
	{
		task.init(URL, filePathName, fileSize, isTmpName,reswitch);
	}
	public void start() {
		task.start();
	}
	public void reStart(){
		task.reStart();
	}
	public void pause() {
		task.pause();
	}
	public void waiting() {
		task.waiting();
	}
	public void cancel() {
		task.cancel();
	}
	public void cancelDownload() {
		task.cancelDownload();
	}
	public void setURL(String URL) {
		task.setURL(URL);
	}
}
