/*
 * Checks PaymentUiLogic as plain functions. Amount text becomes kopecks only within 10–100 000
 * roubles with at most two decimals. The default provider is the flagged one, or else the first.
 * Kopecks are formatted with a comma, and whole roubles are written without a fraction.
 */
package com.VeldaVan.cpstunnel

import com.VeldaVan.cpstunnel.billing.PaymentProviderOption
import com.VeldaVan.cpstunnel.billing.PaymentUiLogic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PaymentUiLogicTest {
    @Test
    fun amountsWithinTenToOneHundredThousandRublesAndTwoDecimals() {
        assertEquals(1000L, PaymentUiLogic.amountKopecks("10"))
        // Spaces are trimmed and a comma is accepted: 99,5 roubles is 99.50, so 9 950 kopecks.
        assertEquals(9950L, PaymentUiLogic.amountKopecks(" 99,5 "))
        assertEquals(10_000_000L, PaymentUiLogic.amountKopecks("100000.00"))
        for (bad in listOf("9.99", "100000.01", "1.234", "", "abc", "-50")) assertNull(bad, PaymentUiLogic.amountKopecks(bad))
    }

    @Test
    fun defaultProviderAndFormatting() {
        val a = PaymentProviderOption("a", "A")
        val b = PaymentProviderOption("b", "B", isDefault = true)
        assertEquals("b", PaymentUiLogic.defaultProvider(listOf(a, b))?.id)
        assertEquals("a", PaymentUiLogic.defaultProvider(listOf(a))?.id)
        assertNull(PaymentUiLogic.defaultProvider(emptyList()))
        assertEquals("1234,05", PaymentUiLogic.formatKopecks(123405))
        // -500 kopecks is exactly -5 roubles, so no fraction is written.
        assertEquals("-5", PaymentUiLogic.formatKopecks(-500))
    }
}
