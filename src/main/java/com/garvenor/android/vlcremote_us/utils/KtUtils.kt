package com.garvenor.android.vlcremote_us.utils

import android.os.Build
import android.view.Window

class KtUtils {
    companion object {
        /**
         * From API 35 the status bar color setter no longer takes effect, so the color is painted
         * on the decor view instead.
         */
        fun setStatusBarColor(window: Window, color: Int) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // The status bar color is drawn through the decor view background here
                window.decorView.setOnApplyWindowInsetsListener() { view, insets ->
                    view.setBackgroundColor(color)
                    // The insets are returned unconsumed so child views still receive them.
                    insets
                }

            } else {
                window.statusBarColor = color
            }

        }

    }
}
