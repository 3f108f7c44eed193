/*
 * Wraps a RemoteItemHandler so its onLayout can be passed wherever a function of layout spec,
 * float and color is expected. The reference records arity 3, the receiver and onLayout's name and
 * signature.
 */
package com.qualario.essentials.island.plugins.brief

import androidx.compose.ui.graphics.Color

import com.qualario.essentials.island.remote.RemoteItemHandler
import com.qualario.essentials.island.ui.IslandLayoutSpec

import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

// Function-reference bridge so the remote handler's `onLayout` can be passed as a
// three-argument function.
internal class BriefLayoutReference(receiver: RemoteItemHandler) :
    FunctionReferenceImpl(
        3,
        receiver,
        RemoteItemHandler::class.java,
        "onLayout",
        "onLayout-mxwnekA(Lcom/qualario/essentials/island/ui/IslandLayoutSpec;FJ)V",
        0
    ),
    Function3<IslandLayoutSpec, Float, Color, Unit> {
    /**
     * Casts the stored receiver back to RemoteItemHandler and forwards all three arguments
     * unchanged.
     */
    override fun invoke(p0: IslandLayoutSpec, p1: Float, p2: Color) {
        (receiver as RemoteItemHandler).onLayout(p0, p1, p2)
    }
}
