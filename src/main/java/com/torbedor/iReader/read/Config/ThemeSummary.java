/*
 * Pairs a file key, which ConfigMgr also uses as the map key, with its display name.
 */
package com.torbedor.iReader.read.Config;

/**
 * 设置面板里列出的一项主题、样式或版式：文件名与显示名。
 */
public class ThemeSummary {

	public String file;
	public String name;

	public ThemeSummary(String file, String name) {
		this.file = file;
		this.name = name;
	}
}
