/*
 * Item key function that returns null for every item, whatever it is.
 */
package com.qualario.essentials.ui.ime

object DefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
