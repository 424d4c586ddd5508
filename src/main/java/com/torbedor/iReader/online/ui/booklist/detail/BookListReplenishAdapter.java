/*
 * Draws the added-book rows in a book-list detail. getCount caps the list at MAX_SHOWN. Each row
 * shows the name, author, the reader who added it and the like count, and a tap opens that book
 * through BookListHelper.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;

import java.util.ArrayList;

/**
 * 书单详情底部的增补书目：最多列出前三本网友补充的书（书名、作者、补书人、赞数），
 * 点一本打开它的详情页；更多的在补书列表页里看。
 */
public class BookListReplenishAdapter extends BaseBookListAdapter<BeanReplenishBook> {

    /** 书单详情里最多列出的补书数 */
    public static final int MAX_SHOWN = 3;

    public BookListReplenishAdapter(Activity activity, ArrayList list, String bookListId, String bookListName,
            String canAdd) {
        super(activity, list, bookListId);
    }

    @Override
    public int getCount() {
        // For example, 5 items show 3 rows, and 2 items show 2.
        return Math.min(super.getCount(), MAX_SHOWN);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.booklist_replenish_item, null);
        }
        final BeanReplenishBook book = mBookList.get(position);
        ((TextView) convertView.findViewById(R.id.book_name_tv)).setText(book.mBookName);
        ((TextView) convertView.findViewById(R.id.book_author_tv)).setText(book.mAuthor);
        ((TextView) convertView.findViewById(R.id.replenish_nick_tv)).setText(book.mNickName);
        ((TextView) convertView.findViewById(R.id.book_like_number)).setText(book.mLikeNumber);
        // The listener is set again on each bind, so a recycled row opens its current book.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookListHelper.goToBookDetailWeb1(book.mBookId);
            }
        });
        return convertView;
    }
}
