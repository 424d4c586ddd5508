/*
 * Backs a list that mixes date-label rows with note cards built from a restore response.
 * refreshItems merges the highlight list and the scale-note list into one list and sorts it with
 * CloudHelper's date comparator. getItemViewType splits rows into labels (CloudIndexBean) and
 * notes, and getView binds each kind through its own holder. Each note card's summary and remark
 * can be expanded or collapsed; the state is saved back onto the item so that a recycled row shows
 * it again. Share, edit and delete taps are passed to an IdeaEventListener, and expanding a
 * section is reported through BookNoteListFragment.eventClick.
 */
package com.torbedor.iReader.cloud3.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.cloud3.vo.IdeaEventListener;
import com.torbedor.iReader.cloud3.vo.NoteRestoreResponse;
import com.torbedor.iReader.idea.bean.CloudIndexBean;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.widget.BookNoteFrameLayout;
import com.torbedor.iReader.widget.TopicReplyLinearLayout;
import app.cloud.sync.CloudHelper;

import java.util.ArrayList;
import java.util.Collections;

public class NoteListAdapter extends BaseAdapter {
    private static final int VIEW_TYPE_LABEL = 0;
    private static final int VIEW_TYPE_NOTE = 1;
    /**
     * Only the label and note types are returned by getItemViewType; HEADER's value of 2 serves as
     * the view type count.
     */
    private static final int VIEW_TYPE_FOOTER = VIEW_TYPE_LABEL + 3;
    private static final int VIEW_TYPE_HEADER = VIEW_TYPE_LABEL + 2;

    private Context context;
    /**
     * Converted once from 6, 8 and 17 dp to pixels and used as layout margins in bindNote.
     */
    private int smallMargin;
    private int mediumMargin;
    private int largeMargin;

    private ArrayList<LocalIdeaBean> items = new ArrayList<LocalIdeaBean>();

    private NoteRestoreResponse restoreRsp;

    private IdeaEventListener noteCallBack;

    public NoteListAdapter(Context appContext, NoteRestoreResponse cRsp) {
        restoreRsp = cRsp;
        context = appContext;
        smallMargin = Util.dipToPixel(appContext, 6);
        mediumMargin = Util.dipToPixel(appContext, 8);
        largeMargin = Util.dipToPixel(appContext, 17);
        refreshItems();
    }

    public void setCRestoreRsp(NoteRestoreResponse cRsp) {
        restoreRsp = cRsp;
        refreshItems();
    }

