/*
 * Presenter that ties the message-notification fragment to a PrivacySettings helper. It loads the
 * privacy info once the fragment's view exists, and it forwards a user's change to one privacy
 * kind to the server.
 */
package notification;

import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.setting.ui.FragmentMessageNotification;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import privacy.PrivacySettings;

public class PrivacyPresenter extends FragmentPresenter<FragmentMessageNotification> {

    private PrivacySettings privacyManager;

    public PrivacyPresenter(FragmentMessageNotification fragmentMessageNotification) {
        super(fragmentMessageNotification);

        privacyManager = new PrivacySettings(this);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs here rather than in onCreate, so the view is in place for bindPrivacyStatus when
        // the response arrives.
        privacyManager.getPrivacyInfo();
    }

    public void setPrivacyInfo(int kinds, String status){
        privacyManager.setPrivacyInfo(kinds,status);
    }

}
