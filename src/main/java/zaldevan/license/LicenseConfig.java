/*
 * Collects shared string constants for the license module: a field separator, the platform line
 * separator, a checker endpoint, default domain patterns, property keys under the zaldevan.license
 * prefix, the RSA cipher transformation, and simple names of validators in the validator package.
 */
package zaldevan.license;

/**
 * 라이센스 관련 변수들을 모아놓은 곳.
 */
public class LicenseConfig {

    public static final String DELIMETER = "@@";
    public static final String LINE = System.getProperty("line.separator");
    public static final String CHECKER_URL = "http://license.vendor.example/checker3";
    /**
     * Comma-separated Ant-style host patterns. DomainValidator strips this exact list, when it
     * comes right after a comma, from its mismatch message, so only the license-specific entries
     * are shown.
     */
    public static final String DEFAULT_DOMAINS = "localhost,192.168.*,*.vendor.example";

    public static final String CID = "zaldevan.license.clientid";
    public static final String CREATION_DATE = "zaldevan.license.creation.date";
    public static final String KEY = "zaldevan.license.key";
    public static final String HASH_KEY = "zaldevan.license.hash.key";
    public static final String FILE = "zaldevan.license.file";

    /**
     * Transformation string for javax.crypto.Cipher: RSA in ECB mode with PKCS#1 v1.5 padding.
     */
    public static final String CIPHER_PARAM_STRING = "RSA/ECB/PKCS1Padding";

    public static final String PROJECT_HOME = "ProjectPath";
    public static final String LICENSE_HOME = "LicensePath";
    /**
     * Package holding the validators named below; several of these names match shown class names,
     * such as CpuCountValidator and DomainValidator.
     */
    public static final String VALIDATOR_PACKAGE = "zaldevan.license.validator";
    public static final String VALIDATOR_CLIENT_ID = "ClientId";
    public static final String VALIDATOR_HOST_IP = "HostIpValidator";
    public static final String VALIDATOR_HOST_ID = "HostIdValidator";
    public static final String VALIDATOR_MAC_ADDRESS = "MacAddressValidator";
    public static final String VALIDATOR_CPU_COUNT = "CpuCountValidator";
    public static final String VALIDATOR_CREATION_DATE = "CreationDateValidator";
    public static final String VALIDATOR_EXPIRE_DATE = "ExpireDateValidator";
    public static final String VALIDATOR_DOMAIN = "DomainValidator";

}
