/*
 * Receives a book sent as a multipart form post to ?action=addBook and stores it in the book
 * directory. handle takes Content-Length from the request headers, then reads the part preamble
 * byte by byte through the channel reader and takes the file name from the second
 * Content-Disposition line. It copies exactly the computed payload length from the body stream
 * into a .tmp file. Only when the byte count matches is the file renamed, a broadcast posted on
 * the main thread and a 200 JSON reply sent; otherwise the reply is a 500 with code 1.
 */
package com.torbedor.iReader.wifi.liteserver;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import app.wifi.DecodingInputReader;
import com.torbedor.iReader.wifi.http.FileItemHeaders;
import org.json.JSONObject;

/**
 * Upload数据接收处理
 * 
 */
public class UploadHandler implements RequestHandler {
	/**
	 * Bound to the main looper, so broadcastUpload logs its event and sends its broadcast on the
	 * UI thread instead of the server thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

    public UploadHandler() {
    }

    @Override
    public boolean isAccept(String uri) {
        return uri.contains("?action=addBook");
    }

    @Override
    public void handle(String uri, RequestContext rc) throws Exception {

	    FileItemHeaders reqHeader =  rc.getRequestHeaders();
		Collection<Map.Entry<String, String>> head = reqHeader.getHeaderPairs();
		// Stays 0 when no Content-Length header is present; a non-numeric value throws
		// NumberFormatException out of handle.
		int Content_Length = 0;
		for(Map.Entry<String, String> entry : head){
			String key = entry.getKey();
			if(key.equalsIgnoreCase("Content-Length")){
				String value = entry.getValue();
				Content_Length = Integer.parseInt(value);
			}
		}
	    boolean heand_over = false;
		ArrayList<String> heads = new ArrayList<String>();
		String lastTmp = "";
		boolean head_fist = false;
		DecodingInputReader inputStreamReader = rc.getChannelReader();
		String fileName = "";
		int headerLength = 0;
		ByteArrayOutputStream mReadDataStream = new ByteArrayOutputStream();
		// Splits the preamble into CRLF-terminated lines: head_fist marks a '\r' just seen, and a
		// following '\n' ends the line. Every byte read counts toward headerLength, which is later
		// subtracted from Content-Length.
		for(int v=inputStreamReader.read(); v!=-1; v=inputStreamReader.read()){
			headerLength = headerLength + 1;
			mReadDataStream.write(v);
			if(v == '\r'){
				head_fist = true;
			}else if(v == '\n'){
				if(head_fist){
					head_fist = false;
					byte[] byteHead = mReadDataStream.toByteArray();
					mReadDataStream = new ByteArrayOutputStream();
					String tmp2 = new String(byteHead);
					// Drops the trailing \r\n; non-empty lines go into heads, and heads.get(0),
					// the first line, is later used as the boundary.
					tmp2 =tmp2.substring(0, tmp2.length()-2);
					if(!TextUtils.isEmpty(tmp2)){
						LOG.E("liteserverTest", "tmp2:" + tmp2);
						heads.add(tmp2);
					}else{
						// A blank line right after a Content-Type line ends the file part's header
						// block, so the next byte on the stream is the first byte of the file.
						if(!TextUtils.isEmpty(lastTmp)){
							if(lastTmp.startsWith("Content-Type")){
								heand_over = true;
							}
						}
					}
					lastTmp = tmp2;
					LOG.E("liteserverTest", "lastTmp:" + lastTmp);
				}
			}else{
				head_fist = false;
			}
			if(heand_over){
				break;
    		}
    	}
		int count=0;
		String Content_Disposition = "";
		// The first Content-Disposition line is skipped and the second is taken as the file part's
		// header.
		for(int i=0; i<heads.size(); i++){
			if(heads.get(i).startsWith("Content-Disposition")){
				if(count == 0){
					count++;
				}else{
					Content_Disposition = heads.get(i);
					break;
				}	
			}
		}
		String filename = "filename=\"";
		int index = Content_Disposition.indexOf(filename);
		// For form-data; name="file"; filename="a.txt" the text after filename=" up to the last
		// character gives a.txt. If no second line was found the string is empty and substring
		// throws.
		fileName = Content_Disposition.substring(index + filename.length(), Content_Disposition.length()-1);
		// Keeps only the part after the last '/' or '\', so C:\books\a.txt becomes a.txt.
		int sep = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		if (sep >= 0) {
			fileName = fileName.substring(sep + 1);
		}
		LOG.E("liteserverTest", "upload fileName:" + fileName);
		String wdFileName = PATH.getBookDir() + fileName;
		// Both the target and its .tmp sibling must resolve, after canonicalization, under the
		// book directory; otherwise handle throws before any file is created.
		if (!isInsideDir(new File(PATH.getBookDir()), new File(wdFileName))
				|| !isInsideDir(new File(PATH.getBookDir()), new File(wdFileName + ".tmp"))) {
			throw new IOException("invalid file name: " + fileName);
		}
		int bufferKB = 10 * 1024;
        byte []buf = new byte[bufferKB];
        int ndx = 0;
        int bytecount = bufferKB;
        // The trailer after the file bytes is modelled as the boundary, the Submit field part, and
        // the boundary again followed by "--".
        String 	tail = "\r\nContent-Disposition: form-data; name=\"Upload\"\r\n\r\nSubmit Query";
	    tail = heads.get(0) +  tail + heads.get(0) + "--";  
		int actual_length = 0;
		// Example: Content-Length 50000, headerLength 300 and a 100-byte tail give 50000 - 300 -
		// 100 - 2 = 49598 file bytes.
		int length = Content_Length - headerLength - tail.getBytes().length -  "\r\n".getBytes().length;
		// Each read asks for at most 10 KB and never more than the bytes still expected, so
		// reading stops at the payload end and the trailer is left unread.
		if (bufferKB > length) {
			bytecount = length;
		}
		File file = new File(wdFileName + ".tmp");
		if (file.exists()) {
			file.delete();
		}
		BufferedInputStream fis = new BufferedInputStream(rc.getBodyStream());
		OutputStream fo = null;
		fo = new FileOutputStream(wdFileName + ".tmp");
		int lenth = 0;

		// ndx stays 0, so each read fills the buffer from its start; the loop ends at end of
		// stream or once length bytes have been copied.
		while ((lenth = fis.read(buf, ndx, bytecount)) != -1) {
			actual_length += lenth;
			fo.write(buf, ndx, lenth);
			if(actual_length >= length){
				break;
			}else{
				if((length-actual_length) > bufferKB){
					bytecount = bufferKB;
				}else{
					bytecount = (length-actual_length );
				}
			}
		}
		try {
			fo.flush();
			fo.close();
		} catch (Exception e1) { //此异常可忽略
			e1.printStackTrace();
		}
	    String response = "";

		// A short stream leaves actual_length below length, so the .tmp file stays unrenamed and
		// the client gets code 1.
		if (actual_length == length) {	
			// Writing to .tmp first means the final name appears only for an upload whose byte
			// count matched.
			FILE.rename(wdFileName + ".tmp", wdFileName);
			
			//通知有新书上传
			broadcastUpload(wdFileName, fileName);
			LOG.E("liteserverTest", "upload success");
			 response +="HTTP/1.1 200 OK\r\n";
			 response +="Accept-Ranges:none\r\n";
			 response +="Connection:close\r\n";
			 response +="Content-Type:application/json\r\n";
			 response +="Server: liteserver 1.0\r\n";
			 response +="Accept-Ranges:none\r\n";
			 String bodyContent = "";
			 try {
			 JSONObject j = new JSONObject();
			 j.put("code", 0);
			 j.put("msg", "upload success");
			 bodyContent = j.toString();
			 } catch (Exception e) {
			 }
			 // Content-Length counts the body's bytes in the default charset, the same charset
			 // used when the whole response string is written.
			 response +="Content-Length:"+bodyContent.getBytes().length+"\r\n";
			 response += "\r\n";
			 response += bodyContent;
		} else {
			LOG.E("liteserverTest", "upload failed");
			 response +="HTTP/1.1 500 error\r\n";
			 response +="Accept-Ranges:none\r\n";
			 response +="Connection:close\r\n";
			 response +="Server: liteserver 1.0\r\n";
			 response +="Content-Type:application/json\r\n";
			 response +="Accept-Ranges:none\r\n";
			 String bodyContent = "";
			 try {
			 JSONObject j = new JSONObject();
			 j.put("code", 1);
			 j.put("msg", "length error");
			 bodyContent = j.toString();
			 } catch (Exception e) {
			 }
			 response +="Content-Length:"+bodyContent.getBytes().length+"\r\n";
			 response += "\r\n";
			 response += bodyContent;
		}		
		
	    OutputStream out2;
	      try {
	    	  LOG.E("liteserverTest", "response:" + response);
	      out2 = rc.getOutputStream();
	      out2.write(response.getBytes());
	    } catch (Exception e) {
    	e.printStackTrace();
	    }
	}
    /**
     * Canonical paths resolve '..' and symbolic links; adding a separator to base keeps a sibling
     * such as books2 from matching a books prefix.
     */
    private static boolean isInsideDir(File dir, File target) throws IOException {
        String base = dir.getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    /**
     * Posts to the main thread a wifi-transfer success event, then an ACTION_WIFI_RECEIVE_FILE
     * broadcast with the full path and the bare name as extras.
     */
    private void broadcastUpload(final String filePath, final String fileName) {
    	mainHandler.post(new Runnable() {
			@Override
			public void run() {
				EventMapData data = new EventMapData();
				data.page_type = "transfer_wifi";
				data.page_name = "wifi传书";
				data.cli_res_type = "send_success";
				ArrayMap<String,String> map =new ArrayMap<String,String>();
				map.put("source", "0");
				data.ext = map;
				Util.clickEvent(data);
				
				Intent intent = new Intent("ACTION_WIFI_RECEIVE_FILE");
				intent.putExtra("file", filePath);
				intent.putExtra("fileName", fileName);
				ActionManager.sendBroadcast(intent);
			}
		});
	}
}
