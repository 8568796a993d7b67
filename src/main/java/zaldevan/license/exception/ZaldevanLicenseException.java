/*
 * Unchecked exception that each validator throws, with a message describing which license check
 * failed.
 */
package zaldevan.license.exception;

public class ZaldevanLicenseException extends RuntimeException {

    public ZaldevanLicenseException(String msg) {
        super(msg);
    }

}
