/*
 * Turns a list index into the key computed for that entry.
 */
package com.teltafen.app.ui

private class HomeScreenItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
