/*
 * Opens fixed publisher pages (site, privacy, terms, EULA) in any app that handles a VIEW intent.
 * Each public method passes its constant URL to the shared open helper.
 */
package com.quabelix.app.links

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object PolicyLinkOpener {
    private const val WEBSITE_URL = "https://www.publisher.example/apps/quabelix/index.html"
    private const val PRIVACY_URL = "https://www.publisher.example/apps/quabelix/privacy.html"
    private const val TERMS_URL = "https://www.publisher.example/apps/quabelix/terms.html"
    private const val EULA_URL = "https://www.publisher.example/apps/quabelix/eula.html"

    fun openWebsite(context: Context) {
        open(context, WEBSITE_URL)
    }

    fun openPrivacy(context: Context) {
        open(context, PRIVACY_URL)
    }

    fun openTerms(context: Context) {
        open(context, TERMS_URL)
    }

    fun openEula(context: Context) {
        open(context, EULA_URL)
    }

    private fun open(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            // NEW_TASK lets the activity start from a non-Activity context, such as the
            // application context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // No browser available: silently ignore.
        try {
            // Only ActivityNotFoundException is caught, so any other exception from startActivity
            // reaches the caller.
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
        }
    }
}
