/*
 * Builds an error report. collect fills a caller-supplied string map with common device and
 * account fields, lets the subclass add its own data and files, writes the map to info.json, and
 * zips all registered files into one archive. Each file registered through addUploadFile carries a
 * flag saying whether to delete it once zipped, and a running byte total keeps the accepted inputs
 * at or under 4 MiB. reportDir and zipFileName are set only inside collect, so the file steps
 * depend on collect running first.
 */
package app.report;

import android.os.Build;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.repair.PackageUtils;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.report.Severity;
import com.torbedor.report.report.ReportField;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReportCollector {
	private static final String ARCHIVE_SUFFIX = ".iz";
	/**
	 * 4 * 1024 * 1024 = 4,194,304 bytes. It is compared with the sum of the raw sizes of accepted
	 * files, not with the compressed size.
	 */
	private static final long MAX_ARCHIVE_SIZE = 4 * 1024 * 1024;
	private ReportField reportField;

	protected Map<String, String> reportData;

	private String zipFileName;
	private ArrayMap<File, Boolean> uploadFiles;

	private long uploadSize;

	private String showUserMessage;

	protected String reportDir;

	public static final String PARAM_SCENE = "scene";
	public static final String PARAM_USER_ID = "user_id";
	public static final String PARAM_CHANNEL_ID = "channel_id";
	public static final String PARAM_APP_PLATFORM = "app_platform";
	public static final String PARAM_DEVICE_ID = "device_id";
	public static final String PARAM_APP_VERSION = "app_version";
	public static final String PARAM_SCENE_ERROR_MSG = "error_msg";
	public static final String PARAM_SCENE_REASON = "scene_reason";
	public static final String PARAM_SCENE_REASON_CODE = "scene_reason_code";
	public static final String PARAM_MODELNUMBER = "model_number";
	public static final String PARAM_ANDROID_RELEASE = "android_release";
	public static final String PARAM_TS = "ts";
	public static final String PARAM_BOOK_ID = "book_id";
	public static final String PARAM_NETWORK = "network";

	/**
	 * Both fields stay null unless both arguments are non-null. In that case putCommonParams,
	 * writeInfoFile and addUploadMessage leave the map alone, and collect returns null.
	 */
	public ReportCollector(ReportField field, Map<String, String> origin) {
		if (origin != null && field != null) {
			this.reportData = origin;
			this.reportField = field;
		}
	}

	/**
	 * This needs reportField, which is always set whenever the map is non-null. Existing keys with
	 * these names are overwritten, and the scene is the field's code as text.
	 */
	private void putCommonParams(Map<String, String> reportData) {
		if (reportData != null) {
			reportData.put(PARAM_USER_ID, Account.getInstance().getUserName());
			reportData.put(PARAM_DEVICE_ID, PackageUtils.getDeviceId(APP.getAppContext()));
			reportData.put(PARAM_APP_VERSION, Device.APP_UPDATE_VERSION);
			reportData.put(PARAM_NETWORK, "" + DeviceInfor.getNetAndApnType(APP.getAppContext()));
			reportData.put(PARAM_CHANNEL_ID, Device.CUSTOMER_ID);
			reportData.put(PARAM_APP_PLATFORM, "501654");
			reportData.put(PARAM_SCENE, reportField.getCode() + "");
			reportData.put(PARAM_MODELNUMBER, DeviceInfor.mModelNumber + "");
			reportData.put(PARAM_ANDROID_RELEASE, Build.VERSION.RELEASE + "");
			reportData.put(PARAM_BOOK_ID, "");
			reportData.put(PARAM_TS, System.currentTimeMillis() + "");
		}
	}

	private void writeInfoFile(Map<String, String> infoData) {
		if (infoData != null) {
			File infoFile = null;
			try {
				// The field's text is added to the shared map itself, so the map that collect
				// returns also carries scene_message.
				infoData.put("scene_message", reportField.getValue());
				String filePath = reportDir + File.separator + "info.json";
				infoFile = new File(filePath);
				if (!infoFile.exists()) {
					infoFile.createNewFile();
				}
				JSONObject infoObj = new JSONObject();
				Set<Entry<String, String>> infoSet= infoData.entrySet();
				Iterator<Entry<String, String>> it = infoSet.iterator();
				String key = null;
				String value = null;
				while (it.hasNext()) {
					Entry<String, String> entry = it.next();
					key = entry.getKey();
					value = entry.getValue();
					infoObj.put(key, value);
				}
				FILE.writeFile(infoObj.toString().getBytes(), infoFile.getAbsolutePath());
				// It is flagged delete-after-compress, so info.json is removed once the archive
				// has been written.
				addUploadFile(infoFile, true);
			} catch (JSONException e) {
				LOG.e("JSONException", e);
			} catch (IOException e) {
				LOG.e("IOException", e);
			}
		}
	}

	/**
	 * Returns null without writing when no files are registered or collect has not set the name.
	 * On any failure it deletes the partial archive and returns null, and flagged files are kept.
	 * Missing files are skipped, and a top-level directory's children are stored under that
	 * directory's name.
	 */
	protected File compressUploadFiles() {
		File zipFile = null;
		if (zipFileName != null && uploadFiles != null && !uploadFiles.isEmpty()) {
			ZipOutputStream zos = null;
			try{
				zipFile = new File(zipFileName);
				if (!zipFile.exists()) {
					zipFile.createNewFile();
				}

				zos = new ZipOutputStream(new FileOutputStream(zipFile));
				Iterator<Entry<File, Boolean>> it = uploadFiles.entrySet()
						.iterator();

				for (File file : uploadFiles.keySet()) {
					if (!file.exists()) {
						continue;
					}

					if (file.isDirectory()) {
						for (File sf : file.listFiles()) {
							addFileToZip(zos, sf, file.getName() + File.separator);
						}
					} else {
						addFileToZip(zos, file, "");
					}
				}

				zos.finish();

				// Deletion runs only after finish succeeds, so source files are removed only when
				// the archive was completed.
				deleteCompressedFiles();
			}catch(Exception e){
				if(zipFile!=null){
					zipFile.delete();
					zipFile = null;
				}
				LOG.e("compressFile::" + e);
			}finally{
				Util.close(zos);
			}
		}

		return zipFile;
	}

	/**
	 * A file is stored as dirName plus its own name, and a directory recurses with its name
	 * appended. For example, x.log in sub inside logs becomes logs/sub/x.log, using the platform
	 * separator.
	 */
	private static void addFileToZip(ZipOutputStream zos, File file,
			String dirName) throws Exception {
		if (!file.isDirectory()) {
			byte[] buf = new byte[1024];
			int len;
			InputStream is = new FileInputStream(file);

			zos.putNextEntry(new ZipEntry(dirName + file.getName()));

			while ((len = is.read(buf)) != -1) {
				zos.write(buf, 0, len);
			}

			zos.closeEntry();
			is.close();
			return;
		}

		File[] files = file.listFiles();
		for (File f : files) {
			addFileToZip(zos, f, dirName + file.getName() + File.separator);
		}
	}

	private void deleteCompressedFiles() {
		if (uploadFiles != null && !uploadFiles.isEmpty()) {
			Iterator<Entry<File, Boolean>> it = uploadFiles.entrySet()
					.iterator();
			while (it.hasNext()) {
				Entry<File, Boolean> entry = it.next();
				// Only entries flagged true are deleted; files added with addUploadFile(file) stay
				// on disk.
				if (entry.getValue()) {
					entry.getKey().delete();
				}
			}
		}
	}

	public void addUploadFile(File file) {
		addUploadFile(file, false);
	}

	public void addUploadFile(File file, boolean deleteAfterCompress) {
		if (file != null && file.exists()) {
			if (uploadFiles == null) {
				uploadFiles = new ArrayMap<File, Boolean>();
			}
			// The size is added first and taken off again on rejection. Example: with 3 MiB
			// accepted, a 2 MiB file brings the total to 5 MiB, which is over 4 MiB, so the file
			// is dropped and the total goes back to 3 MiB. Adding the same file again counts its
			// size again.
			uploadSize += FILE.getFileSize(file);

			if (uploadSize <= MAX_ARCHIVE_SIZE) {
				uploadFiles.put(file, deleteAfterCompress);
			} else {
				uploadSize -= file.length();
				LOG.d("文件过大...");
			}
		}
	}

	public void addUploadMessage(String key, String value) {
		if (reportData != null) {
			reportData.put(key, value);
		}
	}

	public String getShowUserMessage() {
		return showUserMessage;
	}

	public void setShowUserMessage(String msg) {
		this.showUserMessage = msg;
	}

	public String getZipFileName() {
		return zipFileName;
	}

	public abstract void collectBySelf();

	public abstract Severity check();

	/**
	 * The order is required. reportDir and zipFileName must exist before any file is written.
	 * collectBySelf runs after the common fields, so it can add to or replace them and register
	 * files. writeInfoFile must follow it so those entries and info.json reach the archive. The
	 * returned archive File is discarded; the path remains available from getZipFileName.
	 */
	public final Map<String, String> collect() {

		reportDir = PATH.getWorkDir() + "report";
		FILE.createDir(reportDir);
		zipFileName = reportDir + File.separator
				+ Account.getInstance().getUserName() + "_"
				+ PackageUtils.getDeviceId(APP.getAppContext()) + ARCHIVE_SUFFIX;
		putCommonParams(reportData);
		collectBySelf();
		writeInfoFile(reportData);
		compressUploadFiles();
		return reportData;
	}

}
