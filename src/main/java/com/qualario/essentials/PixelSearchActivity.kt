/*
 * Reads a search query from the incoming intent, hands it to PixelSearchResultsActivity and closes
 * at once, so it never shows a screen of its own.
 */
package com.qualario.essentials

import android.app.Activity
import android.app.SearchManager
import android.content.Intent
import android.os.Bundle

import com.qualario.essentials.ui.activities.PixelSearchResultsActivity

/**
 * Proxy Activity that forwards search intents to PixelSearchResultsActivity.
 */
class PixelSearchActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Prefers the standard SearchManager.QUERY extra, then a plain "query" extra, and falls
        // back to empty text so the forwarded extra is never null.
        val query = intent.getStringExtra(SearchManager.QUERY) ?: intent.getStringExtra("query") ?: ""
        
        val launchIntent = Intent(this, PixelSearchResultsActivity::class.java).apply {
            putExtra("query", query)
            // CLEAR_TOP brings an existing results screen to the front instead of stacking another
            // copy.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        
        startActivity(launchIntent)
        finish()
    }
}
