/*
 * Loads the user's cloud note books and shows them in a list, with an empty view when there are
 * none. onCreate inflates the layout, themes the top shadow and calls setupList, which opens a
 * cancelable progress dialog, attaches a NoteBookAdapter and posts loadNoteBooksTask after 800 ms.
 * The task's callback passes results to showNoteBooks, which updates the views on the handler.
 * Tapping an item saves the scroll position and opens a note page for result; a returned NoteBook
 * is fed back to the adapter and the position restored.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.cloud3.vo.RestoreCallback;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import app.cloud.sync.CloudSyncManager;
import app.cloud.sync.CloudTask;

import java.util.ArrayList;

public class ActivityMyCloudNoteList extends ActivityBase {
    /**
     * Saved in openNoteBook before leaving and restored in onActivityResult, so the list comes
     * back at the row the user left from.
     */
    private int            firstVisiblePosition;

    /**
     * Stays null until the delayed task runs; the progress dialog's cancel listener releases and
     * clears it.
     */
    private CloudTask      cloudRequest;
    private NoteBookAdapter adapter;

    private View           contentView;
    private LinearLayout   emptyView;
    private ListView noteListView;

    private View gradationView;
    // 加载notebook列表task
    private Runnable       loadNoteBooksTask = new Runnable() {
                                                 public void run() {
                                                     cloudRequest = CloudSyncManager
                                                             .getInstance()
                                                             .loadCloudMyNoteBookList(
                                                                     new RestoreCallback() {
                                                                         @Override
                                                                         public void onFinish(
                                                                                 ArrayList items) {
                                                                             // showNoteBooks posts its work to the handler, so it
                                                                             // does not matter which thread delivers this
                                                                             // callback.
                                                                             showNoteBooks(items);
                                                                             // Empty message 4 is sent on both the success and
                                                                             // error paths, so the handler gets the same signal
                                                                             // either way.
                                                                             getHandler()
                                                                                     .sendEmptyMessage(
                                                                                             4);
                                                                         }

                                                                         @Override
                                                                         public void onError(
                                                                                 int errorCode) {
                                                                             // showNoteBooks is not called here, so the list and
                                                                             // empty view keep whatever visibility they already
                                                                             // had.
                                                                             APP.showToast(R.string.tip_net_error);
                                                                             getHandler()
                                                                                     .sendEmptyMessage(
                                                                                             4);
                                                                         }
                                                                     });
                                                 }
                                             };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	contentView = View.inflate(this, R.layout.cloud_my_note_book,null);
    	setContentView(contentView);
        
        noteListView = (ListView) contentView.findViewById(R.id.cloudNoteBookList);
        emptyView = (LinearLayout)contentView.findViewById(R.id.mynoteNull);
        gradationView = contentView.findViewById(R.id.top_shadow_view);
        gradationView.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cloud_slid_bar_layer));
		  		
	  	ViewGroup.LayoutParams params = gradationView.getLayoutParams();
		// Sets the shadow height from the theme dimension by changing its existing layout params
		// object.
		params.height = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shadow_up_height);
        
        APP.setPauseOnScrollListener(noteListView);
         setupList();
        
        BEvent.event("uc01");
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after finish so the exit slides right, the reverse of the left slide used in
        // openNoteBook.
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 5 with data is handled; any other result, such as a cancelled page,
        // changes nothing.
        if (resultCode != 5 || data == null) {
            return;
        }
        NoteBook nb = (NoteBook) data.getSerializableExtra("NoteBook");
        adapter.update(nb);
        adapter.notifyDataSetChanged();
        noteListView.setSelection(firstVisiblePosition);
        // If the adapter holds nothing after the update, passing null makes showNoteBooks take its
        // count-0 branch and show the empty view.
        if (adapter.getCount() == 0) {
            showNoteBooks((ArrayList<NoteBook>) null);
        }
    }

    // 初始化列表

    private void setupList() {
        APP.showProgressDialog(getString(R.string.cloud_load_my_notebook), new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object param) {
                // If the dialog is cancelled before the 800 ms delay ends, cloudRequest is still
                // null and there is nothing to release yet.
                if (cloudRequest != null) {
                    cloudRequest.release();
                    cloudRequest = null;
                }
            }
        }, null);

        adapter = new NoteBookAdapter(getApplicationContext());
        noteListView.setAdapter(adapter);
        adapter.setIClickItem(new NoteBookAdapter.ItemClickListener() {

            @Override
            public void onClickItem(NoteBook nb) {
                openNoteBook(nb);
            }
        });

         // Loading starts only when the handler runs this task, 800 ms after setup.
         getHandler().postDelayed(loadNoteBooksTask, 800);

        onThemeChanged(true);
    }

    private void openNoteBook(NoteBook notebook) {
        // Recorded before navigating so onActivityResult can scroll back to this position.
        firstVisiblePosition = noteListView.getFirstVisiblePosition();
        Bundle data = new Bundle();
        data.putSerializable("NoteBook", notebook);
        // Starts the note page with request code 5 and the note book in the bundle under
        // "NoteBook", the same key onActivityResult reads back.
        UrlRouter.startActivityOrFragmentForResult(this, UrlRouter.makePageUrl("BookNoteListFragment"), data, 5,
                false);
        Util.overridePendingTransition(this, R.anim.push_left_in, R.anim.push_left_out);
    }

    private void showNoteBooks(final ArrayList<NoteBook> list) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // A null list counts as empty; for example, a null list gives count 0, which hides
                // the list and shows emptyView.
                int count = list == null ? 0 : list.size();
                if (count == 0) {
                    noteListView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    noteListView.setVisibility(View.VISIBLE);
                    // Items are handed to the adapter and the list is redrawn; the list is made
                    // visible first so the new rows show at once.
                    adapter.add(list);
                    adapter.notifyDataSetChanged();
                }

            }
        });
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.high_line_note);
    }

}
