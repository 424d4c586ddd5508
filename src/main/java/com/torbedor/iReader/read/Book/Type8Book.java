/*
 * Local book whose only change from the base is default type 8.
 */
package com.torbedor.iReader.read.Book;


public class Type8Book extends BaseLocalBook {
	protected Type8Book(String file) {
		super(file);
	}

	@Override
	public int getDefaultBookType() {
		return 8;
	}
}
