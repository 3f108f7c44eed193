/*
 * Function object that ignores its input and always returns null.
 */
package com.qualario.essentials.ui.core.sheets

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(input: Any?) = null
}
