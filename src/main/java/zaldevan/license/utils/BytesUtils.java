/*
 * Static helpers for byte arrays: fixed-width big-endian encoding of positive BigIntegers,
 * equality, concatenation, forward and backward subsequence search, slicing, prefix and suffix
 * tests, and four-byte big-endian int decoding. The search methods copy each candidate window into
 * a scratch array and compare it with equals. Several methods return null or -1 for out-of-range
 * arguments, while startsWith, endsWith and byte2Int throw when the input is shorter or longer
 * than expected.
 */
package zaldevan.license.utils;

import java.math.BigInteger;

public final class BytesUtils {
    /*
     * BigInteger Utils.
     */

    public static final BigInteger BI_ZERO = BigInteger.valueOf(0);
    public static final BigInteger BI_ONE = BigInteger.valueOf(1);

    /**
     * 양의 BigInteger 값을 지정된 길이의 정수형 배열로 변환한다.
     */
    public static byte[] toFixedLenByteArray(BigInteger x, int resultByteLen) {
        /*
         * BigInteger 값을 byte 배열로 변환한다.
         */
        // 양의 값인지 확인한다.
        if (x.signum() != 1)
            throw new IllegalArgumentException("BigInteger not positive.");
        // byte 배열로 변환한다.
        byte[] x_bytes = x.toByteArray();
        int x_len = x_bytes.length;
        // byte 배열의 길이를 확인한다.
        if (x_len <= 0)
            throw new IllegalArgumentException("BigInteger too small.");
        // 첫번째 값이 부호 비트인지 확인한다.
        int x_off = ((x_bytes[0] == 0) ? 1 : 0);
        // toByteArray uses two's complement and adds a leading zero byte when the top bit is set.
        // For example, 255 gives {0x00,0xFF}, so x_off becomes 1 and x_len becomes 1; with
        // resultByteLen 4 the result is {0,0,0,0xFF}, right-aligned and zero-padded.
        x_len -= x_off;
        // 입렵한 정수형 byte 배열의 길이가 지정한 결과 길이보다 큰지 확인한다.
        if (x_len > resultByteLen)
            throw new IllegalArgumentException("BigInteger too large.");

        /*
         * 지정된 길이의 정수형 byte 배열을 생성한자.
         */
        byte[] res_bytes = new byte[resultByteLen];
        /*
         * 결과 배열의 offset을 계산한다.
         */
        int res_off = resultByteLen - x_len;
        /*
         * 정수형 값이 해당길이 안으로 들어오도록 한다
         */
        System.arraycopy(x_bytes, x_off, res_bytes, res_off, x_len);

        return res_bytes;
    }

    /**
     * Null-aware equality: two nulls are equal and exactly one null is not; otherwise the lengths
     * and every byte must match.
     */
    public static boolean equals(byte[] a, byte[] b) {
        if ((a == null) && (b == null))
            return true;
        else if ((a == null) ^ (b == null))
            return false;
        else {
            int aLen = a.length;
            int bLen = b.length;
            if (aLen != bLen)
                return false;
            for (int i = 0; i < aLen; i++)
                if (a[i] != b[i])
                    return false;
            return true;
        }
    }

    /**
     * Concatenates the two arrays. If either is null, the other array itself is returned rather
     * than a copy, so the caller may end up sharing it.
     */
    public static byte[] add(final byte[] one, final byte[] two) {
        if (one == null && two == null) return null;

        if (one == null) return two;
        if (two == null) return one;

        byte[] ret = new byte[one.length + two.length];
        System.arraycopy(one, 0, ret, 0, one.length);
        System.arraycopy(two, 0, ret, one.length, two.length);
        return ret;

    }

    /**
     * Appends len bytes of two, starting at offset, to all of one. Null handling matches the
     * two-argument add, so a null one returns the whole of two and ignores offset and len.
     */
    public static byte[] add(final byte[] one, final byte[] two, int offset, int len) {
        if (one == null && two == null) return null;

        if (one == null) return two;
        if (two == null) return one;

        byte[] ret = new byte[one.length + len];
        System.arraycopy(one, 0, ret, 0, one.length);
        System.arraycopy(two, offset, ret, one.length, len);
        return ret;

    }

