/*
 * An app that can take a link, as the package manager resolved it: the activity that handles the
 * intent and its label.
 */
package com.qualario.essentials.ui.components.linkActions

import android.content.pm.ResolveInfo

data class ResolvedAppInfo(val resolveInfo: ResolveInfo, val label: String)
