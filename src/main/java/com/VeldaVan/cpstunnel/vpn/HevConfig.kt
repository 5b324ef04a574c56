/*
 * Writes a YAML tunnel configuration that points the tunnel at a SOCKS5 proxy on loopback at the
 * given port, with the given MTU, and returns the file.
 */
package com.VeldaVan.cpstunnel.vpn

import java.io.File
import kotlin.text.Charsets

object HevConfig {
    fun write(directory: File, socksPort: Int, mtu: Int = 1500): File {
        // The result of mkdirs is ignored; if the directory cannot be created, writeText below
        // throws.
        directory.mkdirs()
        val file = File(directory, "hev-socks5-tunnel.yml")
        // Overwrites any existing file; trimIndent strips the shared indentation so top-level keys
        // start at column zero.
        file.writeText(
            """
            tunnel:
              mtu: $mtu
              multi-queue: false
              ipv4: 198.18.0.1
              ipv6: ''
              icmp: 'off'
            socks5:
              port: $socksPort
              address: 127.0.0.1
              udp: udp
            mapdns:
              address: 198.18.0.2
              port: 53
              network: 100.64.0.0
              netmask: 255.192.0.0
              cache-size: 10000
            misc:
              task-stack-size: 86016
              tcp-buffer-size: 65536
              connect-timeout: 12000
              tcp-read-write-timeout: 300000
              udp-read-write-timeout: 60000
              log-file: stderr
              log-level: warn
            """.trimIndent() + "\n",
            Charsets.UTF_8,
        )
        return file
    }
}
