/*
 * Inflates the answer_view layout into this row and wires its three buttons. Each button reports
 * its own fixed state constant to the single listener.
 */
package com.lanvino.common.customelements.answer;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.lanvino.common.R;

/**
 * The incoming call's decline, answer and decline-with-message buttons. A press is reported as a
 * state: STATE_DECLINE, STATE_ANSWER or STATE_DECLINE_WITH_MESSAGE.
 */
public class AnswerView extends LinearLayout {

    /**
     * The values passed to the listener; a caller compares the state it receives against these.
     */
    public static final int STATE_DECLINE = 6;
    public static final int STATE_ANSWER = 7;
    public static final int STATE_DECLINE_WITH_MESSAGE = 8;

    public interface OnAnswerViewStateChangedListener {
        void onAnswerViewStateChanged(@NonNull AnswerView view, int state);
    }

    /**
     * One listener at a time: setting another replaces it, and null stops the reports.
     */
    private OnAnswerViewStateChangedListener mListener;

    public AnswerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attached to this view, so the buttons become children that the findViewById calls below
        // can reach.
        LayoutInflater.from(context).inflate(R.layout.answer_view, this, true);
        findViewById(R.id.answer_view_decline).setOnClickListener(v -> changeState(STATE_DECLINE));
        findViewById(R.id.answer_view_answer).setOnClickListener(v -> changeState(STATE_ANSWER));
        findViewById(R.id.answer_view_decline_with_message).setOnClickListener(v -> changeState(STATE_DECLINE_WITH_MESSAGE));
    }

    public void setOnStateChangedListener(@Nullable OnAnswerViewStateChangedListener listener) {
        mListener = listener;
    }

    private void changeState(int state) {
        // Presses made before a listener is set are dropped.
        if (mListener != null) {
            mListener.onAnswerViewStateChanged(this, state);
        }
    }
}
