/*
 * Callbacks for class operations. They cover renaming a class in the database and in the UI,
 * moving a set of names into a class, removing a class with a boolean result, entering a class and
 * dismissing.
 */
package app.category;

import java.util.Set;

public interface CategoryListener {
    void onUpdateClassDB(String oldName, String newName);

    // 移动到分类
    void onMoveToClass(String className, Set<String> set);

    void onUpdateClassUI(String oldName, String newName);

    // 删除分类
    boolean onRemoveClass(String className);

    // 进入分类
    void onToClass(String className);

    // 消失
    void onDismissClass();
}
