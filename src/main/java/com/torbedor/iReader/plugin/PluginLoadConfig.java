/*
 * Supplies a fixed setting that enables loading of installed plugins.
 */
package com.torbedor.iReader.plugin;


public class PluginLoadConfig {

	public PluginLoadConfig() {
	}
	
	public static boolean isLoadIntalledPlugins(){
		return true;
	}
}
