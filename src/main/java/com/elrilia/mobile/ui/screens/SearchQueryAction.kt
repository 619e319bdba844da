/*
 * Writes each new search text into the shared searchQuery state, replacing the old value.
 */
package com.elrilia.mobile.ui.screens

import androidx.compose.runtime.MutableState

internal class SearchQueryAction(
    private val searchQuery: MutableState<String>
) : (String) -> Unit {

    override fun invoke(text: String) {
        searchQuery.value = text
    }
}
