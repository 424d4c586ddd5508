/*
 * Uploads one file to a URL as a multipart/form-data body over an HttpChannel. init records the
 * target and file size and creates the channel; its handler may delete the file once the upload
 * counts as finished, then passes every event on to the UploadEventListener. start builds the body
 * (header, file bytes, closing boundary) and sends it; when the body cannot be built, nothing is
 * sent.
 */
package com.torbedor.iReader.core.download;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.io.UnsupportedEncodingException;

public class FileUploader
{ // 文件上传器：单个文件上传
	/**
	 * Bytes per part when uploadStage is above 0; the read offset is chunkIndex * CHUNK_SIZE.
	 */
	private final static int CHUNK_SIZE = 1024; // 分块大小
	private final static String BOUNDARY = "---------------------------7dc3342271896"; // 分隔符

	private String filePathName; // 上传文件路径文件名
	private String formFieldName; // 服务器相应字段名称
	private String toUrl; // 上传的URL
	private boolean deleteOnFinished;// 是否上传完后删除文件

	// ******************* 以下属性仅内部使用 ********************
	private HttpChannel channel; // HTTP通道
	private byte[] requestBody; // 请求包体
	private int chunkIndex; // 当前块索引
	/**
	 * At 0 the whole file goes in one body; at larger values CHUNK_SIZE parts are sent, the last
	 * of lastChunkLength bytes.
	 */
	private int uploadStage; // 上传阶段索引，第一次上传一个数据包，后面是分段多个数据包
	private int fileLength; // 需要上传的文件总长度
	private int lastChunkLength; // 最后一个数据包的长度
	private UploadEventListener listener; // 监听器
	private static final String END_BOUNDARY = "\r\n" + "-----------------------------7dc3342271896--\r\n"; // 请求包体末尾数据

	public void init(String filePathName, String toUrl,
			String formFieldName, boolean deleteOnFinished)
	{
		this.toUrl = toUrl;
		this.filePathName = filePathName;
		this.formFieldName = formFieldName;
		this.deleteOnFinished = deleteOnFinished;
		// The size is read once here, so the file must already exist and keep that length until
		// start builds the body.
		fileLength = (int) FILE.getSize(this.filePathName);

		channel = new HttpChannel();
		channel.setOnHttpEventListener(new HttpEventListener()
		{ // 内部处理上传结束事件
			@Override
			public void onHttpEvent(BaseHttpRequest httpClient, int eventType,
					Object data)
			{
				switch (eventType)
				{
				// With uploadStage 0, the first EVENT_ON_FINISH_STRING counts as finished. When
				// deleteOnFinished is set, the file is deleted before the listener hears the event.
				case HttpConstants.EVENT_ON_FINISH_STRING:
					if (uploadStage == 0 || uploadStage == chunkIndex)
					{ // 上传完毕
						if (FileUploader.this.deleteOnFinished)
						{
							FILE.delete(FileUploader.this.filePathName);
						}
					}
					break;
				}

				if (listener != null)
				{ // 传递给上一层
					listener.onUploadEvent(eventType, data);
				}
			}
		});
	}

	public void setOnUploadEventListener(UploadEventListener listener)
	{
		this.listener = listener;
	}

	public void start()
	{
		String url = "" + URL.appendURLParam(toUrl);
		buildRequestBody();

		if (requestBody != null)
		{
			channel.setRequestProperty("Content-Type", "multipart/form-data;"
					+ "boundary=" + BOUNDARY);
			channel.getUrlString(url, requestBody);
		}
	}

	/**
	 * Needs init first, since init creates channel.
	 */
	public void cancel()
	{
		channel.cancel();
	}

	private void buildRequestBody()
	{
		requestBody = null;
		StringBuilder partBuilder = new StringBuilder();
		partBuilder.append("--");
		partBuilder.append(BOUNDARY);
		partBuilder.append("\r\n");
		partBuilder.append("Content-Disposition: form-data; name=\""
				+ formFieldName + "\"; filename=\"" + getUploadFileName()
				+ "\"\r\n");
		partBuilder.append("Content-Type: application/octet-stream\r\n");
		partBuilder.append("\r\n");

		byte[] headerBytes;
		try
		{
			headerBytes = partBuilder.toString().getBytes("UTF-8");
		} catch (Exception e)
		{
			LOG.E("Upload", "Encoding error 1");
			return;
		}

		int currentChunkLength;
		// For example, a 3000-byte file at stage 0 gives one 3000-byte read from offset 0, and
		// chunkIndex ends at 1.
		if (uploadStage == 0)
		{ // 第一次上传文件，不用分块
			currentChunkLength = fileLength;
			chunkIndex = 0;
		} else
		{
			// A stage equal to chunkIndex + 1 takes the last, shorter part; any other stage takes
			// a full 1024 bytes.
			if (uploadStage == chunkIndex + 1)
			{ // 最后一次上传数据
				currentChunkLength = lastChunkLength;
			} else
			{ // 分块上传
				currentChunkLength = CHUNK_SIZE;
			}
		}

		// Sized for header, data and footer; END_BOUNDARY's char count matches its UTF-8 byte
		// count because it is ASCII.
		requestBody = new byte[headerBytes.length + currentChunkLength
				+ END_BOUNDARY.length()];
		int offset = 0;
		System.arraycopy(headerBytes, 0, requestBody, offset,
				headerBytes.length);
		offset += headerBytes.length;

		// A failed read clears requestBody, so start sends nothing.
		if (!FILE.readData(filePathName, chunkIndex * CHUNK_SIZE,
				currentChunkLength, requestBody, offset))
		{ // 读取数据
			requestBody = null;
			return;
		}

		offset += currentChunkLength;
		chunkIndex++;

		byte[] footerBytes;
		try
		{
			footerBytes = END_BOUNDARY.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			requestBody = null;
			LOG.E("Upload", "Encoding error 2");
			return;
		}

		System.arraycopy(footerBytes, 0, requestBody, offset,
				footerBytes.length);
	}

	/**
	 * A path without an extension gets .jpg appended; for example, "data" is sent as "data.jpg".
	 */
	private String getUploadFileName()
	{
		String filename = FILE.getName(filePathName);
		String ext = FILE.getExt(filePathName);
		if (StringUtil.isEmptyNull(ext))
		{
			filename = filename + ".jpg";
		}
		return filename;
	}

}
