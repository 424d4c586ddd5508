/*
 * Callbacks for click and long click, each given the row holder, the item and its position.
 */
package app.reader.list;

/**
 * 列表项点击事件接口
 */
public interface ItemEventListener {
	public void onItemClick(Object holder,Object item,int position) ;

	public void onItemLongClick(Object holder,Object item,int position) ;
}
