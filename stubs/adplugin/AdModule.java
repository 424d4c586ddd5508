/*
 * Stand-in for the ad plugin (the ad SDK and its networks), which is not part of this project and
 * is not rebuilt. It registers as the ad module but serves no ad: every position reports "no ad",
 * and its views are empty, so the start screen goes straight on to the bookshelf.
 */
package adplugin;

import com.torbedor.iReader.module.idriver.IModule;

import java.util.ArrayList;

public class AdModule implements IModule<AdBinder> {

    private final AdBinder mBinder = new AdBinder();

    @Override
    public void attach() {
    }

    @Override
    public void dettach() {
    }

    @Override
    public ArrayList<String> dependency() {
        return null;
    }

    @Override
    public String getEnterName(String identifier) {
        return null;
    }

    @Override
    public AdBinder getBinder() {
        return mBinder;
    }
}
