package com.torbedor.iReader.read.Config;

import com.torbedor.iReader.JNI.runtime.LayoutCore;

public class ConfigChanger {
	private LayoutCore mCore;
	public ConfigChanger() {}
	public ConfigChanger(LayoutCore core) { mCore = core; }
}
