package com.lanvino.voip.ui.login.authentication;

import android.os.Bundle;
import android.widget.TextView;

import com.lanvino.common.analytics.BIAnalytics;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;

/**
 * Shown over the main screens at start while biometric authentication is on: a recognised
 * fingerprint leaves it for them, an error is shown in its status.
 */
@Layout(R.layout.fingerprint_authentication_screen)
public class FingerprintAuthenticationScreen extends AbstractScreen<FingerprintAuthenticationScreenPresenter> {

    @Inject(col = false, id = R.id.fingerprint_authentication_status)
    private TextView mStatus;

    @Override
    public void onStart(Bundle bundle) {
        super.onStart(bundle);
        // no way up to the screens below but a recognised fingerprint
        getToolbar().setNavigationIcon(null);
        getPresenter().subscribe(this);
        // Started after subscribing, so the first result already reaches this screen.
        getPresenter().startListening();
    }

    @Override
    public void onStop(boolean finishing) {
        // Listening stops on every stop and starts again in onStart.
        super.onStop(finishing);
        getPresenter().stopListening();
        getPresenter().unsubscribe();
    }

    @Override
    public void onPresenterEvent(IPresenterEvent<?, ?> event) {
        // Casts to this presenter's Events; an event of another type fails the cast.
        switch ((FingerprintAuthenticationScreenPresenter.Events) event.getType()) {
            case SUCCESS:
                // Only a recognised fingerprint and an unrecoverable error are reported; a
                // recoverable error only shows its text.
                BIAnalytics.get().reportTouchIdLogin(true);
                mCoordinator.flow().goUp();
                break;
            case UNRECOVERABLE_ERROR:
                BIAnalytics.get().reportTouchIdLogin(false);
                mStatus.setText((String) event.getData());
                break;
            case RECOVERABLE_ERROR:
                mStatus.setText((String) event.getData());
                break;
        }
    }

    /**
     * Back leaves the app rather than showing the screens below unauthenticated.
     */
    @Override
    public boolean onBackPressed(boolean willGoToParent) {
        getActivity().finish();
        // True marks Back as handled, so the screen does not also go up.
        return true;
    }

    @Override
    public String getTitle() {
        return getString(R.string.tFingerprintAuthenticationTitle);
    }

    @Override
    public Class<FingerprintAuthenticationScreenPresenter> getPresenterClass() {
        return FingerprintAuthenticationScreenPresenter.class;
    }
}
