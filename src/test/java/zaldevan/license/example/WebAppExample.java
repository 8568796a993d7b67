/*
 * Shows the order of calls for a web application: getInstance() once at startup, then verifyDomain
 * and verifyChecksum on each request. Here the request is a mock whose server name comes from the
 * first command-line argument.
 */
package zaldevan.license.example;

import org.springframework.mock.web.MockHttpServletRequest;

import zaldevan.license.Logger;
import zaldevan.license.verifier.LicenseVerifier;

/**
 * 웹 애플리케이션의 라이센스 확인 예제: 시작 시 getInstance(), 요청마다 도메인과 checksum 검사.
 */
public class WebAppExample {

    public static void main(String[] args) {
        LicenseVerifier verifier = LicenseVerifier.getInstance();

        MockHttpServletRequest request = new MockHttpServletRequest();
        // The first argument is required; without it args[0] throws
        // ArrayIndexOutOfBoundsException.
        request.setServerName(args[0]);
        verifier.verifyDomain(request);
        verifier.verifyChecksum(request);

        // This line runs only if neither check has thrown.
        Logger.getLogger().info("Request to {} is licensed.", args[0]);
    }
}
