/*
 * Compares the trimmed creation date from LicenseUtils.getCreationDate with this validator's value
 * and throws on any difference.
 */
package zaldevan.license.validator;

import zaldevan.license.exception.ZaldevanLicenseException;
import zaldevan.license.utils.LicenseUtils;

/**
 * 라이센스 생성일 검사.
 */
public class CreationDateValidator extends LicenseValidator {

    public CreationDateValidator() {
    }

    public CreationDateValidator(String value) {
        super(value);
    }

    @Override
    public void verify() throws ZaldevanLicenseException {

        String creationDate = LicenseUtils.getCreationDate().trim();

        // Only the stored date is trimmed; the value is compared as given, so spaces around it
        // cause a mismatch.
        if (!creationDate.equals(getValue())) {
            throw new ZaldevanLicenseException("Creation Date Error.");
        }

    }

}
