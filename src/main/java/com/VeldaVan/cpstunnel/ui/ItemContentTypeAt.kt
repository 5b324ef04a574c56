/*
 * Turns an item-to-content-type function into an index lookup over items.
 */
package com.VeldaVan.cpstunnel.ui

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
