/*
 * How a call button is coloured: Answer green, End red, Neutral (a toggle such as mute) lit only
 * while on.
 */
package com.qualario.essentials.island.plugins.call

enum class CallButtonStyle { Answer, End, Neutral }
