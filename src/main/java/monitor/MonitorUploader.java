/*
 * Builds and sends one upload from the log files in logPath. It lists readable, non-empty files
 * with the given suffix and sorts them by numeric name. It keeps the newest maxFiles, then trims
 * from the oldest side to fit maxSize. It zips them, or copies only one of them when compression
 * is off, and can AES-encrypt the result under a random key. The payload is posted with
 * HttpUploader and succeeds when the JSON reply has code 0. Each failure is reported to
 * NetworkErrorUploader, both temp files are deleted, and the listener hears before and after.
 * setMonitorParams should run before upload: with the default maxFiles of 0, no file is selected
 * and upload stops.
 */
package monitor;

import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.AesUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.RsaUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.report.ReportManager;

import app.logupload.HttpUploader;
import app.logupload.TopicConfig;
import neterror.NetworkErrorUploader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class MonitorUploader {

	/**
	 * Public key that RsaUtil.encrypt uses to wrap the per-upload AES key placed in the request
	 * header.
	 */
	public static final String RSA_PUB_MONITOR = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCoGH8Tu/s3vsV6EIcMwHjRP3ZcOoeWW+B+Sd+dM6ekcKTDfTZD2bCH+QtorYUHL7nDYgWluapPPeol7RClS/GYOaIc5iSusOZgu2CxILE5UijsUw5jjxeXDI5UbACbUNFIMrBn76Q15ycyK5IByhuo/eYXWZc1IXGQCQttzEblZwIDAQAB";
	/**
	 * The zipped or copied payload goes in the internal cache directory. The encrypted copy goes
	 * in the cache directory, and both are deleted after each upload.
	 */
	public static final String FILE_TMP = "mtmp.zip";
	public static final String FILE_ENC = "menc.zip";
	public static final int MAX_UPLOAD_FILE_COUNT = 2;
	public static final String BUNDLE_KEY_MAX_UPLOAD_SIZE = "maxSize";
	public static final String BUNDLE_KEY_MAX_UPLOAD_FILE = "maxFiles";
	public static final String BUNDLE_KEY_ENABLE_ENCRYPT = "encrypt";
	public static final String BUNDLE_KEY_ENABLE_COMPRESS = "compress";
	public static final String BUNDLE_KEY_ENABLE_ADD_META = "metaData";
	public static final String LOG_TAG = "MonitorUploader";
	protected static final String CHARSET_NAME = "utf-8";
	protected static final String LOG_DATA_ENTRY = "LogData";
	protected static final String META_DATA_ENTRY = "MetaData";

	protected int maxSize;
	protected int maxFiles;
	protected boolean encrypt;
	protected boolean compress;
	protected String metaData;
	protected UploadListener listener;
	protected String logPath;
	protected String logSuffix;
	protected String uploadUrl;
	protected String topic;

	/**
	 * Only the connect-error topic uses the given URL. Every other topic builds its URL from a
	 * random report host, the user name and the current time, so ts is fixed when the uploader is
	 * built. Throws IllegalArgumentException if the path, topic or URL is empty.
	 */
	public MonitorUploader(String logPath, String logSuffix, String uploadUrl, String logTopic) {
		this.logPath = logPath;
		this.topic = logTopic;
		this.logSuffix = logSuffix;
		if (TopicConfig.CONFIG_TOPIC_CONNECT_ERR_LOG.equalsIgnoreCase(logTopic)) {
			this.uploadUrl = uploadUrl;
		} else {
			this.uploadUrl = ReportManager.getRadomHost() + "log_agent/pflog?user_id=" + Account.getInstance().getUserName() + "&ts=" + System.currentTimeMillis();
		}
		if (TextUtils.isEmpty(this.logPath) || TextUtils.isEmpty(this.topic) || TextUtils.isEmpty(this.uploadUrl)) {
			throw new IllegalArgumentException("MonitorUpload <init>");
		}
	}

	/**
	 * An absent maxFiles key gives 2. An absent maxSize gives 0, which means no size limit. An
	 * absent metaData gives null, which leaves out the meta entry.
	 */
	public void setMonitorParams(Bundle bundle) {
		this.compress = bundle.getBoolean(BUNDLE_KEY_ENABLE_COMPRESS);
		this.encrypt = bundle.getBoolean(BUNDLE_KEY_ENABLE_ENCRYPT);
		this.metaData = bundle.getString(BUNDLE_KEY_ENABLE_ADD_META);
		this.maxFiles = bundle.getInt(BUNDLE_KEY_MAX_UPLOAD_FILE, MAX_UPLOAD_FILE_COUNT);
		this.maxSize = bundle.getInt(BUNDLE_KEY_MAX_UPLOAD_SIZE, 0);
	}

	public void upload() {
		boolean isSuccess = false;
		boolean limitMaxSize = this.maxSize != 0;
		String tmpFile = null;
		String finalFile = null;
		LOG.E("LOG", "MonitorLogPath:" + logPath);
		LOG.E("LOG", "MonitorLogUploadUrl:" + uploadUrl);
		LOG.E("LOG", "MonitorLogMaxSize:" + maxSize);
		LOG.E("LOG", "MonitorLogCompress:" + compress);
		LOG.E("LOG", "MonitorLogEncrypt:" + encrypt);
		tmpFile = PATH.getCacheDirInternal() + FILE_TMP;
		String encFile = PATH.getCacheDir() + FILE_ENC;
		try {
			if (listener != null) {
				listener.onBeforeUpload(this);
			}

			List<File> files = listLogFiles();
			if (files != null && files.isEmpty()) {// 日志文件夹为空时跳出
				LOG.E("LOG", "No file to upload");
				NetworkErrorUploader.getInstance().postMonitorNetError(uploadUrl,
						new NullPointerException("No file to upload"), 0);
				return;
			}
			// Sorts by numeric file name, so "2" comes before "10" and the newest file ends up
			// last. A name that fails parseInt keeps 0 for that side.
			Collections.sort(files, new Comparator<File>() {

				@Override
				public int compare(File lhs, File rhs) {
					int order1 = 0;
					int order2 = 0;
					try {
						// 取文件名的数字用于排序
						order1 = Integer.parseInt(lhs.getName());
						order2 = Integer.parseInt(rhs.getName());
					} catch (Exception ex) {
					}
					return lhs.equals(rhs) ? 0 : (order1 - order2);
				}
			});

			int count = files.size();
			// Example: with 7 files and maxFiles 2, subList(5, 7) keeps the two highest-numbered
			// files.
			int top = count > maxFiles ? maxFiles : count;

			List<File> sizeableFiles = files.subList(count - top, count);
			if (sizeableFiles.isEmpty()) {
				NetworkErrorUploader.getInstance().postMonitorNetError(uploadUrl,
						new NullPointerException("sizeableFiles.isEmpty()"), 0);
				return;
			}

			int size = 0;
			List<File> finalFiles;
			int fileIndex = 0;
			count = sizeableFiles.size();
			// Walks from the newest file backward, adding lengths. With maxSize 300000 and sizes
			// 250000 (older) and 100000 (newer), the newer one fits (fileIndex 1) and the total
			// then reaches 350000, so the walk stops. If the newest file alone is too big,
			// fileIndex stays 0.
			for (int i = sizeableFiles.size() - 1; i >= 0; i--) {
				size += sizeableFiles.get(i).length();
				if (limitMaxSize && size > this.maxSize) {
					break;
				}
				fileIndex++;
			}
			if (fileIndex == 0) {
				LOG.E("LOG", "file is too large for upload");
				NetworkErrorUploader.getInstance().postMonitorNetError(uploadUrl,
						new IllegalArgumentException("file is too large for upload"), 0);
				return;
			}
			// Takes the fileIndex newest files while keeping ascending order, so the zip holds
			// them oldest first.
			finalFiles = sizeableFiles.subList(count - fileIndex, count);

			if (compress) {
				if (!zipFiles(finalFiles, tmpFile)) {
					LOG.E("LOG", "file compress fail for upload");
					NetworkErrorUploader.getInstance().postMonitorNetError(uploadUrl,
							new IllegalArgumentException("file compress fail for upload"), 0);
					return;
				}
			} else {
				if (finalFiles.size() > 0) {
					// Without compression, only the first (oldest) selected file is sent, and
					// metaData is not added.
					FILE.copyFileUsingFileChannels(finalFiles.get(0).getAbsolutePath(), tmpFile);
				}
			}

			String aesKey = null;
			if (encrypt) {
				// A fresh random key is made for each upload and passed to doUpload, which
				// RSA-wraps it into the header.
				aesKey = AesUtil.getRandomKey();
				if (!encryptFile(tmpFile, encFile, aesKey)) {
					LOG.E("LOG", "file encrypt fail for upload");
					NetworkErrorUploader.getInstance().postMonitorNetError(uploadUrl,
							new IllegalArgumentException("file encrypt fail for upload"), 0);
					return;
				}
				finalFile = encFile;
			} else {
				finalFile = tmpFile;
			}

			isSuccess = doUpload(finalFile, aesKey);

		} catch (Exception ex) {
			ex.printStackTrace();
			NetworkErrorUploader.getInstance().postMonitorNetError(uploadUrl, ex, 0);
		} finally {
			// Runs on every path, including the early returns, so the temp files are removed and
			// onAfterUpload is always called.
			FILE.delete(tmpFile);
			FILE.delete(finalFile);
			if (listener != null) {
				listener.onAfterUpload(this, isSuccess);
			}
		}
	}

	public void setOnMonitorUploadListener(UploadListener listener) {
		this.listener = listener;
	}

	/**
	 * The filter collects matches into tmp as a side effect, and the array from listFiles is
	 * ignored. Returns null when logPath does not exist.
	 */
	protected List<File> listLogFiles() {
		final List<File> tmp;
		File root = new File(logPath);
		if (!root.exists()) {
			return null;
		}
		tmp = new ArrayList<File>();
		root.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				boolean ret = false;
				if (pathname != null && pathname.length() > 0 && pathname.getName().endsWith(logSuffix)
						&& pathname.canRead()) {
					tmp.add(pathname);
					ret = true;
				}
				return ret;
			}
		});
		return tmp;
	}

	/**
	 * Reads the whole file into memory. With a key, the body becomes the header length, a JSON
	 * header with the RSA-encrypted key, the body length, then the original bytes, and the URL
	 * gains encrypt_method=1. Without a key, the raw bytes are posted.
	 */
	private boolean doUpload(String zipPath, String aesKey) {
		boolean ret = false;
		final int BUFFERLEN = 1024 * 4;
		String url = uploadUrl;
		String topic = this.topic;
		BufferedInputStream fileIn = null;
		ByteArrayOutputStream bodyOut = null;
		try {
			File f = new File(zipPath);
			if (!f.exists()) {
				NetworkErrorUploader.getInstance().postMonitorNetError(uploadUrl,
						new NullPointerException("zip file no exists"), 0);
				return false;
			}
			byte[] buffer = new byte[BUFFERLEN];
			int len;
			bodyOut = new ByteArrayOutputStream();
			// 填充文件内容
			fileIn = new BufferedInputStream(new FileInputStream(f));
			while ((len = fileIn.read(buffer, 0, BUFFERLEN)) > 0) {
				bodyOut.write(buffer, 0, len);
			}
			if (bodyOut.size() <= 0) {
				LOG.E(LOG_TAG, "Upload empty data!");
				NetworkErrorUploader.getInstance().postMonitorNetError(uploadUrl,
						new IllegalArgumentException("Upload empty data!"), 0);
				return false;
			}
			if (StringUtil.isEmpty(url)) {
				LOG.E(LOG_TAG, "Upload url error!");
				NetworkErrorUploader.getInstance().postMonitorNetError(uploadUrl,
						new IllegalArgumentException("Upload url error!"), 0);
				return false;
			}

			HttpUploader channel = new HttpUploader();
			if (!TextUtils.isEmpty(aesKey)) {
				url += "&encrypt_method=1";
				LOG.log2File(url);
				String encryptKey = RsaUtil.encrypt(aesKey, RSA_PUB_MONITOR);
				LOG.d("aes2 doUpload encryptKey: " + encryptKey);
				JSONObject headObject = new JSONObject();
				headObject.put("AesKey", encryptKey);
				headObject.put("encrypt_method", "1");
				String head = headObject.toString();
				// No charset is given, so the header uses the platform default encoding.
				byte[] headArr = head.getBytes();
				byte[] headLenArr = HttpUploader.transformInt2Bytes(headArr.length);
				byte[] bodyArr = bodyOut.toByteArray();
				byte[] bodyLenArr = HttpUploader.transformInt2Bytes(bodyArr.length);

				bodyOut.reset();
				bodyOut.write(headLenArr);
				bodyOut.write(headArr);
				bodyOut.write(bodyLenArr);
				bodyOut.write(bodyArr);
			}

			String response = channel.postUrlString(topic, url, bodyOut.toByteArray());
			LOG.E(LOG_TAG, "RESPONSE:" + response);
			ret = isResponseOk(response);
		} catch (Exception ex) {
			NetworkErrorUploader.getInstance().postMonitorNetError(uploadUrl, ex, 0);
			ex.printStackTrace();
		} finally {
			Util.close(fileIn);
			Util.close(bodyOut);
		}
		return ret;
	}

	/**
	 * Writes the files one after another into the single LogData entry, then adds metaData as a
	 * second entry. putNextEntry closes the previous entry, so closeEntry is needed only for the
	 * last one. Returns false on any exception.
	 */
	private boolean zipFiles(List<File> files, String dstFile) {
		boolean result = false;
		BufferedInputStream bis = null;
		ZipOutputStream zipOut = null;
		try {
			byte data[] = new byte[4096];
			zipOut = new ZipOutputStream(new FileOutputStream(dstFile));
			ZipEntry entry = new ZipEntry(LOG_DATA_ENTRY);
			zipOut.putNextEntry(entry);
			for (File file : files) {
				LOG.E("LOG", "Write File:" + file.getAbsolutePath());
				bis = new BufferedInputStream(new FileInputStream(file), 4096);
				int realLength;
				while ((realLength = bis.read(data)) != -1) {
					zipOut.write(data, 0, realLength);
				}
				zipOut.flush();
			}
			if (!TextUtils.isEmpty(metaData)) {
				entry = new ZipEntry(META_DATA_ENTRY);
				zipOut.putNextEntry(entry);
				zipOut.write(metaData.getBytes(CHARSET_NAME));
				zipOut.flush();
			}
			zipOut.closeEntry();
			result = true;
		} catch (Exception ex) {
		} finally {
			FILE.close(zipOut);
			FILE.close(bis);
		}
		return result;
	}

	private boolean encryptFile(String src, String dst, String key) throws Exception {
		return AesUtil.encryptFile(key, src, dst);
	}

	/**
	 * True only when the reply parses as JSON and its integer code is 0; empty or unparsable
	 * replies count as failure.
	 */
	private boolean isResponseOk(String content) {
		boolean ok = false;
		if (!TextUtils.isEmpty(content)) {
			try {
				JSONObject response = new JSONObject(content);
				int code = response.getInt("code");
				if (code == 0) {
					ok = true;
				}
			} catch (Exception e) {
			}
		}
		return ok;
	}

	public String getUploadUrl() {
		return this.uploadUrl;
	}

	/**
	 * onBeforeUpload runs before the files are listed. onAfterUpload runs from upload's finally
	 * block with the final success flag.
	 */
	public interface UploadListener {
		void onBeforeUpload(MonitorUploader uploader);

		void onAfterUpload(MonitorUploader uploader, boolean success);
	}

}
