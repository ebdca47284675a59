/*
 * Binds the call screen's header, control panel, footer, answer panel and info bar views through
 * field annotations, most of them coloured from settings. On creation it attaches a listener to
 * the answer panel and, in multi-window or landscape mode, shrinks the control buttons once.
 * Clicks either move the coordinator's flow to another call screen or go to the presenter, for
 * example to send DTMF tones. The presenter's view properties also drive the recording icon's
 * blinking. The answer listener attached in onCreate is detached again in onDestroy.
 */
package com.lanvino.voip.ui.call.screens;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.answer.AnswerView;
import com.lanvino.common.customelements.internal.views.BlinkImageView;
import com.lanvino.common.customelements.internal.views.buttons.TwoStateImageView;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;
import com.lanvino.voip.ui.call.helpers.ViewProperties;
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenter;
import com.lanvino.voip.ui.call.presenters.CallPhoneScreenPresenter;

/**
 * Generic over the presenter so subclasses can narrow it, although getPresenterClass below always
 * returns the base CallPhoneScreenPresenter class.
 */
@Layout(R.layout.call_activity_call_screen_v2)
public class CallPhoneScreen<Presenter extends CallPhoneScreenPresenter> extends AbstractCallScreen<Presenter> {

    // HEADER
    @Inject(id = R.id.call_screen_top_bar_layout, back = ESetting.ColorCallBackground, tag = 5)
    public ViewGroup mHeaderContainer;

    /**
     * Header text views take their text colour from the ColorCallText setting, while the container
     * above takes ColorCallBackground.
     */
    @Inject(id = R.id.call_screen_timer, fore = ESetting.ColorCallText, tag = 5)
    public TextView mCallTimer;

    @Inject(id = R.id.call_screen_display_name, fore = ESetting.ColorCallText, tag = 5)
    public TextView mCallDisplayName;

    @Inject(id = R.id.call_screen_conf_participants, fore = ESetting.ColorCallText, tag = 5)
    public TextView mCallConferenceParticipants;

    @Inject(id = R.id.call_screen_call_state, fore = ESetting.ColorCallText, tag = 5)
    public TextView mCallState;

    /**
     * Its click is not matched in onClick below, so it falls through to super.onClick.
     */
    @Clickable
    @Inject(id = R.id.call_screen_contact_button, fore = ESetting.ColorCallText, back = ESetting.ColorBrandDefault)
    public ImageView mChevron;

    // CONTROL PANEL
    @Inject(R.id.call_control_panel_layout)
    public ViewGroup mCallPanelContainer;
    
    @Inject(R.id.button_mute)
    @Clickable
    public TwoStateImageView mCallMute;

    /**
     * Private, and in this class only adaptForSplitScreen reads it, scaling it together with the
     * other controls.
     */
    @Inject(R.id.button_mute_vccs_icon)
    private ImageView mVccsMuteMainIcon;

    @Inject(R.id.button_mute_vccs_overlay)
    private ImageView mVccsMuteOverlayIcon;

    @Clickable
    @Inject(R.id.button_mute_vccs_container)
    private ViewGroup mVccsMuteContainer;

    @Clickable
    @Inject(id = R.id.output_button, fore = ESetting.ColorCallText, tag = 8)
    public ImageView mCallOutput;

    @Clickable
    @Inject(id = R.id.dtmf_button, fore = ESetting.ColorCallText, tag = 8)
    public ImageView mCallDtmf;

    @Clickable
    @Inject(id = R.id.add_call_button, fore = ESetting.ColorCallText, tag = 8)
    public ImageView mCallAddCall;

    @Clickable
    @Inject(id = R.id.padlock_button, fore = ESetting.ColorCallText, back = ESetting.ColorBrandDefault, tag = 8)
    public ImageView mPadlock;

    @Clickable
    @Inject(id = R.id.merge_call_button, fore = ESetting.ColorCallText, tag = 8)
    public ImageView mCallMergeCalls;

    @Clickable
    @Inject(id = R.id.split_call_button, fore = ESetting.ColorCallText, tag = 8)
    public ImageView mCallSplitConference;

    @Clickable
    @Inject(R.id.button_hold)
    public TwoStateImageView mCallHold;

    @Clickable
    @Inject(id = R.id.menu_button, fore = ESetting.ColorCallText, tag = 8)
    public ImageView mCallMenu;

    // both footer and answer in it's container
    @Inject(R.id.call_screen_footer_container)
    public ViewGroup mFooter;

