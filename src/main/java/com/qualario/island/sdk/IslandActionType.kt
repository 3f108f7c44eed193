/*
 * Wire string constants that go in IslandAction.type to choose what an interaction point does.
 */
package com.qualario.island.sdk

/**
 * Action type wire constants.
 */
object IslandActionType {
    const val NONE = "none"
    const val CALLBACK = "callback"
    const val EXPAND_ITEM = "expand_item"
    const val COLLAPSE = "collapse"
    const val OPEN_APP = "open_app"
}
