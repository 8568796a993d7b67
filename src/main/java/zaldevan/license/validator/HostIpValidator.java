/*
 * Passes when any IPv4 address in the licence value belongs to a non-loopback interface of this
 * server, and otherwise throws ZaldevanLicenseException. The message lists this server's addresses
 * alongside the licence value.
 */
package zaldevan.license.validator;

import java.net.SocketException;

import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

import zaldevan.license.exception.ZaldevanLicenseException;
import zaldevan.license.utils.LicenseUtils;

/**
 * 호스트 IP 검사.
 */
public class HostIpValidator extends LicenseValidator {

    public HostIpValidator() {
    }

    public HostIpValidator(String value) {
        super(value);
    }

    @Override
    public void verify() throws ZaldevanLicenseException {

        String[] serverAddresses;
        try {
            serverAddresses = LicenseUtils.getServerAddress(LicenseUtils.AddressType.IP);
        } catch (SocketException e) {
            // If the interfaces can't be listed, no entry can match, so the check fails and the
            // message shows an empty address list.
            serverAddresses = new String[0];
        }

        // The value is a comma list of allowed IPv4 addresses. Any one of this server's passes.
        for (String hostIp : StringUtils.delimitedListToStringArray(value, ",")) {
            if (ObjectUtils.containsElement(serverAddresses, hostIp.trim())) {
                return;
            }
        }

        throw new ZaldevanLicenseException("Host IP is not matched." + " (" + StringUtils.arrayToDelimitedString(serverAddresses, ",") + " != " + value + ")");
    }
}
