package app.callback;

/**
 * Both callbacks receive the list position of the item that was touched.
 */
public interface PositionClickListener {
    /**
     * 点击回调
     *
     * @param position
     */
    void onClick(int position);

    /**
     * 长按回调
     *
     * @param position
     */
    void onLongClick(int position);
}
