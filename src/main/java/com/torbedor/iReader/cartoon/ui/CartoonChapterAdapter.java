/*
 * Lists a cartoon's chapters, colouring each row and choosing its status icon from whether the
 * chapter is loaded, downloadable or reported by a download entry. getView binds a row and hands
 * it to onRefresh with no download info. Callers holding a row and a DOWNLOAD_INFO can call
 * onRefresh directly to update that one row in place. The reading chapter id, given at
 * construction or through setReadingChapterId, decides which row gets the accent colour.
 */
package com.torbedor.iReader.cartoon.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;

import java.util.ArrayList;
import java.util.List;

public class CartoonChapterAdapter extends BaseAdapter {

	private List<CartoonPaint> paints;
	private Context context;

	private int readingChapterId;

	public CartoonChapterAdapter(Context context, int readingChapterId) {
		super();
		// Starts empty so getCount and getItem work before the first notifyDataSetChanged(List)
		// call, which swaps in the caller's list by reference.
		paints = new ArrayList<CartoonPaint>();
		this.context = context;
		this.readingChapterId = readingChapterId;
	}

	public void setReadingChapterId(int readingChapterId) {
		this.readingChapterId = readingChapterId;
	}

	public void notifyDataSetChanged(List<CartoonPaint> paints) {
		this.paints = paints;
		notifyDataSetChanged();
	}

	public List<CartoonPaint> getPaints() {
		return paints;
	}

	@Override
	public int getCount() {
		return paints.size();
	}

	@Override
	public CartoonPaint getItem(int position) {
		return paints.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CartoonPaint paint = getItem(position);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.cartoon_chapter_item, null);
		}

		// The chapter is stored on the row under tag_key before the row is refreshed.
		convertView.setTag(R.id.tag_key, paint);
		onRefresh(convertView, paint, null);
		return convertView;
	}

	public void onRefresh(View child, CartoonPaint paint, DOWNLOAD_INFO down_info) {
		int status;

		// A true result from initPaintStatus takes priority: the row gets status 4 whatever the
		// download info says.
		boolean loaded = paint.initPaintStatus();
		if (loaded) {
			status = 4;
		} else {
			// With no download entry, status is 2 if the chapter can be downloaded and 0
			// otherwise; with an entry, its downloadStatus is used as is.
			if (down_info == null) {
				if (paint.isCanDownload())
					status = 2;
				else
					status = 0;
			} else {
				status = down_info.downloadStatus;
			}
		}

		ViewGroup v = (ViewGroup) child;
		TextView chapterText = (TextView) v.findViewById(R.id.cartoon_chapter_id_txt);
		ImageView downloadImage = (ImageView) v.findViewById(R.id.cartoon_chapter_id_image);

		// The reading chapter's accent colour wins over status; among the other rows, status 4
		// gets the secondary colour and every other status the tertiary one.
		if (paint.mPaintId == readingChapterId) {
			chapterText.setTextColor(context.getResources().getColor(R.color.color_common_text_accent));
		} else if (status == 4) {
			chapterText.setTextColor(context.getResources().getColor(R.color.color_common_text_secondary));
		} else {
			chapterText.setTextColor(context.getResources().getColor(R.color.color_common_text_tertiary));
		}

		// Status 4 and 0 show the free marker for free chapters and nothing otherwise; any other
		// status, such as 2 or an entry's downloadStatus, shows the downloading icon.
		if (status == 4 || status == 0) {
			if (paint.isFree) {
				downloadImage.setImageResource(R.drawable.chapter_free_onitem);
			} else {
				downloadImage.setImageResource(R.color.transparent);
			}
		} else {
			downloadImage.setImageResource(R.drawable.cartoon_chapter_downloading);
		}

		chapterText.setText(paint.mPaintName);
	}
}
