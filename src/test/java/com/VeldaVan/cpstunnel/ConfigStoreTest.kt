/*
 * Checks two stores directly against Robolectric's application context: the token is kept
 * encrypted and read back trimmed, and the user's IP prefix list keeps only valid prefixes,
 * sorted.
 */
package com.VeldaVan.cpstunnel

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.VeldaVan.cpstunnel.config.VpnConfigStore
import com.VeldaVan.cpstunnel.exclusions.UserIpPrefixExclusionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class ConfigStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun tokenIsStoredEncryptedAndReadBack() {
        // The surrounding spaces are stripped on the way in.
        VpnConfigStore(context).token = "  token-0123456789abcdef  "
        val stored = context.getSharedPreferences("cps_secure_token", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(stored.contains("token-0123456789abcdef"))
        // A new store instance must read the same value back from storage.
        assertEquals("token-0123456789abcdef", VpnConfigStore(context).token)
    }

    @Test
    fun ipPrefixesKeepOnlyValidOnesSorted() {
        val store = UserIpPrefixExclusionStore(context)
        store.save(listOf(" 203.0.113.0/24 ", "10.0.0.0/8", "not-a-prefix", "1.2.3.4/40"))
        assertEquals(listOf("10.0.0.0/8", "203.0.113.0/24"), UserIpPrefixExclusionStore(context).selected())
    }
}