    /**
     * Rebuilds the list from scratch whenever a response is set; a null response leaves it empty,
     * and lists of 0 or 1 items are not sorted.
     */
    private void refreshItems() {
        items.clear();
        if (restoreRsp == null)
            return;
        if (!(restoreRsp.mHighLightArrayList == null)) {
            items.addAll(restoreRsp.mHighLightArrayList);
        }
        if (!(restoreRsp.mScaleNoteList == null)) {
            items.addAll(restoreRsp.mScaleNoteList);
        }
        if (items.size() <= 1)
            return;
        Collections.sort(items, CloudHelper.getComparatorHighLightDate());
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Removes the item, then also removes the entry just before it when that entry and the next
     * one both have an empty positionS. For example, with [A, B, C] where A and C have empty
     * positionS, removing B leaves [A, C] and then A is dropped. If B was the last item, the
     * next-item check is skipped, so an empty-positionS A is dropped as well. Does nothing when
     * there is no response or the item is not in the list.
     */
    public void remove(LocalIdeaBean light) {
        if (restoreRsp == null)
            return;
        int index = items.indexOf(light);
        if (index < 0)
            return;

        items.remove(index);
        int pre = index - 1;
        boolean flag = false;
        if (pre >= 0) {
            LocalIdeaBean preHighLight = items.get(pre);
            flag |= StringUtil.isEmpty(preHighLight.positionS);
        }

        if (index < getCount()) {
            LocalIdeaBean nextHighLight = items.get(index);
            flag &= StringUtil.isEmpty(nextHighLight.positionS);
        }

        if (flag) {
            items.remove(pre);
        }
    }

    public int getIndex(LocalIdeaBean light) {
        // VIEW_TYPE_LABEL is 0, so this returns -1 for an empty list and otherwise the item's
        // index, which is -1 if the item is absent.
        return items == null || items.size() == VIEW_TYPE_LABEL ? -1 : items.indexOf(light);
    }

    /**
     * pos must be a valid index. Only the remark is copied, and its formatted form is re-parsed
     * from HTML so the card shows the new text.
     */
    public void update(int pos, LocalIdeaBean light) {
        if (items == null || items.size() == VIEW_TYPE_LABEL)
            return;
        LocalIdeaBean light2 = items.get(pos);
        light2.remark = light.remark;
        light2.remarkFormat = ZyEditorHelper.fromHtml(light2.remark);
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        LocalIdeaBean light = (LocalIdeaBean) getItem(position);
        // A null item or a CloudIndexBean is rendered as a label; every other item is a note.
        boolean flag = light != null && !(light instanceof CloudIndexBean);
        return flag ? VIEW_TYPE_NOTE : VIEW_TYPE_LABEL;
    }

    @Override
    public int getViewTypeCount() {
        // Returns 2, which matches the two types produced by getItemViewType, so a recycled view
        // always carries the holder class of its own type.
        return VIEW_TYPE_HEADER;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LabelViewHolder labelViewHolder;
        NoteViewHolder noteViewHolder;
        LocalIdeaBean item = (LocalIdeaBean) getItem(position);
        if (item == null)
            return convertView;
        Object object;
        int type = getItemViewType(position);
        switch (type) {
            case VIEW_TYPE_LABEL: // 标签
                // Only the label row is inflated from XML; the note row is a
                // TopicReplyLinearLayout built in code.
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.cloud_note_book_list_item_label,
                            null);
                    labelViewHolder = new LabelViewHolder();
                } else {
                    object = convertView.getTag();
                    labelViewHolder = (LabelViewHolder) object;
                }
                convertView.setTag(labelViewHolder);
                bindLabel(labelViewHolder, convertView, item);
                break;
            case VIEW_TYPE_NOTE: // 评论
                if (convertView == null) {
                    convertView = new TopicReplyLinearLayout(context);
                    noteViewHolder = new NoteViewHolder();
                } else {
                    object = convertView.getTag();
                    noteViewHolder = (NoteViewHolder) object;
                }
                convertView.setTag(noteViewHolder);
                bindNote(noteViewHolder, convertView, item, position);
                break;
            default:
                break;
        }

