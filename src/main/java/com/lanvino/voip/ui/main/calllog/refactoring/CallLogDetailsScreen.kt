package com.lanvino.voip.ui.main.calllog.refactoring

import android.os.Bundle
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.IPresenterEvent
import com.lanvino.voip.R

/**
 * One group of the call log, expanded: the calls of one number, side by side, as the list showed
 * them. It closes when the group leaves the log.
 */
@Layout(R.layout.calllog_list_screen)
class CallLogDetailsScreen : CallLogAbstractScreen<CallLogDetailsPresenter>() {

    override fun getPresenterClass(): Class<out CallLogDetailsPresenter> = CallLogDetailsPresenter::class.java

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // The presenter starts only after the base screen has started. The saved state is passed
        // on unchanged, and it is null on a first start.
        presenter.onScreenStart(savedInstanceState)
    }

    override fun onPresenterEvent(event: IPresenterEvent<*, *>) {
        super.onPresenterEvent(event)
        // GO_UP is the only event handled here; the base screen has already seen every event.
        if (event.type === CallLogDetailsPresenter.Events.GO_UP) {
            mCoordinator.flow().goUp()
        }
    }
}
