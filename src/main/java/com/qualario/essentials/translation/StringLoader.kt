/*
 * Reads the app's own translations of one string: the locales the app ships are those listed in
 * res/xml/locales_config.xml, and for each of them the text of the string resource named by the
 * key is read through a resources object set to that locale. A key that names no string resource
 * gives an empty map.
 */
package com.qualario.essentials.translation

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import com.qualario.essentials.R
import java.util.Locale
import org.xmlpull.v1.XmlPullParser

object StringLoader {

    private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"

    /**
     * The text of the string resource [key] in every locale the app ships, by language tag
     * ("en" is the English reference), e.g. {"en": "Pocket mode"}.
     */
    fun getTranslationsForKey(context: Context, key: String): Map<String, String> {
        val id = context.resources.getIdentifier(key, "string", context.packageName)
        if (id == 0) return emptyMap()
        return shippedLocales(context.resources).associateWith { tag ->
            val config = Configuration(context.resources.configuration)
            config.setLocale(Locale.forLanguageTag(tag))
            context.createConfigurationContext(config).resources.getString(id)
        }
    }

    // The language tags of res/xml/locales_config.xml, in file order.
    private fun shippedLocales(res: Resources): List<String> {
        val tags = mutableListOf<String>()
        res.getXml(R.xml.locales_config).use { parser ->
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "locale") {
                    parser.getAttributeValue(ANDROID_NS, "name")?.let(tags::add)
                }
            }
        }
        return tags
    }
}
