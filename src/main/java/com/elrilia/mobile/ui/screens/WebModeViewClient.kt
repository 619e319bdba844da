package com.elrilia.mobile.ui.screens

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

/**
 * Drives the Compose loading and error flags from WebView page events.
 */
class WebModeViewClient(
    private val onSessionExpired: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<Boolean>,
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        loadError.value = false
    }

    // A failed load still finishes (on the error page), so the error flag stays as it is here.
    override fun onPageFinished(view: WebView?, url: String?) {
        loading.value = false
        // Landing on a login page means the web session is no longer valid
        if (url != null && url.contains("/login", ignoreCase = true)) {
            onSessionExpired()
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        // Only main-frame failures mark the page as failed, so a broken image or script leaves it
        // usable. A null request also counts as a main-frame failure.
        if (request?.isForMainFrame == true || request == null) {
            loading.value = false
            loadError.value = true
        }
    }
}
