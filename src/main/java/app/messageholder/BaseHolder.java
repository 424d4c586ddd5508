package app.messageholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torbedor.iReader.message.data.BaseHolderBean;
import com.torbedor.iReader.ui.presenter.BasePresenter;

import java.util.List;

/**
 * Base view holder for the message list. Every hook here is empty, so subclasses override only
 * what they need and calling super costs nothing.
 */
public class BaseHolder<V extends View, P extends BasePresenter, T extends BaseHolderBean> extends RecyclerView.ViewHolder {
    protected V itemView;
    protected P presenter;

    public BaseHolder(V itemView, P presenter) {
        super(itemView);
        this.itemView = itemView;
        this.presenter = presenter;
        // Runs inside this constructor, before any subclass constructor body, so subclass fields
        // are not yet assigned when createHolder is called.
        createHolder(itemView);
    }

    public void createHolder(V itemView) {
    }

    public void bindHolder(T data, int position) {
    }

    public void bindHolder(T data, int position, List<Object> payload) {
    }

    public void unBindHolder() {
    }
}
