package com.VeldaVan.cpstunnel.vpn

import android.os.ParcelFileDescriptor
import java.io.IOException

/** Один master-дескриптор живёт всё время VPN. */
class PersistentTunController {
    @Volatile private var master: ParcelFileDescriptor? = null
    @Volatile private var nativeDuplicate: ParcelFileDescriptor? = null

    @Synchronized
    fun attachMaster(descriptor: ParcelFileDescriptor) {
        // One master at a time; a second attach throws until closeMaster clears it.
        check(master == null) { "Master TUN уже создан" }
        master = descriptor
    }

    @Synchronized
    fun hasMaster(): Boolean = master != null

    /** Native получает только duplicate master-дескриптора. */
    @Synchronized
    @Throws(IOException::class)
    fun duplicateForNative(): ParcelFileDescriptor {
        // One duplicate at a time; it must be closed before another is issued.
        check(nativeDuplicate == null) { "Native TUN duplicate уже активен" }
        val source = master ?: error("Master TUN не создан")
        // The duplicate is recorded only if dup succeeds. Closing it leaves the master open.
        return ParcelFileDescriptor.dup(source.fileDescriptor).also { nativeDuplicate = it }
    }

    /** Закрывает только duplicate; master не затрагивается. */
    @Synchronized
    fun closeNativeDuplicate() {
        try {
            nativeDuplicate?.close()
        } catch (_: Throwable) {
            // close одного владельца не должен останавливать остальные этапы
        }
        // Cleared even if close failed, so a later duplicate can still be issued.
        nativeDuplicate = null
    }

    /** Единственное штатное место закрытия master. */
    @Synchronized
    fun closeMaster() {
        // The duplicate is closed first so it never outlives the master.
        closeNativeDuplicate()
        try {
            master?.close()
        } catch (_: Throwable) {
            // close одного владельца не должен останавливать остальные этапы
        }
        master = null
    }
}
