/*
 * Checks standalone helpers: byte and number conversions, a detector that looks up classes by name
 * and keeps its first answer, and the split of a PLMN string into mobile country and network
 * codes.
 */
package io.adn.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.adn.sdk.internal.common.utils.ConversionsKt;
import io.adn.sdk.internal.data.api.local.EvrovelDetector;
import io.adn.sdk.internal.data.api.local.SystemInfoDataSourceKt;

import java.util.Arrays;
import java.util.Collections;

import kotlin.Pair;

import org.junit.Test;

public class InternalUtilsTest {

    @Test
    public void conversions() throws Exception {
        // Each byte becomes two uppercase hex digits, so 0 gives 00, -1 gives FF, -128 gives 80
        // and 127 gives 7F.
        assertEquals("00FF807F", ConversionsKt.toHex(new byte[]{0, -1, -128, 127}));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", ConversionsKt.toMD5("abc"));
        assertEquals(Integer.valueOf(42), ConversionsKt.asIntOrNull("42"));
        assertNull(ConversionsKt.asIntOrNull("4.2"));
        // Only text is parsed, so a Long 42 gives null, just as the decimal string does.
        assertNull(ConversionsKt.asIntOrNull(42L));
        assertEquals(1.5, ConversionsKt.toMegabytes(1572864L), 0.0);
        // 10486 / 1048576 is about 0.0100002, and the result is exactly 0.01, so the value is
        // rounded to two decimal places.
        assertEquals(0.01, ConversionsKt.toMegabytes(10486L), 0.0);
        // 0.125 is 12.5 percent, which rounds up to 13.
        assertEquals(13, ConversionsKt.toPercentage(0.125f));
    }

    @Test
    public void evrovelIsDetectedByItsClassesAndTheFirstAnswerIsKept() {
        EvrovelDetector absent = new EvrovelDetector();
        assertFalse(absent.isIncluded(Collections.singletonList("com.evrovel.sdk.Missing")));
        // This is false again, although a new detector finds this name below, because the detector
        // keeps its first answer.
        assertFalse(absent.isIncluded(Collections.singletonList("com.evrovel.sdk.R")));

        // A new detector finds the second name, so one resolvable name in the list is enough.
        assertTrue(new EvrovelDetector().isIncluded(Arrays.asList("com.evrovel.sdk.Missing", "com.evrovel.sdk.R")));
    }

    @Test
    public void plmnSplitsIntoMccAndMnc() {
        // Five digits split into three for the country and two for the network, and six digits
        // give a three-digit network code; other lengths or a non-digit give null.
        assertEquals(new Pair<>(310, 26), SystemInfoDataSourceKt.parsePlmnMccMnc("31026"));
        assertEquals(new Pair<>(310, 260), SystemInfoDataSourceKt.parsePlmnMccMnc("310260"));
        assertNull(SystemInfoDataSourceKt.parsePlmnMccMnc("31026a"));
        assertNull(SystemInfoDataSourceKt.parsePlmnMccMnc("3102"));
        assertNull(SystemInfoDataSourceKt.parsePlmnMccMnc("3102600"));
    }
}
