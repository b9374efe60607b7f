/*
 * Maps a list index to the content type its entry yields.
 */
package com.teltafen.app.ui

private class HomeScreenItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
