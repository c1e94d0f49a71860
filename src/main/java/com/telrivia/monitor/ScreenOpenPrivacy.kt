/*
 * Hands the privacy callback straight back, unwrapped, as the click handler.
 */
package com.telrivia.monitor

internal fun ScreenOpenPrivacy(onOpenPrivacy: () -> Unit): () -> Unit = onOpenPrivacy
