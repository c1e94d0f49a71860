package com.telrivia.monitor

import androidx.compose.runtime.MutableState

/**
 * Consent action: runs the consent callback and records locally that consent was given.
 */
internal fun ScreenConsentAccept(
    onConsent: () -> Unit,
    didConsentDelegate: MutableState<Boolean>,
): () -> Unit = {
    onConsent()
    didConsentDelegate.value = true
}
