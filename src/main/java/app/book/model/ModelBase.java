/*
 * Root model type with only an empty constructor, extended by every model class here.
 */
package app.book.model;

/**
 * Model基类
 * 
 */

public class ModelBase {

	public ModelBase() {
	}
	
}
