/*
 * Compares the server's MAC addresses from LicenseUtils.getServerAddress with the comma-separated
 * addresses in the license value, and passes when any pair is equal ignoring case. If reading the
 * addresses throws or yields null, verify returns without checking. Otherwise a mismatch throws
 * with both lists in the message.
 */
package zaldevan.license.validator;

import org.springframework.util.StringUtils;

import zaldevan.license.exception.ZaldevanLicenseException;
import zaldevan.license.utils.LicenseUtils;

/**
 * Mac 주소 검사.
 */
public class MacAddressValidator extends LicenseValidator {

    public MacAddressValidator() {
    }

    public MacAddressValidator(String value) {
        super(value);
    }

    @Override
    public void verify() throws ZaldevanLicenseException {

        String[] hardwareAddress = null;
        try {
            hardwareAddress = LicenseUtils.getServerAddress(LicenseUtils.AddressType.MAC);
        } catch (Exception e) {
        }

        if (hardwareAddress != null) {

            String[] macAddresses = StringUtils.delimitedListToStringArray(value, ",");

            boolean isMatched = false;
            for (String macAddress : macAddresses) {

                for (String serverMacAddress : hardwareAddress) {
                    // License entries are trimmed but server addresses are not, so separators and
                    // padding must match exactly apart from letter case.
                    if (macAddress.trim().equalsIgnoreCase(serverMacAddress)) {
                        isMatched = true;
                        break;
                    }
                }

                // The inner break leaves only the server loop; this break stops the outer loop
                // after the first match.
                if (isMatched) {
                    break;
                }
            }

            if (!isMatched) {
                throw new ZaldevanLicenseException("Mac address is not matched." + " (" + StringUtils.arrayToDelimitedString(hardwareAddress, ",") + " != " + value + ")");
            }

        }

    }
}
