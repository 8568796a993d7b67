/*
 * Matches the server name of an HTTP request against the comma-separated Ant-style patterns in the
 * license value, using AntPathMatcher. The two-argument constructor captures the server name, or
 * setRequestDomain sets it directly. requestDomain must be set before verify runs.
 */
package zaldevan.license.validator;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.AntPathMatcher;
import org.springframework.util.StringUtils;

import zaldevan.license.LicenseConfig;
import zaldevan.license.exception.ZaldevanLicenseException;

/**
 * 도메인 검사.
 */
public class DomainValidator extends LicenseValidator {

    private HttpServletRequest request;
    private String requestDomain;

    public DomainValidator() {

    }

    public DomainValidator(HttpServletRequest request, String value) {
        super(value);

        this.request = request;
        // The host name is read only once, here; a later setRequest call does not change
        // requestDomain.
        requestDomain = request.getServerName();
    }

    @Override
    public void verify() throws ZaldevanLicenseException {

        String[] domains = StringUtils.delimitedListToStringArray(getValue(), ",");

        boolean isMatched = false;

        AntPathMatcher pathMatcher = new AntPathMatcher();
        for (String licenseDomain : domains) {

            if (pathMatcher.match(licenseDomain.trim(), requestDomain)) {
                isMatched = true;
            }

        }

        if (!isMatched) {

            // Drops the appended default list from the message so that only the license-specific
            // entries appear.
            String allowedDomains = getValue()
                    .replace("," + LicenseConfig.DEFAULT_DOMAINS, "");

            throw new ZaldevanLicenseException("Domain is not matched. (" + requestDomain + "::" + allowedDomains + ")");
        }

    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    public void setRequestDomain(String requestDomain) {
        this.requestDomain = requestDomain;
    }
}