    // FOOTER
    @Clickable
    @Inject(R.id.call_screen_hangup)
    public ImageView mCallHangup;

    /**
     * Like the hangup button, its click is handled by super.onClick, since this class's switch has
     * no case for it.
     */
    @Clickable
    @Inject(R.id.call_screen_swap)
    public ImageView mSwapCalls;

    // incoming call
    @Inject(id = R.id.call_screen_answer_view, fore = ESetting.ColorCallText, back = ESetting.ColorCallBackground)
    public AnswerView mAnswerPanel;


    // INFO BAR
    @Inject(id = R.id.call_screen_account_bar, back = ESetting.ColorCallBackground, tag = 4)
    public TextView mInfoBarsAccount;

    @Inject(id = R.id.call_screen_encrypted_img, back = ESetting.ColorCallBackground, tag = 18)
    public ImageView mInfoBarsEncrypted;

    @Inject(id = R.id.call_screen_recording_icon_layout, back = ESetting.ColorCallBackground, tag = 18)
    public ViewGroup mInfoBarsRecordingLayout;

    /**
     * Whether this icon blinks is set in applyViewProperties from the presenter's visibility for
     * it.
     */
    @Inject(R.id.call_screen_recording_icon)
    public BlinkImageView mInfoBarsRecordingIcon;

    @Inject(R.id.call_screen_recording_icon_outer)
    public ImageView mInfoBarsRecordingIconOuter;

    @Inject(id = R.id.call_screen_call_quality_layout, back = ESetting.ColorCallBackground, tag = 18)
    public LinearLayout mInfoBarsCallQualityContainer;

    @Inject(R.id.call_screen_call_quality_text)
    public TextView mInfoBarsCallQualityText;

    @Inject(R.id.call_screen_call_quality_icon)
    public ImageView mInfoBarsCallQualityIcon;


    @Override
    public void onPresenterEvent(@NonNull final IPresenterEvent event) {
        // Base handling runs first; the DTMF request then moves to the same screen the dtmf button
        // opens.
        super.onPresenterEvent(event);
        if (event.getType() == AbstractCallPresenter.Events.REQUEST_DTMF) {
            mCoordinator.flow().goTo(ECallScreenList.DIALER_DTMF);
        }
        // Logged for every event type, including REQUEST_DTMF.
        debug("Presenter event caught! " + event.getType() + ": " + event.getData());
    }

