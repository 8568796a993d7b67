/*
 * Treats the license value as a yyyyMMddHHmmss timestamp and fails once the current time,
 * formatted the same way, is later.
 */
package zaldevan.license.validator;

import zaldevan.license.exception.ZaldevanLicenseException;
import zaldevan.license.utils.LicenseUtils;

/**
 * 라이센스 만료일 검사.
 */
public class ExpireDateValidator extends LicenseValidator {

    public ExpireDateValidator() {
    }


    public ExpireDateValidator(String value) {
        super(value);


    }

    @Override
    public void verify() throws ZaldevanLicenseException {
        try {
            // Both sides parse as 14-digit longs, so numeric order matches time order, and an
            // equal value still passes. A value with separators or letters ends in the
            // NumberFormatException branch.
            long expireDate = Long.parseLong(value.trim());
            long today = Long.parseLong(LicenseUtils.getToday("yyyyMMddHHmmss"));

            if (today > expireDate) {
                throw new ZaldevanLicenseException("License is expired." + " (" + expireDate + ")");
            }
        } catch (NumberFormatException e) {
            throw new ZaldevanLicenseException("Expire date error." + " (" + e.getMessage() + ")");
        }
    }
}
