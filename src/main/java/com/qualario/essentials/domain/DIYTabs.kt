/*
 * The main screen's tabs, in pager order. Each carries the string that labels it; the intent
 * extra "target_tab" names one by its constant (see ScrollToTargetTab).
 */
package com.qualario.essentials.domain

import androidx.annotation.StringRes
import com.qualario.essentials.R

enum class DIYTabs(@StringRes val titleRes: Int) {
    ESSENTIALS(R.string.tab_essentials),
    FREEZE(R.string.tab_freeze),
    DIY(R.string.tab_diy),
    APPS(R.string.tab_apps),
    YOUR_ANDROID(R.string.tab_your_android),
    APP_UPDATES(R.string.tab_app_updates_title)
}
