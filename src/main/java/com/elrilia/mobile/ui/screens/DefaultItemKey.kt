package com.elrilia.mobile.ui.screens

// Default item key for lazy lists: no key is assigned.
internal class DefaultItemKey : (Any) -> Any? {

    override fun invoke(item: Any): Any? {
        // Every item gets null, so no item carries its own key.
        return null
    }
}
