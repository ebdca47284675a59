/*
 * Conversation screen backed by the Genband presenter. When the start arguments carry a directory
 * list index, it hands that index to the presenter before the base onStart runs, so the presenter
 * already has it during start.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.support.annotation.MainThread

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.voip.R

@Layout(R.layout.conversation_screen)
@Menu(R.menu.chat_menu)
class GenbandConvScreen : ConvScreen<GenbandConvPresenter>() {
    override fun getPresenterClass(): Class<GenbandConvPresenter> {
        return GenbandConvPresenter::class.java
    }

    @MainThread
    override fun onStart(args: Bundle?) {
        if (args != null && args.containsKey("DIRECTORY_LIST_INDEX")) {
            presenter.setDirectoryIndex(args.getInt("DIRECTORY_LIST_INDEX"))
        }
        super.onStart(args)
    }
}
