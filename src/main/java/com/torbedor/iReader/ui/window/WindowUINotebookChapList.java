package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.handwrite.engine.NotePage;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a handwritten notebook, by name, the page shown marked; a tap picks a page.
 */
public class WindowUINotebookChapList extends WindowBase {

    public interface ListenerItemClick {
        void onItemClick(NotePage data, int pos);
    }

    private final LinearLayout mPanel;
    private final TextView mName;
    private final ListView mList;
    private final ArrayList<NotePage> mPages = new ArrayList<NotePage>();
    private NotePage mSelected;
    private int mTextColor = WindowViews.TEXT;
    private ListenerItemClick mListener;

    public WindowUINotebookChapList(Context context, int width, int height) {
        super(context);
        mPanel = WindowViews.panel(context);
        mName = WindowViews.label(context, "", WindowViews.row(context, mPanel));
        mList = new ListView(context);
        mList.setAdapter(new ArrayAdapter<NotePage>(context, 0, mPages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = convertView instanceof TextView ? (TextView) convertView
                        : WindowViews.label(getContext(), "", null);
                NotePage page = getItem(position);
                tv.setText(page.mPageName != null ? page.mPageName : String.valueOf(page.mPageNum));
                tv.setTextColor(page == mSelected ? WindowViews.ACCENT : mTextColor);
                return tv;
            }
        });
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    mListener.onItemClick(mPages.get(position), position);
                }
            }
        });
        mPanel.addView(mList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    @Override
    public void build(int id) {
        super.build(id);
        addView(mPanel, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setBookName(String name) {
        mName.setText(name);
    }

    public void setData(List<NotePage> pages) {
        mPages.clear();
        if (pages != null) {
            mPages.addAll(pages);
        }
        ((ArrayAdapter<?>) mList.getAdapter()).notifyDataSetChanged();
    }

    public void setSelectedChapter(NotePage page) {
        mSelected = page;
        int index = mPages.indexOf(page);
        if (index >= 0) {
            mList.setSelection(index);
        }
    }

    public void initColor(int bgColor, int textColor) {
        mPanel.setBackgroundColor(bgColor);
        mTextColor = textColor;
        mName.setTextColor(textColor);
    }

    public void setListenerItemClick(ListenerItemClick listener) {
        mListener = listener;
    }
}
