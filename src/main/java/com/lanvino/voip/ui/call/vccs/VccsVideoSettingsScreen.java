/*
 * Lets the user pick one conference video layout from four checkboxes that behave like a radio
 * group. onCreate pairs each injected checkbox with a VccsConference.VideoLayout and attaches one
 * shared listener. onStart subscribes to the presenter and checks the box whose layout matches the
 * presenter's current value. The listener sends a newly checked layout to the presenter and forces
 * the other boxes unchecked, and onStop unsubscribes.
 */
package com.lanvino.voip.ui.call.vccs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.counterpath.sdk.pb.VccsConference;

import java.util.ArrayList;
import java.util.List;

@Layout(R.layout.collab_video_settings)
public class VccsVideoSettingsScreen<Presenter extends VccsVideoSettingsPresenter> extends AbstractScreen<Presenter> {

	@Inject(R.id.ck_video_bridge_ribbon)
	@Clickable private CheckBox mRibbon;

	@Inject(R.id.ck_video_bridge_grid)
	@Clickable private CheckBox mGrid;

	@Inject(R.id.ck_video_bridge_focus)
	@Clickable private CheckBox mFocus;

	@Inject(R.id.ck_town_hall)
	@Clickable private CheckBox mTownHall;

	/**
	 * Lookup table used by both the restore pass and the listener; it is filled once in onCreate,
	 * so both rely on onCreate having run before onStart or any check change.
	 */
	List<Pair<CheckBox, VccsConference.VideoLayout>> mPairListVideoLayout = new ArrayList<>();
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPairListVideoLayout.add(Pair.create(mGrid, VccsConference.VideoLayout.Grid));
		mPairListVideoLayout.add(Pair.create(mFocus, VccsConference.VideoLayout.Focus));
		mPairListVideoLayout.add(Pair.create(mRibbon, VccsConference.VideoLayout.Ribbon));
		mPairListVideoLayout.add(Pair.create(mTownHall, VccsConference.VideoLayout.Townhall));

		for (Pair<CheckBox, VccsConference.VideoLayout> pairVideoLayout :
				mPairListVideoLayout) {
			// The same listener instance is attached to every box, which is why it finds the
			// tapped box by view id rather than by reference.
			pairVideoLayout.first.setOnCheckedChangeListener(mListener);
		}
	}

	@Override
	public void onStart(@Nullable Bundle savedInstanceState) {
		super.onStart(savedInstanceState);

		getPresenter().subscribe(this); // subscribe for presenter events to receive them in onPresenterEvent

		// A negative value is treated as no known layout and leaves the boxes as they are;
		// otherwise the matching box is checked and every other box is cleared.
		int videoLayout = getPresenter().getVideoLayout();
		if (videoLayout >= 0)
			setLayoutCheckBoxs(videoLayout);
	}

	private void setLayoutCheckBoxs(int videoLayout) {

		for (Pair<CheckBox, VccsConference.VideoLayout> pairVideoLayout :
				mPairListVideoLayout) {

			if (pairVideoLayout.second.getValue() == videoLayout) {
				// The listener is attached at this point, so checking a box that was unchecked
				// fires it and sends the same layout back to the presenter; a box that is already
				// checked causes no callback.
				pairVideoLayout.first.setChecked(true);
			}
			else {
				pairVideoLayout.first.setChecked(false);
			}
		}


	}

	@Override
	public void onStop(boolean changingConfigurations) {
		super.onStop(changingConfigurations);

		getPresenter().unsubscribe(); // unsubscribe from presenter events
	}

	@Override
	public void onPresenterEvent(@NonNull IPresenterEvent event) {

	}

	@Override
	@NonNull
	public Class<Presenter> getPresenterClass() {
		// Unchecked cast, because the framework expects Class<Presenter> while the concrete
		// presenter class is what is returned.
		return (Class<Presenter>) VccsVideoSettingsPresenter.class;
	}

	@Override
	@Nullable
	public String getTitle() {
		return getString(R.string.tCollab_VideoSettings);
	}

	private CompoundButton.OnCheckedChangeListener mListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

			int checkId = compoundButton.getId();
			for (Pair<CheckBox, VccsConference.VideoLayout> pairVideoLayout :
					mPairListVideoLayout) {

				if (pairVideoLayout.first.getId() == checkId){
					// A newly checked box pushes its layout to the presenter; for example, tapping
					// the grid box sends VideoLayout.Grid.
					if (isChecked)
						getPresenter().setVideoLayout(pairVideoLayout.second);
					else {
						// Unchecking the current box is undone so that one layout always stays
						// selected; the listener is detached around setChecked(true) so this
						// restore does not re-enter onCheckedChanged.
						pairVideoLayout.first.setOnCheckedChangeListener(null);
						pairVideoLayout.first.setChecked(true);
						pairVideoLayout.first.setOnCheckedChangeListener(mListener);
					}
				}
				else {

					// Every other box is cleared with the listener removed, so clearing it neither
					// calls back into this loop nor sends another layout to the presenter.
					pairVideoLayout.first.setOnCheckedChangeListener(null);
					pairVideoLayout.first.setChecked(false);
					pairVideoLayout.first.setOnCheckedChangeListener(mListener);
				}

			}

		}
	};

}
