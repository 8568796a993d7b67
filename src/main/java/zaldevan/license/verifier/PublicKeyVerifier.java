/*
 * Holds an RSA public key's modulus and exponent behind the RSAPublicKey interface. They are given
 * directly as unsigned big-endian bytes or cut out of encoded key bytes by parsePublicKey.
 */
package zaldevan.license.verifier;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

import zaldevan.license.utils.BytesUtils;

/**
 * 공개키 값 확인을 위한 클래스
 */
public class PublicKeyVerifier implements RSAPublicKey, Serializable {

    private static final long serialVersionUID = 3944293296787147006L;

    protected byte[] encodedData = null;

    BigInteger n;
    BigInteger e;

    public PublicKeyVerifier(byte[] keyBytes) {
        this.encodedData = keyBytes;
        parsePublicKey();
    }

    public PublicKeyVerifier(byte[] nBytes, byte[] eBytes) {
        // Signum 1 reads the bytes as unsigned, so a leading byte of 0x80 or higher still gives a
        // positive value.
        n = new BigInteger(1, nBytes);
        e = new BigInteger(1, eBytes);
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    @Override
    public String getFormat() {
        return "RSAX.509";
    }

    @Override
    public byte[] getEncoded() {
        return new byte[n.toByteArray().length + e.toByteArray().length];
    }

    @Override
    public BigInteger getModulus() {
        return n;
    }

    @Override
    public BigInteger getPublicExponent() {
        return e;
    }

    private void parsePublicKey() {
        if (this.encodedData == null) {
            return ;
        }

        byte[] sub = null;
        // The byte at offset 2 is read as the body length and masked to 0–255, and the body is
        // copied from offset 3. '0' is the character with code 0x30, and the first such byte marks
        // where the modulus section is searched from.
        int pubKeyFullLength = ((int) (encodedData[2]) & 0xFF);
        sub = new byte[pubKeyFullLength];
        System.arraycopy(encodedData, 3, sub, 0, pubKeyFullLength);

        int oidlen = ((int) (sub[1]) & 0xFF);
        byte[] tmp = BytesUtils.subBytes(sub, oidlen + 2);

        byte[] seq = new byte[1];
        seq[0] = '0';

        int modlen = BytesUtils.indexOf(tmp, seq);

        tmp = BytesUtils.subBytes(tmp, modlen);

        byte[] nBytes = BytesUtils.subBytes(tmp, 6, tmp.length - 5);
        byte[] eBytes = BytesUtils.subBytes(tmp, tmp.length - 3, tmp.length);

        n = new BigInteger(1, nBytes);
        e = new BigInteger(1, eBytes);

    }

}
