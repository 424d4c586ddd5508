/*
 * Shows a ball progress animation with a progress text while a plugin loads, and swaps to a
 * tappable error view on failure. Tapping the error view restores the progress state and asks the
 * presenter to download the plugin again with the same action. Arguments are built by the
 * newInstance factories.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.ui.extension.view.BallProgressBar;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.LoadPluginPresenter;

public class LoadPluginFragment extends BaseFragment<LoadPluginPresenter> {
    private BallProgressBar progressBar;
    private TextView progressText;
    private View errorView;

    /**
     * Wraps the URL under the "url" key and delegates to the Bundle overload.
     */
    public static LoadPluginFragment newInstance (String url) {
        Bundle b = new Bundle();
        b.putString("url",url);
        return newInstance(b);
    }

    public static LoadPluginFragment newInstance (Bundle b) {
        LoadPluginFragment f = new LoadPluginFragment();
        // putAll copies the caller's entries into a fresh Bundle, so later changes to b do not
        // reach the fragment's arguments.
        Bundle args = new Bundle();
        args.putAll(b);
        f.setArguments(args);
        return f;
    }

    public LoadPluginFragment(){
        setPresenter(new LoadPluginPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pluginfragment_layout, null);
        progressBar = (BallProgressBar) view.findViewById(R.id.loading_progressBar);
        progressBar.startBallAnimation();
        progressText = (TextView) view.findViewById(R.id.progress);
        errorView = view.findViewById(R.id.error);
        return view;
    }

    public void updateProgress(String progress) {
        // Guarded because progress may arrive before onCreateView has bound the text view.
        if(progressText!=null) {
            progressText.setText(progress);
        }
    }

    /**
     * Uses the views without null checks, so it relies on onCreateView having run. Each call
     * replaces the error view's click listener with one bound to the latest action.
     */
    public void onError(final  String action) {
        progressBar.setVisibility(View.GONE);
        progressBar.stopBallAnimation();
        errorView.setVisibility(View.VISIBLE);
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.startBallAnimation();
                mPresenter.downloadPlugin(action);
            }
        });
    }
}
