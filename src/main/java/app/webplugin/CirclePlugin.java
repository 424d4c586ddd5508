/*
 * Sends group pages to CircleDetailFragment of the group plugin, with automatic download turned
 * off.
 */
package app.webplugin;

import android.net.Uri;

import com.torbedor.iReader.plugin.dync.PluginUrlParser;

/**
 * 小组/圈子
 */
public class CirclePlugin extends WebPlugin {
    public static final String PLUGIN_GROUP = "pluginwebdiff_group";

    public CirclePlugin() {
    }

    // Group pages, handled from version code 650 on
    @Override
    public int match(String url, Uri uri) {
        // A URL qualifies only with ca=Group.Show or ca=Sns_Group.Show and with none of id=assn_,
        // Id=assn_ or from=dtopic; ca=Group.Show&id=7 gives 1, while ca=Group.Show&id=assn_7 gives
        // 0.
        if ((PluginUrlParser.getVersionCode() >= 650)
                && (url.contains("ca=Group.Show") || url.contains("ca=Sns_Group.Show"))
                && !url.contains("id=assn_") && !url.contains("Id=assn_") && !url.contains("from=dtopic")) {
            return 1;
        }
        return 0;
    }

    @Override
    public String getName() {
        return PLUGIN_GROUP;
    }

    @Override
    public String[] getPlugin(String url, Uri uri, int type) {
        // type is ignored, so every call returns the same page and an empty extra.
        String[] value = {PLUGIN_GROUP,
                getVersion(),
                "CircleDetailFragment", ""};
        return value;
    }

    @Override
    public boolean autoDownload() {
        return false;
    }
}
