/*
 * Getter and setter pair for an integer visibility value.
 */
package app.bookshelf;

public interface VisibilityHolder {
    int getInVisible();

    void setInVisible(int inVisible);
}
