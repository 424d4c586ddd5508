/*
 * Dispatches doAction=Name requests by reflection. The name picks a class in the action package,
 * which is instantiated and run with the URI and request context. Its ActionResponse is serialized
 * with fastjson as the body of an HTTP 200 JSON reply. Any exception, such as an unknown class
 * name, is printed and no response is written.
 */
package com.torbedor.iReader.wifi.liteserver;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.wifi.action.AbsAction;

import java.io.PrintStream;

/**
 * 
 * @类名称 : DoActionHandler
 * @描述: 执行doAction操作逻辑，即http://x.x.x.x:10123/?doAction=APIName&params1=x&params2=xxx形式的逻辑
 */
public class DoActionHandler implements RequestHandler {
    public static final String ACTION = "doAction";
    public static final String ACTION_PKG = "com.torbedor.iReader.wifi.action";

    public DoActionHandler() {
    }

    @Override
    public boolean isAccept(String uri) {
        // 只处理 doAction 形式的逻辑
        return !TextUtils.isEmpty(uri) && uri.contains(ACTION + "=");
    }

    @Override
    public void handle(final String uri, RequestContext rc) throws Exception {
        String actionName;
        try {
            Uri u = Uri.parse(uri);
            actionName = u.getQueryParameter(ACTION);

            // For doAction=Foo this loads com.torbedor.iReader.wifi.action.Foo; the class needs a
            // no-argument constructor and must extend AbsAction, or the cast throws.
            final AbsAction action = (AbsAction)Class.forName(ACTION_PKG + "." + actionName).newInstance();
            final ActionResponse response = action.doAction(uri, rc);

            // getBytes() uses the platform default charset, and Content-Length counts those bytes.
            byte[] raw = JSON.toJSONString(response).getBytes();

            PrintStream printer = new PrintStream(rc.getOutputStream());
            printer.print("HTTP/1.1 200 OK\r\n");
            printer.print("Accept-Ranges:none\r\n");
            printer.print("Connection:close\r\n");
            printer.print("Content-Length:" + raw.length + "\r\n");
            printer.print("Content-Type:text/json\r\n");
            printer.print("Server:liteserver\r\n");
            printer.print("\r\n");
            printer.write(raw);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