    @MainThread
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the null assignment in onDestroy.
        mAnswerPanel.setOnStateChangedListener(mAnswerListener);
        // Checked and applied once, at creation.
        adaptForSplitScreen();
    }

    // shrinks the call controls in multi-window or landscape mode
    private void adaptForSplitScreen(){
        AbstractActivity activity = getActivity();
        if(AndroidUtils.isInMultiWindowMode(activity) || AndroidUtils.isLandscape(activity)){

            // Every value is multiplied and floored, so a margin of 10 becomes 8 and a width of 45
            // becomes 36. MATCH_PARENT (-1) gives floor(-0.8) = -1 and WRAP_CONTENT (-2) gives
            // floor(-1.6) = -2, so both flags stay unchanged.
            final float scale = 0.8f;

            final View[] visibleViews = new View[]{
                    mCallMute,
                    mVccsMuteContainer,
                    mVccsMuteMainIcon,
                    mVccsMuteOverlayIcon,
                    mCallDtmf,
                    mCallOutput,
                    mCallHold,
                    mCallAddCall,
                    mPadlock,
                    mCallMergeCalls,
                    mCallSplitConference,
                    mCallMenu
            };

            // Reused for each view; all four slots are overwritten before every setPadding call.
            final int[] paddings = new int[4];
            for(View view : visibleViews){
                // Assumes each control's layout params are MarginLayoutParams; any other type
                // throws ClassCastException here.
                final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                // Start and end margins go through the relative accessors, so right-to-left
                // layouts scale the correct sides.
                params.setMarginStart((int) Math.floor(params.getMarginStart() * scale));
                params.topMargin = (int) Math.floor(params.topMargin * scale);
                params.setMarginEnd((int) Math.floor(params.getMarginEnd() * scale));
                params.bottomMargin = (int) Math.floor(params.bottomMargin * scale);
                params.width = (int) Math.floor(params.width * scale);
                params.height = (int) Math.floor(params.height * scale);
                paddings[0] = (int) Math.floor(view.getPaddingStart() * scale);
                paddings[1] = (int) Math.floor(view.getPaddingTop() * scale);
                paddings[2] = (int) Math.floor(view.getPaddingEnd() * scale);
                paddings[3] = (int) Math.floor(view.getPaddingBottom() * scale);
                AndroidUtils.setPadding(view, paddings[0], paddings[1], paddings[2], paddings[3]);
            }

            // The params were changed in place, so the container is asked to lay out again for the
            // new sizes and margins to take effect.
            mCallPanelContainer.requestLayout();
        }
    }

    @Override
    protected void applyViewProperties(@IdRes int id) {
        super.applyViewProperties(id);

        // Properties are fetched for every id, but only the recording icon's are used here.
        final ViewProperties properties = getPresenter().getViewProperties(id);
        if(id == R.id.call_screen_recording_icon){
            // Any visibility other than VISIBLE, whether INVISIBLE or GONE, stops the blinking.
            if(properties.getVisibility() == View.VISIBLE){
                mInfoBarsRecordingIcon.startBlinking();
            }
            else{
                mInfoBarsRecordingIcon.stopBlinking(true);
            }
        }
    }

    @Override
    @MainThread
    public void onDestroy(boolean finishing) {
        super.onDestroy(finishing);
        // Without this, the answer panel would still hold a listener that calls into the destroyed
        // screen.
        mAnswerPanel.setOnStateChangedListener(null);
    }
    
    /**
     * Assigned at construction, so it is already non-null when onCreate passes it to the answer
     * panel.
     */
    private AnswerView.OnAnswerViewStateChangedListener mAnswerListener = new AnswerView.OnAnswerViewStateChangedListener() {
        @Override
        public void onAnswerViewStateChanged(@NonNull final AnswerView view, final int state) {
            // states 0-5 are only logged, 6-8 act on the incoming call
            switch (state){
                // The AnswerView state constants in the later cases must differ from 0 to 5, since
                // duplicate case labels do not compile.
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    debug("Changed answer state to: " + state);
                    break;
                // Decline and answer pass the panel along; declining with a message takes no
                // argument.
                case AnswerView.STATE_DECLINE: startCallDecline(mAnswerPanel);break;
                case AnswerView.STATE_ANSWER: startCallAnswer(mAnswerPanel);break;
                case AnswerView.STATE_DECLINE_WITH_MESSAGE: startCallDeclineWithMessage();break;
                default:
                    break;
            }
        }
    };

    @Override
    @MainThread
    public void onClick(@NonNull final View view) {
        switch(view.getId()){
            case R.id.dtmf_button:
                mCoordinator.flow().goTo(ECallScreenList.DIALER_DTMF);
                break;
            case R.id.menu_button:
                // shown for conference calls only
                mCoordinator.flow().goTo(ECallScreenList.VCCS_VIDEO_SETTINGS);
                break;
            // Each keypad key's tag holds the string for its tone, which is cast and used both to
            // send the tone and to echo it.
            case R.id.dtmf0:
            case R.id.dtmf1:
            case R.id.dtmf2:
            case R.id.dtmf3:
            case R.id.dtmf4:
            case R.id.dtmf5:
            case R.id.dtmf6:
            case R.id.dtmf7:
            case R.id.dtmf8:
            case R.id.dtmf9:
            case R.id.dtmf_ast:
            case R.id.dtmf_hash:
                //Allow sending DTMF tone outside of the DTMF screen to this active call
                if (mCallDisplayName.getText().toString()
                        .equals(getPresenter().getViewProperties(mCallDisplayName.getId()).getText())) {
                    // If the name field still shows the presenter's text for it, it is cleared so
                    // the digits replace the name. Pressing 5 then 2 gives "5" and then "52",
                    // because "5" no longer matches the presenter text and is kept.
                    mCallDisplayName.setText("");
                }
                // The tone goes to the active call before the digit is echoed in the name field.
                getPresenter().sendDtmf((String) view.getTag());
                mCallDisplayName.append((String) view.getTag());                
                break;
            default:
                // Hangup, swap, mute, hold and every other id not listed above are handled by the
                // base screen.
                super.onClick(view);

        }
    }

    @NonNull
    @Override
    public Class<Presenter> getPresenterClass() {
        // Unchecked cast; the base presenter class is returned whatever type Presenter is bound
        // to.
        return (Class<Presenter>) CallPhoneScreenPresenter.class;
    }

    @Override
    public String getTitle() {
        return "REPORT THIS BUG!";
    }
}
