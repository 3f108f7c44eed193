/*
 * The device's part that the JVM lacks: an "AndroidKeyStore" KeyStore, installed as a security
 * provider. It keeps entries in memory, enough for the app to find and delete one by alias.
 */
package com.qualario.essentials.engine

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.Security
import java.security.cert.Certificate
import java.util.Collections
import java.util.Date
import java.util.Enumeration

/**
 * install registers, at most once, a Provider whose KeyStore service builds a new Spi on each
 * request. Every Spi reads and writes the one shared entries map, so a key set through one
 * KeyStore.getInstance call is seen by the next. Loading and storing do nothing, so entries live
 * only as long as this object.
 */
object HostKeyStore {
    private const val NAME = "AndroidKeyStore"

    fun install() {
        if (Security.getProvider(NAME) != null) return
        Security.addProvider(object : Provider(NAME, "1.0", "Android's key store, kept in memory") {
            init {
                putService(object : Service(this, "KeyStore", NAME, Spi::class.java.name, null, null) {
                    // The constructor parameter is ignored; overriding newInstance means the class
                    // name given above is not used to build the Spi.
                    override fun newInstance(constructorParameter: Any?): Any = Spi()
                })
            }
        })
    }

    /** Entries by alias, shared by every KeyStore instance as on the device. */
    private val entries = Collections.synchronizedMap(LinkedHashMap<String, Any>())

    class Spi : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        // The keys are copied to a list first, so later changes to the map do not disturb the
        // enumeration.
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineSize() = entries.size
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            entries[alias] = key
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            entries[alias] = cert
        }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias] as? Key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias] as? Certificate
        // The date is the time of the question, not of storing.
        override fun engineGetCreationDate(alias: String): Date? = if (alias in entries) Date() else null
        // Keys and raw byte arrays both count as key entries; anything present that isn't a
        // certificate does.
        override fun engineIsKeyEntry(alias: String) = entries[alias] !is Certificate && alias in entries
        override fun engineIsCertificateEntry(alias: String) = entries[alias] is Certificate
        // Scans in insertion order and returns the first alias holding an equal certificate.
        override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.firstOrNull { it.value == cert }?.key
    }
}
