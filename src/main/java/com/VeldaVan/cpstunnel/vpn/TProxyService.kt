/*
 * Binds Kotlin calls to the native tunnel library: start it with a config file path and a
 * descriptor, stop it, and read its counters.
 */
package com.VeldaVan.cpstunnel.vpn

/**
 * JNI entry points of hev-socks5-tunnel (lib/<abi>/libhev-socks5-tunnel.so, built with this class
 * as its PKGNAME/CLSNAME). Start runs the tunnel on the library's own thread and returns; stats are
 * tx packets, tx bytes, rx packets, rx bytes.
 */
object TProxyService {
    /**
     * Loading happens on first access of the object, so the library is present before any external
     * function is called.
     */
    init {
        System.loadLibrary("hev-socks5-tunnel")
    }

    @JvmStatic external fun TProxyStartService(configPath: String, fd: Int)

    @JvmStatic external fun TProxyStopService()

    @JvmStatic external fun TProxyGetStats(): LongArray?
}
