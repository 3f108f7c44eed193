/*
 * One feature's help media as the help index lists it: the address of the file and its type,
 * "video" for a video (any letter case) and anything else for an image.
 */
package com.qualario.essentials.data.repository

data class FeatureHelpMedia(val url: String, val type: String)
