/*
 * Gives every lazy-list item a null content type, through one shared instance.
 */
package com.VeldaVan.cpstunnel.ui

/**
 * Maps every item to null. Its Nothing? return type fits any nullable content-type slot.
 */
internal object DefaultItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
