/*
 * Opens the font, skin, plugin and download screens. Each method builds an explicit Intent, may
 * attach a downloads String array of paths, and starts the screen. It then applies the push-left
 * animation pair, passing APP.getCurrActivity() to the transition call. The PDF, Office, TTS and
 * dictionary entries fill downloads themselves from FileDownloadConfig. The other entries take
 * downloads from the caller and skip the extra when it is null.
 */
package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.UI.ActivityAllFont;
import com.torbedor.iReader.fileDownload.UI.ActivityDownload;
import com.torbedor.iReader.fileDownload.UI.ActivityPluginMain;
import com.torbedor.iReader.fileDownload.UI.ActivitySkin;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.Util;

public class Plugin {

    public Plugin() {
    }

    public final static void startFont(final Activity act,
            String[] downloads, int requesCode) {
        if (act == null) {
            return;
        }

        // Inside the TXT reader, resetSystemBar is called on the reader before the font screen is
        // started.
        if (act instanceof Activity_BookBrowser_TXT) {
            ((Activity_BookBrowser_TXT) act).resetSystemBar();
        }

        Intent it = new Intent(act, ActivityAllFont.class);
        if (downloads != null) {
            it.putExtra("downloads", downloads);
        }
        // A requesCode of 0 starts the screen plainly, with no result wanted. Any other value, for
        // example 7, starts it for a result with that code.
        if (requesCode != 0) {
            act.startActivityForResult(it, requesCode);
        } else {
            act.startActivity(it);
        }
        Util.overridePendingTransition(APP.getCurrActivity(),
                R.anim.push_left_in, R.anim.push_left_out);
    }

    public final static void startSkin(final Activity act, String[] downloads,
            int index) {
        if (act == null) {
            return;
        }
        Intent it = new Intent(act, ActivitySkin.class);
        // index is put under skin_pos unchanged; no range check is done here.
        it.putExtra("skin_pos", index);
        if (downloads != null) {
            it.putExtra("downloads", downloads);
        }
        // The skin screen always starts plainly; unlike startFont, it has no request-code path.
        act.startActivity(it);
        Util.overridePendingTransition(APP.getCurrActivity(),
                R.anim.push_left_in, R.anim.push_left_out);
    }

    public final static void startPlugin(final Activity act, String[] downloads) {

        if (act == null) {
            return;
        }

        // Called with a null downloads array, this opens the plugin screen with no downloads extra
        // at all.
        final Intent it = new Intent(act, ActivityPluginMain.class);
        if (downloads != null) {
            it.putExtra("downloads", downloads);
        }
        act.startActivity(it);
        Util.overridePendingTransition(APP.getCurrActivity(),
                R.anim.push_left_in, R.anim.push_left_out);
    }

    public final static void startDownload(final Activity act,
            String[] downloads) {
        final Intent it = new Intent(act, ActivityDownload.class);
        if (downloads != null) {
            it.putExtra("downloads", downloads);
        }
        act.startActivity(it);
        Util.overridePendingTransition(APP.getCurrActivity(),
                R.anim.push_left_in, R.anim.push_left_out);
    }

    public final static void startPluginPDF(final Activity act) {

        if (act == null) {
            return;
        }

        final Intent it = new Intent(act, ActivityPluginMain.class);

        // 未安装或需要更新时带上下载路径
        if (PluginManager.isInstall("pluginwebdiff_pdf") == false
                || SlideManager.getInstance().isPdfNeedUpdate()) {
            // The one-path array is attached only when pluginwebdiff_pdf is not installed or
            // SlideManager reports that the PDF plugin needs an update. Otherwise
            // ActivityPluginMain opens with no downloads extra.
            String[] downloads = { FileDownloadConfig
                    .getDownloadFullPath("pluginwebdiff_pdf") };
            it.putExtra("downloads", downloads);
        }
        act.startActivity(it);
        Util.overridePendingTransition(APP.getCurrActivity(),
                R.anim.push_left_in, R.anim.push_left_out);
    }

    public final static void startPluginOffice(final Activity act) {

        if (act == null) {
            return;
        }

        final Intent it = new Intent(act, ActivityPluginMain.class);
        // Unlike the PDF entry, the Office path is attached on every call, with no install check.
        String[] downloads = { FileDownloadConfig
                .getDownloadFullPath("plugin_office") };
        it.putExtra("downloads", downloads);
        act.startActivity(it);
        Util.overridePendingTransition(APP.getCurrActivity(),
                R.anim.push_left_in, R.anim.push_left_out);
    }

    public final static void startPluginTTS(final Activity act) {

        if (act == null) {
            return;
        }

        final Intent it = new Intent(act, ActivityPluginMain.class);
        // As with Office, the TTS path is always attached, whatever the install state.
        String[] downloads = { FileDownloadConfig
                .getDownloadFullPath("plugin_tts") };
        it.putExtra("downloads", downloads);
        act.startActivity(it);
        Util.overridePendingTransition(APP.getCurrActivity(),
                R.anim.push_left_in, R.anim.push_left_out);
    }

    public final static void startPluginDICT(final Activity act) {

        if (act == null) {
            return;
        }

        final Intent it = new Intent(act, ActivityPluginMain.class);
        // The dictionary entry uses the key plugin_dict2, and its array always holds exactly one
        // path.
        String[] downloads = { FileDownloadConfig
                .getDownloadFullPath("plugin_dict2") };
        it.putExtra("downloads", downloads);
        act.startActivity(it);
        Util.overridePendingTransition(APP.getCurrActivity(),
                R.anim.push_left_in, R.anim.push_left_out);
    }
}
