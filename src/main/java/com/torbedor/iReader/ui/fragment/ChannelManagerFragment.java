/*
 * Channel management screen that shows the user's channels in a draggable four-column grid above a
 * grid of further channels, and moves channels between the two grids with animations. Clicking a
 * channel in the lower grid, or an editable channel in the upper grid while delete mode is on,
 * animates it to the end of the other grid. Meanwhile the later items slide back one slot, and the
 * lower container shifts by one row when a row appears or disappears. The adapters change only
 * after the animation ends, and isBusy, which combines the animating flag with the grid's own
 * animation state, blocks clicks, edit toggles and closing until then. Closing reports the list,
 * the selected position and the changed flag to the CloseListener, then persists the lists through
 * ChannelManager when they changed.
 */
package com.torbedor.iReader.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import channelapi.ChannelService;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.bookLibrary.model.ChannelListBean;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.ChannelGridAdapter;
import com.torbedor.iReader.ui.adapter.EditableChannelAdapter;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChannelManagerPresenter;
import com.torbedor.iReader.ui.view.booklibrary.BookGridConfig;
import com.torbedor.iReader.ui.view.booklibrary.DraggableGridView;
import com.torbedor.iReader.ui.view.booklibrary.MoreChannelGridView;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 频道管理页面
 */
public class ChannelManagerFragment extends BaseFragment<ChannelManagerPresenter> implements AdapterView.OnItemClickListener
{
    /**
     * Bundle key for the channel list the caller was showing; loadChannels compares it with the
     * stored list so it can find the selected channel again.
     */
    public static final String ORIGINAL_CHANNELS = "original_channels";
    /**
     * Bundle key for the index of the selected channel within that list; it defaults to 0 when
     * absent.
     */
    public static final String CURRENT_SELECTED_ITEM = "currSelected";
    private ScrollView scrollView;
    private View rootView;
    private ViewGroup userChannelContainer;
    private ViewGroup moreChannelContainer;
    private TextView editButton;
    private TextView operationText;
    private DraggableGridView myChannelGrid;
    private MoreChannelGridView moreChannelGrid;

    private EditableChannelAdapter myChannelAdapter;
    private ChannelGridAdapter moreChannelAdapter;

    private ArrayList<Channel> myChannels;
    private ArrayList<Channel> moreChannels;
    private ArrayList<Channel> activityChannels;

    /**
     * True from the start of a move or shift until 20 ms after the first redraw that follows the
     * adapter update; it is read through isBusy.
     */
    private boolean animating;
    private boolean channelsDirty;
    /**
     * Starts as an index into originalChannels, then loadChannels remaps it to the index of the
     * same channel in myChannels.
     */
    private int selectedIndex;
    /**
     * Set in bindListeners on API 16 and above; it enables a hardware layer on the lower container
     * while that container shifts up.
     */
    private boolean hardwareLayerSupported;
    private String navList;
    private ArrayList<Channel> originalChannels;
    private int pendingIndex;
    /**
     * Set by every move between grids and by the grid's drag callback; when true, saveChannels
     * clears ChannelManager.mIsFirstFetchData.
     */
    private boolean dragHappened;

