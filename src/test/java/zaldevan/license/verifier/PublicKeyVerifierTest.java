/*
 * Tests that PublicKeyVerifier, built from the X.509 encoding of a freshly generated RSA public
 * key, reports the same modulus and public exponent as the JDK key.
 */
package zaldevan.license.verifier;

import static org.junit.Assert.assertEquals;

import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;

public class PublicKeyVerifierTest {

    @Test
    public void readsModulusAndExponentFromTheX509Encoding() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        RSAPublicKey key = (RSAPublicKey) generator.generateKeyPair().getPublic();

        // For an RSA public key, getEncoded() returns the X.509 SubjectPublicKeyInfo bytes, the
        // same form LicenseUtils.getKey reads from the key file.
        PublicKeyVerifier verifier = new PublicKeyVerifier(key.getEncoded());
        assertEquals(key.getModulus(), verifier.getModulus());
        assertEquals(key.getPublicExponent(), verifier.getPublicExponent());
    }
}
