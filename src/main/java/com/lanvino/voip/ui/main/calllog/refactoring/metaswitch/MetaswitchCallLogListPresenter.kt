/*
 * Takes the number text the base call log presenter prepares for a group and passes it through the
 * Metaswitch formatter before it is shown.
 */
package com.lanvino.voip.ui.main.calllog.refactoring.metaswitch

import com.lanvino.common.util.Validator
import com.lanvino.voip.ui.main.calllog.refactoring.CallLogGroupItem
import com.lanvino.voip.ui.main.calllog.refactoring.CallLogListPresenter

class MetaswitchCallLogListPresenter : CallLogListPresenter() {
    override fun getNumberFormattedForScreen(group: CallLogGroupItem): String {
        val number = super.getNumberFormattedForScreen(group)
        return Validator.getMetaswitchFormattedNumber(number)
    }
}
