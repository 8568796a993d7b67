/*
 * Checks a file against an expected checksum: it hashes the file's contents with MD5, compares the
 * hex result with the value held by LicenseValidator, and throws ZaldevanLicenseException if the
 * file can't be read or the checksums differ.
 */
package zaldevan.license.validator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.util.DigestUtils;

import zaldevan.license.exception.ZaldevanLicenseException;

/**
 * 라이브러리 checksum(MD5) 검사.
 */
public class ChecksumValidator extends LicenseValidator {

    /**
     * The file whose contents are hashed on every verify() call.
     */
    private File file;

    public ChecksumValidator(File file, String checksum) {
        super(checksum);
        this.file = file;
    }

    @Override
    public void verify() throws ZaldevanLicenseException {
        String fileChecksum;
        // The file is opened fresh on each check and closed by try-with-resources, even if hashing
        // fails.
        try (InputStream in = new FileInputStream(file)) {
            fileChecksum = DigestUtils.md5DigestAsHex(in);
        } catch (IOException e) {
            throw new ZaldevanLicenseException("Checksum file is not readable. (" + file + ")");
        }

        // md5DigestAsHex returns lowercase hex, so an uppercase expected value also matches. A
        // null value never matches.
        if (!fileChecksum.equalsIgnoreCase(value)) {
            throw new ZaldevanLicenseException("Checksum is not matched. (" + file.getName() + ")");
        }
    }
}
