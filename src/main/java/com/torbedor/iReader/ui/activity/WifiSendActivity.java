/*
 * Runs the Wi-Fi book transfer page. It shows the local address and a QR code of it, registers a
 * receiver for the server's broadcasts and starts the lite server, which onDestroy stops again.
 * The receiver updates mReceived from two kinds of broadcast: a file list from another phone and a
 * single received file. After each one it rebuilds the visible list from the map in insertion
 * order.
 */
package com.torbedor.iReader.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.local.filelocal.LocalFileManager;
import com.torbedor.iReader.tools.NetUtil;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import app.wifi.WifiServerManager;
import qrcode.QRCodeUtil;

/**
 * WLAN传书：从书架“添加”菜单打开。打开期间本机开着传书服务：电脑浏览器打开所示地址上传，
 * 另一台手机扫码发送；收到的书放上书架。下方列出这次收到的书，和另一台手机正要发来的书。
 */
public class WifiSendActivity extends ActivityBase {

    private ReceiveReceiver mReceiver;
    /** The books of this visit by name: true once received, false while another phone has them queued. */
    private final LinkedHashMap<String, Boolean> mReceived = new LinkedHashMap<String, Boolean>();
    private ArrayAdapter<String> mListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        String address = "http://" + NetUtil.getLocalIpByWifi(this) + ":" + WifiServerManager.wifiSendPort + "/";
        TextView tip = new TextView(this);
        int pad = Util.dipToPixel2(16);
        tip.setPadding(pad, pad, pad, pad / 2);
        tip.setGravity(Gravity.CENTER);
        tip.setText("在同一WiFi下的电脑浏览器中打开\n" + address + "\n或用另一台手机扫码发送");
        root.addView(tip);
        int size = Util.dipToPixel2(160);
        String qrFile = PATH.getCacheDir() + "wifi_send_qr.png";
        // The QR code is written to a file in the cache folder and decoded back; if creating it
        // fails, the image view is left out.
        Bitmap qr = QRCodeUtil.createQRImage(address, size, size, Color.WHITE, Color.BLACK, null, qrFile)
                ? BitmapFactory.decodeFile(qrFile) : null;
        if (qr != null) {
            ImageView qrView = new ImageView(this);
            qrView.setImageBitmap(qr);
            root.addView(qrView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        ListView list = new ListView(this);
        mListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(mListAdapter);
        // Height 0 with weight 1 lets the list take whatever space the tip and QR code leave.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        mReceiver = new ReceiveReceiver();
        IntentFilter filter = new IntentFilter(ActionManager.ACTION_WIFI_RECEIVE_FILE);
        filter.addAction(ActionManager.ACTION_WIFI_RECEIVE_FILELIST);
        // The receiver is registered before the server starts, so broadcasts sent once the server
        // is running already have a receiver.
        ActionManager.registerBroadcastReceiver(mReceiver, filter);
        WifiServerManager.getInstance().startLiteServer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WifiServerManager.getInstance().stopLiteServer();
        ActionManager.unregisterBroadcastReceiver(mReceiver);
    }

    /**
     * The list another phone is about to send shows as waiting, in its order; a book that came over Wi-Fi goes
     * onto the shelf and shows as received.
     */
    private class ReceiveReceiver extends ActionObservable.ActionReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ActionManager.ACTION_WIFI_RECEIVE_FILELIST.equals(intent.getAction())) {
                ArrayList<String> names = intent.getStringArrayListExtra("list");
                // A new list replaces the waiting entries but keeps the received ones. With {a:
                // received, b: waiting} and list [a, c], the result is {a: received, c: waiting},
                // since putIfAbsent leaves a untouched.
                mReceived.values().removeIf(received -> !received);
                for (String name : names) {
                    mReceived.putIfAbsent(name, false);
                }
            } else {
                String path = intent.getStringExtra("file");
                // A broadcast without an existing file is dropped without touching the list.
                if (path == null || !new File(path).isFile()) {
                    return;
                }
                ArrayList<FileItem> items = new ArrayList<>();
                items.add(new FileItem(new File(path)));
                LocalFileManager.getInstance().addFileLocal2Shelf(items, null, true, false);
                String name = intent.getStringExtra("clientFileName");
                // The name sent by the client is preferred over the file's own name. Putting true
                // over a waiting entry marks it received while it keeps its place in the
                // LinkedHashMap's order.
                mReceived.put(TextUtils.isEmpty(name) ? new File(path).getName() : name, true);
            }
            // The adapter is rebuilt in full from the map after every handled broadcast.
            mListAdapter.clear();
            for (Map.Entry<String, Boolean> entry : mReceived.entrySet()) {
                mListAdapter.add(entry.getKey() + (entry.getValue() ? "  已接收" : "  等待接收"));
            }
        }
    }
}
