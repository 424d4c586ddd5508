/*
 * A list row with an on/off switch for "wonders" notes in the chapter notes panel. It takes the
 * book and reading font colour from the ChapNotesPanel once at construction, and re-reads the
 * on/off state from the panel on every bind. A tap flips the local state, redraws the icon, calls
 * the inherited listener with the row position, and reports a click event with the new state.
 */
package app.note.view;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.idea.bean.CircleItem;
import com.torbedor.iReader.idea.bean.IdeaBean;
import com.torbedor.iReader.read.Book.AbstractBook;

import app.reader.list.ChapNotesPanel;

public class NoteSwitchHolder extends BaseNoteHolder<IdeaBean> implements View.OnClickListener {

    private ImageView switchButton;
    private TextView titleView;
    private View topShadow;

    private CircleItem noteBean;

    private ChapNotesPanel noteManager;

    private boolean wondersOff = false;
    private int readFontColor;
    private AbstractBook book;

    public NoteSwitchHolder(Context context, android.view.View view) {
        super(context, view);
    }

    /**
     * When noteManager is null, book stays null and readFontColor stays 0. Colours are then left
     * as laid out, and page_key is reported as "".
     */
    public NoteSwitchHolder(Context context, ChapNotesPanel noteManager) {
        this(context, View.inflate(context,R.layout.wonderful_note_switch_layout,null));
        this.noteManager = noteManager;
        if (noteManager != null){
            book = noteManager.getBook();
            readFontColor = noteManager.getReadFontColor();
        }
    }

    @Override
    protected void initView(android.view.View view) {
        switchButton = (ImageView) view.findViewById(R.id.switch_button);
        switchButton.setOnClickListener(this);
        titleView = view.findViewById(R.id.title);
        topShadow = view.findViewById(R.id.top_shadow);
    }

    @Override
    public void bindHolder(IdeaBean data, int position) {
        super.bindHolder(data, position);
        if (data != null) {
            // The data is cast to CircleItem. Each bind overwrites the local toggle with the
            // panel's current state.
            noteBean = (CircleItem) data;
            if (noteManager != null){
                wondersOff = noteManager.isOffWonders();
            }
            updateSwitchIcon();
            updateColors();
        }
    }

    private void updateSwitchIcon(){
        if (wondersOff){
            switchButton.setImageResource(R.drawable.icon_wonderful_note_close);
        }else {
            switchButton.setImageResource(R.drawable.icon_wonderful_note_open);
        }
    }

    @Override
    protected void updateColors() {
        if (readFontColor != 0) {
            // The title gets the font colour, and the divider gets the same RGB at 10% of its
            // alpha. For example, alpha 255 gives 25 (25.5 truncated). Adding the shifted alpha
            // equals OR-ing it in, because the low 24 bits are masked apart.
            int alpha = readFontColor >>> 24;
            int nowAlpha = (int) (alpha * 0.1f);
            int divColor = (nowAlpha << 24) + (readFontColor & 0xffffff);
            titleView.setTextColor(readFontColor);
            topShadow.setBackgroundColor(divColor);
        }
    }

    @Override
    public void onClick(android.view.View v) {
        if (v == switchButton){
            if (listener != null){
                // Without a listener, the tap is ignored completely and the icon does not change.
                wondersOff = !wondersOff;
                updateSwitchIcon();
                listener.onClick(position);
                reportSwitchClick(wondersOff);
            }
        }
    }

    private void reportSwitchClick(boolean off){
        ArrayMap<String,String> map = new ArrayMap<>();
        map.put("page_type",  "read_note");
        map.put("page_name", "阅读页目录想法");
        map.put("page_key", book == null ? "" : String.valueOf(book.getBookItem().mBookID));
        map.put("cli_res_type", off?"close":"open");
        map.put("cli_res_name", "");
        map.put("cli_res_id", "");
        map.put("cli_res_pos", "");

        map.put("block_type", "note");
        map.put("block_name", "精彩想法");
        // block_id comes from the item bound in bindHolder, and block_pos is the inherited row
        // position.
        map.put("block_id", noteBean.getCircleId());
        map.put("block_pos", String.valueOf(position));
        BEvent.clickEvent(map,true,null);
    }

}
