/*
 * Shows one of the reader's own highlights or notes in a chapter notes list. The panel constructor
 * inflates the layout, which runs initView to find child views and attach click handlers, and then
 * takes the book and reading font color from the panel. bindHolder fills the views from a
 * LocalIdeaBean and recolors the text from the font color. Clicks and long clicks forward the
 * bound position to the listener, and a click also sends an analytics event.
 */
package app.note.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.idea.bean.IdeaBean;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import app.reader.list.ChapNotesPanel;

/**
 * Function:本地颜色标注
 */

public class LocalNoteHolder extends BaseNoteHolder<IdeaBean> implements View.OnClickListener, View.OnLongClickListener {

    // 颜色标注
    private View colorPoint;
    // 所在章节
    private TextView chapterNameText;
    // 标注日期
    private TextView publishDateText;
    // 原文标签textView
    private TextView quotationPrefix;
    // 原文内容
    private TextView quotationText;
    // 笔记标签
    private TextView notePrefix;
    // 笔记内容
    private TextView noteText;
    // 分隔线
    private View divider;

    /**
     * Last bound item; reportClickEvent reads its id and circle id.
     */
    private LocalIdeaBean idea;
    /**
     * Null when the holder is built without a panel; then the chapter name is never set and no
     * click event is reported.
     */
    private AbstractBook book;

    /**
     * ARGB reading font color from the panel; 0 means unset, and updateColors then leaves the
     * layout's own colors in place.
     */
    private int readFontColor;

    /**
     * Chains to the view constructor first, so initView has already run when book and
     * readFontColor are taken from the panel.
     */
    public LocalNoteHolder(Context context,ChapNotesPanel panel){
        this(context,View.inflate(context, R.layout.local_note_item_layout,null));
        if (panel != null){
            book = panel.getBook();
            readFontColor = panel.getReadFontColor();
        }
    }

    public LocalNoteHolder(Context context,View view) {
        super(context, view);
    }

    @Override
    protected void initView(View view) {
        // The whole row is the click target; onClick and onLongClick both forward the bound
        // position.
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        colorPoint = view.findViewById(R.id.color_point);
        chapterNameText = (TextView) view.findViewById(R.id.chapter_name_txt);
        publishDateText = (TextView) view.findViewById(R.id.publish_date);
        quotationPrefix = (TextView) view.findViewById(R.id.quotation_prefix);
        quotationText = (TextView) view.findViewById(R.id.quotation_text);
        notePrefix = (TextView) view.findViewById(R.id.note_prefix);
        noteText = (TextView) view.findViewById(R.id.note_text);
        divider = view.findViewById(R.id.divider);
    }

    @Override
    public void bindHolder(IdeaBean data, int position) {
        super.bindHolder(data, position);
        // A null item or any other IdeaBean subtype is ignored and leaves the views as they are.
        if (data != null && data instanceof LocalIdeaBean){
            this.position = position;
            // Next, the dot is colored only for non-percent items, through a cast to
            // BookHighLight; percent items keep the dot's current background.
            idea = (LocalIdeaBean) data;
            // 用户标注没有圆点颜色
            if (!idea.isPercent()) {
                // 设置圆点颜色
                setPointColor(colorPoint, ((BookHighLight)idea).color);
            }
            // 设置章节名称
            setChapterName(chapterNameText,idea.positionS);
            // 设置日期
            publishDateText.setText(Util.getTimeString(Util.getTimePassed(idea.style), idea.style));
            // 设置原文内容
            String quotation = idea.summary;
            // The conversion applies only to the displayed string; idea.summary itself keeps its
            // text.
            if (ConfigMgr.getInstance().getReadConfig().mLanguage) { // 简繁转换
                quotation = core.convertStrFanJian(quotation, 1);
            }
            quotationText.setText(quotation);
            // 用户标注没有笔记部分
            String remark = idea.remark;
            // A null or empty remark hides both the note label and its text, so the row shows only
            // the quotation; otherwise the formatted remark is shown, not the raw one.
            if (TextUtils.isEmpty(remark)) {
                notePrefix.setVisibility(View.GONE);
                noteText.setVisibility(View.GONE);
            } else {
                notePrefix.setVisibility(View.VISIBLE);
                noteText.setVisibility(View.VISIBLE);
                noteText.setText(idea.remarkSimpleFormat);
            }
            // Reapplied on every bind so a recycled row gets the panel's font color again.
            updateColors();
        }
    }

