/*
 * Shows one featured note from other readers in the chapter notes list: avatar, nickname, VIP and
 * level badges, date, author mark, note text, quoted source and like and reply counts. bindHolder
 * fills these from a Note, ignoring other IdeaBean types, and updateColors tints them from the
 * panel's reading font and background colors. Clicks are routed by view: the row and reply area
 * open the note's linked page, the user block opens a profile, and the like area runs an
 * optimistic like toggle. That toggle changes the UI at once, sends a signed request, and then on
 * the main thread either commits the new state to the Note or restores the UI from it.
 */
package app.note.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.idea.bean.IdeaBean;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.Note;
import com.torbedor.iReader.idea.bean.Quotation;
import com.torbedor.iReader.idea.bean.User;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.view.widget.FixedImageView;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import app.reader.list.ChapNotesPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function:精彩想法
 */

public class WonderfulNoteHolder extends BaseNoteHolder<IdeaBean> implements View.OnClickListener {

    // 能点击的view, 点击后跳到个人主页
    private View briefInfo;
    // 头像
    private AnimateCircleImageView avatar;
    // 昵称
    private TextView nameText;
    // 会员标识
    private ImageView vipIcon;
    // 等级
    private TextView levelText;
    // 标注日期
    private TextView dateText;
    // 作者图标
    private FixedImageView authorIcon;
    // 内容
    private TextView contentText;
    // 所在章节
    private TextView chapterNameText;
    // 原文内容
    private TextView quotationText;
    // 回复数
    private View replyRoot;
    private TextView replyCountText;
    // 点赞数
    private View likeRoot;
    private ImageView likeIcon;
    private TextView likeCountText;
    /**
     * Extra label next to the like count that is shown and animated upward while fading out when a
     * like is added.
     */
    private TextView likeCountPlusText;
    // 分隔线
    private View divider;
    private View verticalDivider;

    /**
     * Last bound note; the click handlers and the whole like flow read it, and toggleLikeState
     * updates it.
     */
    private Note note;

    /**
     * Bound to the main looper; HTTP results are posted through it so views change on the main
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null when built without a panel.
     */
    private AbstractBook book;

    // 用于更新UI
    private int textColorNormal;
    /**
     * Reading font color from the panel; 0 means unset, see updateColors.
     */
    private int readFontColor;
    /**
     * Reading background color; 0 makes getMaskColor return 0, which turns off the badge tint.
     */
    private int readBgColor;

    public WonderfulNoteHolder(Context context, View view) {
        super(context, view);
    }

    /**
     * initView runs inside the chained constructor, before book and the reading colors are
     * assigned below.
     */
    public WonderfulNoteHolder(Context context, ChapNotesPanel panel) {
        this(context, View.inflate(context, R.layout.wonderful_note_item_layout, null));
        if (panel != null) {
            book = panel.getBook();
            readFontColor = panel.getReadFontColor();
            readBgColor = panel.getReadBgColor();
        }
    }

    @Override
    protected void initView(View view) {
        // Row, user block, reply area and like area all use this holder as listener; onClick tells
        // them apart by view identity.
        itemView.setOnClickListener(this);

        briefInfo = view.findViewById(R.id.brief_info);
        briefInfo.setOnClickListener(this);

        avatar = (AnimateCircleImageView) view.findViewById(R.id.avatar);
        avatar.setMaskColor(getMaskColor());
        avatar.setDefBitmap(R.drawable.icon_photo_cover);

        nameText = (TextView) view.findViewById(R.id.name);
        vipIcon = (ImageView) view.findViewById(R.id.vip);
        levelText = (TextView) view.findViewById(R.id.level);

        dateText = (TextView) view.findViewById(R.id.date);
        authorIcon = (FixedImageView) view.findViewById(R.id.is_author);

        contentText = (TextView) view.findViewById(R.id.content);
        chapterNameText = (TextView) view.findViewById(R.id.chapter_name);
        quotationText = (TextView) view.findViewById(R.id.quotation);

        replyRoot = view.findViewById(R.id.reply_root);
        replyRoot.setOnClickListener(this);
        replyCountText = (TextView) view.findViewById(R.id.reply_count);

        likeRoot = view.findViewById(R.id.like_root);
        likeRoot.setOnClickListener(this);
        likeIcon = (ImageView) view.findViewById(R.id.like_icon);
        likeCountText = (TextView) view.findViewById(R.id.like_count);
        likeCountPlusText = (TextView) view.findViewById(R.id.like_count_plus);

        divider = view.findViewById(R.id.divider);
        verticalDivider = view.findViewById(R.id.vertical_divider);
    }

