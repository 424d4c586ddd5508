/*
 * Callback with one method that takes a type string.
 */
package app.bookshelf;

public interface SelectAllListener {
    // 全选以及取消全选
    void selectAll(String type);
}