    /**
     * Three specific stored highlight colors each map to their own resource color, and any other
     * value uses the default one. The chosen color goes through Util.getNightColor and is set as
     * an oval GradientDrawable background, so the dot's round shape comes from this drawable.
     */
    private void setPointColor(View view, int color) {
        int pointColor;
        switch (color) {
            case -12408335:
                pointColor = APP.getResources().getColor(R.color.color_FF42a9f1);
                break;
            case -11093194:
                pointColor = APP.getResources().getColor(R.color.color_FF56bb36);
                break;
            case -6004769:
                pointColor = APP.getResources().getColor(R.color.color_FFa45fdf);
                break;
            default: // 其他颜色按红色显示
                pointColor = APP.getResources().getColor(R.color.color_FFE8554D);
                break;
        }
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Util.getNightColor(pointColor));
        view.setBackgroundDrawable(drawable);
    }

    /**
     * Looks up the chapter title by the highlight's start position string; a missing title clears
     * the text, and with no book the view is not touched.
     */
    private void setChapterName(TextView view, String position) {
        if (book != null){
            String chapName = book.getChapterNameByPosition(position);
            if (!TextUtils.isEmpty(chapName)) {
                view.setText(chapName);
            } else {
                view.setText("");
            }
        }
    }

    /**
     * 修改颜色
     */
    @Override
    protected void updateColors(){
        // The unsigned shift keeps alpha in 0..255 even for opaque colors, which are negative
        // ints. Example: 0xFF333333 has alpha 255, so the divider gets alpha (int)25.5 = 25,
        // giving 0x19333333, and labels get (int)178.5 = 178, giving 0xB2333333.
        if (readFontColor != 0){
            int alpha = readFontColor >>> 24;
            int descAlpha = (int) (alpha * 0.1f);
            // Adding works like a bitwise OR here because the alpha byte and the RGB bits never
            // overlap.
            int descColor = (descAlpha << 24) + (readFontColor & 0x00FFFFFF);
            int textColorLight = ((int) (alpha * 0.7f) << 24) + (readFontColor & 0x00FFFFFF);

            chapterNameText.setTextColor(textColorLight);
            publishDateText.setTextColor(textColorLight);
            quotationPrefix.setTextColor(textColorLight);
            // Quotation and note bodies keep the full font color; chapter, date and the two labels
            // use the lighter tone.
            quotationText.setTextColor(readFontColor);
            notePrefix.setTextColor(textColorLight);
            noteText.setTextColor(readFontColor);
            divider.setBackgroundColor(descColor);
        }
    }

    @Override
    public void onClick(View view) {
        // Without a listener a click does nothing, not even the analytics event.
        if (listener != null){
            listener.onClick(position);
            reportClickEvent();
        }
    }

    /**
     * Sends a click event for the reader notes page keyed by book id, carrying the bound position
     * and the idea's id and circle id; block_pos is fixed at 0 for this personal block.
     */
    private void reportClickEvent(){
        if (book == null){
            return;
        }
        ArrayMap<String, String> eventData = new ArrayMap<>();
        eventData.put("page_type","read_note");//点击区域所在页面类型
        eventData.put("page_name","阅读页目录想法");
        eventData.put("page_key", String.valueOf(book.getBookItem().mBookID));//点击区域所在页面ID
        eventData.put("cli_res_type","note");//点击对象类型
        eventData.put("cli_res_name","");
        eventData.put("cli_res_id",idea.getId());//想法id
        eventData.put("cli_res_pos",String.valueOf(position));
        eventData.put("block_type","note");
        eventData.put("block_name","个人想法");
        eventData.put("block_id",idea.circle_id);//圈子id
        eventData.put("block_pos","0");
        BEvent.clickEvent(eventData, true, null);
    }

    @Override
    public boolean onLongClick(View view) {
        // Returns true only when a listener took the long press; otherwise it is left unconsumed.
        if (listener != null){
            listener.onLongClick(position);
            return true;
        }
        return false;
    }
}
