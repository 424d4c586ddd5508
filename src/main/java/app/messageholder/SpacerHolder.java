package app.messageholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.presenter.MessageBasePresenter;

/**
 * Fixed 8 dp grey separator between sections. It has no data binding and no click handling.
 */
public class SpacerHolder extends BaseHolder<View, MessageBasePresenter, MsgItemData> {


    public SpacerHolder(Context context, BasePresenter presenter) {
        super(createSpacerView(context), (MessageBasePresenter) presenter);
    }

    private static View createSpacerView(Context context) {
        View view = new View(context);
        view.setBackgroundColor(0xFFF5F5F5);
        // RecyclerView.LayoutParams are needed because the view is built in code with no parent to
        // supply any.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel2(8)));
        return view;
    }

}
