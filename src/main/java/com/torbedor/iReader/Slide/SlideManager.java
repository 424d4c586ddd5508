package com.torbedor.iReader.Slide;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountInfoRequest;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The side menu's configuration that the server sends with the shelf messages (kept across
 * starts): its lines of rows, among them the plugin row. From it the manager tells whether the
 * installed PDF plugin has a newer version; it also refreshes the account's extra details when
 * the store says they changed.
 */
public class SlideManager {

    private static final String TAG = "SlideManager";
    private static final String KEY_SLIDE_CONFIG = "slide_config";
    private static final String KEY_EXPERIENCE_CONFIG = "slide_experience_config";
    private static final String KEY_PDF_NEED_UPDATE = "pdf_need_update";
    /** Saved by the plugin installer when the PDF plugin is installed. */
    private static final String KEY_PDF_VERSION = "pdf_new_plug_version";
    private static final String PDF_PLUGIN_NAME = "pluginwebdiff_pdf";

    private static volatile SlideManager sInstance;

    private ArrayList<SlideLine> mSlideLines;

    private SlideManager() {
    }

    public static SlideManager getInstance() {
        if (sInstance == null) {
            synchronized (SlideManager.class) {
                if (sInstance == null) {
                    sInstance = new SlideManager();
                }
            }
        }
        return sInstance;
    }

    /** Takes a new side-menu configuration: {"lines":[{"rows":[{"type","name","children":[...]}]}]}. */
    public synchronized void onParse(String data) {
        ArrayList<SlideLine> lines = parseLines(data);
        if (lines == null) {
            return;
        }
        mSlideLines = lines;
        SPHelperTemp.getInstance().setString(KEY_SLIDE_CONFIG, data);
        getPDFUpdateInfo();
    }

    public synchronized void onParseExperienceConfig(String data) {
        if (!TextUtils.isEmpty(data)) {
            SPHelperTemp.getInstance().setString(KEY_EXPERIENCE_CONFIG, data);
        }
    }

    private static ArrayList<SlideLine> parseLines(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            JSONArray lines = new JSONObject(data).optJSONArray("lines");
            ArrayList<SlideLine> result = new ArrayList<>();
            for (int i = 0; lines != null && i < lines.length(); i++) {
                JSONObject line = lines.optJSONObject(i);
                if (line != null) {
                    result.add(SlideLine.parse(line));
                }
            }
            return result;
        } catch (Exception e) {
            LOG.E(TAG, "bad slide config");
            return null;
        }
    }

    private ArrayList<SlideLine> getSlideLines() {
        if (mSlideLines == null) {
            mSlideLines = parseLines(SPHelperTemp.getInstance().getString(KEY_SLIDE_CONFIG, ""));
        }
        return mSlideLines;
    }

    /** The row of downloadable plugins, or null when the server sent none. */
    public synchronized SlideRow getPluginList() {
        ArrayList<SlideLine> lines = getSlideLines();
        if (lines == null) {
            return null;
        }
        for (SlideLine line : lines) {
            for (SlideRow row : line.mArrayList) {
                if (row.isPlugin()) {
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * Compares the PDF plugin the server offers with the installed one: an installed plugin
     * older than the offered one needs an update.
     */
    public synchronized void getPDFUpdateInfo() {
        SlideRow plugins = getPluginList();
        if (plugins == null) {
            return;
        }
        for (SlideRowChildren child : plugins.mArrayList) {
            if (PDF_PLUGIN_NAME.equalsIgnoreCase(child.mName)) {
                float installed = SPHelperTemp.getInstance().getFloat(KEY_PDF_VERSION, 0f);
                float offered;
                try {
                    offered = Float.parseFloat(child.mVersion);
                } catch (Exception e) {
                    return;
                }
                setPdfNeedUpdate(installed > 0f && offered > installed);
                return;
            }
        }
    }

    public boolean isPdfNeedUpdate() {
        return SPHelperTemp.getInstance().getBoolean(KEY_PDF_NEED_UPDATE, false);
    }

    public void setPdfNeedUpdate(boolean needUpdate) {
        SPHelperTemp.getInstance().setBoolean(KEY_PDF_NEED_UPDATE, needUpdate);
    }

    /** Fetches the account's details again (VIP state, balance, avatar) when one is logged in. */
    public void updateAccountExtInfo() {
        if (!Account.getInstance().hasToken()) {
            return;
        }
        new AccountInfoRequest().getIAccountInfo();
    }

    /** With true, the account's details are fetched again now, e.g. after a new avatar. */
    public void setNeedForceRefresh(boolean needForceRefresh) {
        if (needForceRefresh) {
            updateAccountExtInfo();
        }
    }
}