    @Override
    public void bindHolder(IdeaBean data, int position) {
        super.bindHolder(data, position);
        // A null item or anything other than a Note leaves the views as they are.
        if (data != null && data instanceof Note){
            note = (Note) data;
            // 头像,昵称,等级,标识
            if (note.getUser() != null){
                User user = note.getUser();
                // 设置头像
                loadAvatar(user,avatar);
                // 设置昵称
                nameText.setText(user.getNick());
                // 会员标识
                if (user.isVip()) {
                    vipIcon.setVisibility(View.VISIBLE);
                } else {
                    vipIcon.setVisibility(View.GONE);
                }
                // 等级
                if (user.getLevel() > 0) {
                    // Only a positive level is shown, for example level 3 reads LV3.
                    String levelStr = "LV" + user.getLevel();
                    levelText.setText(levelStr);
                    levelText.setVisibility(View.VISIBLE);
                } else {
                    levelText.setVisibility(View.GONE);
                }
            } else {
                // With no user, the nickname is cleared and both badges are hidden.
                nameText.setText(null);
                vipIcon.setVisibility(View.GONE);
                levelText.setVisibility(View.GONE);
            }

            // 日期
            if (!TextUtils.isEmpty(note.getTs())){
                dateText.setText(note.getTs());
                dateText.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the date's space in the layout; the author mark
                // below does the same.
                dateText.setVisibility(View.INVISIBLE);
            }

            // 作者标识
            if (note.isAuthor()){
                authorIcon.setVisibility(View.VISIBLE);
            } else {
                authorIcon.setVisibility(View.INVISIBLE);
            }

            // 内容文本
            CharSequence text = note.remarkFormat == null?note.getContent():note.remarkFormat;
            // The formatted remark is preferred, and the plain content is the fallback when it is
            // null.
            contentText.setText(text);

            // 原文内容
            if (note.getExt() != null && note.getExt().getNote() != null){
                Quotation quotation = note.getExt().getNote();
                // 来源--XX
                chapterNameText.setText(String.format(context.getResources().getString(R.string.book_brackets), quotation.getChapterName()));
                quotationText.setText(quotation.getSummary());
            }

            // 点赞,回复
            if (note.isLiked()){
                // The liked state shows the pressed icon with the accent color, and the unliked
                // state the plain icon with the secondary color.
                likeIcon.setImageResource(R.drawable.up_press);
                likeCountText.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
            } else {
                likeIcon.setImageResource(R.drawable.unlike);
                likeCountText.setTextColor(APP.getResources().getColor(R.color.color_common_text_secondary));
            }

            // A zero count hides the number, leaving only the icon; reply counts follow the same
            // rule below.
            if (note.getLikeNum() > 0){
                likeCountText.setText(Util.getFormatNum(note.getLikeNum()));
                likeCountText.setVisibility(View.VISIBLE);
            } else {
                likeCountText.setVisibility(View.GONE);
            }

            if (note.getReplyNum() > 0){
                replyCountText.setText(Util.getFormatNum(note.getReplyNum()));
                replyCountText.setVisibility(View.VISIBLE);
            } else {
                replyCountText.setVisibility(View.GONE);
            }
            // Runs after the like color is set, so with a font color the like count is recolored
            // to the light tone in either state; without one, textColorNormal takes the like
            // count's current color.
            updateColors();
        }
    }

