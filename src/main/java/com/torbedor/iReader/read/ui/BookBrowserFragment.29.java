package com.torbedor.iReader.read.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.IdeaItem;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import ideadb.PercentIdeaDao;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIChapterPatchLoadCallback, JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {
    private boolean mStateFlag;
    private boolean mModeFlag;
    private boolean mStatusFlag;
    boolean cutSubPageFlag = false;
	
	public AbstractBook mBook;
	public LayoutCore mCore;
	private float mBrightness;
	
	private IdeaDialog ideaDialog;
	private IdeaManager ideaManager;
	
    private PageSwitcher pageSwitcher;
    
	class BundleKeys {
        static final String callbackKey = "callback";
        static final String dataKey = "data";
        final static String beforeCloseKey = "before_close";
        final static String locationKey = "location";

        BundleKeys() {
        }
    }
	
	static class ButtonBrightnessHelper {
        private static Field s_sField;

        ButtonBrightnessHelper() {
        }

        /**
         * The reflected field is cached after the first successful lookup, so later calls return
         * true without reflection. A failed lookup leaves the field null, so every call retries
         * and returns false.
         */
        static boolean isButtonBrightnessSupported() {
            boolean bl = true;
            if (s_sField == null) {
                try {
                    s_sField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
                } catch (ClassNotFoundException classNotFoundException) {
                    classNotFoundException.printStackTrace();
                    bl = false;
                } catch (NoSuchFieldException noSuchFieldException) {
                    noSuchFieldException.printStackTrace();
                    bl = false;
                }
            }
            return bl;
        }

        /**
         * Does nothing until isButtonBrightnessSupported has resolved the field. Reflection errors
         * are printed and swallowed, leaving the layout params unchanged.
         */
        static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float f) {
            if (s_sField != null) {
                try {
                    s_sField.setFloat(layoutParams, f);
                } catch (IllegalArgumentException illegalArgumentException) {
                    illegalArgumentException.printStackTrace();
                } catch (IllegalAccessException illegalAccessException) {
                    illegalAccessException.printStackTrace();
                }
            }
        }
    }

    class CancelExitListener implements APP.ProgressCancelListener {
        CancelExitListener() {
        }

        @Override
        public void onCancel(Object o) {
            // The failure is recorded with code 2 before the hosting activity closes.
            BookBrowserFragment.this.failWithCode(2);
            BookBrowserFragment.this.getActivity().finish();
        }
    }

    /**
     * Every row shares one click listener. Like buttons are bound per row with that row's item and
     * position.
     */
    public class IdeaAdapter extends BaseAdapter {
        private ArrayList<IdeaItem> ideaList;
        private IdeaClickListener ideaClickListener = new IdeaClickListener();

        /**
         * Updates the views optimistically before the request is sent. The item's liked flag and
         * likeNum change only after the server answers with code 0. Otherwise the views are
         * rebuilt from the unchanged item. The button stays unclickable until event 0 or 5
         * re-enables it, so taps cannot overlap.
         */
        private void bindLikeButton(final ImageView ivUp, final TextView tvUpCount, final TextView tvCountAnim, final IdeaItem poplistItem, final int position) {
            ivUp.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A net type of -1 is treated as offline. Nothing is sent or changed, and only
                    // a failure toast is shown.
                    if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
                        APP.showToast(APP.getString(R.string.booklist_detail_do_like_fail));
                    } else {
                        ivUp.setClickable(false);
                        if (poplistItem.liked) {
                            // Shows the count the item will have once the unlike succeeds. For
                            // example, a liked item with likeNum 10 shows 9 at once, while likeNum
                            // stays 10 until the server confirms.
                            tvUpCount.setText(Util.getFormatNum(poplistItem.likeNum - 1));
                            ivUp.setImageResource(R.drawable.up_default);
                            tvUpCount.setTextColor(BookBrowserFragment.this.getResources().getColor(R.color.color_common_text_secondary));
                        } else {
                            tvCountAnim.setVisibility(View.VISIBLE);
                            tvUpCount.setText(Util.getFormatNum(poplistItem.likeNum + 1));
                            ivUp.setImageResource(R.drawable.up_press);
                            tvUpCount.setTextColor(BookBrowserFragment.this.getResources().getColor(R.color.color_common_text_accent));
                            // The "+1" label rises 20dp and fades out over 300ms as the animated
                            // value runs from 0 to 1. At 0.5 it sits 10dp up with alpha 0.5. It is
                            // hidden again when the animation ends.
                            final int i = Util.dipToPixel2(APP.getAppContext(), 20);
                            ValueAnimator localValueAnimator = ValueAnimator.ofFloat(new float[]{0.0F, 1.0F});
                            localValueAnimator.setDuration(300L);
                            localValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                public void onAnimationUpdate(ValueAnimator the_valueAnimator) {
                                    TextView view = tvCountAnim;
                                    float f = (-i);
                                    view.setTranslationY(f * ((Float) the_valueAnimator.getAnimatedValue()).floatValue());
                                    tvCountAnim.setAlpha(1.0F - ((Float) the_valueAnimator.getAnimatedValue()).floatValue());
                                }
                            });
                            localValueAnimator.addListener(new AnimatorListenerAdapter() {
                                public void onAnimationEnd(Animator the_animator) {
                                    tvCountAnim.setVisibility(View.INVISIBLE);
                                }
                            });
                            localValueAnimator.start();
                        }
                        Map<String, String> postData = new HashMap<>();
                        postData.put("circleId", poplistItem.getCycleId());
                        postData.put("topicId", poplistItem.getTopicId());
                        AccountLoginBase.addSignParam(postData);
                        HttpChannel httpClient = new HttpChannel();
                        httpClient.setOnHttpEventListener(new HttpEventListener() {
                            public void onHttpEvent(BaseHttpRequest requestClient, int eventType, Object data) {
                                switch (eventType) {
                                    // Event 0 is handled as a failed request and event 5 as a
                                    // finished one carrying the response. Other events leave the
                                    // button unclickable.
                                    case 0:
                                        // View changes are posted to the application handler
                                        // rather than made in this callback.
                                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                            public void run() {
                                                ivUp.setClickable(true);
                                            }
                                        });
                                        if (poplistItem.liked) {
                                            PluginRely.showToast((int) R.string.detail_vote_cancel_fail);
                                            return;
                                        } else {
                                            PluginRely.showToast((int) R.string.detail_vote_fail);
                                            return;
                                        }
                                    case 5:
                                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                            public void run() {
                                                ivUp.setClickable(true);
                                            }
                                        });
                                        // With null data only the button is re-enabled, and the
                                        // item is left as it was.
                                        if (data != null) {
                                            final String strData = (String) data;
                                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                                public void run() {
                                                    try {
                                                        // A response code of 0 counts as success. Only then
                                                        // does the item flip liked and move likeNum to match
                                                        // the number already shown. Any other code, or JSON
                                                        // that fails to parse (the catch below), restores
                                                        // the icon, colour and count from the item's
                                                        // unchanged state.
                                                        if (new JSONObject(strData).optInt("code") == 0) {
                                                            ArrayMap<String, String> map;
                                                            if (poplistItem.liked) {
                                                                poplistItem.liked = false;
                                                                APP.showToast(R.string.detail_vote_cancel_success);
                                                                IdeaItem item = poplistItem;
                                                                item.likeNum = item.likeNum - 1;
                                                                map = new ArrayMap<>();
                                                                map.put("page_type", "reading");
                                                                map.put("page_name", "书籍阅读页");
                                                                map.put("page_key", String.valueOf(BookBrowserFragment.this.mBook.getBookItem().mBookID));
                                                                map.put("cli_res_type", "unlike");
                                                                map.put("cli_res_name", "取消点赞");
                                                                map.put("cli_res_id", poplistItem.getId());
                                                                // The adapter position is reported as the clicked
                                                                // resource's position.
                                                                map.put("cli_res_pos", String.valueOf(position));
                                                                map.put("block_type", "window");
                                                                map.put("block_name", "想法弹窗");
                                                                BEvent.clickEvent(map, true, null);
                                                                return;
                                                            }
                                                            poplistItem.liked = true;
                                                            APP.showToast(R.string.detail_vote_success);
                                                            IdeaItem item = poplistItem;
                                                            item.likeNum = item.likeNum + 1;
                                                            map = new ArrayMap<>();
                                                            map.put("page_type", "reading");
                                                            map.put("page_name", "书籍阅读页");
                                                            map.put("page_key", String.valueOf(BookBrowserFragment.this.mBook.getBookItem().mBookID));
                                                            map.put("cli_res_type", "like");
                                                            map.put("cli_res_name", "点赞");
                                                            map.put("cli_res_pos", String.valueOf(position));
                                                            map.put("cli_res_id", poplistItem.getId());
                                                            map.put("block_type", "window");
                                                            map.put("block_name", "想法弹窗");
                                                            BEvent.clickEvent(map, true, null);
                                                            return;
                                                        }
                                                        tvUpCount.setText(Util.getFormatNum(poplistItem.likeNum));
                                                        if (poplistItem.liked) {
                                                            ivUp.setImageResource(R.drawable.up_press);
                                                            tvUpCount.setTextColor(BookBrowserFragment.this.getResources().getColor(R.color.color_common_text_accent));
                                                            APP.showToast(R.string.detail_vote_cancel_fail);
                                                            return;
                                                        }
                                                        ivUp.setImageResource(R.drawable.up_default);
                                                        tvUpCount.setTextColor(BookBrowserFragment.this.getResources().getColor(R.color.color_common_text_secondary));
                                                        APP.showToast(R.string.detail_vote_fail);
                                                    } catch (Exception e) {
                                                        tvUpCount.setText(Util.getFormatNum(poplistItem.likeNum));
                                                        if (poplistItem.liked) {
                                                            ivUp.setImageResource(R.drawable.up_press);
                                                            tvUpCount.setTextColor(BookBrowserFragment.this.getResources().getColor(R.color.color_common_text_accent));
                                                            APP.showToast(R.string.detail_vote_cancel_fail);
                                                            return;
                                                        }
                                                        ivUp.setImageResource(R.drawable.up_default);
                                                        tvUpCount.setTextColor(BookBrowserFragment.this.getResources().getColor(R.color.color_common_text_secondary));
                                                        APP.showToast(R.string.detail_vote_fail);
                                                    }
                                                }
                                            });
                                            return;
                                        }
                                        return;
                                    default:
                                        return;
                                }
                            }
                        });
                        httpClient.getUrlString(URL.appendURLParamNoSign(URL.URL_PRAISE_IDEA), postData);
                    }
                }
            });
        }

        /**
         * Taps that Util.inQuickClick reports as too fast are ignored. Private ideas open the edit
         * dialog. All others open their detail page in ActivityOnline.
         */
        private void onIdeaItemClick(final IdeaItem poplistItem, final int position) {
            if (!Util.inQuickClick()) {
                Intent intent;
                ArrayMap<String, String> map;
                if (poplistItem.isPrivate()) {
                    boolean isPublic;
                    boolean isEmptyRemark;
                    Bundle bundle;
                    if (!poplistItem.isPrivate()) {
                        isPublic = true;
                    } else {
                        isPublic = false;
                    }
                    if (TextUtils.isEmpty(poplistItem.getRemark())) {
                        isEmptyRemark = true;
                    } else {
                        isEmptyRemark = false;
                    }
                    boolean hasBookId;
                    // A book id counts only when the book, its book item and a positive id are all
                    // present.
                    if (BookBrowserFragment.this.mBook != null && BookBrowserFragment.this.mBook.getBookItem() != null && BookBrowserFragment.this.mBook.getBookItem().mBookID > 0) {
                        hasBookId = true;
                    } else {
                        hasBookId = false;
                    }
                    bundle = IdeaDialog.initBundle(poplistItem.getSummary(), poplistItem.getRemark(), true, hasBookId);
                    BookBrowserFragment.this.addIdeaToBundle(bundle);
                    BookBrowserFragment.this.ideaDialog = new IdeaDialog(BookBrowserFragment.this.getActivity(), new IdeaDialog.OnDoneListener() {
                        public void onDone(String remark, String summary, boolean isOnlyForSelf) {
                            boolean uploadFlag = true;
                            // The dialog closes without any change when the remark is non-empty,
                            // equal to the old one, and the visibility is the same. An empty
                            // remark always goes on to save.
                            if (!TextUtils.isEmpty(remark) && remark.equals(poplistItem.getRemark()) && poplistItem.isPrivate() == isOnlyForSelf) {
                                return;
                            }
                            ((LocalIdeaBean) poplistItem).summary = summary;
                            ((LocalIdeaBean) poplistItem).style = System.currentTimeMillis();
                            boolean isRemarkEmpty = TextUtils.isEmpty(remark);
                            if (poplistItem.isPercent()) {
                                ((PercentIdeaBean) poplistItem).noteType = isOnlyForSelf ? 1 : 2;
                                ((PercentIdeaBean) poplistItem).style = System.currentTimeMillis();
                                ((PercentIdeaBean) poplistItem).remark = remark;
                                // Percent ideas are stored through their own DAO, while highlight
                                // notes are edited through the book.
                                PercentIdeaDao.getInstance().insert((PercentIdeaBean) poplistItem);
                            } else {
                                ((BookHighLight) poplistItem).mIdea.noteType = isOnlyForSelf ? 1 : 2;
                                BookBrowserFragment.this.mBook.editBookHighlightRemark((LocalIdeaBean) poplistItem, remark);
                            }
                            // Only highlight notes are passed to the idea manager's note update.
                            if (poplistItem instanceof BookHighLight) {
                                BookBrowserFragment.this.ideaManager.updateNote((BookHighLight) poplistItem);
                            }
                            if (isPublic || !isOnlyForSelf) {
                                if (!isOnlyForSelf) {
                                    boolean isAdd;
                                    // Going public counts as an add when the old remark was empty
                                    // and the new one is not. An add uploads with uploadFlag false
                                    // and anything else with true. For example, an empty private
                                    // note given text and made public is an add.
                                    if (isEmptyRemark && !isRemarkEmpty) {
                                        isAdd = true;
                                    } else if (isPublic) {
                                        isAdd = false;
                                    } else {
                                        isAdd = true;
                                    }
                                    IdeaManager manager = BookBrowserFragment.this.ideaManager;
                                    LocalIdeaBean localIdeaBean = (LocalIdeaBean) poplistItem;
                                    if (isAdd) {
                                        uploadFlag = false;
                                    }
                                    manager.uploadAdd(localIdeaBean, uploadFlag, null);
                                    if ((poplistItem instanceof PercentIdeaBean) && !isPublic) {
                                        BookBrowserFragment.this.ideaManager.updatePercnetNote((PercentIdeaBean) poplistItem, 1);
                                    }
                                } else {
                                    // The idea is now only for the writer. It is uploaded with
                                    // true, and its count is updated only when the new remark has
                                    // text.
                                    BookBrowserFragment.this.ideaManager.uploadAdd((LocalIdeaBean) poplistItem, true, null);
                                    if (!isRemarkEmpty) {
                                        BookBrowserFragment.this.ideaManager.updateNum((LocalIdeaBean) poplistItem, false);
                                    }
                                    if (poplistItem instanceof PercentIdeaBean) {
                                        BookBrowserFragment.this.ideaManager.updatePercnetNote((PercentIdeaBean) poplistItem, 2);
                                    }
                                }
                                // Both the public and the private paths refresh the page and the
                                // idea text after uploading.
                                BookBrowserFragment.this.scheduleRefresh();
                                BookBrowserFragment.this.updateIdeaText(remark, summary, isOnlyForSelf);
                                return;
                            }
                            // The idea stays private, so nothing is uploaded. The layout core only
                            // reapplies its config so the changed note is redrawn.
                            BookBrowserFragment.this.mCore.applyConfigChange();
                            BookBrowserFragment.this.scheduleRefresh();
                        }
                    }, bundle);
                    BookBrowserFragment.this.ideaDialog.show();
                    BookBrowserFragment.this.mControl.dissmiss(900000002);
                } else {
                    intent = new Intent(BookBrowserFragment.this.getActivity(), ActivityOnline.class);
                    String bookId;
                    if (poplistItem.isOrthersIdea()) {
                        try {
                            String id = poplistItem.getId();
                            // The encoded unique key is the last format argument, after the id,
                            // cycle id and book id. If encoding throws, the intent is started with
                            // no url extra.
                            intent.putExtra("url", URL.appendURLParam(String.format(URL.URL_IDEA_OTHER_DETAIL + "&key=BIDEA" + id, id, poplistItem.getCycleId(), String.valueOf(BookBrowserFragment.this.mBook.getBookItem().mBookID), URLEncoder.encode(poplistItem.getUnique(), "utf-8"))));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            bookId = String.valueOf(BookBrowserFragment.this.mBook.getBookItem().mBookID);
                            // The book id fills both the appended key and the first placeholder,
                            // and the encoded unique key fills the second.
                            intent.putExtra("url", URL.appendURLParam(String.format(URL.URL_IDEA_OWNER_DETAIL + "&key=BIDEA" + bookId, bookId, URLEncoder.encode(poplistItem.getUnique(), "utf-8"))));
                        } catch (UnsupportedEncodingException e2) {
                            e2.printStackTrace();
                        }
                    }
                    // The detail page is started with request code 4099 so its result comes back
                    // to this fragment.
                    BookBrowserFragment.this.startActivityForResult(intent, 4099);
                    Util.overridePendingTransition(BookBrowserFragment.this.getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                }
                // Both analytics events are sent on both paths, after the dialog is shown or the
                // page is started. This needs mBook and its book item to be non-null.
                map = new ArrayMap<>();
                map.put("idear id", poplistItem.getId());
                map.put("pca", "readingMenu");
                BEvent.event("contEntra_user", map);
                map = new ArrayMap<>();
                map.put("page_type", "reading");
                map.put("page_name", "书籍阅读页");
                map.put("page_key", String.valueOf(BookBrowserFragment.this.mBook.getBookItem().mBookID));
                map.put("cli_res_type", "note");
                map.put("cli_res_name", "想法");
                map.put("block_type", "window");
                map.put("block_name", "想法弹窗");
                map.put("cli_res_pos", String.valueOf(position));
                map.put("cli_res_id", poplistItem.getId());
                BEvent.clickEvent(map, true, null);
            }
        }
    }
}
