/*
 * Feeds raw advertisement bytes to ICScanRecord.parse, laid out as structures of a length byte, a
 * type byte and data, and checks what the parser keeps. It keeps 16-bit services expanded onto the
 * Bluetooth base UUID, every manufacturer block in manfactureDatas with the last one as
 * manfactureData, and the local name. Each length byte counts the type byte plus the data, so
 * skipping a structure of an unknown type depends on reading that length correctly.
 */
package cn.galvilio.icdevicemanager.common

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ICScanRecordTest {

    /**
     * Takes Ints so that literals above 0x7F can be written; toByte keeps the low eight bits, so
     * 0xB0 becomes -80.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun parseReadsServicesLastManufacturerBlockAndName() {
        val record = ICScanRecord.parse(bytes(
            0x02, 0x01, 0x06,                          // flags
            0x05, 0x03, 0xB0, 0xFF, 0x0A, 0x18,        // 16-bit services FFB0, 180A
            0x05, 0xFF, 0x01, 0x02, 0x03, 0x04,        // manufacturer block 1
            0x04, 0xFF, 0xAC, 0xA0, 0x05,              // manufacturer block 2
            0x06, 0x09, 'S'.code, 'c'.code, 'a'.code, 'l'.code, 'e'.code,
        ))
        // The UUID bytes are little-endian: B0 FF is read as FFB0, which gives
        // 0000FFB0-0000-1000-8000-00805F9B34FB.
        assertEquals(listOf("0000FFB0-0000-1000-8000-00805F9B34FB", "0000180A-0000-1000-8000-00805F9B34FB"), record.services)
        assertEquals(2, record.manfactureDatas.size)
        assertArrayEquals(bytes(0xAC, 0xA0, 0x05), record.manfactureData)
        assertEquals("Scale", record.localName)
    }

    @Test
    fun structuresOfOtherTypesAreSkippedWhole() {
        // Tx power and service data carry bytes that look like service ids, such as 0A 18; the
        // expected list shows they are skipped and not read as services.
        val record = ICScanRecord.parse(bytes(
            0x02, 0x0A, 0xF4,                          // tx power
            0x05, 0x16, 0x0A, 0x18, 0x03, 0x09,        // service data of 180A
            0x03, 0x03, 0xB0, 0xFF,                    // 16-bit service FFB0
            0x04, 0xFF, 0xAC, 0xA0, 0x05,              // manufacturer block
            0x03, 0x09, 'S'.code, '1'.code,
        ))
        assertEquals(listOf("0000FFB0-0000-1000-8000-00805F9B34FB"), record.services)
        assertEquals(1, record.manfactureDatas.size)
        assertArrayEquals(bytes(0xAC, 0xA0, 0x05), record.manfactureData)
        assertEquals("S1", record.localName)
    }
}
