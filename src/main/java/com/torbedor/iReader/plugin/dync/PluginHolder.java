/*
 * Mutable record naming the plugin and page a URL resolves to, with its install state.
 */
package com.torbedor.iReader.plugin.dync;

import android.os.Bundle;


public class PluginHolder {

	public String mPageName;

	public String mPluginId;

	public Bundle bundle;

	public boolean mIsInstalled;

	public double mPluginVersion;

	public String mExtra;

	public PluginHolder() {
	}

}
