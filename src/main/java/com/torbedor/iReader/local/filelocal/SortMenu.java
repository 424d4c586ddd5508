/*
 * Builds the sort options popup with time, name and size entries and forwards taps to a
 * SortListener. getContentView inflates the day or night layout on every call and wires the three
 * entries to one click listener. It also applies optional titles and colors red the entry chosen
 * by redPosition. Titles given to setItemText take effect only if set before getContentView.
 */
package com.torbedor.iReader.local.filelocal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;

public class SortMenu {
    private Context context;
    private String[] titles;
    private int redPosition;
    private SortListener listener;
    private ViewGroup contentView;

    // 排序按钮
    private TextView timeView;

    private TextView nameView;

    private TextView sizeView;

    /**
     * Calls listener without a null check, so setItemClickListener must run before any entry is
     * tapped.
     */
    View.OnClickListener sortClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.localbook_menu_time:
                    listener.timeSort();
                    break;
                case R.id.localbook_menu_name:
                    listener.fileNameSort();
                    break;
                case R.id.localbook_menu_size:
                    listener.fileSizeSort();
                    break;
                default:
                    break;
            }
        }
    };

    public SortMenu(Context context, int redPosition) {
        this.context = context;
        this.redPosition = redPosition;
    }

    public void setItemClickListener(SortListener listener) {
        this.listener = listener;
    }

    public ViewGroup getContentView() {
        boolean mIsNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        // Each call inflates a fresh layout and replaces the stored view references.
        contentView = (LinearLayout) LayoutInflater.from(context).inflate(
                mIsNight ? R.layout.localbook_sort_menu_night : R.layout.localbook_sort_menu,
                null);

        timeView = (TextView) contentView.findViewById(R.id.localbook_menu_time);
        nameView = (TextView) contentView.findViewById(R.id.localbook_menu_name);
        sizeView = (TextView) contentView.findViewById(R.id.localbook_menu_size);

        timeView.setOnClickListener(sortClickListener);
        nameView.setOnClickListener(sortClickListener);
        sizeView.setOnClickListener(sortClickListener);

        // Titles apply only when at least three are given, in time, name, size order; otherwise
        // the layout's own text stays.
        if (titles != null && titles.length >= 3) {
            timeView.setText(titles[0]);
            nameView.setText(titles[1]);
            sizeView.setText(titles[2]);
        }

        TextView mChangeColorTv = timeView;
        // redPosition 1 highlights name, 2 highlights size and any other value highlights time;
        // this numbering differs from FileLocalSorter's modes, where 1 is time and 2 is name.
        switch (redPosition) {
            case 1:
                mChangeColorTv = nameView;
                break;
            case 2:
                mChangeColorTv = sizeView;
                break;
            default:
                mChangeColorTv = timeView;
                break;
        }
        mIsNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        // The highlight color follows the night flag, read again from ConfigMgr.
        mChangeColorTv.setTextColor(ThemeManager.getInstance().getColor(
                mIsNight ? R.color.theme_red_font_night_color : R.color.theme_red_font_color));
        return contentView;
    }

    public void setItemText(String[] text) {
        this.titles = text;
    }

    public interface SortListener {
        void timeSort();

        void fileNameSort();

        void fileSizeSort();
    }
}
