/*
 * Feeds a ListView of local files grouped under header rows, drawing type 0 items as file rows and
 * type 1 items as headers. The adapter keeps a running count of selected file rows and sends it
 * through the Handler after each change, so selection clicks, removals and the bulk select or
 * clear methods all end in sendCheckedCountMessage. The presenter decides which rows may be
 * selected: in wifi-send mode only rows with upload status 0 or 4, otherwise any file not yet
 * imported. setKeyWord prepares the pattern that getView uses for highlighting, and
 * changeSortTypeIndex strips the headers, sorts, and rebuilds them in the list it shares with
 * callers.
 */
package com.torbedor.iReader.local.fileindex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.local.filelocal.FileTitleHelper;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.LocalBookPresenter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileIndexAdapter extends BaseAdapter {
    private ArrayList<FileIndexItem> items;
    /**
     * Passed back unchanged as arg2 of every count message, so the receiver can tell which list a
     * count belongs to.
     */
    private int listType;
    private Handler handler;
    /**
     * Running number of selected file rows. Clicks and removals change it one step at a time,
     * while selectAll and updateSelectedState recount it from scratch; each change is reported
     * through sendCheckedCountMessage.
     */
    private int checkedCount;
    private Activity activity;
    private LayoutInflater inflater = null;
    private String keyWord;
    /**
     * Escaped form of keyWord, used as a regex in getView; only setKeyWord sets it, and only for a
     * non-empty keyword.
     */
    private String highlightPattern;
    /**
     * Each entry is a single character, compared one at a time against the keyword's characters in
     * setKeyWord.
     */
    private String[] regexSpecialChars = new String[]{".", "*", "\\", "[", "]", "(", ")", "{", "}", "+", "?", "^", "$", "|"};
    private LocalBookPresenter presenter;

    public FileIndexAdapter(Activity context, ArrayList<FileIndexItem> items, Handler handler, int listType, LocalBookPresenter presenter) {
        this.activity = context;
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.handler = handler;
        this.listType = listType;
        checkedCount = 0;
        this.presenter = presenter;
    }

    /**
     * Replaces the list and resets the count to 0 without reading the new items' mSelect flags and
     * without sending a count message; updateSelectedState recounts from the flags if the new
     * items may already be selected.
     */
    public void updateListNotify(ArrayList<FileIndexItem> items) {
        checkedCount = 0;
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Does nothing for a null item or an empty path; otherwise it points the item at the new file
     * in place and redraws.
     */
    public void updateItem(FileIndexItem item, String path) {
        if (item == null) {
            return;
        }
        if (TextUtils.isEmpty(path)) {
            return;
        }
        item.updateFile(new File(path));
        notifyDataSetChanged();
    }

    /**
     * Removes the row, along with its header when that header would be left empty (see
     * removeByTitle). If the row was selected, it lowers the count by one and reports it.
     */
    public void removeItem(FileIndexItem fileIndexItem) {
        if (fileIndexItem == null) {
            return;
        }
        removeByTitle(fileIndexItem);
        if (fileIndexItem.mSelect) {
            checkedCount--;
            sendCheckedCountMessage();
        }
        notifyDataSetChanged();
    }

    /**
     * Subtracts value and clamps the result at zero, so a count of 2 minus 5 becomes 0 rather than
     * -3, then reports it.
     */
    public void changeCheckedCount(int value) {
        checkedCount -= value;
        checkedCount = checkedCount <= 0 ? 0 : checkedCount;
        sendCheckedCountMessage();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }


    /**
     * 去掉导入的文件
     */
    public int getCanSelectCount() {
        // Counts the file rows that could be selected. Headers never count. In wifi-send mode only
        // upload status 0 or 4 counts; otherwise any row not yet imported counts. These are the
        // same rules selectAll applies, so right after selectAll the two counts match.
        if (items == null) {
            return 0;
        }
        int count = 0;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            FileIndexItem item = items.get(i);
            if (item.isTitle()) {
                continue;
            }

            if (presenter.isWifiSendbook() && (item.mUploadStatus == 0 || item.mUploadStatus == 4)) {
                count++;
            } else if (!presenter.isWifiSendbook() && !item.isImport()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public FileIndexItem getItem(int position) {
        // A position past the end returns null instead of throwing.
        if (items != null && items.size() >= position + 1) {
            return items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public int getItemViewType(int position) {
        // Returns the item's own mUIType: getView draws 0 as a file row and 1 as a header. With no
        // list the answer is 1.
        if (items == null) {
            return 1;
        } else {
            return items.get(position).mUIType;
        }
    }

    /**
     * Escapes regex special characters before the keyword is used as a regex, so "a.b" becomes "a\.b". An
     * empty keyword leaves the old pattern in place, but getView skips highlighting whenever
     * keyWord is empty.
     */
    public void setKeyWord(String keyWord) {
        if (!TextUtils.isEmpty(keyWord)) {
            StringBuilder pattern = new StringBuilder();
            for (int i = 0; i < keyWord.length(); i++) {
                String s = keyWord.substring(i, i + 1);
                for (int j = 0; j < regexSpecialChars.length; j++) {
                    if (regexSpecialChars[j].equals(s)) {
                        s = "\\" + s;
                        break;
                    }
                }
                pattern.append(s);
            }
            highlightPattern = pattern.toString();
        }
        this.keyWord = keyWord;
    }


    @Override
    public int getViewTypeCount() {
        // ListView keeps a separate recycle pool for each type, so this count must exceed every
        // mUIType value the items carry; getView draws types 0 and 1.
        return 3;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views come from the pool of the same type, so the holder in a reused view's tag
        // matches the cast in each branch.
        int mUIType = getItemViewType(position);
        switch (mUIType) {
            case 0:
                ViewHolderContent holderContent = null;
                if (convertView == null) {
                    holderContent = new ViewHolderContent();
                    // Inflated with a null parent, so the root layout parameters from the XML are
                    // not applied at this point; the SuppressLint covers that.
                    convertView = inflater.inflate(R.layout.file_browser_edititem_index, null);
                    holderContent.tvName = (TextView) convertView.findViewById(android.support.v4.R.id.text);
                    holderContent.ivFileType = (TextView) convertView.findViewById(R.id.icon_title);
                    holderContent.tvFileType = (TextView) convertView.findViewById(R.id.item_type);
                    holderContent.tvFileSize = (TextView) convertView.findViewById(R.id.item_size);
                    holderContent.checkbox = (AppCompatCheckBox) convertView.findViewById(R.id.selectBox);
                    holderContent.tvImport = (TextView) convertView.findViewById(R.id.tvinclude);
                    holderContent.tvInServer = convertView.findViewById(R.id.item_in_server);
                } else {
                    holderContent = (ViewHolderContent) convertView.getTag();
                }

                final FileIndexItem fileIndexItem = getItem(position);
                holderContent.fileIndexItem = fileIndexItem;

                // The top row hides its divider line and every other row shows it. Both cases are
                // set because recycled views keep their last visibility.
                if (position == 0) {
                    convertView.findViewById(R.id.file_list_label_line).setVisibility(View.INVISIBLE);
                } else {
                    convertView.findViewById(R.id.file_list_label_line).setVisibility(View.VISIBLE);
                }

                convertView.setTag(holderContent);
                setBookTypeIcon(holderContent.ivFileType, fileIndexItem);
                if (TextUtils.isEmpty(keyWord)) {
                    holderContent.tvName.setText(fileIndexItem.mFileName);
                } else {
                    // The plain contains check decides whether to highlight, and the escaped
                    // pattern then matches the keyword literally. For example, keyword "a.b" in "x
                    // a.b y" yields "x <font color='#E8554D'>a.b</font> y", which Html.fromHtml
                    // renders in colour.
                    if (fileIndexItem.mFileName.contains(keyWord)) {
                        try {
                            String s = fileIndexItem.mFileName.replaceAll(highlightPattern, "<font color='" + "#E8554D" + "'>" + keyWord + "</font>");
                            holderContent.tvName.setText(Html.fromHtml(s));
                        } catch (Exception e) {
                            holderContent.tvName.setText(fileIndexItem.mFileName);
                        }
                    } else {
                        holderContent.tvName.setText(fileIndexItem.mFileName);
                    }

                }
                // The size text goes into tvFileType and the formatted creation time into
                // tvFileSize; an empty size string is shown as 0B.
                String sizeStr = Util.getFileSizeFormatStr(fileIndexItem.mFileSize);
                if (sizeStr.equals("")) {
                    sizeStr = "0B";
                }
                holderContent.tvFileType.setText(sizeStr);
                holderContent.tvFileSize.setText(FileTitleHelper.changeTimetwo(fileIndexItem.mCreateTime));
                // In wifi-send mode the marker text reads as already sent and selection depends on
                // upload status; otherwise it depends on whether the file was imported.
                if (presenter != null && presenter.isWifiSendbook()) {
                    holderContent.tvImport.setText(R.string.wifi_client_sended);
                    // A row with upload status other than 0 or 4 cannot be selected: its checkbox
                    // is hidden, the marker is shown and the background is flat. Its click
                    // listener is cleared so a recycled view keeps no listener bound to an earlier
                    // item.
                    if (fileIndexItem.mUploadStatus != 0
                            && fileIndexItem.mUploadStatus != 4) {
                        holderContent.checkbox.setVisibility(View.INVISIBLE);
                        holderContent.tvImport.setVisibility(View.VISIBLE);
                        convertView.setBackgroundColor(APP.getResources().getColor(R.color.color_fffcfcfc));
                        convertView.setOnClickListener(null);
                    } else {
                        holderContent.checkbox.setVisibility(View.VISIBLE);
                        holderContent.tvImport.setVisibility(View.INVISIBLE);
                        convertView.setBackgroundDrawable(APP.getResources().getDrawable(R.drawable.selector_local_item_back));
                        final CheckBox checkBox = holderContent.checkbox;
                        // A tap anywhere on the row toggles the same selection the checkbox does.
                        // It must also set the checkbox, because the checkbox is not the view that
                        // was tapped.
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fileIndexItem.mSelect = !fileIndexItem.mSelect;

                                if (fileIndexItem.mSelect) {
                                    checkedCount++;
                                } else {
                                    checkedCount--;
                                }
                                checkBox.setChecked(fileIndexItem.mSelect);
                                sendCheckedCountMessage();

                            }
                        });
                    }

                } else {
                    // Outside wifi-send mode, imported files show the marker instead of a
                    // checkbox.
                    if (fileIndexItem.isImport()) {
                        holderContent.checkbox.setVisibility(View.INVISIBLE);
                        holderContent.tvImport.setVisibility(View.VISIBLE);
                    } else {
                        holderContent.checkbox.setVisibility(View.VISIBLE);
                        holderContent.tvImport.setVisibility(View.INVISIBLE);
                    }
                }

                // The server marker shows for files flagged as on the server or with upload status
                // 5, in either mode.
                holderContent.tvInServer.setVisibility(fileIndexItem.mIsInServer || fileIndexItem.mUploadStatus == 5 ? View.VISIBLE : View.INVISIBLE);
                // The checked state and the listener are set on every bind because the checkbox
                // may be recycled from another row; the listener captures this row's item.
                holderContent.checkbox.setChecked(fileIndexItem.mSelect);
                holderContent.checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fileIndexItem.mSelect = !fileIndexItem.mSelect;

                        if (fileIndexItem.mSelect) {
                            checkedCount++;
                        } else {
                            checkedCount--;
                        }

                        sendCheckedCountMessage();
                    }
                });


                break;
            case 1:
                ViewHolderTitle listTitle = null;
                if (convertView == null) {
                    listTitle = new ViewHolderTitle();
                    convertView = inflater.inflate(
                            R.layout.file_browser_label_layout_index, null);
                    listTitle.tvTitle = (TextView) convertView
                            .findViewById(R.id.file_list_label_text);
                    convertView.setTag(listTitle);
                } else {
                    listTitle = (ViewHolderTitle) convertView.getTag();
                }


                final FileIndexItem fileIndexItem2 = getItem(position);
                listTitle.fileIndexItem = fileIndexItem2;

                // Same divider rule as for file rows.
                if (position == 0) {
                    convertView.findViewById(R.id.file_list_label_line).setVisibility(View.INVISIBLE);
                } else {
                    convertView.findViewById(R.id.file_list_label_line).setVisibility(View.VISIBLE);
                }

                convertView.setTag(listTitle);
                String title;
                // A header's mTitle is a single char. Values outside 1-4 are shown as the
                // character itself, so 'A' becomes "A".
                char mTitle = fileIndexItem2.mTitle;
                // 1-4 是时间的标题
                if (mTitle >= 1 && mTitle <= 4) {
                    title = FileTitleHelper.changeTitle(mTitle);
                } else {
                    title = String.valueOf(fileIndexItem2.mTitle);
                }
                listTitle.tvTitle.setText(title);
                break;
        }
        return convertView;
    }

    /**
     * Picks a label and a coloured background from mBookType, and several codes share a colour.
     * Codes 5 and 24 both show the epub label, code 4 keeps an empty label on the gray shape, and
     * any unlisted code shows the txt label on blue.
     */
    private void setBookTypeIcon(TextView textView, FileIndexItem fileIndexItem) {
        if (textView == null || fileIndexItem == null) {
            return;
        }
        String title = "";
        int resId = R.drawable.shape_local_book_type_gray;
        switch (fileIndexItem.mBookType) {
            case 5:
            case 24:
                title = APP.getString(R.string.local_book_type_epub);
                resId = R.drawable.shape_local_book_type_green;
                break;
            case 3:
                title = APP.getString(R.string.local_book_type_chm);
                break;
            case 2:
                title = APP.getString(R.string.local_book_type_umd);
                break;
            case 4:
                break;
            case 29:
                title = APP.getString(R.string.local_book_type_hwn);
                resId = R.drawable.shape_local_book_type_blue;
                break;
            case 8:
                title = APP.getString(R.string.local_book_type_ebk2);
                break;
            case 9:
                title = APP.getString(R.string.local_book_type_ebk3);
                break;
            case 25:
                title = APP.getString(R.string.local_book_type_mobi);
                break;
            case 12:
                title = APP.getString(R.string.local_book_type_pdf);
                resId = R.drawable.shape_local_book_type_orange;
                break;
            case 16:
                title = APP.getString(R.string.local_book_type_wps);
                resId = R.drawable.shape_local_book_type_blue;
                break;
            case 14:
                title = APP.getString(R.string.local_book_type_doc);
                resId = R.drawable.shape_local_book_type_blue;
                break;
            case 15:
                title = APP.getString(R.string.local_book_type_docx);
                resId = R.drawable.shape_local_book_type_blue;
                break;
            case 17:
                title = APP.getString(R.string.local_book_type_xls);
                resId = R.drawable.shape_local_book_type_green;
                break;
            case 18:
                title = APP.getString(R.string.local_book_type_xlsx);
                resId = R.drawable.shape_local_book_type_green;
                break;
            case 19:
                title = APP.getString(R.string.local_book_type_et);
                resId = R.drawable.shape_local_book_type_green;
                break;
            case 20:
                title = APP.getString(R.string.local_book_type_ppt);
                resId = R.drawable.shape_local_book_type_orange;
                break;
            case 21:
                title = APP.getString(R.string.local_book_type_pptx);
                resId = R.drawable.shape_local_book_type_orange;
                break;
            case 22:
                title = APP.getString(R.string.local_book_type_dps);
                resId = R.drawable.shape_local_book_type_orange;
                break;
            default:
                title = APP.getString(R.string.local_book_type_txt);
                resId = R.drawable.shape_local_book_type_blue;
                break;
        }
        textView.setText(title);
        textView.setBackgroundDrawable(APP.getResources().getDrawable(resId));
        // Labels of four or more characters get the small font so they fit the badge; shorter ones
        // get the large font.
        if (title.length() > 3) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, APP.getResources().getDimension(R.dimen.local_book_type_font_size_small));
        } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, APP.getResources().getDimension(R.dimen.local_book_type_font_size_large));
        }
    }

    /**
     * Removes a file row, and also its header when that header would be left with no rows under
     * it. With [H1, a, H2, b], removing a (which sits between two headers) gives [H2, b], and
     * removing b (last, after H2) gives [H1, a]. Removing a from [H1, a, c] keeps H1 because c
     * still follows it.
     */
    public void removeByTitle(FileIndexItem fileIndexItem2) {
        if (items == null || items.size() == 0) {
            return;
        }
        // indexOf uses equals, so the first matching entry is the one removed.
        int index = items.indexOf(fileIndexItem2);
        if (index >= 0) {
            if (index == items.size() - 1) {
                if (index - 1 >= 0) {
                    FileIndexItem temp = items.get(index - 1);
                    if (temp.isTitle()) {
                        // The higher index is removed first so that index - 1 still points at the
                        // header afterwards.
                        items.remove(index);
                        items.remove(index - 1);
                    } else {
                        items.remove(index);
                    }
                } else {
                    // The list held only this row.
                    items.remove(index);
                }
            } else {
                if (index - 1 >= 0 && index + 1 <= items.size() - 1) {
                    FileIndexItem temp = items.get(index - 1);
                    FileIndexItem temp1 = items.get(index + 1);
                    if (temp.isTitle() && temp1.isTitle()) {
                        items.remove(index);
                        items.remove(index - 1);
                    } else {
                        items.remove(index);
                    }
                } else {
                    // A row at index 0 with more entries after it has nothing before it to check,
                    // so only the row goes.
                    items.remove(index);
                }
            }
        }
    }

    /**
     * Recounts from zero. Headers are never selected, imported files are skipped outside
     * wifi-send mode, and in wifi-send mode files whose upload status is not 0 or 4 are skipped.
     * With an empty list, no message is sent and no refresh is made.
     */
    public void selectAll() {
        checkedCount = 0;
        if (items != null && items.size() > 0) {
            int count = items.size();
            for (int i = 0; i < count; i++) {
                FileIndexItem mItem = items.get(i);
                if ((!presenter.isWifiSendbook() && mItem.isImport()) || mItem.isTitle()
                        || (presenter.isWifiSendbook() && mItem.mUploadStatus != 0 && mItem.mUploadStatus != 4)) {
                    mItem.mSelect = false;
                } else {
                    mItem.mSelect = true;
                    checkedCount++;
                }
            }

            sendCheckedCountMessage();
            notifyDataSetChanged();
        }
    }

    public void updateSelectedState() {
        // Recounts from the items' mSelect flags, ignoring headers, and reports the result. An
        // empty list sends nothing and does not redraw.
        checkedCount = 0;
        if (items != null && items.size() > 0) {
            int count = items.size();
            for (int i = 0; i < count; i++) {
                FileIndexItem mItem = items.get(i);
                if (mItem.mSelect && !mItem.isTitle()) {
                    checkedCount++;
                }
            }

            sendCheckedCountMessage();
            notifyDataSetChanged();
        }
    }

    public void clearSelectedStateNotify() {
        // Clears every flag, reports a count of 0 and redraws; with an empty list nothing is sent.
        checkedCount = 0;
        if (items != null && items.size() > 0) {
            int count = items.size();
            for (int i = 0; i < count; i++) {
                FileIndexItem mItem = items.get(i);
                if (mItem.mSelect) {
                    mItem.mSelect = false;
                }
            }
            sendCheckedCountMessage();
            notifyDataSetChanged();
        }
    }

    public void clearSelectedState() {
        // Clears the flags and the count like clearSelectedStateNotify, but sends no message and
        // does not redraw, so the checkboxes on screen keep their old state until the next redraw.
        checkedCount = 0;
        if (items != null && items.size() > 0) {
            int count = items.size();
            for (int i = 0; i < count; i++) {
                FileIndexItem mItem = items.get(i);
                if (mItem.mSelect) {
                    mItem.mSelect = false;
                }
            }
        }
    }

    public ArrayList<FileIndexItem> getFileIndexList() {
        // Returns the adapter's own list, so sorting or header removal done through it is exactly
        // what the adapter draws.
        return items;
    }

    public ArrayList<FileIndexItem> getSelectNums() {
        // Collects selected rows whose upload status is 0 or 4, in list order; this filter applies
        // in either mode.
        ArrayList<FileIndexItem> fileIndexItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            FileIndexItem mItem = items.get(i);
            if (mItem.mSelect && (mItem.mUploadStatus == 0
                    || mItem.mUploadStatus == 4)) {
                fileIndexItems.add(items.get(i));
            }
        }
        return fileIndexItems;
    }

    public void removeByFast() {
        if (items != null) {
            // The index advances only when the current row stays, because remove shifts the next
            // row into position i. For example, [H1, a, H2, b] becomes [a, b].
            for (int i = 0; items != null && i < items.size(); ) {
                FileIndexItem item = items.get(i);
                if (item.isTitle()) {
                    items.remove(i);
                    continue;
                } else {
                    i++;
                }
            }
        }
    }

    private void sendCheckedCountMessage() {
        // arg1 carries the current count and arg2 the list type; nothing is sent when no handler
        // was given.
        if (handler != null) {
            Message msg = new Message();
            msg.what = 8160;
            msg.arg1 = checkedCount;
            msg.arg2 = listType;
            handler.sendMessage(msg);
        }
    }

    /**
     * Types 1 and 2 strip the headers, sort, and rebuild the headers by time or by name through
     * FileIndexManager; type 3 sorts without headers. If getSortType(1) already equals the type,
     * the method returns before setSortType and the stored type stays as it was. Any other type
     * skips sorting but is still stored.
     */
    public void changeSortTypeIndex(int type) {
        ArrayList<FileIndexItem> list;
        Comparator<FileIndexItem> comparator;
        switch (type) {
            case 1:
                if (presenter.getSortType(1) == 1) {
                    return;
                } else {
                    // Headers are removed first so old group headers are not sorted in among the
                    // files.
                    removeByFast();
                    list = getFileIndexList();
                    comparator = FileIndexSorter.getFileIndexSorter(1, true);
                    if (list != null && !list.isEmpty() && comparator != null) {
                        Collections.sort(list, comparator);
                        FileIndexManager.getInstance().addTitleByTime(list);
                    }
                    notifyDataSetChanged();
                }

                break;
            case 2:
                if (presenter.getSortType(1) == 2) {
                    return;
                } else {
                    removeByFast();
                    list = getFileIndexList();
                    comparator = FileIndexSorter.getFileIndexSorter(2, true);
                    if (list != null && !list.isEmpty() && comparator != null) {
                        Collections.sort(list, comparator);
                        FileIndexManager.getInstance().addTitleByName(list);
                    }
                    notifyDataSetChanged();
                }

                break;
            case 3:
                if (presenter.getSortType(1) == 3) {
                    return;
                } else {
                    removeByFast();
                    list = getFileIndexList();
                    comparator = FileIndexSorter.getFileIndexSorter(
                            3, true);
                    if (list != null) {
                        Collections.sort(list, comparator);
                    }
                    notifyDataSetChanged();
                }
                break;
        }

        presenter.setSortType(type);
    }

    /**
     * Holder kept in a header row's tag, pairing the title view with the item last bound to it.
     */
    public static class ViewHolderTitle {
        public CheckBox checkbox;
        public TextView tvTitle;
        public FileIndexItem fileIndexItem;

        public ViewHolderTitle() {
        }
    }

    /**
     * Holder kept in a file row's tag so recycled rows reuse the views already looked up;
     * fileIndexItem is the item last bound to the row.
     */
    public static class ViewHolderContent {
        public TextView tvName;
        public TextView tvFilePath;
        public TextView ivFileType;
        public TextView tvFileType;
        public TextView tvFileSize;
        public AppCompatCheckBox checkbox;
        public TextView tvTime;
        public TextView tvImport;
        public View tvInServer;
        public FileIndexItem fileIndexItem;

        public ViewHolderContent() {
        }
    }

}
