package com.torbedor.iReader.ui.presenter;

import android.content.Intent;
import android.os.Bundle;

import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.vo.CloudNotebookBean;
import com.torbedor.iReader.cloud3.vo.CloudReserveBean;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;

import app.cloud.book.CloudBookManager;

/**
 * The cloud shelf's logic: it loads the four lists (books, bought albums, notebooks, reserved
 * books) through CloudBookManager, which hands them to the fragment, and keeps the search text
 * the rows highlight.
 */
public class CloudPresenter extends FragmentPresenter<CloudFragment> {

    /** The text being searched for, highlighted in the rows; empty outside a search. */
    public static String sSearchText = "";

    private final CloudBookManager manager = new CloudBookManager();

    public CloudPresenter(CloudFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sSearchText = "";
    }

    public CloudBookManager getManager() {
        return manager;
    }

    /** Loads every list; each comes back through its callback or the fragment's bind methods. */
    public void loadAll() {
        manager.loadCloudBook(this, getView().mBookCallback);
        manager.loadBookClubBuyed(this, getView().mAlbumCallback, false);
        manager.loadReserveData(this);
        manager.loadNoteBookData(this, getView().mNotebookCallback, false);
    }

    /** Searches every list for the text, or shows them whole again for an empty text. */
    public void search(String text) {
        sSearchText = text == null ? "" : text;
        CloudFragment view = getView();
        manager.searchCloudBook(sSearchText, this, ++view.mBookChangeDataTag, view.getSortTypeCloudBook());
        manager.searchAlbum(sSearchText, this, ++view.mAlbumChangeDataTag, view.getSortTypeAlbum());
        manager.searchReserve(sSearchText, this, ++view.mReserveChangeDataTag, view.getSortTypeReserve());
        manager.searchNotebook(sSearchText, this, ++view.mNotebookChangeDataTag, view.getSortTypeNotebook());
    }

    /** Opens a bought album in the audio book player. */
    public void jumpBookClub(int type, int id) {
        if (!isViewAttached() || getView().getActivity() == null) {
            return;
        }
        Intent intent = new Intent(getView().getActivity(), ClubPlayerActivity.class);
        intent.putExtra("albumId", id);
        intent.putExtra("reqType", type);
        getView().getActivity().startActivity(intent);
    }

    public void removeItemNotebook(CloudNotebookBean notebook) {
        manager.removeItemNotebook(notebook);
    }

    public void removeItemReserve(CloudReserveBean.ReserveBookItem item) {
        manager.removeItemReserve(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        manager.onDestroy();
        sSearchText = "";
    }
}
