/*
 * Call log list screen whose layout and menu come from annotations; its only override tells the
 * base screen to use the Metaswitch presenter class.
 */
package com.lanvino.voip.ui.main.calllog.refactoring.metaswitch

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.refactoring.CallLogListScreen

@Layout(R.layout.calllog_list_screen)
@Menu(R.menu.call_log_list_menu)
class MetaswitchCallLogListScreen : CallLogListScreen<MetaswitchCallLogListPresenter>() {
    override fun getPresenterClass(): Class<out MetaswitchCallLogListPresenter> {
        return MetaswitchCallLogListPresenter::class.java
    }
}
