/*
 * Builds, in code, a 36dp strip with two layouts: a manage layout with an item count, a storage
 * label and a manage/cancel button, and a clear layout with a pause/start-all control and a
 * clear-all button. Anonymous click listeners flip the shared manageMode flag, swap the visible
 * views (with animation in the manage layout) and then report to one ActionListener. Callers pick
 * the layout with setIsManageType, push counts and sizes through the setters, and keep the
 * select-all box and the pause label matched to outside state with selectAll, reset and
 * togglePauseOrStartAllButton.
 */
package com.torbedor.iReader.batch.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

import app.color.ThemeColorHelper;

import java.util.Locale;

public class ManageView extends RelativeLayout {

    /**
     * Layout selectors stored in type; TYPE_MANAGE is the default and the constructor applies it.
     */
    private static final int TYPE_MANAGE = 0;
    private static final int TYPE_CLEAR = 1;

    /**
     * PRESSED_ALPHA is the starting alpha of the select-all box when it fades out in
     * animateManageMode.
     */
    private static final float PRESSED_ALPHA = 0.5f;
    private static final float OPAQUE_ALPHA = 1f;

    /**
     * Single receiver for every callback; each call site checks it for null, so it may be left
     * unset.
     */
    private ActionListener listener;

    private TextView manageText;
    private TextView selectAllText;
    private ImageView manageIcon;
    private TextView countText;
    private TextView spaceText;

    private RelativeLayout pauseLayout;
    private ImageView pauseIcon;
    private TextView stopAllText;
    private ThreeStateCheckBox selectAllBox;

    /**
     * One flag serves both layouts: the manage and icon clicks flip it in TYPE_MANAGE, and so do
     * the pause control and togglePauseOrStartAllButton.
     */
    private boolean manageMode = false;
    /**
     * Last values passed to the count-and-space setters, which setSpaceSize and setCount reformat
     * later; until a setter runs, the labels are built from these defaults.
     */
    private String storageSpace = "";
    private int albumCount;
    /**
     * Read by the click listeners at tap time, so a later setIsManageType changes what an existing
     * tap does.
     */
    private int type = TYPE_MANAGE;

    /**
     * Saved by initViews for string lookups in later calls.
     */
    private Context context;

    public ManageView(Context context) {
        this(context, null);
    }

