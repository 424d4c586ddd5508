/*
 * Local book of default type 25 that never offers book recommendations; everything else is
 * inherited.
 */
package com.torbedor.iReader.read.Book;


public class Type25Book extends BaseLocalBook {
	protected Type25Book(String file) {
		super(file);
	}

	@Override
	public int getDefaultBookType() {
		return 25;
	}
	
	@Override
	public boolean canBookRecomend() {
		return false;
	}
}
