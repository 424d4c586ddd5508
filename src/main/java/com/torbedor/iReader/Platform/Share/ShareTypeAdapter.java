/*
 * Supplies one tile per ShareType to an AdapterView, building each tile in code as a vertical
 * LinearLayout with a square icon above a single-line label. getView creates the views only when
 * no recycled view is passed in, keeps them in a ViewHolder stored as the view's tag, and always
 * hands off to bindHolder to fill them. bindHolder first shows a bundled drawable chosen by the
 * item's type string. When the item has an icon URL, it then starts an asynchronous load that
 * replaces the drawable, but only if the view has not been rebound meanwhile. A null list behaves
 * as an empty one.
 */
package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

import java.util.List;

public class ShareTypeAdapter extends BaseAdapter {
	private Context mContext;
	private List<ShareType> shareTypes;

	public ShareTypeAdapter(List<ShareType> shareTypes, Context context) {
		this.shareTypes = shareTypes;
		// The application context is kept, so the adapter does not hold the caller's Activity or
		// other short-lived context; every view below is created with it.
		mContext = context.getApplicationContext();
	}

	@Override
	public int getCount() {
		return shareTypes == null ? 0 : shareTypes.size();
	}

	@Override
	public Object getItem(int position) {
		// AdapterView only asks for positions below getCount, so List.get stays in range; a null
		// list yields a null item, which bindHolder ignores.
		return shareTypes == null ? null : shareTypes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids shift whenever the list contents change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ShareType item = (ShareType) getItem(position);
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			// Util.dipToPixel(mContext, 50) is used both for the icon's width and height and for
			// the label's width, so the text column is exactly as wide as the icon.
			final int WH = Util.dipToPixel(mContext, 50);
			// image
			LinearLayout ll = new LinearLayout(mContext);
			ll.setOrientation(LinearLayout.VERTICAL);
			// The anonymous ImageView tints itself with item_share_pressed while pressed and
			// clears the filter on release. SRC_ATOP colours only the image's non-transparent
			// pixels, so the touch feedback follows the icon's shape.
			ImageView iv = new ImageView(mContext) {
				@Override
				public void setPressed(boolean pressed) {
					super.setPressed(pressed);
					if (pressed) {
						setColorFilter(getResources().getColor(R.color.item_share_pressed), PorterDuff.Mode.SRC_ATOP);
					} else {
						setColorFilter(null);
					}
				}
			};
			ll.addView(iv, new LinearLayout.LayoutParams(WH, WH));
			((LinearLayout.LayoutParams) iv.getLayoutParams()).bottomMargin = Util.dipToPixel(mContext, 10);
			// text
			TextView tv = new TextView(mContext);
			tv.setAlpha(0.65F);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);
			tv.setTextColor(mContext.getResources().getColor(R.color.item_h1_text_color));
			tv.setIncludeFontPadding(false);
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			// Because the label is a single line with a width fixed to the icon's, a long name is
			// cut off instead of widening the tile.
			tv.setSingleLine();
			ll.addView(tv, new LinearLayout.LayoutParams(WH, LinearLayout.LayoutParams.WRAP_CONTENT));
			ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			((LinearLayout.LayoutParams) ll.getLayoutParams()).rightMargin = Util.dipToPixel2(mContext, 15);
			holder.icon = iv;
			holder.label = tv;
			convertView = ll;
		} else {
			// A recycled view already carries the ViewHolder that setTag stored below on its first
			// pass.
			holder = (ViewHolder) convertView.getTag();
		}
		// Binding runs for both new and recycled views, so bindHolder must set every field; for a
		// null item it changes nothing and the view keeps its earlier content.
		bindHolder(holder, item);
		convertView.setTag(holder);
		return convertView;
	}

	private void bindHolder(final ViewHolder holder, ShareType item) {
		if (item != null) {
			// The bundled drawable is set first so something shows at once. For an unknown type
			// getIcon returns null, which clears the icon until a remote one arrives.
			holder.icon.setImageDrawable(getIcon(item));
			if (!StringUtil.isEmptyNull(item.mIconUrl)) {
				// The cache path is the cache dir plus the MD5 of the URL, so one URL always maps
				// to one file. Storing the path as the view's tag records which request this view
				// is currently waiting for.
				String path = PATH.getCacheDir() + MD5.getMD5(item.mIconUrl);
				holder.icon.setTag(R.id.bitmap_str_key, path);
				VolleyLoader.getInstance().get(item.mIconUrl, path, new ImageListener() {
					@Override
					public void onErrorResponse(ErrorVolley error) {

					}

					@Override
					public void onResponse(ImageContainer response, boolean isImmediate) {
						// The bitmap is applied only if the response's cache key still equals the
						// path tagged on this ImageView. A view rebound to another item carries a
						// different tag, so a late response for the old item is dropped; recycled
						// bitmaps are skipped too.
						if (!BitmapUtil.isRecycle(response.mBitmap) && response.mCacheKey.equals(holder.icon.getTag(R.id.bitmap_str_key))) {
							holder.icon.setImageBitmap(response.mBitmap);
						}
					}
				});
			}
			holder.label.setText(item.mName);
		}
	}

	class ViewHolder {
		ImageView icon;
		TextView label;
	}

	/**
	 * The item's mType is mapped to one of six bundled icons. The result is null for a null item,
	 * a null context or an unmatched type, and a null mType throws from the string switch.
	 */
	private Drawable getIcon(ShareType item) {
		if (item == null || mContext == null)
			return null;
		Drawable ret = null;
		String id = item.mType;
		switch (id) {
		case "weixin":
			ret = mContext.getResources().getDrawable(R.drawable.share_icon_wx);
			break;
		case "weixin_friend":
			ret = mContext.getResources().getDrawable(R.drawable.share_icon_wxf);
			break;
		case "qq":
			ret = mContext.getResources().getDrawable(R.drawable.share_icon_qq);
			break;
		case "qq_zone":
			ret = mContext.getResources().getDrawable(R.drawable.share_icon_qqzone);
			break;
		case "sina":
			ret = mContext.getResources().getDrawable(R.drawable.share_icon_sina);
			break;
		case "other":
			ret = mContext.getResources().getDrawable(R.drawable.share_icon_other);
			break;
		}
		return ret;
	}
}
