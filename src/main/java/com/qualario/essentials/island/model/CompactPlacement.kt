/*
 * Where an item's compact cells may sit: pinned items keep their place beside the camera, dynamic
 * ones fill the sides that are left.
 */
package com.qualario.essentials.island.model

enum class CompactPlacement { Dynamic, Pinned }