    /**
     * Returns the first start position at or after index where bytes occurs, or -1; an index past
     * buff.length - bytes.length returns -1 at once. Example: buff {1,2,3,2,3}, bytes {2,3}, index
     * 2 checks the window at 2 ({3,2}), then 3 ({2,3}), and returns 3.
     */
    public static int indexOf(byte[] buff, byte[] bytes, int index) {
        if (buff.length < bytes.length)
            return -1;
        if (index < 0
                || index > (buff.length - bytes.length))
            return -1;

        byte[] tmp = new byte[bytes.length];
        for (int i = index; i <= buff.length - bytes.length; i++) {
            System.arraycopy(buff, i, tmp, 0, bytes.length);
            if (BytesUtils.equals(tmp, bytes)) {
                return i;
            }
        }

        return -1;
    }

    public static int indexOf(byte[] buff, byte[] bytes) {
        return indexOf(buff, bytes, 0);
    }

    /**
     * Scans start positions from index down to 0 and skips any position where the pattern would
     * run past the end, so index may exceed the last valid start. Example: buff {1,2,3,2,3}, bytes
     * {2,3}, index 4 skips 4, matches at 3 and returns 3.
     */
    public static int lastIndexOf(byte[] buff, byte[] bytes, int index) {
        if (buff.length < bytes.length)
            return -1;
        if (index < 0)
            return -1;

        byte[] tmp = new byte[bytes.length];
        for (int i = index; i >= 0; i--) {
            if (i > (buff.length - bytes.length))
                continue;
            System.arraycopy(buff, i, tmp, 0, bytes.length);
            if (BytesUtils.equals(tmp, bytes)) {
                return i;
            }
        }

        return -1;
    }

    public static int lastIndexOf(byte[] buff, byte[] bytes) {
        // Starting at the last byte works because the loop skips positions that are too late.
        return lastIndexOf(buff, bytes, buff.length - 1);
    }

    /**
     * Returns bytes [from, to) as a new array, or null for a negative, reversed or past-the-end
     * range; from == to gives an empty array.
     */
    public static byte[] subBytes(byte[] buff, int from, int to) {

        if (from < 0
                || (to - from) > buff.length
                || to > buff.length
                || to < 0
                || from > to)
            return null;

        byte[] ret = new byte[to - from];

        System.arraycopy(buff, from, ret, 0, to - from);

        return ret;
    }

    public static byte[] subBytes(byte[] buff, int from) {
        return subBytes(buff, from, buff.length);
    }

    /**
     * A buff shorter than bytes makes arraycopy throw instead of this method returning false.
     */
    public static boolean startsWith(byte[] buff, byte[] bytes) {
        byte[] tmp = new byte[bytes.length];

        System.arraycopy(buff, 0, tmp, 0, bytes.length);

        return BytesUtils.equals(tmp, bytes);
    }

    public static boolean endsWith(byte[] buff, byte[] bytes) {

        byte[] tmp = new byte[bytes.length];

        // Copies the last bytes.length bytes; if buff is shorter than bytes, the source offset is
        // negative and arraycopy throws.
        System.arraycopy(buff, buff.length - bytes.length, tmp, 0, bytes.length);

        return BytesUtils.equals(tmp, bytes);
    }

    /**
     * Decodes four bytes as a big-endian int. The first byte is not masked, so its sign extension
     * supplies the sign: {0xFF,0xFF,0xFF,0xFE} gives -2. Any other length throws
     * IllegalArgumentException.
     */
    public static int byte2Int(byte[] bytes) {

        if (bytes.length == 4) {
            return ((bytes[0] << 24) +
                    ((bytes[1] & 0xFF) << 16) +
                    ((bytes[2] & 0xFF) << 8) +
                    ((bytes[3] & 0xFF) << 0));
        } else {
            throw new IllegalArgumentException();
        }
    }
}
