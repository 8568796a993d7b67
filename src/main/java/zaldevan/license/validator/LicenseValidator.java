package zaldevan.license.validator;

import zaldevan.license.Logger;
import zaldevan.license.exception.ZaldevanLicenseException;

/**
 * Base for a single license check. value holds the license field to compare with, and verify()
 * throws ZaldevanLicenseException on mismatch.
 */
public abstract class LicenseValidator {

    /**
     * Shared singleton logger for all validators.
     */
    protected static Logger logger = Logger.getLogger();

    protected String value = null;
    protected boolean isVerify = false;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    protected LicenseValidator() {
    }

    protected LicenseValidator(String value) {
        this.value = value;
    }

    public abstract void verify() throws ZaldevanLicenseException;

    protected boolean isVerified() {
        return isVerify;
    }

}
