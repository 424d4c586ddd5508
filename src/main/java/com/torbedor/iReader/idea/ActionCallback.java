/*
 * Abstract handler whose onAction receives an ActionEvent it may abort.
 */
package com.torbedor.iReader.idea;

/**
 * 
 * <p>Description: 响应类
 
 */

public abstract class ActionCallback  {

	public ActionCallback(){
		
	}
	
	/**
	 * 执行事件
	 */
	public abstract void onAction(ActionEvent event);
	
}
