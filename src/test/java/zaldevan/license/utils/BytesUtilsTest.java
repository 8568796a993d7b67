/*
 * Tests BytesUtils: big-endian int decoding, left-padded fixed-length encoding, forward and
 * backward pattern search with a bound, and sub-array slicing. The slicing cases return null
 * instead of throwing when the range is invalid.
 */
package zaldevan.license.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.math.BigInteger;

import org.junit.Test;

public class BytesUtilsTest {

    @Test
    public void byte2IntIsBigEndianAndUnsignedBelowTheTopByte() {
        // 0x01, 0x80 decodes as 1 * 256 + 128 = 384. The low byte 0x80 is not sign-extended to a
        // negative value.
        assertEquals(384, BytesUtils.byte2Int(new byte[] { 0, 0, 1, (byte) 0x80 }));
        assertEquals(255, BytesUtils.byte2Int(new byte[] { 0, 0, 0, (byte) 0xFF }));
        assertEquals(0x01020304, BytesUtils.byte2Int(new byte[] { 1, 2, 3, 4 }));
        // Input must be exactly four bytes; a three-byte array is rejected.
        assertThrows(IllegalArgumentException.class, () -> BytesUtils.byte2Int(new byte[3]));
    }

    @Test
    public void toFixedLenByteArrayPadsOnTheLeftAndRefusesTooLargeValues() {
        assertArrayEquals(new byte[] { 0, 0, 0, (byte) 0xFF }, BytesUtils.toFixedLenByteArray(BigInteger.valueOf(255), 4));
        // 2^32 needs five bytes, one more than the requested four, so it is refused rather than
        // truncated.
        assertThrows(IllegalArgumentException.class, () -> BytesUtils.toFixedLenByteArray(BigInteger.ONE.shiftLeft(32), 4));
    }

    @Test
    public void searchesAndSubBytesKeepToTheirEdges() {
        byte[] buff = { 1, 2, 3, 1, 2 };
        byte[] pattern = { 1, 2 };
        // Searching from index 1 skips the match at 0 and finds the one at 3.
        assertEquals(3, BytesUtils.indexOf(buff, pattern, 1));
        // From index 4 only one byte is left, too short for a two-byte pattern.
        assertEquals(-1, BytesUtils.indexOf(buff, pattern, 4));
        assertEquals(3, BytesUtils.lastIndexOf(buff, pattern));
        // With 2 as the bound, the match at 3 is out of reach and the one at 0 is returned.
        assertEquals(0, BytesUtils.lastIndexOf(buff, pattern, 2));
        // The end index is exclusive: indices 1 and 2 give {2, 3}.
        assertArrayEquals(new byte[] { 2, 3 }, BytesUtils.subBytes(buff, 1, 3));
        assertArrayEquals(new byte[] { 1, 2 }, BytesUtils.subBytes(buff, 3));
        // A start index after the end index gives null.
        assertNull(BytesUtils.subBytes(buff, 3, 2));
        // An end index of 6 is past the length of 5, so the result is null.
        assertNull(BytesUtils.subBytes(buff, 0, 6));
    }
}