    /**
     * The arguments may carry ORIGINAL_CHANNELS and CURRENT_SELECTED_ITEM, which onCreateView
     * reads.
     */
    public static ChannelManagerFragment newInstance(Bundle args)
    {

        ChannelManagerFragment fragment = newInstance();

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each fragment gets its own presenter, built around it and attached before the fragment is
     * returned.
     */
    public static ChannelManagerFragment newInstance()
    {

        ChannelManagerFragment fragment = new ChannelManagerFragment();

        ChannelManagerPresenter presenter = new ChannelManagerPresenter(fragment);

        fragment.setPresenter(presenter);

        return fragment;
    }

    @Override
    public void assembleToolbar()
    {
        mToolbar.setTitle(R.string.channel_manager);
        mToolbar.setNavigationIcon(R.drawable.booklibrary_channel_manager_close_icon_selector);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null)
        {
            selectedIndex = arguments.getInt(CURRENT_SELECTED_ITEM, 0);
            originalChannels = arguments.getParcelableArrayList(ORIGINAL_CHANNELS);
        }
        rootView = inflater.inflate(R.layout.booklibrary_window_channel_manager, null, true);
        scrollView = (ScrollView) rootView.findViewById(R.id.sv_channel_manager);
        userChannelContainer = (ViewGroup) rootView.findViewById(R.id.rl_user_channel_grid);
        moreChannelContainer = (ViewGroup) rootView.findViewById(R.id.rl_more_channel_grid);

        editButton = (TextView) rootView.findViewById(R.id.tv_edit);
        operationText = (TextView) rootView.findViewById(R.id.tv_channel_operation);
        myChannelGrid = (DraggableGridView) rootView.findViewById(R.id.grid_my_channel);
        moreChannelGrid = (MoreChannelGridView) rootView.findViewById(R.id.grid_add_channel);
        myChannelGrid.setMotionEventSplittingEnabled(false);
        myChannelGrid.setMotionEventSplittingEnabled(false);
        // Adapters are set and listeners bound before the view has been laid out.
        loadChannels();
        bindListeners();
        // Runs after the first layout pass, when the user container has a real height, and places
        // the lower container directly below it through topMargin; shiftMoreChannelGrid keeps this
        // margin in step afterwards.
        rootView.post(new Runnable()
        {
            public void run()
            {
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) moreChannelContainer
                        .getLayoutParams();
                rlp.topMargin = userChannelContainer.getHeight();
                moreChannelContainer.setLayoutParams(rlp);
            }
        });

