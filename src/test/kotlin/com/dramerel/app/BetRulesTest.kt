/*
 * JVM tests of BetRules that need no activity. They cover number validation for each plain type,
 * points checks against fixed limits, the field split of a bid and every bulk expansion. Expansion
 * results are compared by number only, in the order generated. The loop near the end checks that
 * panas come out distinct and canonical for several inputs.
 */
package com.dramerel.app

import com.dramerel.app.screen.BetRules.DP
import com.dramerel.app.screen.BetRules.JD
import com.dramerel.app.screen.BetRules.SD
import com.dramerel.app.screen.BetRules.SP
import com.dramerel.app.screen.BetRules.TP
import com.dramerel.app.screen.BetRules.bid
import com.dramerel.app.screen.BetRules.canonical
import com.dramerel.app.screen.BetRules.checkNumber
import com.dramerel.app.screen.BetRules.checkPoints
import com.dramerel.app.screen.BetRules.expand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BetRulesTest {
    @Test
    fun numbersOfEachType() {
        // Each pair must pass; for example, 190 has three distinct digits, so it is a single pana.
        listOf(SD to "7", JD to "05", "Cycle Jodi" to "99", SP to "190", DP to "112", TP to "000", "Left Digit" to "0", "Right Digit" to "9")
            .forEach { (t, n) -> assertNull("$t $n", checkNumber(t, n)) }
        // Each pair must fail: wrong length, a letter, or a pana of another kind, such as 112 for
        // Single Pana and 555 for Double Pana.
        listOf(SD to "12", SD to "a", JD to "5", JD to "123", "Cycle Jodi" to "1a", SP to "112", SP to "12", SP to "12a",
            DP to "123", DP to "555", TP to "556", "Left Digit" to "45", "Right Digit" to "")
            .forEach { (t, n) -> assertNotNull("$t $n", checkNumber(t, n)) }
        assertEquals("Enter number", checkNumber(SD, ""))
        assertEquals("Enter a valid single pana", checkNumber(SP, "112"))
        assertNull(checkNumber("Half Sangam", "4", "128"))
        assertNull(checkNumber("Full Sangam", "128", "555"))
        assertEquals("Enter number", checkNumber("Half Sangam", "4", ""))
        // 45 is not one digit, so the half sangam is refused even though its pana is valid.
        assertNotNull(checkNumber("Half Sangam", "45", "128"))
        assertNotNull(checkNumber("Full Sangam", "128", "37"))
    }

    @Test
    fun pointsRefusals() {
        // Limits run from 10 to 10000 with a wallet of 1000.
        fun p(points: String, count: Int = 1) = checkPoints(points, "10", "10000", "1000", count)
        assertEquals("Enter points", p(" "))
        assertEquals("Enter valid points", p("0"))
        assertEquals("Enter valid points", p("1.5"))
        assertEquals("Minimum points is 10", p("9"))
        assertEquals("Maximum points is 10000", checkPoints("10001", "10", "10000", "50000"))
        assertEquals("Insufficient wallet balance", p("1001"))
        // 11 bids of 100 cost 1100, which is over 1000; 10 bids cost exactly 1000 and pass.
        assertEquals("Insufficient wallet balance", p("100", 11))
        assertNull(p("100", 10))
    }

    @Test
    fun bidFieldsByShape() {
        fun f(t: String, s: String, n: String, n2: String = "") =
            bid(t, s, n, n2, "10").let { b -> listOf("open_digit", "close_digit", "open_pana", "close_pana").map { b[it] } }
        assertEquals(listOf("7", "", "", ""), f(SD, "Open", "7"))
        assertEquals(listOf("", "7", "", ""), f(SD, "Close", "7"))
        assertEquals(listOf("", "", "128", ""), f(SP, "Open", "128"))
        assertEquals(listOf("", "", "", "128"), f(SP, "Close", "128"))
        // A jodi ignores the session and fills both digit fields.
        assertEquals(listOf("4", "5", "", ""), f(JD, "", "45"))
        assertEquals(listOf("4", "", "", "128"), f("Half Sangam", "", "4", "128"))
        assertEquals(listOf("", "", "128", "370"), f("Full Sangam", "", "128", "370"))
    }

    @Test
    fun bulkExpansions() {
        fun e(t: String, s: String = "", odd: Boolean = true) = expand(t, s, odd).map { it.second }
        assertEquals(listOf("1", "3"), e("Single Digit Bulk", "1 3 3"))
        assertEquals(listOf("12", "34"), e("Jodi Bulk", "12, 34"))
        assertEquals(listOf("123", "456"), e("Single Pana Bulk", "123 456"))
        // The order follows allPanas: ascending digits with 0 last.
        assertEquals(listOf("123", "120", "130", "230"), e("SP Motor Bulk", "1230"))
        // Double panas from 1, 2 and 0, each with one digit repeated, in allPanas order.
        assertEquals(listOf("112", "110", "122", "100", "220", "200"), e("DP Motor Bulk", "120"))
        // Digit sums of 0, 10 or 20 give 22 panas.
        e("SP DP TP", "0").let { assertEquals(22, it.size); assertTrue(it.containsAll(listOf("190", "550", "000", "280"))) }
        assertEquals(listOf("1", "3", "5", "7", "9"), e("Odd Even"))
        assertEquals(listOf("0", "2", "4", "6", "8"), e("Odd Even", odd = false))
        e("Two Digit Panna", "12").let { assertEquals(10, it.size); assertTrue(it.containsAll(listOf("112", "122", "120"))) }
        // 19 jodis contain 5: ten start with it and ten end with it, with 55 counted once.
        e("Digit Base Jodi", "5").let { assertEquals(19, it.size); assertTrue(it.containsAll(listOf("05", "50", "55"))) }
        assertEquals(listOf("123", "128", "137", "178", "236", "268", "367", "678"), e("Family Panna", "123").sorted())
        // The cut of 2 is 7 and of 1 is 6. Because 1 is repeated, variants such as 216 and 261
        // both collapse to 126, which leaves six panas.
        assertEquals(listOf("112", "117", "126", "167", "266", "667"), e("Family Panna", "211").sorted())
        assertEquals(listOf("12", "17", "21", "26", "62", "67", "71", "76"), e("Jodi Family", "12").sorted())
        // 05 and its reverse 50 expand to the same four jodis.
        assertEquals(listOf("00", "05", "50", "55"), e("Jodi Family", "05").sorted())
        // Ten jodis with equal digits plus ten with digits 5 apart.
        e("Red Bracket").let { assertEquals(20, it.size); assertTrue(it.containsAll(listOf("00", "05", "50", "94", "99"))) }
        // each kind as generated, ascending with 0 as 10, none twice
        assertTrue(expand("SP DP TP", "0").containsAll(listOf(SP to "190", DP to "550", TP to "000")))
        for (t in listOf("SP Motor Bulk", "DP Motor Bulk", "Family Panna", "SP DP TP", "Two Digit Panna"))
            // Inputs a type refuses, such as 09 for SP DP TP, give empty lists, which pass
            // trivially.
            for (s in listOf("0", "5", "09", "190", "1234567890")) e(t, s).let { l ->
                assertEquals(t, l.distinct(), l); l.forEach { assertEquals(t, canonical(it), it) } }
        // malformed input makes no bids
        listOf("SP Motor Bulk" to "12a", "SP Motor Bulk" to "12", "Jodi Bulk" to "12 3", "Single Pana Bulk" to "123 112",
            "SP DP TP" to "12", "Two Digit Panna" to "1", "Digit Base Jodi" to "x", "Family Panna" to "12", "Jodi Family" to "1")
            .forEach { (t, s) -> assertEquals("$t $s", emptyList<String>(), e(t, s)) }
    }
}
