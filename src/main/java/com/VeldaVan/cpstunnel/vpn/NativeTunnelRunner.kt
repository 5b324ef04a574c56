/*
 * Calls start, then onStarted, then loops: it pauses (250 ms by default) and ticks until
 * shouldContinue returns false. If start throws, nothing else runs.
 */
package com.VeldaVan.cpstunnel.vpn

object NativeTunnelRunner {
    fun run(
        start: () -> Unit,
        shouldContinue: () -> Boolean,
        onStarted: () -> Unit = {},
        pause: () -> Unit = { Thread.sleep(250) },
        onTick: () -> Unit = {},
    ) {
        start()
        onStarted()
        while (shouldContinue()) {
            pause()
            onTick()
        }
    }
}
