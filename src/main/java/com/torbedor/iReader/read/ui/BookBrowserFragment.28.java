package com.torbedor.iReader.read.ui;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.idea.bean.IdeaItem;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.uploadicon.AvatarFrameManager;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter>
		implements JNIChapterPatchLoadCallback, JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {

	private BookBrowserDelegate mDelegate;

	private boolean flagB;

	private boolean flagC;

	private int mState;

	private float mFactor;

	boolean flagA = false;

    class BundleKeys {
        static final String callbackKey = "callback";
        static final String dataKey = "data";
        static final String beforeCloseKey = "before_close";
        static final String locationKey = "location";
    }

	private static class BaseViewHolder {
		public ViewGroup vgRoot;
		public TextView tv_user;
		public AnimateCircleImageView iv_avatar;
		public ImageView iv_permission;
		public TextView tv_up;
		public ImageView iv_up;
		public ImageView iv_vip;
		public TextView tv_level;
		public ImageView iv_author;
		public TextView tv_content;
		public View divide_line;
		public String mFilePath;
		public TextView tv_count_anim;
	}

    /** Reflective access to WindowManager.LayoutParams.buttonBrightness. */
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;
        /**
         * Caches the field after the first successful lookup; a failed lookup leaves it null, so
         * every later call retries the reflection.
         */
        static boolean isButtonBrightnessSupported() {
            if (buttonBrightnessField == null) {
                try {
                    buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams")
                            .getField("buttonBrightness");
                    return true;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                return false;
            }
            return true;
        }

        /**
         * Does nothing until isButtonBrightnessSupported has found the field; reflection errors
         * are only printed.
         */
        static void setButtonBrightness(WindowManager.LayoutParams lp, float value) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(lp, value);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

	public class IdeaAdapter extends BaseAdapter {

		private ArrayList<IdeaItem> ideaList;

		private boolean isNight;

		private IdeaClickListener ideaClickListener = new IdeaClickListener();

        private boolean isFromParagraphClick;

        /**
         * A null list clears the adapter. For any page but 1, when rows already exist, what
         * Util.getDifferent returns for the current rows and a copy of the new list is appended.
         * Otherwise a non-empty list replaces the rows, and an empty one leaves them unchanged.
         */
        public synchronized void setList(ArrayList<IdeaItem> list, int page) {
			if (list != null) {
				if (ideaList != null && ideaList.size() != 0 && page != 1) {
					// Working on clones keeps later changes to the caller's list out of the
					// adapter.
					ideaList.addAll(Util.getDifferent(ideaList, (ArrayList<IdeaItem>) list.clone()));
				} else if (list.size() > 0) {
					ideaList = (ArrayList<IdeaItem>) list.clone();
				}
			} else {
				ideaList = null;
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return ideaList == null ? 0 : ideaList.size();
		}

		/**
		 * Returns the position, not the IdeaItem, so callers must read ideaList themselves.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			BaseViewHolder holder = null;
			// getCount is 0 while ideaList is null, so this is only reached with a list present.
			final IdeaItem poplistItem = ideaList.get(position);
			if (convertView == null) {
				holder = new BaseViewHolder();
				convertView = View.inflate(getActivity(), R.layout.list_item_idea, null);
				bindViews(holder, convertView);
			} else {
				holder = (BaseViewHolder) convertView.getTag();
			}

			// Colors, visibility, margins and layout rules are set for every row because a
			// recycled convertView still carries the previous item's state.
			if (isNight) {
				holder.tv_user.setTextColor(APP.getResources().getColor(R.color.color_dark_text_tertiary));
				holder.tv_content.setTextColor(APP.getResources().getColor(R.color.color_dark_text_secondary));
			} else {
				holder.tv_user.setTextColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
				holder.tv_content.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
			}

			// 是否是私密的想法
			holder.iv_permission.setVisibility(poplistItem.isPrivate() ? View.VISIBLE : View.INVISIBLE);

			// Private ideas, and lists not opened from a paragraph click, hide the like, author,
			// VIP and level views.
			if (poplistItem.isPrivate() || !isFromParagraphClick) {
				holder.iv_up.setVisibility(View.INVISIBLE);
				holder.tv_up.setVisibility(View.INVISIBLE);
				holder.iv_author.setVisibility(View.INVISIBLE);
				holder.iv_vip.setVisibility(View.INVISIBLE);
				holder.tv_level.setVisibility(View.INVISIBLE);
			} else {
				holder.iv_vip.setVisibility(View.VISIBLE);
				holder.tv_level.setVisibility(poplistItem.level > 0 ? View.VISIBLE : View.INVISIBLE);
				RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) holder.iv_vip.getLayoutParams();
				if (poplistItem.is_vip) {
					holder.iv_vip.setImageResource(R.drawable.vip_list);
					// The margin goes back to 0 for non-VIP items so a recycled row does not keep
					// the VIP spacing.
					rl.rightMargin = Util.dipToPixel2(getActivity(), 5);
				} else {
					holder.iv_vip.setImageDrawable(null);
					rl.rightMargin = 0;
				}
				holder.tv_level.setText("LV" + poplistItem.level);
				
				// 有点赞图标
				if (!TextUtils.isEmpty(poplistItem.getCycleId()) && !TextUtils.isEmpty(poplistItem.getTopicId())) {
					holder.iv_up.setVisibility(View.VISIBLE);
					holder.tv_up.setVisibility(View.VISIBLE);
					if (poplistItem.isAuthor) {
						holder.iv_author.setVisibility(View.VISIBLE);
						RelativeLayout.LayoutParams rl1 = (RelativeLayout.LayoutParams) holder.iv_author.getLayoutParams();
						// A value of 0 removes ALIGN_PARENT_RIGHT, which may be left over from the
						// no-like branch on a recycled row, so the author badge sits left of the
						// like icon.
						rl1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
						rl1.addRule(RelativeLayout.LEFT_OF, holder.iv_up.getId());// 相对点赞
					} else {
						holder.iv_author.setVisibility(View.INVISIBLE);
					}
					
					if (poplistItem.liked) {
						holder.iv_up.setImageResource(R.drawable.up_press);
						holder.tv_up.setTextColor(getResources().getColor(R.color.color_common_text_accent));
					} else {
						holder.iv_up.setImageResource(R.drawable.up_default);
						holder.tv_up.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
					}
					
					holder.iv_up.setClickable(true);
					bindLikeButton(holder.iv_up, holder.tv_up, holder.tv_count_anim, poplistItem, position);
					holder.tv_up.setText(Util.getFormatNum(poplistItem.likeNum));
					
					holder.tv_level.setTag(poplistItem);
					holder.iv_vip.setTag(poplistItem);

					holder.tv_level.setOnClickListener(ideaClickListener);
					holder.iv_vip.setOnClickListener(ideaClickListener);
					
				} else {
					holder.iv_up.setVisibility(View.INVISIBLE);
					holder.tv_up.setVisibility(View.INVISIBLE);
					
					if (poplistItem.isAuthor) {
						holder.iv_author.setVisibility(View.VISIBLE);
						RelativeLayout.LayoutParams rl1 = (RelativeLayout.LayoutParams) holder.iv_author.getLayoutParams();
						// LEFT_OF is not cleared here, so a recycled row can keep the rule set in
						// the like branch.
						rl1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					} else {
						holder.iv_author.setVisibility(View.INVISIBLE);
					}
				}
			}

			holder.tv_user.setText(poplistItem.getNickName());
			holder.tv_content.setText(poplistItem.getRemarkFormat() == null ? poplistItem.getRemark() : poplistItem.getRemarkFormat()
					);
			// The divider is hidden only on the last row of a list shorter than 15. With 10 rows,
			// row 9 has no divider; with 15 or more, every row shows one.
			holder.divide_line.setVisibility(position == getCount() - 1 && getCount() < 15 ? View.INVISIBLE : View.VISIBLE);
			bindAvatar(holder, poplistItem);
			holder.tv_user.setTag(poplistItem);
			holder.iv_avatar.setTag(poplistItem);

			holder.tv_user.setOnClickListener(ideaClickListener);
			holder.iv_avatar.setOnClickListener(ideaClickListener);
			// A new listener per bind captures this row's item and position, since recycled views
			// are rebound to other positions.
			holder.vgRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onIdeaItemClick(poplistItem, position);
				}
			});

			return convertView;
		}

		private void bindViews(BaseViewHolder holder, View convertView) {
			holder.vgRoot = (ViewGroup) convertView.findViewById(R.id.layoutRoot);
			holder.tv_user = (TextView) convertView.findViewById(R.id.tv_user);
			holder.iv_avatar = (AnimateCircleImageView) convertView.findViewById(R.id.iv_avatar);
			holder.iv_permission = (ImageView) convertView.findViewById(R.id.iv_permission);
			holder.tv_up = (TextView) convertView.findViewById(R.id.tv_up);
			holder.iv_up = (ImageView) convertView.findViewById(R.id.iv_up);
			holder.iv_vip = (ImageView) convertView.findViewById(R.id.iv_vip);
			holder.tv_level = (TextView) convertView.findViewById(R.id.tv_level);
			holder.iv_author = (ImageView) convertView.findViewById(R.id.iv_author);
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.divide_line = convertView.findViewById(R.id.divide_line);
			holder.tv_count_anim = (TextView) convertView.findViewById(R.id.tv_count_anim);

			// The default avatar drawable is set once, when the row is first created; bindAvatar
			// then replaces it on every bind.
			Bitmap def = VolleyLoader.getInstance().get(getActivity(), R.drawable.idea_default_avatar);
			DrawableCover drawable = new DrawableCover(getActivity(), null, def, null, -1);
			holder.iv_avatar.setImageDrawable(drawable);
			
			convertView.setTag(holder);
		}

		private void bindAvatar(final BaseViewHolder holder, IdeaItem poplistItem) {
			String avatar;
			if (poplistItem.isOrthersIdea()) {
				avatar = poplistItem.getUserIcon();
			} else {
				avatar = Account.getInstance().getUserAvatar();
			}
			
			String s;
			
			if(poplistItem.isOrthersIdea()) {
				
				s = poplistItem.getUserAvatarUrl();
				
			} else {
				
				// For the user's own idea, the frame comes from AvatarFrameManager instead of the
				// item.
				s = AvatarFrameManager.getInstance().getData().mAvatarFramPicUrl;
				
			}

			// mFilePath records which avatar this holder currently wants and is checked when an
			// asynchronous load returns.
			holder.mFilePath = PATH.getUsrHeadPicPath(avatar);
			holder.iv_avatar.setImageResource(R.drawable.idea_default_avatar);
			holder.iv_avatar.setFrame(s);
			if (!StringUtil.isEmptyNull(avatar)) {
				// The user's own avatar is fetched only while the account has a token; other
				// users' avatars are always fetched.
				if (poplistItem.isOrthersIdea() || (!poplistItem.isOrthersIdea() && Account.getInstance().hasToken())) {
					VolleyLoader.getInstance().get(avatar, holder.mFilePath, new ImageListener() {
						
						@Override
						public void onErrorResponse(ErrorVolley error) {
						}

						@Override
						public void onResponse(ImageContainer response, boolean isImmediate) {
							// Drops recycled bitmaps and responses for a path the holder no longer
							// wants, so a row reused for another item does not show a stale
							// avatar.
							if (BitmapUtil.isRecycle(response.mBitmap) || !response.mCacheKey.equals(holder.mFilePath))
								return;
							holder.iv_avatar.setImageBitmap(response.mBitmap);
						}
					});
				}
			}
		}
	}

}
