/*
 * Content-type function that returns null for any item it gets.
 */
package com.teltafen.app.ui

private object HomeScreenItemsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