    /**
     * Uses the cached bitmap for the avatar's local path when BitmapUtil.isRecycle reports it
     * usable; otherwise it tags the view with that path and fetches the image. Since a row can be
     * rebound to another user before the fetch returns, only a response whose cache key equals the
     * view's current tag is shown.
     */
    private void loadAvatar(User user,final AnimateCircleImageView view) {
        if (!TextUtils.isEmpty(user.getAvatarFrame())) {
            view.setFrame(user.getAvatarFrame());
        }
        // Cleared first so a recycled row does not keep the previous user's picture while the new
        // one loads.
        view.setImageBitmap(null, false);
        final String filePath = PluginRely
                .getDownloadFullIconPathHashCode(user.getAvatar());
        Bitmap temp = VolleyLoader.getInstance().getCachedBitmap(filePath);
        if (BitmapUtil.isRecycle(temp)) {
            view.setTag(filePath);
            VolleyLoader.getInstance().get(user.getAvatar(), filePath,
                    new ImageListener() {
                        // Load errors are ignored, leaving the avatar cleared.
                        @Override
                        public void onErrorResponse(ErrorVolley error) {
                        }

                        @Override
                        public void onResponse(ImageContainer response,
                                               boolean isImmediate) {
                            Object obj = view.getTag();
                            if (obj != null && obj instanceof String) {
                                String str = (String) obj;
                                // A response for a path this view no longer shows, or with an
                                // unusable bitmap, is dropped.
                                if (response.mCacheKey.equals(str)
                                        && !BitmapUtil
                                        .isRecycle(response.mBitmap)) {
                                    view.setImageBitmap(response.mBitmap, true);
                                }
                            }
                        }
                    });
        } else {
            view.setImageBitmap(temp, false);
        }
    }

    /**
     * Returns the background color at 30 percent of its alpha with RGB kept; for example
     * 0xFFF5F0E6 gives alpha (int)76.5 = 76, so 0x4CF5F0E6. A zero background returns 0, which
     * updateColors treats as no tint.
     */
    private int getMaskColor(){
        int maskColor = readBgColor;
        if (readBgColor != 0) {
            int alpha = readBgColor >>> 24;
            int backAlpha = (int) (alpha * 0.3f);
            maskColor = (backAlpha << 24) + (readBgColor & 0x00FFFFFF);
        }
        return maskColor;
    }

    /**
     * 修改颜色
     */
    @Override
    protected void updateColors(){
        // Three tones come from the font color's alpha: 10 percent for dividers, 50 percent for
        // date and quotation, 70 percent for name, chapter and counts. With alpha 255 these are
        // 25, 127 and 178.
        if (readFontColor != 0){
            int alpha = readFontColor >>> 24;
            int descAlpha = (int) (alpha * 0.1f);
            int descColor = (descAlpha << 24) + (readFontColor & 0x00FFFFFF);
            int textColorLight = ((int) (alpha * 0.7f) << 24) + (readFontColor & 0x00FFFFFF);
            int textColor = ((int) (alpha * 0.5f) << 24) + (readFontColor & 0x00FFFFFF);

            nameText.setTextColor(textColorLight);
            dateText.setTextColor(textColor);

            contentText.setTextColor(readFontColor);

            chapterNameText.setTextColor(textColorLight);
            quotationText.setTextColor(textColor);

            replyCountText.setTextColor(textColorLight);
            likeCountText.setTextColor(textColorLight);

            divider.setBackgroundColor(descColor);
            verticalDivider.setBackgroundColor(descColor);
            // Kept as the unliked count color that showLikeAnimation and onLikeFailed apply.
            textColorNormal = textColorLight;
        } else {
            // With no font color, whatever the like count currently shows becomes the normal
            // color.
            textColorNormal = likeCountText.getCurrentTextColor();
        }

        // Badges are tinted with the background mask, not the font color.
        int maskColor = getMaskColor();
        if (maskColor != 0){
            vipIcon.setColorFilter(maskColor);
            authorIcon.setColorFilter(maskColor);
            // levelText 的背景和文字动态设置颜色
            Drawable background = levelText.getBackground();
            // The level badge background is tinted in place with SRC_ATOP, so only its drawn
            // pixels take the mask color, and then set back on the view.
            if (background != null) {
                background.setColorFilter(maskColor,
                        PorterDuff.Mode.SRC_ATOP);
                levelText.setBackgroundDrawable(background);
            }
            // The level text is tinted through its paint's color filter, leaving the view's text
            // color value unchanged.
            TextPaint paint = levelText.getPaint();
            paint.setColorFilter(new PorterDuffColorFilter(maskColor,PorterDuff.Mode.SRC_ATOP));
        }
    }

