/*
 * Captures the generic List<AppSelection> type so Gson can deserialize lists of that element type.
 */
package com.qualario.essentials.services.handlers

import com.google.gson.reflect.TypeToken
import com.qualario.essentials.domain.model.AppSelection

class ExcludedPackagesListType internal constructor() : TypeToken<List<AppSelection>>()
