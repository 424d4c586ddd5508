package com.torbedor.iReader.plugin;

import com.android.internal.util.Predicate;

public class PluginLoadConfig {

	public PluginLoadConfig() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	
	/**
	 * Always true, so installed plugins are always loaded.
	 */
	public static boolean isLoadIntalledPlugins(){
		return true;
	}
}