        return convertView;
    }

    public void setINoteCallBack(IdeaEventListener iNoteCallBack) {
        this.noteCallBack = iNoteCallBack;
    }

    private void bindLabel(LabelViewHolder holder, View convertView, LocalIdeaBean item) {
        holder.dateView = (TextView) convertView.findViewById(R.id.cloudnoteDate);
        holder.dateView.setText(Util.getyyyy_MM_dd(item.style));
        Drawable drawable = context.getResources().getDrawable(R.drawable.note_tittle);
        drawable.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_image_color2),
                PorterDuff.Mode.SRC_ATOP);
        holder.dateView.setBackgroundDrawable(drawable);
    }

    private void bindNote(NoteViewHolder holder, View convertView, LocalIdeaBean item, int position) {
        // The child views are looked up again on every bind, rather than only when the holder is
        // created.
        holder.item = item;
        holder.remarkContainer = (BookNoteFrameLayout) convertView.findViewById(R.id.id_card_note_remark_container);
        holder.originContainer = (BookNoteFrameLayout) convertView.findViewById(R.id.id_card_note_origin_container);

        holder.timeView = (TextView) convertView.findViewById(R.id.id_card_note_time);
        holder.chapterNameView = (TextView) convertView.findViewById(R.id.id_card_chapter_name);
        holder.summaryView = (TextView) convertView.findViewById(R.id.id_card_note_summary);
        holder.contentView = (TextView) convertView.findViewById(R.id.id_card_note_content);

        holder.deleteIcon = (ImageView) convertView.findViewById(R.id.id_card_topic_del);
        holder.editIcon = (ImageView) convertView.findViewById(R.id.id_card_topic_edit);
        holder.shareIcon = (ImageView) convertView.findViewById(R.id.id_card_topic_share);
        holder.descIcon = (ImageView) convertView.findViewById(R.id.id_card_note_desc_iv);
        holder.originDescIcon = (ImageView) convertView.findViewById(R.id.id_card_note_origin_desc_iv);

        holder.timeView.setText(Util.getyyyy_MM_dd(item.style));

        // 章节名称
        boolean chapterNameEmpty = TextUtils.isEmpty(item.chapterName);
        holder.chapterNameView.setVisibility(chapterNameEmpty ? View.GONE : View.VISIBLE);
        if (!chapterNameEmpty) {
            holder.chapterNameView.setText(item.chapterName);
        }

        // summary
        RelativeLayout.LayoutParams summaryLp = (RelativeLayout.LayoutParams) holder.originContainer.getLayoutParams();
        // With the chapter name hidden, the summary block gets the 17 dp margin in place of 6 dp
        // to fill the gap.
        summaryLp.topMargin = chapterNameEmpty ? largeMargin : smallMargin;
        boolean summaryEmpty = TextUtils.isEmpty(item.summary);
        // An expanded section shows up to 99 lines; a collapsed one shows 2 lines for the summary
        // and 3 for the remark, and these same limits are passed to the toggle listeners.
        holder.summaryView.setMaxLines(item.mIsSummarySpread ? 99 : 2);
        holder.summaryView.setVisibility(summaryEmpty ? View.GONE : View.VISIBLE);
        holder.summaryView.setText(cleanText(item.summary));

        SpreadToggleListener summarySpreadToggleListener = new SpreadToggleListener(holder.originContainer,
                holder.summaryView, holder.originDescIcon, 2, position);
        holder.summaryView.setOnClickListener(summarySpreadToggleListener);
        holder.originDescIcon.setOnClickListener(summarySpreadToggleListener);

        holder.originContainer.setIsSpread(item.mIsSummarySpread);
        holder.originContainer.setLimitCount(2);
        holder.originContainer.setcontentEmpty(summaryEmpty);

        // remark
        boolean contentEmpty = TextUtils.isEmpty(item.remarkFormat);
        holder.contentView.setMaxLines(item.mIsRemarkSpread ? 99 : 3);
        holder.contentView.setVisibility(contentEmpty ? View.GONE : View.VISIBLE);
        LinearLayout.LayoutParams remarkLp = (LinearLayout.LayoutParams) holder.remarkContainer.getLayoutParams();
        remarkLp.bottomMargin = contentEmpty ? 0 : mediumMargin;
        holder.contentView.setText(item.remarkFormat);

        SpreadToggleListener remarkSpreadToggleListener = new SpreadToggleListener(holder.remarkContainer,
                holder.contentView, holder.descIcon, 3, position);
        holder.contentView.setOnClickListener(remarkSpreadToggleListener);
        holder.descIcon.setOnClickListener(remarkSpreadToggleListener);

        holder.remarkContainer.setIsSpread(item.mIsRemarkSpread);
        holder.remarkContainer.setcontentEmpty(contentEmpty);
        holder.remarkContainer.setLimitCount(3);

        holder.shareIcon.setOnClickListener(actionClickListener);
        holder.editIcon.setOnClickListener(actionClickListener);
        holder.deleteIcon.setOnClickListener(actionClickListener);

        // The item is stored as the tag on each action icon so the shared click listener knows
        // which note was tapped.
        holder.shareIcon.setTag(item);
        holder.editIcon.setTag(item);
        holder.deleteIcon.setTag(item);
        // The edit icon is shown only for private items.
        holder.editIcon.setVisibility(item.isPrivate() ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns "" for null or empty input; otherwise trims the ends and removes every newline,
     * carriage return and tab, so "  a\nb\t " becomes "ab".
     */
    private String cleanText(String src) {
        return TextUtils.isEmpty(src) ? "" : src.trim().replaceAll("\n", "")
                .replaceAll("\r", "").replaceAll("\t", "");
    }

    /**
     * One listener serves all three icons and maps the clicked view's ID to an event type: 1 for
     * delete, 2 for edit, 3 for share, and 0 for any other ID.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            LocalIdeaBean hLight = (LocalIdeaBean) v.getTag();
            int eventType = 0;
            eventType = (R.id.id_card_topic_del == v.getId()) ? 1 : eventType;
            eventType = (R.id.id_card_topic_edit == v.getId()) ? 2
                    : eventType;
            eventType = (R.id.id_card_topic_share == v.getId()) ? 3 : eventType;
            eventType = (R.id.id_card_topic_del == v.getId()) ? 1 : eventType;
            eventType = (R.id.id_card_topic_edit == v.getId()) ? 2
                    : eventType;
            eventType = (R.id.id_card_topic_share == v.getId()) ? 3 : eventType;
            if (noteCallBack != null)
                noteCallBack.onEvent(hLight, eventType);
        }
    };

    class LabelViewHolder {
        TextView dateView;
    }

    class NoteViewHolder {
        LocalIdeaBean item;
        TextView timeView;
        TextView chapterNameView;
        TextView summaryView;
        TextView contentView;
        ImageView deleteIcon;
        ImageView editIcon;
        ImageView shareIcon;
        ImageView descIcon;
        ImageView originDescIcon;
        BookNoteFrameLayout originContainer;
        BookNoteFrameLayout remarkContainer;
    }

    /**
     * Toggles one collapsible section of a note card. The row position is captured at bind time
     * and used to write the new state back into items.
     */
    private class SpreadToggleListener implements View.OnClickListener {

        private BookNoteFrameLayout container;
        private TextView textView;
        private ImageView expandIcon;
        private int limitLines;
        private int position;

        public SpreadToggleListener(BookNoteFrameLayout container, TextView tv, ImageView iv, int limitLine,
                int position) {
            textView = tv;
            expandIcon = iv;
            limitLines = limitLine;
            this.position = position;
            this.container = container;
        }

        @Override
        public void onClick(View v) {
            // An icon that is GONE means the section is currently expanded, so the click collapses
            // it; otherwise the click expands it and hides the icon.
            boolean isSpread = expandIcon.getVisibility() == View.GONE;

            container.setIsSpread(!isSpread);
            textView.setMaxLines(isSpread ? limitLines : 99);
            expandIcon.setVisibility(isSpread ? View.VISIBLE : View.GONE);

            String cliResType = null;
            if (v.getId() == R.id.id_card_note_content || v.getId() == R.id.id_card_note_desc_iv) {
                // The state is saved on the item so that getView restores it when the row is
                // rebound; the clicked view's ID decides whether the remark or the summary flag is
                // set.
                items.get(position).mIsRemarkSpread = isSpread ? false : true;
                if (!isSpread) {
                    cliResType = "open";
                }
            } else if (v.getId() == R.id.id_card_note_summary || v.getId() == R.id.id_card_note_origin_desc_iv) {
                items.get(position).mIsSummarySpread = isSpread ? false : true;
                if (!isSpread) {
                    cliResType = "bk";
                }
            }
            // Only expanding is reported, with "open" for the remark and "bk" for the summary,
            // together with the book's name, its unique ID and the item's unique ID.
            if (!isSpread) {
                BookNoteListFragment.eventClick("note_list", restoreRsp.mBookName,
                        restoreRsp.mBookUnique, cliResType, String.valueOf(items.get(position).getUnique()));
            }
        }
    }
}
