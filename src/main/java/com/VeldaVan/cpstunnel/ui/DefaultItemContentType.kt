package com.VeldaVan.cpstunnel.ui

/**
 * Maps every item to null. Its Nothing? return type fits any nullable key slot.
 */
internal object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