    public ManageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initViews must run first, because applyType dereferences the views and the context field
     * that it creates. applyType then overrides the cancel label and the visibilities that the
     * animateManageMode(true) call at the end of initViews set, so the strip starts in the manage
     * layout with manageMode false.
     */
    public ManageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
        applyType(type);
    }

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Only swaps views and labels; manageMode and the select-all check keep their values across
     * the switch.
     */
    public void setIsManageType(boolean isManageType) {
        type = isManageType ? TYPE_MANAGE : TYPE_CLEAR;
        applyType(type);
    }

    /**
     * Both branches set the same eight children, so either layout can follow the other; an unknown
     * value changes nothing.
     */
    private void applyType(int type) {
        switch (type) {
            case TYPE_MANAGE:
                manageText.setText(context.getString(R.string.manage));
                manageIcon.setImageResource(R.drawable.icon_manage);
                manageIcon.setVisibility(View.VISIBLE);

                spaceText.setVisibility(View.VISIBLE);
                countText.setVisibility(View.VISIBLE);
                selectAllBox.setVisibility(View.GONE);
                selectAllText.setVisibility(GONE);
                stopAllText.setVisibility(View.GONE);
                pauseIcon.setVisibility(View.GONE);
                break;
            case TYPE_CLEAR:
                // The pause control gets the pause icon here, while stopAllText keeps whatever
                // label and colour updatePauseButton last gave it.
                stopAllText.setVisibility(View.VISIBLE);
                pauseIcon.setVisibility(View.VISIBLE);
                pauseIcon.setImageResource(R.drawable.icon_pause);

                spaceText.setVisibility(View.GONE);
                countText.setVisibility(View.GONE);
                selectAllBox.setVisibility(View.GONE);
                selectAllText.setVisibility(GONE);
                manageText.setText(context.getString(R.string.clear));
                manageIcon.setImageResource(R.drawable.icon_clear);
                manageIcon.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private void initViews(final Context context) {
    	// Button text colours: the pressed colour is the normal one at 50% alpha and the disabled
    	// colour is at 30%, combined into one ColorStateList per view below.
    	int textColorNormal = getResources().getColor(R.color.item_h2_text_color);
    	int textColorPressed = ThemeColorHelper.getAlphaColor(textColorNormal, 0.5f);
    	int textColorDisabled = ThemeColorHelper.getAlphaColor(textColorNormal, 0.3f);

        this.context = context;
        // Full width and 36dp tall; the children below either fill that height with MATCH_PARENT
        // or centre in it.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel(context, 36)));
        setPadding(Util.dipToPixel(context, 20), 0, Util.dipToPixel(context, 20), 0);
        setBackgroundColor(Color.parseColor("#FFF5F5F5"));

        countText = new TextView(context);
        // spaceText's RIGHT_OF rule refers to this id, so it has to be assigned before that rule
        // is built.
        countText.setId(R.id.id_download_tv_album_count);
        // Formatted from albumCount 0 and the empty storageSpace; the setters replace this label.
        countText.setText(context.getString(R.string.download_book_count, albumCount));
        countText.setTextColor(PluginRely.getColor(R.color.item_h2_text_color));
        countText.setTextSize(12);
        countText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) countText.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        ((LayoutParams) countText.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        ((LayoutParams) countText.getLayoutParams()).leftMargin = Util.dipToPixel(context, 3);

        spaceText = new TextView(context);
        spaceText.setId(R.id.id_download_tv_album_space);
        spaceText.setText(context.getString(R.string.download_storage_space, storageSpace));
        spaceText.setTextColor(Color.parseColor("#59222222"));
        spaceText.setTextSize(10);
        spaceText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) spaceText.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, countText.getId());
        ((LayoutParams) spaceText.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        // Pressing the label dims manageIcon as well, so the icon and text react as one button;
        // manageIcon is assigned below, before any touch can press this view.
        manageText = new TextView(context) {
            @Override
            public void setPressed(boolean pressed) {
                super.setPressed(pressed);
                if (pressed) {
                    manageIcon.setAlpha(0.5f);
                } else {
                    manageIcon.setAlpha(1f);
                }
            }
        };
        // manageIcon is placed LEFT_OF this id.
        manageText.setId(R.id.id_download_tv_manage);
        manageText.setText(context.getString(R.string.manage));
        manageText.setTextColor(Util.createColorStateList(textColorNormal, textColorPressed, textColorDisabled));
        manageText.setTextSize(12);
        manageText.setGravity(Gravity.CENTER);
        manageText.setPadding(Util.dipToPixel(context, 3), 0, Util.dipToPixel(context, 3), 0);
        manageText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        ((LayoutParams) manageText.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        ((LayoutParams) manageText.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        manageIcon = new ImageView(context);
        manageIcon.setImageResource(R.drawable.icon_manage);
        manageIcon.setLayoutParams(new LayoutParams(Util.dipToPixel(context, 16), LayoutParams.MATCH_PARENT));
        manageIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ((LayoutParams) manageIcon.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        ((LayoutParams) manageIcon.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, manageText.getId());
        ((LayoutParams) manageIcon.getLayoutParams()).rightMargin = Util.dipToPixel(context, 4);

        // In TYPE_MANAGE the new flag value picks the path: off to on animates the select-all box
        // in and calls onManageClicked, and on to off restores the count labels and calls
        // onCancelClicked. In TYPE_CLEAR the flag is left alone and onClearAllClicked fires.
        manageText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In TYPE_MANAGE the flag flips even when no listener is set, but the animation and
                // callbacks only run when one is set.
                if (type == TYPE_MANAGE) {
                    manageMode = !manageMode;
                }
                if (listener != null) {
                    switch (type) {
                        case TYPE_MANAGE:
                            animateManageMode(context, manageMode);
                            if (manageMode) {
                                listener.onManageClicked();
                            } else {
                                listener.onCancelClicked();
                            }
                            break;
                        case TYPE_CLEAR:
                            listener.onClearAllClicked();
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        // Same handling as the label's listener, so tapping the icon or the text acts alike.
        manageIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == TYPE_MANAGE) {
                    manageMode = !manageMode;
                }
                if (listener != null) {
                    switch (type) {
                        case TYPE_MANAGE:
                            animateManageMode(context, manageMode);
                            if (manageMode) {
                                listener.onManageClicked();
                            } else {
                                listener.onCancelClicked();
                            }
                            break;
                        case TYPE_CLEAR:
                            listener.onClearAllClicked();
                            break;
                        default:
                            break;
                    }
                }
            }
        });

        // Added with no position rules, so RelativeLayout places it at the top-left of the strip.
        pauseLayout = new RelativeLayout(context);
        pauseLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // Runs in either layout and flips manageMode, where true means the start-all state is
        // shown. For example, false to true shows the start label and icon and calls
        // onPauseAllClicked, and the next tap goes back and calls onStartAllClicked. In
        // TYPE_MANAGE this is the same flag the manage button flips.
        pauseLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                manageMode = !manageMode;
                updatePauseButton(context, manageMode);
                if (listener != null) {
                    if (manageMode) {
                        listener.onPauseAllClicked();
                    } else {
                        listener.onStartAllClicked();
                    }
                }
            }
        });
        // Dims only itself when pressed; stopAllText below dims this same icon, so pressing either
        // one shows on the icon.
        pauseIcon = new ImageView(context) {
            @Override
            public void setPressed(boolean pressed) {
                super.setPressed(pressed);
                if (pressed) {
                    pauseIcon.setAlpha(0.5f);
                } else {
                    pauseIcon.setAlpha(1f);
                }
            }
        };
        // stopAllText is placed RIGHT_OF this id.
        pauseIcon.setId(R.id.id_download_tv_pause);
        pauseIcon.setImageResource(R.drawable.icon_pause);
        pauseIcon.setLayoutParams(new LayoutParams(Util.dipToPixel(context, 16), LayoutParams.MATCH_PARENT));
        pauseIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ((LayoutParams) pauseIcon.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        ((LayoutParams) pauseIcon.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        ((LayoutParams) pauseIcon.getLayoutParams()).rightMargin = Util.dipToPixel(context, 8);
        ((LayoutParams) pauseIcon.getLayoutParams()).leftMargin = Util.dipToPixel(context, 7);

        stopAllText = new TextView(context) {
            @Override
            public void setPressed(boolean pressed) {
                super.setPressed(pressed);
                if (pressed) {
                    pauseIcon.setAlpha(0.5f);
                } else {
                    pauseIcon.setAlpha(1f);
                }
            }
        };
        stopAllText.setText(context.getString(R.string.download_stop_all));
        stopAllText.setTextColor(Util.createColorStateList(textColorNormal, textColorPressed, textColorDisabled));
        stopAllText.setTextSize(12);
        stopAllText.setGravity(Gravity.CENTER);
        stopAllText.setPadding(Util.dipToPixel(context, 3), 0, Util.dipToPixel(context, 3), 0);
        stopAllText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        ((LayoutParams) stopAllText.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, pauseIcon.getId());
        ((LayoutParams) stopAllText.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        pauseLayout.addView(pauseIcon);
        pauseLayout.addView(stopAllText);

        selectAllBox = new ThreeStateCheckBox(context);
        // selectAllText is placed RIGHT_OF this id.
        selectAllBox.setId(R.id.id_download_ck_select_all);
        selectAllBox.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) selectAllBox.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        ((LayoutParams) selectAllBox.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        // ThreeStateCheckBox calls this only when the box actually toggled, that is when it is not
        // disabled, and passes the inner checkbox's new value.
        selectAllBox.setOnActionClickedListener(new ThreeStateCheckBox.ActionClickedListener() {
            @Override
			public void onActionClicked(boolean isChecked) {
                if (listener != null) {
                    listener.onSelectAllClicked(isChecked);
                }
            }
        });

        selectAllText = new TextView(context);
        selectAllText.setText("全选");
        selectAllText.setTextColor(Util.createColorStateList(textColorNormal, textColorPressed, textColorDisabled));
        selectAllText.setTextSize(14);
        selectAllText.setGravity(Gravity.CENTER);
        selectAllText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        ((LayoutParams) selectAllText.getLayoutParams()).leftMargin = getResources().getDimensionPixelSize(R.dimen.slid_head_item_margin_bottom);
        ((LayoutParams) selectAllText.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, selectAllBox.getId());
        // Toggles just as tapping the box does, but reports selectAllBox.isChecked(), which reads
        // the box's state field. When the box is disabled, the toggle does nothing and this still
        // calls back with false, while the box's own click stays silent.
        selectAllText.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View v) {
                selectAllBox.toggleCheck();
                if (listener != null) {
                    listener.onSelectAllClicked(selectAllBox.isChecked());
                }
            }
        });

        // Each view named in a RIGHT_OF or LEFT_OF rule here is added as a sibling of the view
        // that uses it, which RelativeLayout needs in order to resolve those ids.
        addView(countText);
        addView(spaceText);
        addView(manageText);
        addView(manageIcon);
        addView(pauseLayout);
        addView(selectAllBox);
        addView(selectAllText);

        animateManageMode(context, true);
    }

    /**
     * True means manage mode in TYPE_MANAGE and the start-all state in TYPE_CLEAR, because the
     * pause control uses the same flag.
     */
    public boolean isModeOn() {
        return manageMode;
    }

    /**
     * Counterpart of the manage button for code: it flips the flag and animates but calls no
     * listener, and it does nothing in TYPE_CLEAR.
     */
    public void toggleMode() {
        if (type == TYPE_MANAGE) {
            manageMode = !manageMode;
            animateManageMode(context, manageMode);
        }
    }

    /**
     * Goes through setCheckStatus, which also clears a disabled state and shows the inner checkbox
     * again; does nothing in TYPE_CLEAR.
     */
    public void reset() {
        if (type == TYPE_MANAGE) {
            selectAllBox.setCheckStatus(ThreeStateCheckBox.TYPE_UNCHECKED);
        }
    }

    /**
     * A fromType of 28 selects the download_cart_count text instead of download_book_count. Both
     * values are stored so setSpaceSize and setCount can rebuild the labels later, and formatting
     * uses Locale.CHINESE whatever the device locale is.
     */
    public void setBookCountAndStorageSpace(int albumCount, String storageSpace, int fromType) {
        this.albumCount = albumCount;
        this.storageSpace = storageSpace;
        countText.setText(String.format(Locale.CHINESE, 28 == fromType ? context.getString(R.string.download_cart_count) : context.getString(R.string.download_book_count), this.albumCount));
        spaceText.setText(String.format(Locale.CHINESE, context.getString(R.string.download_storage_space), this.storageSpace));
    }

    /**
     * Works like the book version but with chapter texts; a fromType of 28 picks the cartoon
     * chapter text.
     */
    public void setChapterCountAndStorageSpace(int albumCount, String storageSpace, int fromType) {
        this.albumCount = albumCount;
        this.storageSpace = storageSpace;
        countText.setText(String.format(Locale.CHINESE, context.getString(28 == fromType ? R.string.download_cartoon_chapter_count : R.string.download_chapter_count), this.albumCount));
        spaceText.setText(String.format(Locale.CHINESE, context.getString(R.string.download_storage_space), this.storageSpace));
    }

    /**
     * Only changes views and runs animations and never touches manageMode, so each caller keeps
     * the flag and the shown state matched itself.
     */
    private void animateManageMode(Context context, boolean isManageMode) {
        if (isManageMode) {
            manageText.setText(context.getString(R.string.cancel));
            manageIcon.setVisibility(GONE);
            selectAllBox.setVisibility(View.VISIBLE);
            selectAllText.setVisibility(VISIBLE);
            countText.setVisibility(View.GONE);
            spaceText.setVisibility(View.GONE);
            // Alpha starts at 0 so the box stays invisible during the 100ms start delay before the
            // fade-in.
            selectAllBox.setAlpha(0);
            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(selectAllBox, "scaleX", 0, 1);
            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(selectAllBox, "scaleY", 0, 1);
            ObjectAnimator appearAnim = ObjectAnimator.ofFloat(selectAllBox, "alpha", 0, 1);
            scaleXAnim.setStartDelay(100);
            scaleYAnim.setStartDelay(100);
            appearAnim.setStartDelay(100);

            AnimatorSet set = new AnimatorSet();
            // The two play/with calls chain all three animators to start together, and setDuration
            // on the set gives each of them 200ms.
            set.play(scaleXAnim).with(scaleYAnim);
            set.play(scaleYAnim).with(appearAnim);
            set.setDuration(200);
            set.start();
        } else {
            manageText.setText(context.getString(R.string.manage));
            manageIcon.setImageResource(R.drawable.icon_manage);
            manageIcon.setVisibility(View.VISIBLE);
            selectAllText.setVisibility(View.GONE);
            countText.setVisibility(View.VISIBLE);
            spaceText.setVisibility(View.VISIBLE);
            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(selectAllBox, "scaleX", 1, 0);
            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(selectAllBox, "scaleY", 1, 0);
            // The box fades from PRESSED_ALPHA rather than from 1 while it shrinks.
            ObjectAnimator disappearAnim = ObjectAnimator.ofFloat(selectAllBox, "alpha", PRESSED_ALPHA, 0);
            ObjectAnimator spaceSizeAlphaAnim = ObjectAnimator.ofFloat(spaceText, "alpha", 0, 1);
            ObjectAnimator spaceSizeScaleXAnim = ObjectAnimator.ofFloat(spaceText, "scaleX", 0, 1);
            ObjectAnimator spaceSizeScaleYAnim = ObjectAnimator.ofFloat(spaceText, "scaleY", 0, 1);

            ObjectAnimator albumCountAlphaAnim = ObjectAnimator.ofFloat(countText, "alpha", 0, 1);
            ObjectAnimator albumCountScaleXAnim = ObjectAnimator.ofFloat(countText, "scaleX", 0, 1);
            ObjectAnimator albumCountScaleYAnim = ObjectAnimator.ofFloat(countText, "scaleY", 0, 1);

            AnimatorSet set = new AnimatorSet();
            // The four play groups start together: the box shrinks and fades out while the count
            // and space labels grow and fade in over 200ms.
            set.play(scaleXAnim).with(scaleYAnim);
            set.play(scaleYAnim).with(disappearAnim);
            set.play(spaceSizeAlphaAnim).with(spaceSizeScaleXAnim).with(spaceSizeScaleYAnim);
            set.play(albumCountAlphaAnim).with(albumCountScaleXAnim).with(albumCountScaleYAnim);
            set.setDuration(200);

            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The box has to stay visible while it shrinks, so GONE is set only once the
                    // set ends; selectAllText was hidden at once above.
                    selectAllBox.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });

            set.start();
        }
    }

    /**
     * Also sets manageMode, so the next pauseLayout tap sends the opposite callback. For example,
     * passing true shows start-all, and the next tap flips the flag to false and calls
     * onStartAllClicked. The flag is the same one manage mode uses.
     */
    public void togglePauseOrStartAllButton(boolean isStartAll) {
        this.manageMode = isStartAll;
        updatePauseButton(context, isStartAll);
    }

    /**
     * True shows the start-all label in a fixed colour with the start icon, and false shows
     * stop-all in the theme colour from ThemeManager with the pause icon. Each branch builds the
     * same 50% pressed and 30% disabled colour state list.
     */
    private void updatePauseButton(Context context, boolean isStartAll) {
        if (isStartAll) {
            stopAllText.setText(context.getString(R.string.download_start_all));
            int textColorNormal = Color.parseColor("#FFE8554D");
            int textColorPressed = ThemeColorHelper.getAlphaColor(textColorNormal, 0.5f);
            int textColorDisabled = ThemeColorHelper.getAlphaColor(textColorNormal, 0.3f);
            stopAllText.setTextColor(Util.createColorStateList(textColorNormal, textColorPressed, textColorDisabled));
            pauseIcon.setVisibility(View.VISIBLE);
            pauseIcon.setImageResource(R.drawable.icon_start);
        } else {
            stopAllText.setText(context.getString(R.string.download_stop_all));
            int textColorNormal = ThemeManager.getInstance().getColor(R.color.item_h2_text_color);
            int textColorPressed = ThemeColorHelper.getAlphaColor(textColorNormal, 0.5f);
            int textColorDisabled = ThemeColorHelper.getAlphaColor(textColorNormal, 0.3f);
            stopAllText.setTextColor(Util.createColorStateList(textColorNormal, textColorPressed, textColorDisabled));

            pauseIcon.setVisibility(View.VISIBLE);
            pauseIcon.setImageResource(R.drawable.icon_pause);
        }
    }

    /**
     * Goes through setChecked, so a disabled box stays disabled while its inner checkbox changes.
     */
    public void selectAll(boolean isSelectAll) {
        selectAllBox.setChecked(isSelectAll);
    }

    /**
     * Reads the inner checkbox rather than the box's state, so it can report true even while the
     * box is disabled.
     */
    public boolean isSelectAll() {
        return selectAllBox.getInnerCheckedBox().isChecked();
    }

    /**
     * onManageClicked/onCancelClicked and onPauseAllClicked/onStartAllClicked come in pairs chosen
     * by the new manageMode value; each callback is made after the strip has updated its own
     * views.
     */
    public interface ActionListener {
        void onManageClicked();

        void onPauseAllClicked();

        void onStartAllClicked();

        void onClearAllClicked();

        void onSelectAllClicked(boolean isSelect);

        void onCancelClicked();
    }

    /**
     * Rebuilds the storage label from the stored value, but formats with the default locale
     * instead of Locale.CHINESE.
     */
    public void setSpaceSize() {
        spaceText.setText(String.format(context.getString(R.string.download_storage_space), storageSpace));
    }

    /**
     * Always uses the download_chapter_count text with the stored count, whatever fromType the
     * last setter received.
     */
    public void setCount() {
        countText.setText(String.format(Locale.CHINESE, context.getString(R.string.download_chapter_count), albumCount));
    }
}
