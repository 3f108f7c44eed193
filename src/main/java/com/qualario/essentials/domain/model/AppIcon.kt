/*
 * The launcher icons the app can show. Each names the launcher activity or activity alias that
 * carries it; AppIconUtil.setAppIcon enables that one and disables the others. For now the app has
 * only its default icon, carried by MainActivity itself.
 */
package com.qualario.essentials.domain.model

enum class AppIcon(val aliasName: String) {
    DEFAULT("com.qualario.essentials.MainActivity")
}
