/*
 * Drives the TapPay test activity under Robolectric. It reads the pre-filled card form and checks
 * that the expiry check keeps get-prime disabled. It then fixes the year and clicks get-prime
 * twice, first with the stub billing unpaid and then with TPDBilling.paid set. After each click it
 * idles the main looper and reads the result text.
 */
package com.lanrivio.memberapp

import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.lanrivio.memberapp.features.creditcard.cardFields
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.cherri.tpdirect.TPDBilling

/** The TapPay test screen: it fills its form with the test card and shows what get-prime answers. */
@RunWith(RobolectricTestRunner::class)
class TapPayTestScreenTest {
    /** Others' tests in this JVM find billing unpaid. */
    @After
    fun freshApp() = resetAppSingletons()

    @Test
    fun fillsTheTestCardAndShowsThePrimeOrTheFailure() {
        val screen = Robolectric.buildActivity(TapPayTestActivity::class.java).setup().get()
        // Work posted to the main looper runs only when this shadow is idled, so every get-prime
        // click below is followed by idle() before the result text is read.
        val looper = shadowOf(Looper.getMainLooper())
        val getPrime = screen.findViewById<Button>(R.id.btnGetPrime)
        val result = screen.findViewById<TextView>(R.id.tvResult)
        val pay = screen.findViewById<Button>(R.id.btnPay)
        val form = cardFields(screen.findViewById(R.id.tpdForm))
        assertEquals(listOf("4242424242424242", "01", "23", "123"), form.map { it.text.toString() })
        // the pre-filled date 01/23 has passed: the form says so and get-prime stays off
        assertEquals("Invalid Expiration Date", screen.findViewById<TextView>(R.id.tvError).text.toString())
        assertFalse(getPrime.isEnabled)

        // Changing the year to 39 makes the date 01/39, a future date, so the error text clears
        // and get-prime enables with no other step.
        form[2].setText("39")
        assertEquals("", screen.findViewById<TextView>(R.id.tvError).text.toString())
        assertTrue(getPrime.isEnabled)
        getPrime.performClick()
        looper.idle()
        // While billing is unpaid the failure text carries the stub's not-paid status and message
        // on their own lines, and pay stays disabled.
        assertEquals("FAILURE!!!\nstatus: ${TPDBilling.STATUS_NOT_PAID}\nreportMsg: ${TPDBilling.MSG_NOT_PAID}", result.text.toString())
        assertFalse(pay.isEnabled)

        TPDBilling.paid = true
        getPrime.performClick()
        looper.idle()
        // The result text is the assertion message, so a mismatch shows what the screen said;
        // 424242 and 4242 are the first six and last four digits of the test card.
        assertTrue(result.text.toString(), Regex("^SUCCESSFUL!!! \nprime: prime_[0-9a-f]{64} \nbincode: 424242 \nlastFour: 4242 ").containsMatchIn(result.text))
        assertTrue(pay.isEnabled)
    }
}
