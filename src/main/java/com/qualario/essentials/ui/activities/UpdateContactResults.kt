package com.qualario.essentials.ui.activities

import androidx.compose.runtime.MutableState
import com.qualario.essentials.domain.model.PixelSearchResultItem

/**
 * Swaps in the whole contact list in one assignment, so Compose readers of the state recompose.
 */
internal fun updateContactResults(
    contacts: List<PixelSearchResultItem.ContactItem>,
    contactResultsState: MutableState<List<PixelSearchResultItem.ContactItem>>
) {
    contactResultsState.value = contacts
}
