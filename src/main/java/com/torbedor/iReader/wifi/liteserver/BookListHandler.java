/*
 * Answers ?action=getBooksList with a JSON array that describes the book directory. handle lists
 * that directory and keeps visible regular files whose extension matches an entry of
 * FileExtFilters.EXTFILTER, ignoring case. It builds one {name, size} object per kept file. The
 * array is encoded as UTF-8 and sent as an HTTP 200 application/json response; when no file
 * matches, raw stays null and the response has Content-Length 0 and no body.
 */
package com.torbedor.iReader.wifi.liteserver;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import app.book.FileExtFilters;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookListHandler implements RequestHandler {
    public BookListHandler() {
    }

    public boolean isAccept(String uri) {
        // Matches only when getBooksList is the first query parameter, because the '?' is part of
        // the searched text.
        return uri.contains("?action=getBooksList");
    }

    public void handle(String uri, RequestContext rc) throws Exception {
    	final File file = new File(PATH.getBookDir());
    	String[] fileTmps = file.list();
    	ArrayList<String> files = new ArrayList<String>();
    	String[] searchExt =  FileExtFilters.EXTFILTER;
    	for (int i = 0; i < fileTmps.length; i++) {
    		LOG.E("liteserverTest", "fileTmps[i]:" + fileTmps[i]);
    		// The path is joined by plain concatenation, so the book directory string must end
    		// with a separator for this to name the listed file.
    		File fileTmp = new File(PATH.getBookDir() + fileTmps[i]);   
    		if(fileTmp.isFile() && !fileTmp.isHidden()){
    			boolean result = false;            
    			String fileType=FILE.getExt(fileTmps[i]);
    			LOG.E("liteserverTest", "fileType:" + fileTmps[i]);
    			// Linear scan over the allowed extensions; result becomes true at the first
    			// case-insensitive match and otherwise stays false.
    			for(int j = 0;j < searchExt.length; j++){               
    				if(fileType.equalsIgnoreCase(searchExt[j])){                   
    					result=true;                    
    					break;                
    				}            
    			}            
    			if(result)
    				files.add(fileTmps[i]);
    		}     
    	}
    	byte[] raw = null;
    	if ((files != null) && (files.size() > 0)) {
    		JSONArray jsonArray = new JSONArray();// 定义并实例化JSONArray对象
    		for (int i = 0; i < files.size(); i++) {
    			JSONObject jsonObject = new JSONObject();// 定义并实例化JSONObject对象
    			String bookname = files.get(i);
    			LOG.E("liteserverTest", "bookname:" + bookname);
    			try {
    				// A JSONException here is printed, and the object is still added to the array
    				// with whichever fields were already put.
    				jsonObject.put("name", bookname);
    				jsonObject.put("size", FILE.getSize(PATH.getBookDir() + files.get(i)));
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    			jsonArray.put(jsonObject);
    		}
    		LOG.E("liteserverTest", "booklist json:" + jsonArray.toString());
            try {
    			raw = jsonArray.toString().getBytes("utf-8");
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		}
    	}
        PrintStream printer = new PrintStream(rc.getOutputStream());
        printer.print("HTTP/1.1 200 OK\r\n");
        printer.print("Accept-Ranges:none\r\n");
        printer.print("Connection:close\r\n");
        // A null raw, from an empty list or a failed encoding, is sent as a zero-length body.
        printer.print("Content-Length:" + (raw == null ? 0 : raw.length) + "\r\n");
        printer.print("Content-Type:application/json\r\n");
        printer.print("Server:liteserver\r\n");
        printer.print("\r\n");
        if(raw != null){
        	try {
				printer.write(raw);
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
    }
}