        return rootView;
    }


    @Override
    public boolean needsetFitsSystemWindows()
    {

        return false;
    }

    @Override
    public boolean isTranslucentStatus()
    {

        return true;
    }

    @Override protected boolean enableGesture() {
        return false;
    }

    private void loadChannels()
    {
        // The lists are taken from ChannelManager's final data map under fixed keys.
        myChannels = ChannelManager.getInstance().getFinalData().get("channel_my");
        moreChannels = ChannelManager.getInstance().getFinalData().get("channel_more");
        activityChannels = ChannelManager.getInstance().getFinalData().get("channel_activity");
        navList = ChannelManager.getInstance().getNavList();
        myChannelAdapter = new EditableChannelAdapter(myChannels);
        moreChannelAdapter = new ChannelGridAdapter(moreChannels);
        myChannelGrid.setAdapter(myChannelAdapter);
        moreChannelGrid.setAdapter(moreChannelAdapter);
        int size;
        // When the caller's list differs from the stored one, the list is marked changed and the
        // caller's selection is found again by channel id. Example: the caller had index 3 with id
        // X, and X sits at index 1 in myChannels, so selectedIndex becomes 1. An empty id or no
        // match gives 0.
        if (originalChannels != null && !originalChannels.equals(myChannels))
        {
            myChannelAdapter.setListChanged(true);
            String id = originalChannels.get(selectedIndex).id;

            if (myChannels == null)
            {
                size = 0;
            } else
            {
                size = myChannels.size();
            }
            selectedIndex = 0;
            if (!TextUtils.isEmpty(id))
            {
                for (int i = 0; i < size; i++)
                {
                    if (id.equals(myChannels.get(i).id))
                    {
                        selectedIndex = i;
                        break;
                    }
                }
            }

        }
        // The selection is applied whether or not it was remapped.
        myChannelAdapter.setSelectedPosition(selectedIndex);
        myChannelAdapter.notifyDataSetChanged();
    }

    @Override
    public void onNavigationClick(View v)
    {
        close();
    }

    private void bindListeners()
    {
        editButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Delete mode toggles only when idle. The behaviour event is named from the state
                // before the toggle: leaving delete mode logs channel-done and entering it logs
                // channel-edit.
                if (!isBusy())
                {
                    boolean isInDeleteMode = myChannelGrid.isInDeleteMode();
                    BEvent.event(isInDeleteMode ? "channel-done" : "channel-edit");
                    myChannelGrid.onDeleteModeChange(!isInDeleteMode);
                }
                // The click event is logged even when an animation caused the toggle to be
                // skipped.
                EventMapData data = new EventMapData();
                data.page_type = "all_channel";
                data.cli_res_type = "edit";
                Util.clickEvent(data);

            }
        });

        // Button text, hint text and adapter delete mode are updated from the grid's callback
        // rather than at the places where the mode is toggled.
        myChannelGrid.setOnEditStateChangedListener(new DraggableGridView.OnEditStateChangedListener()
        {
            @Override
            public void onEditChanged(boolean editing)
            {
                updateEditMode(editing);
            }
        });
        myChannelGrid.setOnDragHappenedListener(new DraggableGridView.OnDragHappenedListener()
        {
            @Override
            public void onDragHappened(boolean happened)
            {
                dragHappened = happened;
            }

            @Override
            public void onDragStoped(int to) {
                // Logs the name of the channel now at the drop position; any Throwable raised
                // while building or sending the event is swallowed.
                try{
                    EventMapData data = new EventMapData();
                    data.page_type = "all_channel";
                    data.cli_res_type = "move";

                    data.cli_res_name = myChannelAdapter.getItem(to).name;
                    Util.clickEvent(data);
                }catch (Throwable e){

                }
            }
        });

        myChannelGrid.setOnItemClickListener(this);
        moreChannelGrid.setOnItemClickListener(this);
        // Hardware layers for the shift animation are used only on API 16 and above.
        if (Build.VERSION.SDK_INT >= 16)
            hardwareLayerSupported = true;
    }

    /**
     * The grid runs its editing animation after the texts and the adapter's delete mode have been
     * switched.
     */
    private void updateEditMode(boolean isEditMode)
    {
        editButton.setText(isEditMode ? getResources().getString(R.string.channel_editing_finish) : getResources().getString(R.string.channel_editing));
        operationText.setText(isEditMode ? getResources().getString(R.string.channel_drag_order) : getResources().getString(R.string.channel_change));
        myChannelAdapter.setInDeleteMode(isEditMode);
        myChannelGrid.showEditingAnimation();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id)
    {
        // A click is dropped when it follows another within the quick-click window of 100, or
        // while anything is animating. In the lower grid a click always moves the channel up. In
        // the upper grid it removes an editable channel in delete mode, and otherwise selects the
        // channel and closes.
        if (!Util.inQuickClick(100) && !isBusy())
            switch (parent.getId())
            {
                case R.id.grid_add_channel:
                {
                    moveToMyChannel(parent, view, position);
                    try{
                        EventMapData data = new EventMapData();
                        data.page_type = "all_channel";
                        data.cli_res_type = "freq";
                        data.cli_res_name = moreChannelAdapter.getItem(position).name;
                        data.block_type = "tab";
                        data.block_name = "添加更多频道";
                        Util.clickEvent(data);
                    }catch (Throwable e){

                    }
                }
                break;
                case R.id.grid_my_channel:
                {
                    // A channel that is not editable cannot leave the upper grid, so in delete
                    // mode a click on it falls through to selection.
                    if (myChannelGrid.isInDeleteMode() && myChannelAdapter.getItem(position).isEditable)
                    {
                        moveToMoreChannel(parent, view, position);
                    } else
                    {
                        try{
                            EventMapData data = new EventMapData();
                            data.page_type = "all_channel";
                            data.cli_res_type = "freq";
                            data.cli_res_name = myChannelAdapter.getItem(position).name;
                            data.block_type = "tab";
                            data.block_name = "切换频道";
                            Util.clickEvent(data);
                        }catch (Throwable e){

                        }
                        // The selection is kept in the adapter so that close() can report it to
                        // the listener.
                        myChannelAdapter.setSelectedPosition(position);
                        close();
                    }
                }
                break;
            }
    }

    /**
     * 将频道移动至更多频道列表
     */
    private void moveToMoreChannel(AdapterView<?> parent, View view, final int position)
    {
        // Styles the view as it will look in the lower grid, measures the window position of the
        // lower grid's next free slot, then starts the move and the container shift with the same
        // row offset. needTranslate runs before the adapters change, so it counts the upper grid
        // with this channel still in it.
        if (!isBusy())
        {
            dragHappened = true;
            final Channel item = (Channel) parent.getAdapter().getItem(position);
            final View children = view;
            View icon = children.findViewById(R.id.iv_editing);
            icon.setVisibility(View.INVISIBLE);
            TextView text = (TextView) children.findViewById(R.id.tv_channel);
            text.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
            // Passes the position being moved out to the grid and forces a redraw.
            myChannelGrid.setDrawingTopPosition(position);
            myChannelGrid.invalidate();
            int[] start = new int[2];
            int[] end = new int[2];
            view.getLocationInWindow(start);
            getEndLocation(moreChannelGrid, end);
            animateChannelMove(myChannelGrid, view, position, item, start, end, needTranslate(true), true);
            shiftMoreChannelGrid(needTranslate(true), true);
        }

    }

    /**
     * 将频道移动至我的频道列表
     */
    private void moveToMyChannel(AdapterView<?> parent, View view, final int position)
    {
        // Mirror of moveToMoreChannel: the edit icon shows only while the upper grid is in delete
        // mode, so the item arrives looking like its new neighbours, and the tag icon is hidden.
        if (!isBusy())
        {
            dragHappened = true;
            final Channel item = (Channel) parent.getAdapter().getItem(position);
            final View children = view;
            View icon = children.findViewById(R.id.iv_editing);
            icon.setVisibility(myChannelGrid.isInDeleteMode() ? View.VISIBLE : View.INVISIBLE);
            children.findViewById(R.id.iv_tag).setVisibility(View.INVISIBLE);
            int[] start = new int[2];
            int[] end = new int[2];
            view.getLocationInWindow(start);
            getEndLocation(myChannelGrid, end);
            animateChannelMove(moreChannelGrid, view, position, item, start, end, needTranslate(false), false);
            shiftMoreChannelGrid(needTranslate(false), false);
        }
    }

    /**
     * 频道移动
     *
     * @param gridViewPre 执行动画的view所属的gridview
     * @param viewPre     执行动画的view
     * @param position    执行动画的view所属gridview的位置
     * @param channel     执行动画的view所对应的channel
     * @param startLoc    执行动画的view的起始坐标
     * @param endLoc      执行动画的view的终点坐标
     * @param transY      y轴的偏移量
     * @param addToMoreChannel 是否移动至更多频道列表
     */
    private void animateChannelMove(final GridView gridViewPre, final View viewPre, final int position, final Channel channel, int[] startLoc, int[] endLoc,
                                    final int transY, final boolean addToMoreChannel)
    {

        // The whole move runs as one 400 ms set with an accelerate-decelerate curve: the moving
        // view's translation plus one slide for each later item in the source grid.
        final GridView gridView = gridViewPre;
        final View moveView = viewPre;
        AnimatorListenerAdapter l = new AnimatorListenerAdapter()
        {
            public void onAnimationEnd(Animator animation)
            {
                // The lists change only here, after every animation in the set has ended: the
                // channel leaves the source adapter at its old position and is appended to the
                // target adapter.
                getHandler().post(new Runnable()
                {
                    public void run()
                    {

                        if (addToMoreChannel)
                        {
                            myChannelAdapter.removeItem(position);
                            moreChannelAdapter.addItem(channel);
                        } else
                        {
                            moreChannelAdapter.removeItem(position);
                            myChannelAdapter.addItem(channel);
                        }
                        myChannelAdapter.notifyDataSetChanged();
                        moreChannelAdapter.notifyDataSetChanged();
                        myChannelGrid.setIsToOtherGridAnimating(false);
                        // animating is cleared 20 ms after the first pre-draw that follows the
                        // adapter refresh, so clicks stay blocked until the rebuilt grids have
                        // been drawn once.
                        final ViewTreeObserver observer = myChannelGrid.getViewTreeObserver();
                        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
                        {
                            @Override
                            public boolean onPreDraw()
                            {
                                // The listener removes itself, so it fires once.
                                observer.removeOnPreDrawListener(this);
                                getHandler().postDelayed(new Runnable()
                                {
                                    public void run()
                                    {
                                        animating = false;
                                    }
                                }, 20);

                                return true;
                            }
                        });
                    }
                });
            }

            public void onAnimationStart(Animator animation)
            {
                myChannelGrid.setIsToOtherGridAnimating(true);
            }
        };

        // The view starts from its current translation and ends offset by the gap between its
        // window position and the target slot. Example: start (100, 300) and end (40, 620) give
        // (-60, 320).
        float fromXDelta = moveView.getTranslationX();
        float fromYDelta = moveView.getTranslationY();
        float toXDelta = endLoc[0] - startLoc[0];
        float toYDelta = endLoc[1] - startLoc[1];
        // transY covers the lower container shifting during the same 400 ms. Moving down into it,
        // a negative transY lifts the target by one row. Moving up out of it, the view's own
        // container moves down by transY, so it is subtracted to land on the fixed upper slot.
        if (addToMoreChannel)
            toYDelta += transY;
        else
            toYDelta -= transY;

        ObjectAnimator translationX = ObjectAnimator.ofFloat(moveView, "translationX", new float[]{fromXDelta, toXDelta});
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(moveView, "translationY", new float[]{fromYDelta, toYDelta});

        // below API 18 the moving view and its grid are redrawn by hand on every frame
        objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            public void onAnimationUpdate(ValueAnimator animation)
            {

                // Redraws while moving into the upper grid, and while moving down once the view's
                // top lies below the grid height minus the view's height.
                if (Build.VERSION.SDK_INT < 18)
                    if ((moveView.getY() > (gridView.getHeight() - moveView.getHeight())) || !addToMoreChannel)
                    {
                        moveView.invalidate();
                        gridView.invalidate();
                    }
            }
        });

        AnimatorSet anSet = new AnimatorSet();
        anSet.playTogether(translationX, objectAnimator);

        int[] targetLoc = new int[2];
        LinkedList<Animator> localLinkedList = new LinkedList<>();
        // Each later child slides back one slot in a four-column layout, placed relative to the
        // grid using the moved child's size and the configured spacing. Example: when position 2
        // is removed, child 5 goes to slot 4, which is column 4 % 4 = 0 and row 4 / 4 = 1, so x =
        // 0 and y = height + vertical spacing.
        for (int i = 0; i < gridView.getCount() - 1 - position; i++)
        {
            final int requiredPos = position + i + 1;
            View localView = gridView.getChildAt(requiredPos);

            targetLoc[0] = ((requiredPos - 1) % 4) * (gridView.getChildAt(position).getWidth() + BookGridConfig.GRID_HORIZONTAL_SPACING);
            targetLoc[1] = ((requiredPos - 1) / 4) * (gridView.getChildAt(position).getHeight() + BookGridConfig.GRID_VERTICAL_SPACING);

            ObjectAnimator x1 = ObjectAnimator.ofFloat(localView, "x", new float[]{targetLoc[0]});
            ObjectAnimator y1 = ObjectAnimator.ofFloat(localView, "y", new float[]{targetLoc[1]});
            AnimatorSet localAnimatorSet = new AnimatorSet();
            localAnimatorSet.playTogether(x1, y1);
            localLinkedList.add(localAnimatorSet);
        }
        localLinkedList.add(anSet);
        AnimatorSet as = new AnimatorSet();
        as.addListener(l);
        as.playTogether(localLinkedList);
        // Set before start so that isBusy is already true before any listener runs.
        animating = true;
        as.setInterpolator(new AccelerateDecelerateInterpolator());
        as.setDuration(400);
        as.start();

    }

    /**
     * Returns how far the lower container must move when one channel is added to or removed from
     * the upper four-column grid, judged from the count before the change. Adding to a grid of 8
     * starts a third row and gives +(spacing + row height); removing from a grid of 9 empties the
     * third row and gives the negative of that; other counts give 0.
     */
    public int needTranslate(boolean addItemToMoreChannel)
    {

        int transVal = 0;
        if ((!addItemToMoreChannel && myChannelGrid.getCount() % 4 == 0) || (addItemToMoreChannel && myChannelGrid.getCount() % 4 == 1))
        {
            if (addItemToMoreChannel)
            {
                transVal = -(BookGridConfig.GRID_VERTICAL_SPACING + myChannelGrid.getChildAt(0).getHeight());
            } else
            {
                transVal = BookGridConfig.GRID_VERTICAL_SPACING + moreChannelGrid.getChildAt(0).getHeight();
            }
        }
        return transVal;
    }

    /**
     * @param verticalSpacing the verticalSpacing to translate grid vertical
     */
    private void shiftMoreChannelGrid(int verticalSpacing, final boolean isAddToMoreChannel)
    {
        // Zero means no row appeared or vanished, so the container stays put and animating is left
        // to animateChannelMove.
        if (verticalSpacing != 0)
        {
            Animator.AnimatorListener l = new AnimatorListenerAdapter()
            {
                public void onAnimationEnd(Animator animation)
                {
                    // The hardware layer, used only for upward shifts, is dropped once the shift
                    // ends.
                    if (hardwareLayerSupported && isAddToMoreChannel)
                        moreChannelContainer.setLayerType(View.LAYER_TYPE_NONE, null);

                    // After 100 ms the temporary translation is turned into a top margin equal to
                    // the user container's height at that moment, so later shifts start from a
                    // real layout position.
                    getHandler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) moreChannelContainer
                                    .getLayoutParams();
                            l.topMargin = userChannelContainer.getHeight();
                            moreChannelContainer.setLayoutParams(l);
                            moreChannelContainer.setTranslationY(0);
                        }
                    }, 100);
                }

                public void onAnimationStart(Animator animation)
                {
                    if (hardwareLayerSupported && isAddToMoreChannel)
                    {
                        moreChannelContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }
                    animating = true;
                }
            };
            // The shift builds on the current translation rather than replacing it.
            float curTranslationY = moreChannelContainer.getTranslationY();
            moreChannelContainer.animate().translationY(curTranslationY + verticalSpacing).setDuration(400).setListener(l).start();
        }
    }

    /**
     * Computes the window position where the next item of the grid will be placed.
     */
    public void getEndLocation(GridView gridViewPre, int endLoc[])
    {
        // With four columns, a count divisible by 4 means the last child sits in the fourth
        // column, so the next slot is three columns left and one row down; otherwise it is one
        // column right of the last child. Example: a count of 4 puts the next slot under the first
        // child. An empty grid yields the grid's own window position.
        if (gridViewPre.getCount() != 0)
        {
            // When the last child has no view, endLoc keeps its incoming contents before the
            // offsets are applied.
            if (gridViewPre.getChildAt(gridViewPre.getCount() - 1) != null)
                gridViewPre.getChildAt(gridViewPre.getCount() - 1).getLocationInWindow(endLoc);

            if (gridViewPre.getCount() % 4 == 0)
            {
                endLoc[0] -= (gridViewPre.getChildAt(0).getWidth() + BookGridConfig.GRID_HORIZONTAL_SPACING) * 3;
                endLoc[1] += gridViewPre.getChildAt(0).getHeight() + BookGridConfig.GRID_VERTICAL_SPACING;
            } else
            {
                endLoc[0] += gridViewPre.getChildAt(0).getWidth() + BookGridConfig.GRID_HORIZONTAL_SPACING;
            }
        } else
        {
            gridViewPre.getLocationInWindow(endLoc);
        }
    }

    public void saveChannels()
    {
        // Does nothing unless the adapter reports a change. Each list is serialized with its own
        // type code (0 for the upper list, 1 for the lower list, 2 for activity channels), a
        // timestamp in seconds is added, and the bean is handed to ChannelManager.syncData.
        if (myChannelAdapter.isListChanged())
        {
            ChannelListBean bean = new ChannelListBean();
            ArrayList<Channel> mUserChannelList;
            if (myChannels == null)
            {
                bean.myChannelStr = ChannelService.channelArrayListToJSON(null, 0);
            } else
            {
                // The JSON and the id list are both built from the same copied snapshot.
                mUserChannelList = new ArrayList<Channel>(myChannels);
                bean.myChannelStr = ChannelService.channelArrayListToJSON(mUserChannelList, 0);
                ArrayList<String> navList = new ArrayList<String>();
                for (int i = 0; i < mUserChannelList.size(); i++)
                {
                    navList.add(mUserChannelList.get(i).id);
                }
                bean.navList = ChannelService.channelIdListToJSON(navList);
            }

            // retainAll keeps only the activity channels that are also in moreChannels, matched
            // with Channel.equals.
            ArrayList<Channel> activityGarbage = new ArrayList<Channel>(activityChannels);
            activityGarbage.retainAll(moreChannels);

            bean.activityChannelStr = ChannelService.channelArrayListToJSON(activityChannels, 2);


            bean.activityGarbage = ChannelService
                    .channelArrayListToJSON(activityGarbage, 2);

            bean.moreChannelStr = ChannelService.channelArrayListToJSON(moreChannels, 1);
            bean.time = System.currentTimeMillis() / 1000;
            // The first-fetch flag can only go from true to false here; it is cleared once any
            // drag or move has happened.
            if (ChannelManager.mIsFirstFetchData)
            {
                ChannelManager.mIsFirstFetchData = !dragHappened;
            }
            LOG.I("postChannelList", "saveChannels: " + bean.navList);
            ChannelManager.getInstance().syncData(bean);
        }
    }

    private boolean isBusy()
    {
        // Combines this fragment's move flag with the grid's own isAnimating state.
        return animating || myChannelGrid.isAnimating();
    }

    @Override
    public boolean onBackPress()
    {
        // Back first leaves delete mode when idle; otherwise it calls close, which does nothing
        // while busy. The press is consumed in every case.
        if (myChannelGrid != null && myChannelGrid.isInDeleteMode() && !isBusy())
        {
            myChannelGrid.onDeleteModeChange(false);
        } else
        {
            close();
        }
        return true;
    }

    private CloseListener closeListener;

    public void setOnCloseListener(CloseListener listener)
    {
        this.closeListener = listener;
    }


    @Override
    protected int onCreateAnimation(boolean enter)
    {
        return enter ? R.anim.push_bottom_in : R.anim.options_panel_exit;
    }

    public void close()
    {
        // Ignored while anything animates, so the listener, the save and finish run only on a
        // settled list; the listener is told before the save.
        if (!isBusy())
        {
            if (closeListener != null)
            {
                closeListener.OnClose(myChannels, myChannelAdapter.getSelectedPosition(), myChannelAdapter.isListChanged());
            }
            saveChannels();
            finish();
        }
    }

    /**
     * Receives the final upper list, the adapter's selected position and whether the list changed.
     */
    public interface CloseListener
    {
        public void OnClose(ArrayList<Channel> myChannels, int selectedIndex, boolean isListChanged);
    }

}
