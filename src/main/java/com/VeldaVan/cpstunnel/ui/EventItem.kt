/*
 * Renders the event at a lazy-list index as an EventRow; index must lie within items.
 */
package com.VeldaVan.cpstunnel.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.VeldaVan.cpstunnel.vpn.TunnelState

@Composable
internal fun LazyItemScope.EventItem(index: Int, items: List<TunnelState.Event>) {
    EventRow(items[index])
}
