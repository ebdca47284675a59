package com.lanvino.voip.ui.shared.pickers

import android.os.Environment
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import java.io.File

/**
 * The files of the device's shared folders, for the gallery and the file picker.
 */
class DeviceFilesPresenter : AbstractPresenter() {

    /** The files in the public folders of those types (Environment.DIRECTORY_...). */
    fun files(vararg types: String): List<File> =
        types.flatMap { Environment.getExternalStoragePublicDirectory(it).listFiles().orEmpty().filter(File::isFile) }
}
