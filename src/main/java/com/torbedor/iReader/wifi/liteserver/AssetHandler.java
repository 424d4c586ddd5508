/*
 * Serves static files from the app's assets under wifi/ for request URIs that carry no action= or
 * doAction= marker. handle strips the query string and picks an asset folder from the file
 * extension of the last path segment. It then reads the whole asset into memory and writes a full
 * HTTP 200 response, headers then body, to the request's output stream. Exceptions are printed and
 * swallowed, so a failed request gets no response bytes.
 */
package com.torbedor.iReader.wifi.liteserver;

import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * 
 * Asset
 * 
 *
 */

public class AssetHandler implements RequestHandler {

    public AssetHandler() {
    }

    @Override
    public boolean isAccept(String uri) {
        // Rejects any URI that names an action in its query, which leaves those requests to the
        // action handlers.
        return !uri.contains("action=") && !uri.contains("doAction=");
    }

    @Override
    public void handle(String uri, RequestContext rc) throws Exception {
        try {

            int index = uri.indexOf("?");
            LOG.E("liteserverTest", "index:" + index);
            String uriSub = uri;
            // The test is index > 0 rather than >= 0, so a URI that starts with '?' is kept whole.
            if(index > 0 ){
            	uriSub = uri.substring(0,index);
            }
        	LOG.E("liteserverTest", "indexhander uriSub:" + uriSub);
            // 输出到客户端
            OutputStream out = rc.getOutputStream();
            String assertPath = "";
            String fileName = "";
            // The bare host:10123 form, with or without a trailing slash, and plain "/" all map to
            // wifi/index.html.
            if (uriSub.endsWith(":10123") || uriSub.endsWith(":10123/") || uriSub.equals("/")) {
                assertPath = "wifi/index.html";
                fileName = "index.html";
            } else {
                // For /css/main.css the last segment main.css maps to wifi/css/main.css; any
                // directory part of the URI plays no role in the lookup.
                int index2 = uriSub.lastIndexOf("/");
                fileName = uriSub.substring(index2 + 1);
                // A URI that ends in '/' gives an empty name, and the handler returns without
                // writing anything.
                if (TextUtils.isEmpty(fileName)) {
                    return;
                }
                if (fileName.endsWith(".css")) {
                    assertPath = "wifi/css/" + fileName;
                } else if (fileName.endsWith(".js") || fileName.endsWith(".swf")) {
                    assertPath = "wifi/js/" + fileName;
                } else if (fileName.endsWith(".html")) {
                    assertPath = "wifi/" + fileName;
                } else if (fileName.endsWith(".png") || fileName.endsWith(".jpg")) {
                    assertPath = "wifi/i/" + fileName;
                }
            }

            InputStream fis = APP.getAppContext().getAssets().open(assertPath);
            byte[] raw = readRawFromStream(fis);
            fis.close();
            PrintStream printer = new PrintStream(out);
            printer.print("HTTP/1.1 200 OK\r\n");
            printer.print("Accept-Ranges:none\r\n");
            printer.print("Connection:close\r\n");
            // Content-Length is the byte count of the buffered asset, which is why the asset is
            // read whole before any header is sent.
            printer.print("Content-Length:" + raw.length + "\r\n");
            if (fileName.endsWith(".css")) {
                printer.print("Content-Type:text/css\r\n");
            } else if (fileName.endsWith(".js")) {
                printer.print("Content-Type:text/javascript\r\n");
            } else if (fileName.endsWith(".html")) {
                printer.print("Content-Type:text/html\r\n");
            } else if (fileName.endsWith(".png") || fileName.endsWith(".jpg")) {
                printer.print("Content-Type:image/png\r\n");
            } else if (fileName.endsWith(".swf")) {
                printer.print("Content-Type:application/x-shockwave-flash\r\n");
            } else {
                printer.print("Content-Type:text/plain\r\n");
            }
            printer.print("Server:liteserver\r\n");
            printer.print("\r\n");
            printer.write(raw);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * 读取数据流
     */
    public static byte[] readRawFromStream(InputStream iis) throws IOException {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int nReaded = 0;
        // Reads in 1 KB chunks until read returns a non-positive count, and collects every byte in
        // memory.
        while ((nReaded = iis.read(buffer)) > 0) {
            bos.write(buffer, 0, nReaded);
        }
        return bos.toByteArray();
    }

}