    @Override
    public void onClick(View view) {
        // The row click also reports analytics, while the reply area opens the same page without
        // reporting.
        if (view == itemView){
            openReplySource();
            reportClickEvent();
        } else if (view == briefInfo){
            openUserProfile();
        } else if (view == likeRoot){
            //点赞，
            onLikeClick();
        } else if (view == replyRoot){
            //回复
            openReplySource();
        }
    }

    /**
     * Makes the event position relative to this block by subtracting the local ideas and one more
     * row that come before it. For example, 3 local ideas and position 6 give cli_res_pos 2 and
     * block_pos 4; with no local ideas, position 1 gives 0 and block_pos 0.
     */
    private void reportClickEvent(){
        int remainder = 0;
        int blockPos = 0;
        ArrayList<LocalIdeaBean> locals = book.getLocalIdeas();
        if(locals == null || locals.size() == 0){
            remainder = position - 1;
        }else{
            remainder = position - locals.size() - 1;
        }
        if(locals == null || locals.size() == 0){
            blockPos = 0;
        }else{
            blockPos = locals.size() + 1;
        }
        ArrayMap<String, String> eventData = new ArrayMap<>();
        eventData.put("page_type","read_note");//点击区域所在页面类型
        eventData.put("page_name","阅读页目录想法");
        eventData.put("page_key", String.valueOf(book.getBookItem().mBookID));//点击区域所在页面ID
        eventData.put("cli_res_type","note");//点击对象类型
        eventData.put("cli_res_name","");
        eventData.put("cli_res_id",String.valueOf(note.getId()));//想法id
        eventData.put("cli_res_pos",String.valueOf(remainder));
        eventData.put("block_type","note");
        eventData.put("block_name","精彩想法");
        // An empty block_id is sent when the note has no circle.
        eventData.put("block_id",note.getCircle() == null?"":note.getCircle().getCircleCode());//圈子id
        eventData.put("block_pos",String.valueOf(blockPos));
        BEvent.clickEvent(eventData, true, null);
    }
    /**
     * 点赞处理
     */
    private void onLikeClick() {

        // -1 表示无网络
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == HttpConstants.NET_TYPE_INVALID) {
            // Offline, only the failure toast matching the current like state is shown; nothing is
            // sent and the UI stays unchanged.
            if (note.isLiked()) {
                PluginRely.showToast(R.string.detail_vote_cancel_fail);
            } else {
                PluginRely.showToast(R.string.detail_vote_fail);
            }
            return;
        }
        // A like needs a circle because the request sends its code as circleId.
        if (note == null || note.getCircle() == null) {
            return;
        }
        // The UI flips before the request so the tap responds at once; the result later commits
        // the change or rolls it back.
        showLikeAnimation();
        sendLikeRequest();
    }

    /**
     * 点赞请求
     */
    private void sendLikeRequest() {
        if (note.getCircle() != null) {
            Map<String, String> params = new HashMap<>();
            params.put("circleId", note.getCircle().getCircleCode());
            params.put("topicId", note.getId() + "");
            // Adds signing parameters to the same map before the request is sent.
            AccountLoginBase.addSignParam(params);
            HttpChannel httpChannel = new HttpChannel();
            httpChannel.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(BaseHttpRequest absHttpChannel, final int eventType, final Object data) {
                    // Re-enables the like area that showLikeAnimation disabled, as soon as any
                    // event arrives.
                    likeRoot.setClickable(true);
                    switch (eventType) {
                        // EVENT_ON_ERROR is handled as failure. EVENT_ON_FINISH_STRING carries
                        // the response body, and only code 0 in it counts as success. Other event
                        // types change nothing else.
                        case HttpConstants.EVENT_ON_ERROR:
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onLikeFailed();
                                }
                            });
                            break;
                        case HttpConstants.EVENT_ON_FINISH_STRING:
                            if (data != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        int code = -1;
                                        try {
                                            // A body that is not a JSON object throws
                                            // JSONException and is handled as a failure.
                                            JSONObject jsonObject = new JSONObject((String) data);
                                            code = jsonObject.optInt("code");
                                            if (code == 0) {
                                                toggleLikeState();
                                            } else {
                                                onLikeFailed();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            onLikeFailed();
                                        }
                                    }
                                });
                            }
                            break;
                    }
                }
            });
            // The result comes back through the listener set above.
            httpChannel.getUrlString(URL.appendURLParamNoSign(URL.URL_PRAISE_IDEA), params);
        }
    }

    /**
     * Rolls the like views back from the Note, whose liked flag and count are only changed on
     * success, and shows the toast for the action that failed; a failed unlike brings back the
     * pressed icon and accent color.
     */
    private void onLikeFailed() {
        likeCountText.setText(Util.getFormatNum(note.getLikeNum()));
        if (note.isLiked()) {
            likeIcon.setImageResource(R.drawable.up_press);
            likeCountText.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
            APP.showToast(R.string.detail_vote_cancel_fail);
        } else {
            likeIcon.setImageResource(R.drawable.unlike);
            likeCountText.setTextColor(textColorNormal);
            APP.showToast(R.string.detail_vote_fail);
        }
    }

    /**
     * Commits the confirmed change to the Note only; the views already show it from
     * showLikeAnimation. For example, liked with 5 likes becomes unliked with 4.
     */
    private void toggleLikeState() {
        if (note.isLiked()) {
            note.setLiked(false);
            APP.showToast(R.string.detail_vote_cancel_success);
            note.setLikeNum(note.getLikeNum() - 1);
        } else {
            note.setLiked(true);
            APP.showToast(R.string.detail_vote_success);
            note.setLikeNum(note.getLikeNum() + 1);
        }
    }

    /**
     * Unliking shows the count minus one in the normal color with the plain icon. Liking shows the
     * count plus one, the accent color and the pressed icon, and floats the extra label up by 20dp
     * while fading it out over 300 ms. The like area stays unclickable until the request callback
     * enables it again.
     */
    private void showLikeAnimation() {
        likeRoot.setClickable(false);
        if (note.isLiked()) {
            likeIcon.setImageResource(R.drawable.unlike);
            likeCountText.setTextColor(textColorNormal);
            likeCountText.setText(Util.getFormatNum(note.getLikeNum() - 1));
        } else {
            likeCountPlusText.setVisibility(View.VISIBLE);
            // Made visible because bind hides the count when it was zero.
            likeCountText.setVisibility(View.VISIBLE);
            likeCountText.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
            likeCountText.setText(Util.getFormatNum(note.getLikeNum() + 1));
            likeIcon.setImageResource(R.drawable.up_press);
            final int translationY = Util.dipToPixel2(APP.getAppContext(),20);
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(300);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // At fraction f the label sits f times the 20dp offset above its start with
                    // alpha 1 minus f, so halfway it is 10dp up at alpha 0.5.
                    likeCountPlusText.setTranslationY((Float) animation.getAnimatedValue() * (-translationY));
                    likeCountPlusText.setAlpha(1 - (Float) animation.getAnimatedValue());
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The label is hidden after the run; the next run's first update resets its
                    // offset and alpha.
                    likeCountPlusText.setVisibility(View.INVISIBLE);
                }
            });
            animator.start();
        }
    }

    /**
     * open user profile.
     */
    private void openUserProfile() {
        // Does nothing unless there is a note with a user and the context is an Activity; the
        // user's name, avatar and frame go to the profile page in a bundle.
        if (note != null && context != null && context instanceof Activity && note.getUser() != null) {
            Bundle bundle = new Bundle();
            bundle.putString("userName", note.getUser().getName());
            bundle.putString("userIcon", note.getUser().getAvatar());
            bundle.putString("avatarFrame", note.getUser().getAvatarFrame());
            UrlRouter.startActivityOrFragmentForResult((Activity)context,
                    UrlRouter.makePluginUrl("pluginwebdiff_freebookdetail") + "/PersonalFragment", bundle, -1, true);
        }
    }

    /**
     * open the note's linked page.
     */
    private void openReplySource() {
        // Opens the route in the note's rel field; needs an Activity context and a bound note.
        if (note != null && context != null && context instanceof Activity) {
            UrlRouter.startActivityOrFragmentForResult((Activity) context, note.getRel(),
                    null, -1, true);
        }
    }
}
