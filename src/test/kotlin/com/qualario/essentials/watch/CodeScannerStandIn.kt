/*
 * Play services' code scanner, a host that isn't here: a Robolectric shadow of GmsBarcodeScanning
 * whose client answers a scan with the QR text that a test sets in [scanned], as the scanner's
 * camera screen would after reading a code.
 */
package com.qualario.essentials.watch

import android.content.Context
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GmsBarcodeScanning::class)
class CodeScannerStandIn {
    companion object {
        /** The text of the next QR code the scanner reads. */
        var scanned: String = ""

        @JvmStatic
        @Implementation
        fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner =
            object : GmsBarcodeScanner {
                override fun startScan(): Task<Barcode> = Tasks.forResult(Barcode(qr(scanned)))
                override fun getOptionalFeatures(): Array<Feature> = emptyArray()
            }

        /** A read QR code: its raw and display value are [text], the rest is empty. */
        private fun qr(text: String): BarcodeSource =
            Proxy.newProxyInstance(BarcodeSource::class.java.classLoader, arrayOf(BarcodeSource::class.java)) { _, method, _ ->
                when (method.name) {
                    "getRawValue", "getDisplayValue" -> text
                    "getFormat" -> Barcode.FORMAT_QR_CODE
                    "getValueType" -> Barcode.TYPE_TEXT
                    else -> null
                }
            } as BarcodeSource
    }
}
