package com.qualario.essentials.island.plugins.brief

import android.content.Context

// Fresh read of the devices each time the overview asks for them.
internal fun loadFreshDevices(context: Context): List<BriefDevice> = readDevices(context)
