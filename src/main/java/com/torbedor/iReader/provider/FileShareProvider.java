/*
 * Registers the support library's FileProvider under this app's own provider class name.
 */
package com.torbedor.iReader.provider;

import android.support.v4.content.FileProvider;

public class FileShareProvider extends FileProvider {

	public FileShareProvider() {
		super();
	}	
}
