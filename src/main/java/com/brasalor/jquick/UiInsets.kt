package com.brasalor.jquick

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowInsets

/** Keeps an activity's content clear of the system bars. */
object UiInsets {
    /** Pads android.R.id.content by the system-bar insets each time the window applies them. */
    @JvmStatic
    fun applyToContent(activity: Activity) {
        activity.findViewById<View>(android.R.id.content).setOnApplyWindowInsetsListener { v, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            } else {
                @Suppress("DEPRECATION")
                v.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
            }
            insets
        }
    }
}
