/*
 * Receives the list of file names a client is about to send and rebroadcasts it from the main
 * thread. doAction reads the whole body as text and parses it as a JSON array of strings. It posts
 * an intent carrying the list and the sender address, then replies with the base success code.
 */
package com.torbedor.iReader.wifi.action;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.wifi.liteserver.ActionResponse;
import com.torbedor.iReader.wifi.liteserver.RequestContext;

import java.util.ArrayList;

/**
 * 上传文件名称列表
 * 
 */

public class UploadSendList extends AbsAction {

    public static final String TAG = "UploadSendList";

    public UploadSendList() {
    }

    @Override
    public ActionResponse doAction(String pAction, RequestContext pContext) throws Exception {
        long temm = System.currentTimeMillis();
        String body = pContext.body().string();
        // Logs how many milliseconds reading the body took.
        LOG.I(TAG, "read " + (System.currentTimeMillis() - temm));
        String device = pContext.getUnderlySocket().getInetAddress().toString();
        // The parsed list is cast to ArrayList because putStringArrayListExtra takes that type.
        ArrayList<String> list = (ArrayList<String>) JSON.parseArray(body, String.class);
        broadcastFileList(device, list);
        ActionResponse response = new ActionResponse();
        response.code = code;
        response.msg = statusMsg;
        return response;
    }

    private void broadcastFileList(final String pDevice, final ArrayList<String> pList) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("ACTION_WIFI_RECEIVE_FILELIST");
                intent.putExtra("device", pDevice);
                intent.putStringArrayListExtra("list", pList);
                ActionManager.sendBroadcast(intent);
            }
        });
    }
}
