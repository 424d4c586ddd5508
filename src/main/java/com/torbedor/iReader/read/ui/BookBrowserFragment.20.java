package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import color.ColorUtil;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.IdeaViewUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.IdeaListView;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowIdea;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<com.torbedor.iReader.ui.presenter.BookBrowserPresenter>
        implements JNIChapterPatchLoadCallback, JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver,
        BookBrowserCallback {
    private PageSwitcher pageSwitcher;
    private AbsWindow bottomWindow;
    private boolean bottomAdjustEnabled;
    private com.torbedor.iReader.idea.IdeaManager ideaManager;
    private boolean isPaused;
    public com.torbedor.iReader.read.Book.AbstractBook mBook;
    public BookView mBookView;
    public LayoutCore mCore;
    private boolean hasReported = false;
    private int mFontSizeLevel = 1;
    boolean mFlag = false;

    private static class NumLoadedListener implements com.torbedor.iReader.idea.IdeaManager.OnNumLoadedListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public NumLoadedListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onNumLoaded(boolean isPercent, ArrayList<Integer> chapterIds) {
            // The listener holds the fragment only weakly, so a pending idea count load cannot
            // keep a closed reader alive. It reapplies the layout config and refreshes only when
            // the loaded chapters include the chapter now shown.
            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().mCore != null
                    && chapterIds.contains(fragmentRef.get().currentChapterId)) {
                fragmentRef.get().mCore.applyConfigChange();
                fragmentRef.get().scheduleRefresh();
            }
        }
    }

    class BundleKeys {
        static final String callbackKey = "callback";
        static final String dataKey = "data";
        static final String beforeCloseKey = "before_close";
        static final String locationKey = "location";

        BundleKeys() {
        }
    }

    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        ButtonBrightnessHelper() {
        }

        static boolean isButtonBrightnessSupported() {
            // The reflected field is cached statically. A failed lookup leaves it null, so every
            // later call retries the reflection and returns false again.
            if (buttonBrightnessField == null) {
                try {
                    buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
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

        static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float value) {
            // This does nothing until isButtonBrightnessSupported has resolved the field, so call
            // that first.
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(layoutParams, value);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class KeyEventListener implements View.OnKeyListener {
        KeyEventListener() {
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // While a window is shown, volume keys return false and are not consumed, so they
            // reach the next handler. All other keys, and all keys when no window is shown, go to
            // the core, whose result decides consumption.
            if (mControl.hasShowWindow()) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        return false;
                    default:
                        break;
                }
            }
            int code = Util.getJNIKeyEventCode(event);
            int action = Util.getJNIKeyEventAction(event);
            return mCore.onKey(code, action);
        }
    }

    private final void showIdeaDialog(Rect actionRect, boolean isFromParagraphClick, int actionId, int chapterId, int markType) {
        mFontSizeLevel = 1;
        int num = 0;
        ArrayList<com.torbedor.iReader.idea.bean.IdeaItem> poplistItems = null;
        if (isFromParagraphClick) {
            if (markType == 1) {
                BookHighLight highLight = com.torbedor.iReader.DB.DBAdapter.getInstance().queryHighLightByKeyID(actionId);
                // A highlight that is not found maps to group id -1 for both the count and the
                // list query.
                double d1 = highLight == null ? -1 : highLight.getGroupId();
                num = ideaManager.getParagraphIdeaNum(chapterId, d1, (highLight));
                poplistItems = ideaManager.getParagraphIdeaList(chapterId, d1, (highLight));
            } else if (markType == -3 && !ideaManager.isExistsParagraphIdea(chapterId, actionId)) {
                num = ideaManager.getParagraphIdeaNum(chapterId, actionId, (null));
                poplistItems = ideaManager.getParagraphIdeaList(chapterId, actionId, (null));
            }
        } else {
            if (ideaManager != null) {
                // The core's chapter indexes are shifted by one before querying ideas, so index 0
                // is queried as chapter id 1.
                int minChapID = mCore.getPageMinChapterIndex() + 1;
                int maxChapID = mCore.getPageMaxChapterIndex() + 1;
                float minPercent = mCore.getPageMinPercentInChapter();
                float maxPercent = mCore.getPageMaxPercentInChapter();
                // When the page spans two chapters, only the first chapter is queried, from its
                // start percent to its end (1.0).
                if (maxChapID != minChapID) {
                    maxPercent = 1F;
                }

                // With the bottom info bar off and a book that is not a fine book, num is forced
                // to 0, so nothing is shown. The list is still fetched.
                if (!com.torbedor.iReader.read.Config.ConfigMgr.getInstance().getReadConfig().mEnableShowBottomInfobar
                        && !mBook.isFineBook()) {
                    num = 0;
                } else {
                    num = ideaManager.getPercentIdeaNum(minChapID, minPercent, maxPercent);
                }
                poplistItems = ideaManager.getPercentIdeaList(minChapID, minPercent, maxPercent);
            }
        }

        // Everything below runs only for a nonzero count. It builds the popup, opens it and starts
        // loading.
        if (num != 0) {
            final int poplistItemSize = poplistItems == null ? 0 : poplistItems.size();
            float pivotY = 1;
            final int screenH = mBookView.getMeasuredHeight();

            final int marginLR = getResources().getDimensionPixelSize(R.dimen.padding_margin_15)
                    + com.torbedor.iReader.tools.ScreenUtil.getPaddingArray()[0];
            final int marginTB = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
            final int layoutW = mBookView.getMeasuredWidth() - marginLR * 2;

            int finalW = layoutW;
            final int defaultOpenHeight = Util.dipToPixel(getActivity(), 54);
            final int bottomClickHeight = Util.dipToPixel(getActivity(), 50);
            final int avatarIconHeight = Util.dipToPixel(getActivity(), 24);

            int mArrowWidth;
            int layoutH;
            final int devideViewHeight = 0;

            boolean isNight = com.torbedor.iReader.read.Config.ConfigMgr.getInstance().getGeneralConfig().mEnableNight;

            final IdeaListView mListView = new IdeaListView(getActivity());
            final View footView = View.inflate(getActivity(), R.layout.dialog_idea_list_view_foot_layout, null);

            mListView.setId(R.id.idea_dialog_listView);
            mListView.setDividerHeight(0);
            mListView.setCacheColorHint(Color.TRANSPARENT);
            mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
            mListView.setVerticalScrollBarEnabled(false);

            mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);

            mListView.addFooterView(footView);

            final IdeaAdapter mIdeaAdapter = new IdeaAdapter(poplistItems, isNight, isFromParagraphClick);
            mListView.setAdapter(mIdeaAdapter);

            // The footer starts in its loading state only when there are items already. An empty
            // list uses the centre tip text for that instead.
            if (poplistItemSize > 0) {
                showFootLoading(mListView, footView);
            }
            final Bitmap mTriangleBitmapUp = VolleyLoader.getInstance().get(getActivity(),
                    R.drawable.idea_triangle_on);
            Bitmap mTriangleBitmapDown = VolleyLoader.getInstance().get(getActivity(),
                    R.drawable.idea_triangle_down);

            // The shade is 10/23 of the up triangle's height, and triangleTempH is 3/23 of it. For
            // a 46 px triangle these are 20 px and 6 px.
            final int shadeHeight = (int) (mTriangleBitmapUp.getHeight() * 10.f / 23);
            final StringBuilder uuids = new StringBuilder();
            com.torbedor.iReader.idea.bean.IdeaItem item;
            // The user's own private ideas are subtracted from num. The unique ids of own public
            // ideas are joined with commas, for example "a,b" after the trailing comma is dropped.
            // Other users' ideas change neither.
            for (int i = 0; i < poplistItemSize; i++) {
                item = poplistItems.get(i);
                if (!item.isOrthersIdea()) {
                    if (item.isPrivate()) {
                        num--;
                    } else {
                        uuids.append(item.getUnique());
                        uuids.append(",");
                    }
                }
            }
            if (uuids.length() > 0)
                uuids.deleteCharAt(uuids.length() - 1);
            boolean isShowUpdateAnim = poplistItemSize > 0;
            final int listViewHeight;
            // An empty list gets a fixed 54 dp body. Otherwise the height comes from IdeaViewUtil
            // with a limit argument of 3 at the popup width.
            if (!isShowUpdateAnim) {
                listViewHeight = defaultOpenHeight;
            } else {
                listViewHeight = IdeaViewUtil.getIdeaLimitListViewHeight(mListView, mIdeaAdapter, 3,
                        layoutW);
            }
            final boolean isAboveDirection;
            finalW = layoutW;
            mArrowWidth = mTriangleBitmapDown.getWidth();
            final int triangleTempH = (int) (mTriangleBitmapUp.getHeight() * 3.f / 23);
            // This first estimate uses the down triangle. The branch below recomputes it with the
            // up triangle plus shade height.
            layoutH = listViewHeight + marginTB + mTriangleBitmapDown.getHeight() + triangleTempH + bottomClickHeight;
            final TextView centerTipText = new TextView(getActivity());
            centerTipText.setGravity(Gravity.CENTER);
            centerTipText.setTextSize(13.5f);
            centerTipText
                    .setTextColor(isNight ? APP.getResources().getColor(R.color.color_dark_text_primary)
                            : APP.getResources().getColor(R.color.color_common_text_primary));

            int finalH;
            int mTopMargin;
            final RelativeLayout rootView = new RelativeLayout(getActivity());
            RelativeLayout bgContentView = new RelativeLayout(getActivity());
            bgContentView.setId(R.id.idea_dialog_bg_context_view);
            ImageView arrow = new ImageView(getActivity());
            arrow.setId(R.id.idea_dialog_arrow_icon);

            // Bottom bar of the popup: a divider line and the "write an idea" entry
            RelativeLayout bottomClickLayout = new RelativeLayout(getActivity());
            View divideLine = new View(getActivity());
            divideLine.setBackgroundColor(getResources().getColor(R.color.color_common_text_tertiary));
            RelativeLayout.LayoutParams divideLineRl = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);
            bottomClickLayout.addView(divideLine, divideLineRl);

            TextView mClickWriteTextView = new TextView(getActivity());
            mClickWriteTextView.setTextSize(14f);
            mClickWriteTextView.setSingleLine();
            mClickWriteTextView.setGravity(Gravity.CENTER_VERTICAL);
            final String bottomTipText = getResources().getString(R.string.idea_list_bottom_tip);
            mClickWriteTextView.setText(bottomTipText);
            mClickWriteTextView
                    .setTextColor(isNight ? APP.getResources().getColor(R.color.bookshelf_idea_night_click_color)
                            : APP.getResources().getColor(R.color.color_common_text_tertiary));
            RelativeLayout.LayoutParams clickWriteRl = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, bottomClickHeight);
            clickWriteRl.addRule(RelativeLayout.CENTER_VERTICAL);
            clickWriteRl.leftMargin = Util.dipToPixel(getActivity(), 12);
            clickWriteRl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            int drawableSize = Util.dipToPixel(getContext(), 20);
            Drawable writeIconDrawable = getResources().getDrawable(R.drawable.icon_idea_bottom_write);
            writeIconDrawable.setBounds(0, 0, drawableSize, drawableSize);
            mClickWriteTextView.setCompoundDrawablePadding(Util.dipToPixel(getContext(), 5));
            mClickWriteTextView.setCompoundDrawables(writeIconDrawable, null, null, null);
            bottomClickLayout.addView(mClickWriteTextView, clickWriteRl);
            final ArrayList<com.torbedor.iReader.idea.bean.IdeaItem> writeItems = poplistItems;
            mClickWriteTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showIdeaWriteDialog(writeItems, isFromParagraphClick, bottomTipText, actionId, markType);
                }
            });

            // Paragraph popups with ideas also get an "all ideas" entry on the right
            if (num > 0 && isFromParagraphClick) {
                LinearLayout allIdeaLayout = new LinearLayout(getActivity());
                allIdeaLayout.setPadding(Util.dipToPixel2(getActivity(), 15), 0, Util.dipToPixel2(getActivity(), 15), 0);
                allIdeaLayout.setId(R.id.idea_dialog_bottom_all_idea);
                allIdeaLayout.setGravity(Gravity.CENTER);
                ImageView mAllIdeaIcon = new ImageView(getActivity());
                mAllIdeaIcon.setImageResource(R.drawable.icon_for_all_idea);
                mAllIdeaIcon.setPadding(0, Util.dipToPixel2(getActivity(), 1), 0, 0);
                allIdeaLayout.addView(mAllIdeaIcon);
                TextView mAllIdeaTextView = new TextView(getActivity());
                mAllIdeaTextView.setTextSize(14f);
                mAllIdeaTextView.setSingleLine();
                mAllIdeaTextView.setGravity(Gravity.CENTER_VERTICAL);
                mAllIdeaTextView.setPadding(Util.dipToPixel(getActivity(), 6), 0, 0, 0);
                mAllIdeaTextView.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
                // Up to 15 ideas shows a fixed label. Above that, the label carries the formatted
                // count.
                if (num <= 15) {
                    mAllIdeaTextView.setText(getResources().getString(R.string.idea_list_bottom_all_text));
                } else {
                    mAllIdeaTextView.setText(String.format(getResources().getString(R.string.idea_list_bottom_text),
                            Util.getFormatNum(num)));
                }
                allIdeaLayout.addView(mAllIdeaTextView);
                RelativeLayout.LayoutParams allIdeaRl = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, bottomClickHeight);
                allIdeaRl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                bottomClickLayout.addView(allIdeaLayout, allIdeaRl);
                final ArrayList<com.torbedor.iReader.idea.bean.IdeaItem> allIdeaItems = poplistItems;
                allIdeaLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Util.inQuickClick suppresses rapid repeat taps.
                        if (!Util.inQuickClick()) {
                            String value = "";
                            if (isFromParagraphClick) {
                                if (markType == 1) {
                                    BookHighLight highLight = DBAdapter.getInstance().queryHighLightByKeyID(actionId);
                                    if (highLight != null) {
                                        // BigDecimal prints the double group id without exponent
                                        // notation. For example, 1.0E10 becomes 10000000000.
                                        value = String.valueOf(new BigDecimal(highLight.getGroupId()));
                                    } else if (allIdeaItems != null && allIdeaItems.size() > 0) {
                                        value = String.valueOf(new BigDecimal(allIdeaItems.get(0).getGroupId()));
                                    }
                                } else if (markType == -3) {
                                    value = String.valueOf(new BigDecimal(actionId));
                                }
                            }
                            // With no value, no page is opened, but the popup is still dismissed
                            // and the click is still recorded.
                            if (!TextUtils.isEmpty(value)) {
                                Intent intent = new Intent(getActivity(), ActivityOnline.class);
                                intent.putExtra("url", URL.appendURLParam(String.format(URL.URL_IDEA_NOTE_LIST,
                                        mBook.getBookItem().mBookID, chapterId, value)));
                                // The note list is opened with request code 4099.
                                startActivityForResult(intent, 4099);
                                Util.overridePendingTransition(getActivity(), R.anim.push_left_in,
                                        R.anim.push_left_out);
                            }
                            mControl.dissmiss(900000002);
                            ArrayMap<String, String> map = new ArrayMap<String, String>();
                            map.put("page_type", "reading");
                            map.put("page_name", "书籍阅读页");
                            map.put("page_key", String.valueOf(mBook.getBookItem().mBookID));
                            map.put("cli_res_type", "total_note");
                            map.put("cli_res_name", "全部想法");
                            map.put("block_name", "想法弹窗");
                            map.put("block_type", "window");
                            BEvent.clickEvent(map, true, null);
                        }
                    }
                });
                View divide = new View(getActivity());
                divide.setBackgroundColor(ColorUtil.getAlphaColor(getResources().getColor(R.color.colorPrimaryDark),
                        0.15f));
                RelativeLayout.LayoutParams divideRl = new RelativeLayout.LayoutParams(
                        Math.min(2, Util.dipToPixel(getActivity(), 1)), ViewGroup.LayoutParams.MATCH_PARENT);
                divideRl.topMargin = Util.dipToPixel(getActivity(), 8);
                divideRl.bottomMargin = divideRl.topMargin;
                divideRl.addRule(RelativeLayout.LEFT_OF, allIdeaLayout.getId());
                bottomClickLayout.addView(divide, divideRl);
            }

            RelativeLayout.LayoutParams arrowRl;
            // Open below the anchor when there is more room below it than above it
            if (actionRect.top - marginTB < screenH - actionRect.bottom - marginTB) {
                // This flag is true in this branch, where the popup sits under the anchor with the
                // up arrow on its top edge and scales from its top (pivotY 0).
                isAboveDirection = true;
                layoutH = listViewHeight + marginTB + mTriangleBitmapUp.getHeight() + shadeHeight + bottomClickHeight;
                mArrowWidth = mTriangleBitmapUp.getWidth();
                mTopMargin = 0 + actionRect.bottom;
                pivotY = 0.f;
                // The height is capped at the space left below the anchor, less marginTB, so the
                // popup never runs past the bottom of the view.
                if (screenH - actionRect.bottom - marginTB > layoutH) {
                    finalH = layoutH;
                } else {
                    finalH = screenH - actionRect.bottom - marginTB;
                }

                arrow.setImageResource(isNight ? R.drawable.idea_triangle_night_on
                        : R.drawable.idea_triangle_on);
                arrowRl = new RelativeLayout.LayoutParams(
                        mTriangleBitmapUp.getWidth(), mTriangleBitmapUp.getHeight());
                arrowRl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // The arrow is centred on the anchor's horizontal middle, moved into popup
                // coordinates by subtracting marginLR, then clamped 4 dp inside each popup edge.
                // For an anchor spanning 100 to 300, a 30 px arrow and marginLR 60, the margin is
                // 100 + 100 - 15 - 60 = 125.
                arrowRl.leftMargin = Math.min(
                        Math.max(
                                Util.dipToPixel(getActivity(), 4),
                                (actionRect.left + ((actionRect.right - actionRect.left) / 2) - mArrowWidth / 2 - marginLR)),
                        finalW - mArrowWidth - Util.dipToPixel(getActivity(), 4));
                arrowRl.topMargin = 0;

                bgContentView.addView(arrow, arrowRl);

                // The list gets whatever height remains after marginTB, the bottom bar, the shade
                // and the up arrow. A clamped finalH therefore shrinks the list first.
                RelativeLayout.LayoutParams otherRl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, finalH - marginTB
                        - bottomClickHeight - shadeHeight - mTriangleBitmapUp.getHeight());
                otherRl.setMargins(0, mTriangleBitmapUp.getHeight() + 0 + devideViewHeight, 0, 0);
                bgContentView.addView(mListView, otherRl);

                RelativeLayout bottomView = new RelativeLayout(getActivity());
                bottomView.setId(R.id.idea_dialog_bottom_click_layout_up);
                otherRl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottomClickHeight);
                otherRl.leftMargin = Util.dipToPixel(getActivity(), 3);
                otherRl.rightMargin = Util.dipToPixel(getActivity(), 3);
                otherRl.bottomMargin = shadeHeight - devideViewHeight;
                otherRl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                bottomView.addView(bottomClickLayout, otherRl);

                otherRl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin)
                                + bottomClickHeight + devideViewHeight);
                // This pins the bottom bar container to the bottom of the content area, whose
                // height is finalH - marginTB.
                otherRl.topMargin = finalH
                        - bottomClickHeight
                        - getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin)
                        - marginTB - devideViewHeight;
                otherRl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                bgContentView.addView(bottomView, otherRl);

                View topFadeView = new View(getActivity());
                topFadeView.setBackgroundResource(isNight ? R.drawable.idea_night_top_layer
                        : R.drawable.idea_day_top_layer);
                otherRl = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.item_idea_top_margin));
                otherRl.topMargin = mTriangleBitmapUp.getHeight() + 0 + devideViewHeight;
                otherRl.leftMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
                otherRl.rightMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
                bgContentView.addView(topFadeView, otherRl);

                otherRl = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, avatarIconHeight);
                // The tip text is centred vertically in the area between the arrow and the bottom
                // bar.
                otherRl.topMargin = (mTriangleBitmapUp.getHeight() / 2)
                        + (finalH - marginTB - bottomClickHeight - devideViewHeight) / 2 - otherRl.height / 2;
                otherRl.addRule(RelativeLayout.CENTER_HORIZONTAL);
                bgContentView.addView(centerTipText, otherRl);

                bgContentView
                        .setBackgroundResource(isNight ? R.drawable.idea_content_night_on
                                : R.drawable.idea_content_on);

                // The content is finalH - marginTB tall with a marginTB bottom margin, so the root
                // is finalH tall, matching the window height.
                otherRl = new RelativeLayout.LayoutParams(-1, finalH - marginTB + 0);
                otherRl.bottomMargin = marginTB;
                rootView.addView(bgContentView, otherRl);

                // Only the below-anchor layout with no items gives the bottom bar its own
                // background.
                if (poplistItemSize == 0) {
                    bottomClickLayout.setBackgroundResource(isNight
                            ? R.drawable.shape_bookshelf_idealist_bottom_bg_night
                            : R.drawable.shape_bookshelf_idealist_bottom_bg);
                }
            } else {
                isAboveDirection = false;
                // Above the anchor, the height is capped at the space above it, less marginTB. The
                // top margin then makes the popup end at the anchor's top edge.
                finalH = actionRect.top - marginTB > layoutH ? layoutH : actionRect.top - marginTB;
                mTopMargin = actionRect.top - finalH;
                RelativeLayout listRelativeLayout = new RelativeLayout(getActivity());
                listRelativeLayout.setId(R.id.idea_dialog_out_list_control);
                // devideViewHeight is the constant 0, so it adds nothing in these sums. Keep both
                // branches in step if it ever changes.
                RelativeLayout.LayoutParams otherRl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, finalH - marginTB
                        - bottomClickHeight - mTriangleBitmapDown.getHeight() - devideViewHeight);
                otherRl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                otherRl.topMargin = triangleTempH + devideViewHeight;
                listRelativeLayout.addView(mListView, otherRl);

                RelativeLayout.LayoutParams otherRl2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, finalH - marginTB
                        - bottomClickHeight - mTriangleBitmapDown.getHeight());
                bgContentView.addView(listRelativeLayout, otherRl2);

                RelativeLayout bottomView = new RelativeLayout(getActivity());
                bottomView.setId(R.id.idea_dialog_bottom_click_layout_down);
                otherRl2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottomClickHeight);
                otherRl2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                otherRl2.bottomMargin = mTriangleBitmapDown.getHeight() - devideViewHeight;
                otherRl2.leftMargin = Util.dipToPixel(getActivity(), 3);

                if (isNight) {
                    otherRl2.rightMargin = Util.dipToPixel(getActivity(), 3) - devideViewHeight;
                } else {
                    otherRl2.rightMargin = Util.dipToPixel(getActivity(), 3);
                }
                bottomView.addView(bottomClickLayout, otherRl2);

                arrow.setImageResource(isNight ? R.drawable.idea_triangle_night_down
                        : R.drawable.idea_triangle_down);
                arrowRl = new RelativeLayout.LayoutParams(
                        mTriangleBitmapDown.getWidth(), mTriangleBitmapDown.getHeight());
                arrowRl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                arrowRl.leftMargin = Math.min(Math.max(Util.dipToPixel(getActivity(), 4),
                        (actionRect.left + ((actionRect.right - actionRect.left) / 2) - mArrowWidth / 2 - marginLR)),
                        finalW - mArrowWidth - Util.dipToPixel(getActivity(), 4));

                // In this layout the down arrow belongs to the bottom view, beneath the bottom
                // bar, rather than to the content view.
                bottomView.addView(arrow, arrowRl);

                RelativeLayout.LayoutParams otherRl3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin)
                                + bottomClickHeight + mTriangleBitmapDown.getHeight() + devideViewHeight);
                // This places the bottom view flush with the bottom of the content area, finalH -
                // marginTB tall.
                otherRl3.topMargin = finalH - otherRl3.height - marginTB;
                otherRl3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                bgContentView.addView(bottomView, otherRl3);

                View topFadeView = new View(getActivity());
                topFadeView.setBackgroundResource(isNight ? R.drawable.idea_night_top_layer
                        : R.drawable.idea_day_top_layer);
                RelativeLayout.LayoutParams otherRl4 = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.item_idea_top_margin));
                otherRl4.addRule(RelativeLayout.ALIGN_TOP, R.id.idea_dialog_listView);
                otherRl4.topMargin = triangleTempH + devideViewHeight;
                otherRl4.leftMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
                otherRl4.rightMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
                bgContentView.addView(topFadeView, otherRl4);

                otherRl2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, avatarIconHeight);
                otherRl2.topMargin = (finalH - marginTB
                        - bottomClickHeight - mTriangleBitmapDown.getHeight()) / 2 - otherRl2.height / 2 + 0;
                otherRl2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                bgContentView.addView(centerTipText, otherRl2);

                bgContentView
                        .setBackgroundResource(isNight ? R.drawable.idea_content_night_down
                                : R.drawable.idea_content_down);

                otherRl2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, finalH - marginTB);
                otherRl2.topMargin = marginTB;
                rootView.addView(bgContentView, otherRl2);
            }
            final boolean isUpDirection = isAboveDirection;
            centerTipText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFontSizeLevel = 1;
                    // The tip is disabled before loading so repeated taps cannot start parallel
                    // loads. It shows the loading text only when the list is still empty.
                    centerTipText.setEnabled(false);
                    if (mListView.getAdapter().getCount() > 0) {
                        centerTipText.setText("");
                    } else {
                        centerTipText.setText(getResources().getString(
                                R.string.idea_loading_tip));
                    }
                    loadMoreIdeaData(mListView, centerTipText, isFromParagraphClick, actionId,
                            chapterId, markType, uuids.toString(), isUpDirection, footView);
                }
            });
            // The first load starts immediately with the tip disabled. The loading text appears
            // only when no items were passed in.
            centerTipText.setEnabled(false);
            if (poplistItemSize == 0) {
                centerTipText.setText(getResources().getString(R.string.idea_loading_tip));
            }

            loadMoreIdeaData(mListView, centerTipText, isFromParagraphClick, actionId, chapterId, markType, uuids.toString(),
                    isAboveDirection, footView);
            final WindowIdea win;
            // The extra false argument is passed only when there are no items, that is, when
            // isShowUpdateAnim is false.
            if (!isShowUpdateAnim) {
                win = new WindowIdea(getActivity().getApplicationContext(),
                        marginLR, mTopMargin, finalW, finalH, false);
            } else {
                win = new WindowIdea(getActivity().getApplicationContext(),
                        marginLR, mTopMargin, finalW, finalH);
            }
            bottomWindow = win;
            // Bottom adjustment applies only to popups opened from the bottom bar, never to
            // paragraph popups. Both fields are cleared again in onClosed.
            bottomAdjustEnabled = !isFromParagraphClick;
            win.noPaddingTop = true;

            win.setListenerWindowStatus(new ListenerWindowStatus() {
                @Override
                public void onOpened(int id) {

                }

                @Override
                public void onClosed(int id) {
                    scheduleRefresh();

                    if (ideaManager != null)
                        ideaManager.cancelLoadList(!isFromParagraphClick);
                    bottomWindow = null;
                    bottomAdjustEnabled = false;
                }
            });

            // The pivot is the arrow's centre as a fraction of the popup width, so the popup
            // scales out from the arrow tip. With leftMargin 125, a 30 px arrow and layoutW 600,
            // it is (125 + 15) / 600 ≈ 0.233. Integer division halves the arrow width before the
            // float conversion.
            float pivotX = (arrowRl.leftMargin + mArrowWidth / 2) * 1f / layoutW;
            win.setWindowPivotY(pivotY, pivotX);
            win.setBodyView(rootView);
            // The id 900000002 is the same one the all-ideas click passes to dissmiss.
            mControl.show(900000002, win);
            final boolean isUpIcon = isAboveDirection;
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    if (!hasReported) {
                        // Another page is loaded when the last visible row is within three of the
                        // end and the footer's root is visible. Paging stops while hasReported is
                        // true.
                        if (firstVisibleItem + visibleItemCount >= totalItemCount - 3) {
                            if (mListView.getFooterViewsCount() > 0) {
                                View view1 = footView.findViewById(R.id.root_view);
                                if (view1.getVisibility() == View.VISIBLE) {
                                    loadMoreIdeaData(mListView, centerTipText, isFromParagraphClick, actionId,
                                            chapterId, markType, uuids.toString(), isUpIcon, footView);
                                }
                            }
                        }
                    }
                }
            });

            // Paragraph and bottom-bar entries report the same click with a different note_type
            // and a different visit event.
            if (isFromParagraphClick) {
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("page_type", "reading");
                map.put("page_name", "书籍阅读页");
                map.put("page_key", String.valueOf(mBook.getBookItem().mBookID));
                map.put("cli_res_type", "entre_note");
                map.put("cli_res_name", "想法入口");
                map.put("note_type", "number");
                BEvent.clickEvent(map, true, null);
                BEvent.event("visitCtt_d");
            } else {
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("page_type", "reading");
                map.put("page_name", "书籍阅读页");
                map.put("page_key", String.valueOf(mBook.getBookItem().mBookID));
                map.put("cli_res_type", "entre_note");
                map.put("cli_res_name", "想法入口");
                map.put("note_type", "bottom");
                BEvent.clickEvent(map, true, null);
                BEvent.event("visitCtt_b");
            }
        }
    }

}
