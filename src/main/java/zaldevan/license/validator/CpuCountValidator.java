/*
 * Checks that the JVM's available processor count equals one of the comma-separated counts in the
 * license value, and otherwise throws with the actual count and the licensed list.
 */
package zaldevan.license.validator;

import org.springframework.util.StringUtils;

import zaldevan.license.exception.ZaldevanLicenseException;

/**
 * cpu 갯수 검사.
 */
public class CpuCountValidator extends LicenseValidator {

    public CpuCountValidator() {
    }

    public CpuCountValidator(String value) {
        super(value);
    }

    @Override
    public void verify() throws ZaldevanLicenseException {

        /*
         * init
         */
        Runtime r = Runtime.getRuntime();
        int cpuCount = r.availableProcessors();

        // Entries are trimmed and compared as text, so "4, 8" matches 8 processors but "08" does
        // not.
        String[] cpuCounts = StringUtils.delimitedListToStringArray(value, ",");

        boolean isMatched = false;
        for (String licenseCpuCount : cpuCounts) {
            if (licenseCpuCount.trim().equals(cpuCount+"")) {
                isMatched = true;
                break;
            }
        }

        if (!isMatched) {
            throw new ZaldevanLicenseException("CPU count is not matched." + " (" + cpuCount + "::" + getValue() + ")");
        }

    }
}
