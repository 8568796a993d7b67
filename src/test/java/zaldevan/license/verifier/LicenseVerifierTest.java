/*
 * Runs LicenseVerifier end to end against licences that TestLicense issues into temporary folders.
 * Each folder is loaded through a fresh class loader, so the static getInstance() reads that
 * folder's license.properties. Results come back by reflection as Object. A refusal in getInstance
 * surfaces as ExceptionInInitializerError whose cause is the ZaldevanLicenseException;
 * assertRefused checks that exception by exact class and message. The tests cover the validators
 * named in licence entries, the hash key, expiry, host IP, a remote checker, per-request domain
 * checks and jar checksums.
 */
package zaldevan.license.verifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static zaldevan.license.verifier.TestLicense.call;
import static zaldevan.license.verifier.TestLicense.getInstance;
import static zaldevan.license.verifier.TestLicense.issue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.util.StringUtils;

import zaldevan.license.LicenseConfig;
import zaldevan.license.exception.ZaldevanLicenseException;
import zaldevan.license.utils.LicenseUtils;
import zaldevan.license.validator.HostIdValidator;

public class LicenseVerifierTest {

    /**
     * Every licence here carries the same creation date that TestLicense writes to
     * license.properties and folds into the hash key.
     */
    private static final String CREATION = "CreationDateValidator:" + TestLicense.CREATION_DATE;
    /**
     * The expiry is far in the future, so only the test that sets its own past date fails on
     * expiry.
     */
    private static final String NOT_EXPIRED = "ExpireDateValidator:20991231235959";
    private static final String DOMAINS = "DomainValidator:www.acme.example," + LicenseConfig.DEFAULT_DOMAINS;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static MockHttpServletRequest request(String serverName) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setServerName(serverName);
        return request;
    }

    private static void assertRefused(String message, Throwable refusal) {
        // assertSame on the class, rather than instanceof, makes a subclass or wrapper fail the
        // check.
        assertSame(ZaldevanLicenseException.class, refusal.getClass());
        assertEquals(message, refusal.getMessage());
    }

    @Test
    public void getInstanceVerifiesAGoodLicenceAndRefusesABadOne() throws Throwable {
        File good = folder.newFolder();
        // The CPU count, host id and MAC list are read from this machine, so each validator passes
        // wherever the test runs.
        issue(good, "CpuCountValidator:" + Runtime.getRuntime().availableProcessors(), CREATION, NOT_EXPIRED,
                "HostIdValidator:" + new HostIdValidator().getHostId(),
                "MacAddressValidator:" + StringUtils.arrayToDelimitedString(
                        LicenseUtils.getServerAddress(LicenseUtils.AddressType.MAC), ","),
                DOMAINS);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures stdout to check what getInstance logs. The finally block restores it before any
        // assertion can fail.
        System.setOut(new PrintStream(printed, true));
        Object verifier;
        try {
            verifier = getInstance(good);
        } finally {
            System.setOut(out);
        }
        assertEquals(true, call(verifier, "isVerified"));
        assertTrue(printed.toString().contains("Licensed to " + TestLicense.CLIENT_ID));
        assertTrue(printed.toString().contains("Domain: www.acme.example" + System.lineSeparator()));

        File badHash = folder.newFolder();
        Properties properties = issue(badHash, CREATION, NOT_EXPIRED);
        // Only the stored hash changes; the licence file stays valid, so the hash comparison is
        // the check that fails.
        properties.setProperty(LicenseConfig.HASH_KEY, "0");
        TestLicense.store(badHash, properties);
        assertRefused("HashKey is not matched.",
                assertThrows(ExceptionInInitializerError.class, () -> getInstance(badHash)).getCause());

        File expired = folder.newFolder();
        // A past expiry date; the message echoes it back in parentheses.
        issue(expired, CREATION, "ExpireDateValidator:20200101000000");
        assertRefused("License is expired. (20200101000000)",
                assertThrows(ExceptionInInitializerError.class, () -> getInstance(expired)).getCause());
    }

    @Test
    public void getInstanceChecksTheHostIp() throws Throwable {
        String[] serverAddresses = LicenseUtils.getServerAddress(LicenseUtils.AddressType.IP);
        File local = folder.newFolder();
        // The first address matches no local interface, and the second is this machine's first
        // IPv4, so the list passes on the second. This assumes the machine has at least one
        // non-loopback IPv4 address.
        issue(local, CREATION, NOT_EXPIRED, "HostIpValidator:203.0.113.9," + serverAddresses[0]);
        assertEquals(true, call(getInstance(local), "isVerified"));

        File other = folder.newFolder();
        issue(other, CREATION, NOT_EXPIRED, "HostIpValidator:203.0.113.9");
        // The expected message puts this server's addresses, comma-joined, before the licence
        // value.
        assertRefused("Host IP is not matched. (" + StringUtils.arrayToDelimitedString(serverAddresses, ",") + " != 203.0.113.9)",
                assertThrows(ExceptionInInitializerError.class, () -> getInstance(other)).getCause());
    }

    @Test
    public void getInstanceRefusesALicenceThatTheCheckerRefuses() throws Throwable {
        // Starts stubs/LicenseChecker.java with the running JDK's launcher in source-file mode.
        // Port 0 lets it take a free port, and stderr is merged into stdout so readLine below sees
        // any error.
        Process checker = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/LicenseChecker.java", "0").redirectErrorStream(true).start();
        try {
            // readLine blocks until the checker prints the URL it listens on.
            String checkerUrl = new BufferedReader(new InputStreamReader(checker.getInputStream())).readLine();
            File dir = folder.newFolder();
            Properties properties = issue(dir, CREATION, NOT_EXPIRED);
            // Points the licence at that checker, whose every POST to /checker3 answers "false".
            properties.setProperty("zaldevan.license.checker.url", checkerUrl);
            TestLicense.store(dir, properties);
            assertRefused("License is not up to date.",
                    assertThrows(ExceptionInInitializerError.class, () -> getInstance(dir)).getCause());
        } finally {
            // Destroying the process keeps the server from outliving the test, even when an
            // assertion fails.
            checker.destroy();
        }
    }

    @Test
    public void verifyDomainPassesAnAllowedServerNameOnly() throws Throwable {
        File dir = folder.newFolder();
        issue(dir, CREATION, NOT_EXPIRED, DOMAINS);
        Object verifier = getInstance(dir);

        // An allowed server name returns without throwing.
        call(verifier, "verifyDomain", request("www.acme.example"));
        // call rethrows the invoked method's own exception, so the refusal is caught as a plain
        // Throwable and checked directly.
        assertRefused("Validator Instance Error",
                assertThrows(Throwable.class, () -> call(verifier, "verifyDomain", request("www.other.example"))));
    }

    @Test
    public void verifyChecksumRefusesAChangedJarButNotOnLocalhost() throws Throwable {
        File dir = folder.newFolder();
        issue(dir, CREATION, NOT_EXPIRED, DOMAINS);
        Object verifier = getInstance(dir);
        // Both the no-argument form and the request form pass while the jars are unchanged.
        call(verifier, "verifyChecksum");
        call(verifier, "verifyChecksum", request("www.acme.example"));

        // Rewriting this jar changes its MD5, so it no longer matches the POWERS line issued for
        // it.
        TestLicense.write(new File(dir, "lib/opframework-" + TestLicense.VERSION + ".jar"), "changed");
        // The same changed jar still passes for a localhost request.
        call(verifier, "verifyChecksum", request("localhost"));
        assertRefused("License checksum decrypt failed.",
                assertThrows(Throwable.class, () -> call(verifier, "verifyChecksum", request("www.acme.example"))));

        // A changed licence jar is refused even by the no-argument form.
        TestLicense.write(new File(dir, "lib/" + TestLicense.LICENSE_JAR + ".jar"), "changed");
        assertRefused("License checksum decrypt failed.",
                assertThrows(Throwable.class, () -> call(verifier, "verifyChecksum")));
    }
}
