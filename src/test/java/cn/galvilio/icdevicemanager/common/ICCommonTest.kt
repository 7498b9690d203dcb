/*
 * Checks ICCommon.isEqualMac. It treats two MACs as equal regardless of colons, letter case and
 * reversed byte order. It rejects a differing byte, and it rejects a five-byte address even when
 * that address is compared with itself.
 */
package cn.galvilio.icdevicemanager.common

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ICCommonTest {

    @Test
    fun isEqualMacIgnoresColonsCaseAndByteOrder() {
        assertTrue(ICCommon.isEqualMac("AA:BB:CC:DD:EE:FF", "aabbccddeeff"))
        assertTrue(ICCommon.isEqualMac("AA:BB:CC:DD:EE:FF", "ff:ee:dd:cc:bb:aa"))
        assertFalse(ICCommon.isEqualMac("AA:BB:CC:DD:EE:FF", "AA:BB:CC:DD:EE:00"))
        assertFalse(ICCommon.isEqualMac("AA:BB:CC:DD:EE", "AA:BB:CC:DD:EE"))
    }
}
