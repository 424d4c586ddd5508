/*
 * Lets the user pick a cover for one bookshelf book, identified by the "BookPath" intent extra.
 * When the window attaches, the book row is read from DBAdapter and a nine-cell grid is built: a
 * default cover worked out from the book type and downloaded icons, seven covers under /assets,
 * and a custom entry that opens an album picker. Clicking a built-in cell writes the chosen path
 * into the book's mCoverPath and saves the row. The shared coverPath field decides which cell is
 * drawn selected; it is refreshed after the picker returns and by UpdateCoverReceiver broadcasts.
 * The receiver is registered in onCreate and unregistered in finish.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorLogger;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.bookshelf.receiver.UpdateCoverReceiver;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.SelectedView;

import java.util.ArrayList;

public class ActivityUpdateCover extends ActivityBase implements UpdateCoverReceiver.OnUpdateCoverListener {
	private CoverAdapter coverAdapter;
	private GridView coverGrid;
	private LayoutInflater inflater;
	/**
	 * Path of the cover shown as selected; bindHolder compares it with each CoverItem, so setting
	 * it and calling notifyDataSetChanged moves the highlight.
	 */
	private String coverPath;
	private String bookPath;
	/**
	 * Drawn over covers and appended to saved cover file names; after loadCovers it holds the
	 * StringUtil.getBookNameNoQuotation form.
	 */
	private String bookName;

	private UpdateCoverReceiver updateReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			// Key for every DBAdapter lookup in this screen; if the extra is absent it stays null
			// and no receiver is registered.
			bookPath = intent.getStringExtra("BookPath");
		}

		inflater = LayoutInflater.from(getApplicationContext());

		setContentView(R.layout.book_cover_update);

		coverGrid = (GridView) findViewById(R.id.skin_grid_id);

		// The receiver can fire before loadCovers has built the adapter, which is why onSuccess
		// checks coverAdapter for null.
		registerCoverReceiver();
	}

	/**
	 * Does nothing when the book is not found, which leaves the grid with no adapter and no cells.
	 */
	private void loadCovers() {
		BookItem item = DBAdapter.getInstance().queryBook(bookPath);
		if (item != null) {
			String recommedcoverPath = item.mCoverPath;
			String defaultCoverPath = "";
			// Type 12 gets an empty default path and skips the existence fallback below. Type 26
			// and every type from 27 up use the downloaded icon for mPicUrl; other types use the
			// local book cover, e.g. type 30 takes the mPicUrl icon.
			if (item.mType == 12)
			{
				defaultCoverPath = "";
			} else {
				if (item.mType == 26)
				{
					defaultCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(item.mPicUrl);
				} else if (item.mType >= 27) {
					defaultCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(item.mPicUrl);
				} else {
					defaultCoverPath = PATH.getBookCoverPath(bookPath);
				}
				// 如果不存在更换缩略图
				if(!FILE.isExist(defaultCoverPath)){
					// If the chosen file is missing, the icon path is rebuilt from the URL
					// ShelfSyncManager gives for this type and book id.
					String coverUrl =ShelfSyncManager.getBookImageUrl(item.mType, item.mBookID);
					defaultCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(coverUrl);
				}
			}

			// A stored mCoverPath wins; the default is used only when it is null, so an empty
			// string is kept as is.
			coverPath = item.mCoverPath;
			if (coverPath == null) {
				coverPath = defaultCoverPath;
			}

			bookName = item == null ? "" : item.mName;
			// Each CoverItem derives its selectionKey from its display name, so renaming an entry
			// changes where its saved images go and stops older saved paths from matching it.
			CoverItem defaultCover = new CoverItem(CoverItem.COVER_DEFAULT, defaultCoverPath, "默认封面", 0x00000000);
			CoverItem recommendCover1 = new CoverItem(CoverItem.COVER_RECOMMED, "/assets/cover1.png", "悠远", 0xA6222222);
			CoverItem recommendCover2 = new CoverItem(CoverItem.COVER_RECOMMED, "/assets/cover2.png", "写意", 0xA6222222);
			CoverItem recommendCover3 = new CoverItem(CoverItem.COVER_RECOMMED, "/assets/cover3.png", "微尘", 0xA6FFFFFF);
			CoverItem recommendCover4 = new CoverItem(CoverItem.COVER_RECOMMED, "/assets/cover4.png", "浓墨", 0xA6222222);
			CoverItem recommendCover5 = new CoverItem(CoverItem.COVER_RECOMMED, "/assets/cover5.png", "余白", 0xA6222222);
			CoverItem recommendCover6 = new CoverItem(CoverItem.COVER_RECOMMED, "/assets/cover6.png", "雅致", 0xA6222222);
			CoverItem recommendCover7 = new CoverItem(CoverItem.COVER_RECOMMED, "/assets/cover7.png", "清新", 0xA6222222);
			CoverItem customCover = new CoverItem(CoverItem.COVER_MORE, "coustom", "自定义", 0xA6222222);

			// Default first and custom last; bindHolder and onCoverClick branch on each item's
			// type, not on its position.
			CoverItem[] covers = new CoverItem[] { defaultCover, recommendCover1, recommendCover2, recommendCover3,
					recommendCover4, recommendCover5, recommendCover6,recommendCover7, customCover };

			coverAdapter = new CoverAdapter(covers);

			coverGrid.setAdapter(coverAdapter);

			// This cleaned name is the one later used in the cover file paths built by
			// onCoverClick.
			bookName = StringUtil.getBookNameNoQuotation(bookName);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The grid gets its adapter and listener here, after onCreate has set coverGrid.
		loadCovers();
		coverGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked view's tag is the CoverViewHolder set in getView, which is how the
				// click finds its CoverItem.
				onCoverClick(view);
			}
		});
	}

	@Override
	public void assembleToolbar() {
		mToolbar.setTitle(R.string.book_cover_update);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Re-reads the book after a started activity returns; a null or empty mCoverPath becomes
		// "", so matchesPath is not handed null from here.
		BookItem item = DBAdapter.getInstance().queryBook(bookPath);
		if (item != null) {
			coverPath = StringUtil.isEmptyNull(item.mCoverPath) ? "" : item.mCoverPath;

			if (coverAdapter != null) {
				coverAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The custom entry opens the picker and leaves saving the path to it. Every other entry writes
	 * item.mCoverPath, saves the row and redraws the grid.
	 */
	private void onCoverClick(View view) {
		BookItem item = DBAdapter.getInstance().queryBook(bookPath);
		if (item != null) {
			CoverViewHolder holder = (CoverViewHolder) view.getTag();
			if (holder.item.type == CoverItem.COVER_MORE) {
				BehaviorLogger.clickChangeCoverEvent("custom", "");
				Bundle bundle = new Bundle();
				ArrayList<String> list = new ArrayList<String>();
				bundle.putStringArrayList("insert_result", list);
				bundle.putInt("key_from_type", 1);
				bundle.putInt("key_max_num", 1);
				// Custom images live in getCoverDir()+selectionKey. The millisecond timestamp
				// gives each pick a distinct file name, and the path still contains the key, so
				// matchesPath selects the custom cell.
				FILE.delAndCreateNew(PATH.getCoverDir() + holder.item.selectionKey);
				coverPath = PATH.getCoverDir() + holder.item.selectionKey + "/" + System.currentTimeMillis() + bookName;
				bundle.putString("key_cover_path", coverPath);
				// Extras passed: an empty result list, from-type 1, at most one image, and the
				// target path; onActivityResult does not check request code 0.
				PluginRely.startActivityOrFragmentForResult(this, "plugin://pluginwebdiff_bookstore3/AlbumFragment", bundle, 0, false);
				Util.overridePendingTransition(this, R.anim.pop_in_bottom, R.anim.slide_out_bottom);
			} else {
				// Set before saving, so the tapped cell is highlighted when the grid redraws.
				coverPath = holder.item.coverPath;

				if (holder.item.type == CoverItem.COVER_DEFAULT) {
					// Same rule as loadCovers, except that only type 27 itself, rather than every
					// type from 27 up, takes the mPicUrl icon; other types use the local book
					// cover path.
					if (item.mType == 26)
					{
						item.mCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(item.mPicUrl);
					} else if (item.mType == 27) {
						item.mCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(item.mPicUrl);
					} else {
						item.mCoverPath = PATH.getBookCoverPath(bookPath);
					}
					// 如果不存在更换缩略图
					if (!FILE.isExist(item.mCoverPath)) {
						String coverUrl = ShelfSyncManager.getBookImageUrl(item.mType, item.mBookID);
						item.mCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(coverUrl);
					}
				} else {
					// Recommended covers are saved per book as a rendered image at
					// getCoverDir()+selectionKey+bookName, with no separator between key and name.
					String recommAddress = PATH.getCoverDir() + holder.item.selectionKey+ bookName;
					// Rendered only once per book: an existing file is reused. A new bitmap is
					// also added to VolleyLoader's cache under the file path as its key.
					if (!FILE.isExist(recommAddress)) {
						Bitmap bitmap = holder.coverView.getDrawBitmap();
						BitmapUtil.compress(bitmap, recommAddress);
						VolleyLoader.getInstance().addCache(recommAddress, bitmap);
					}
					if (item != null) {
						item.mCoverPath = recommAddress;
					}
				}

				if (item != null) {
					BehaviorLogger.clickChangeCoverEvent("cover", item.mCoverPath);
				}
				// Saves whichever mCoverPath was chosen; the redraw then highlights the cell whose
				// key or path matches coverPath.
				DBAdapter.getInstance().updateBook(item);
				coverAdapter.notifyDataSetChanged();
			}
		}

	}

	@Override
	public void finish() {
		super.finish();

		Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);

		// Unregistered only in finish, so the receiver stays registered while the activity is
		// paused.
		unregisterCoverReceiver();
	}

	private class CoverViewHolder {
		private TextView nameView;
		private SelectedView coverView;
		private CoverItem item;
	}

	/**
	 * Adapter over the fixed CoverItem array built in loadCovers.
	 */
	private class CoverAdapter extends BaseAdapter {
		private CoverItem[] covers;

		private CoverAdapter(CoverItem[] items) {
			covers = items;
		}

		@Override
		public int getCount() {
			return covers == null ? 0 : covers.length;
		}

		@Override
		public Object getItem(int position) {
			return covers == null ? null : covers[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		@SuppressLint("InflateParams") public View getView(int position, View convertView, ViewGroup parent) {

			CoverViewHolder holder;

			// Views are reused: a new row is inflated only when none is recycled, otherwise its
			// holder comes back from the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.book_cover_item, null);

				holder = new CoverViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.Cover_name);

				holder.coverView = (SelectedView) convertView.findViewById(R.id.Cover_item_image);
			} else {
				holder = (CoverViewHolder) convertView.getTag();
			}

			// The tag is set on every call, and onCoverClick reads it back to find the clicked
			// item.
			convertView.setTag(holder);

			holder.item = (CoverItem) getItem(position);
			bindHolder(holder);

			return convertView;
		}

		private void bindHolder(CoverViewHolder holder) {
			holder.nameView.setText(holder.item.showName);
			Bitmap bmp = null;
			// The placeholder's size is used to request the default cover, so both draw at the
			// same dimensions.
			Bitmap defaultBmp = VolleyLoader.getInstance().get(getApplicationContext(), R.drawable.cover_default_new);
			holder.coverView.enableDrawDefaultBG();
			switch (holder.item.type) {
			case CoverItem.COVER_DEFAULT:// 默认
				String name = "";
				bmp = VolleyLoader.getInstance().get(getApplicationContext(), holder.item.coverPath,
						defaultBmp.getWidth(), defaultBmp.getHeight());
				// When BitmapUtil.isRecycle reports the loaded bitmap unusable, the book name is
				// drawn on the cell; a real cover gets no text.
				if (BitmapUtil.isRecycle(bmp)) {
					name = bookName;
				}
				holder.coverView.setFont(name, holder.item.fontColor);
				break;
			case CoverItem.COVER_RECOMMED:// 推荐封面
				// Asset covers load at the shelf image size and always carry the book name in the
				// item's font colour.
				bmp = VolleyLoader.getInstance().get(getApplicationContext(), holder.item.coverPath,
						BookImageView.mImageViewWidth,
						BookImageView.BKSH_IMAGE_VIEW_HEIGHT);
				 holder.coverView.setFont(bookName, holder.item.fontColor);
				break;
			case CoverItem.COVER_MORE:// 更多
				bmp = VolleyLoader.getInstance().get(getApplicationContext(), R.drawable.load_more);
				holder.coverView.setFont("", holder.item.fontColor);
				// The custom cell shows the load_more drawable with no text and no default
				// background.
				holder.coverView.disableDrawDefaultBG();
				break;
			}
			// matchesPath calls contains on coverPath, so coverPath must be non-null here.
			if (holder.item.matchesPath(coverPath)) {
				holder.coverView.changeSelectedStatus(true);
			} else {
				holder.coverView.changeSelectedStatus(false);
			}
			holder.coverView.setSrcBitmap(bmp);

		}
	}

	/**
	 * One selectable cover: its type, image path, label, text colour, and a key that also names
	 * the folder or file prefix of images saved for it.
	 */
	private class CoverItem {
		public static final int COVER_DEFAULT = 0;
		public static final int COVER_RECOMMED = 1;
		public static final int COVER_MORE = 2;
		private final String tag = "1";
		private int type = COVER_DEFAULT;
		private String coverPath;
		private String selectionKey;
		private String showName;
		private int fontColor;

		public CoverItem(int type, String path, String showName, int color) {
			this.type = type;
			coverPath = path;
			this.showName = showName;
			fontColor = color;
			// The key is the decimal hashCode of showName+"1", or "1" when showName is null; every
			// entry built here has a name.
			selectionKey = showName == null ? tag : String.valueOf((showName + tag).hashCode());
		}

		/**
		 * Saved custom and recommended paths embed the key, so containment matches them; default
		 * and asset entries match by exact path.
		 */
		private boolean matchesPath(String path) {
			return path.contains(selectionKey) || path.equals(coverPath);
		}
	}

	@Override
	public void onSuccess(String path) {
		coverPath = path;
		if (coverAdapter != null) {
			coverAdapter.notifyDataSetChanged();
		}
	}

	private void registerCoverReceiver() {
		try {
			// No receiver without a book path; any exception while registering is dropped so the
			// screen still opens.
			if (!TextUtils.isEmpty(bookPath)) {
				updateReceiver = new UpdateCoverReceiver(this, bookPath);
				updateReceiver.setOnUpdateCoverListener(this);
				IntentFilter filter = new IntentFilter("action_bookshelf_update_cover");
				registerReceiver(updateReceiver, filter);
			}
		} catch (Exception e) {
			// ignore
		}
	}

	private void unregisterCoverReceiver() {
		try {
			// Clearing the field after unregistering makes a second finish call skip
			// unregisterReceiver.
			if (updateReceiver != null) {
				unregisterReceiver(updateReceiver);
				updateReceiver = null;
			}
		} catch (Exception e) {
			// ignore
		}
	}
}
