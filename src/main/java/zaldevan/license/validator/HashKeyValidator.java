/*
 * Recomputes a hash with ShaUtils.encode over this validator's value followed by the client id and
 * the creation date, and requires it to equal the stored hash key from LicenseUtils. Changing the
 * concatenation order or the fields changes the digest, so every stored key would then fail.
 */
package zaldevan.license.validator;

import zaldevan.license.exception.ZaldevanLicenseException;
import zaldevan.license.utils.LicenseUtils;
import zaldevan.license.utils.ShaUtils;

/**
 * 해시키 검사.
 */
public class HashKeyValidator extends LicenseValidator {

    public HashKeyValidator() {
    }

    public HashKeyValidator(String value) {
        super(value);
    }

    @Override
    public void verify() throws ZaldevanLicenseException {
        String clientId = LicenseUtils.getClientId();
        String creationDate = LicenseUtils.getCreationDate();
        String propertyHashKey = LicenseUtils.getHashKey();

        String hashKey = ShaUtils.encode(getValue() + clientId + creationDate);
        if (!hashKey.equals(propertyHashKey)) {
            throw new ZaldevanLicenseException("HashKey is not matched.");
        }
    }

}
