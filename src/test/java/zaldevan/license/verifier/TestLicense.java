/*
 * Builds licence folders and loads LicenseVerifier against them. issue writes the public key of
 * one RSA key pair, made on the first call and reused afterwards, plus two small jars, a licence
 * file of private-key-encrypted chunks and checksums, and license.properties tying them together
 * with a SHA-256 hash key. getInstance and call then reach the verifier by reflection through a
 * WebAppClassLoader that defines zaldevan.license classes itself, so each folder gets its own
 * static state. Exceptions thrown by the invoked methods are rethrown unwrapped.
 */
package zaldevan.license.verifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;

import org.springframework.util.DigestUtils;
import org.springframework.util.StringUtils;

import zaldevan.license.LicenseConfig;
import zaldevan.license.utils.ShaUtils;

/**
 * Issues test licences as the vendor does, under a key pair made at run time, and loads the
 * library afresh as a servlet container's web-app class loader does.
 */
class TestLicense {

    static final String CLIENT_ID = "ACME";
    static final String CREATION_DATE = "20261201000000";
    static final String VERSION = "1.0";
    static final String LICENSE_JAR = "zaldevan-license";

    /**
     * Shared by every issue call, so all folders hold the same public key. encrypt depends on
     * issue having set it first.
     */
    private static KeyPair keyPair;

    /**
     * Writes the key file, the licence file holding ClientId and the given "Name:value" entries,
     * lib/ with both jars, and license.properties into dir; returns the properties written.
     */
    static Properties issue(File dir, String... entries) throws Exception {
        if (keyPair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keyPair = generator.generateKeyPair();
        }
        File key = new File(dir, "license.key");
        // Writes the X.509-encoded public key that LicenseUtils.getKey reads back.
        Files.write(key.toPath(), keyPair.getPublic().getEncoded());
        File lib = new File(dir, "lib");
        lib.mkdirs();
        // The jar contents are plain text; the licence records the MD5 of each one.
        File opframework = write(new File(lib, "opframework-" + VERSION + ".jar"), "opframework");
        File licenseJar = write(new File(lib, LICENSE_JAR + ".jar"), LICENSE_JAR);

        // Entries are joined with "@@" after the client id, for example
        // "ClientId:ACME@@ExpireDateValidator:20991231235959".
        byte[] text = ("ClientId:" + CLIENT_ID + "@@" + StringUtils.arrayToDelimitedString(entries, "@@"))
                .getBytes(StandardCharsets.UTF_8);
        StringBuilder licence = new StringBuilder("VERSION:" + VERSION + "\n");
        String payloads = "";
        // Each chunk of at most 117 bytes is encrypted on its own. For example, 250 bytes give
        // chunks of 117, 117 and 16, written as three ONLINE lines.
        for (int i = 0; i < text.length; i += 117) {
            String payload = encrypt(Arrays.copyOfRange(text, i, Math.min(text.length, i + 117)));
            // The Base64 payloads are concatenated in the order they are written, to feed the hash
            // key.
            payloads += payload;
            licence.append("ONLINE:").append(payload).append('\n');
        }
        // POWERS holds the encrypted hex MD5 of the opframework jar, and ZALDEVAN holds that of
        // the licence jar.
        licence.append("POWERS:").append(encrypt(md5(opframework))).append('\n');
        licence.append("ZALDEVAN:").append(encrypt(md5(licenseJar))).append('\n');
        // Names the licence jar without its ".jar" suffix.
        licence.append("LICENSE:").append(LICENSE_JAR).append('\n');
        File file = write(new File(dir, "license.lic"), licence.toString());

        Properties properties = new Properties();
        properties.setProperty(LicenseConfig.FILE, file.getPath());
        properties.setProperty(LicenseConfig.KEY, key.getPath());
        properties.setProperty(LicenseConfig.CID, CLIENT_ID);
        properties.setProperty(LicenseConfig.CREATION_DATE, CREATION_DATE);
        // The hash covers every ONLINE payload plus the client id and creation date, so changing
        // any one of them breaks the match.
        properties.setProperty(LicenseConfig.HASH_KEY, ShaUtils.encode(payloads + CLIENT_ID + CREATION_DATE));
        // license.properties goes into dir, the first classpath entry of WebAppClassLoader, which
        // is where getProperty looks.
        store(dir, properties);
        return properties;
    }

    /**
     * Overwrites license.properties. Tests call this again after editing the returned properties.
     */
    static void store(File dir, Properties properties) throws Exception {
        try (OutputStream out = new FileOutputStream(new File(dir, "license.properties"))) {
            properties.store(out, null);
        }
    }

    static File write(File file, String content) throws Exception {
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static byte[] md5(File file) throws Exception {
        // Returns the UTF-8 bytes of the 32-character hex string, not the raw 16-byte digest, so
        // the hex text is what gets encrypted.
        return DigestUtils.md5DigestAsHex(Files.readAllBytes(file.toPath())).getBytes(StandardCharsets.UTF_8);
    }

    private static String encrypt(byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance(LicenseConfig.CIPHER_PARAM_STRING);
        // Encrypts with the private key; CipherUtils.decript reverses this with the public key
        // from the key file.
        cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPrivate());
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain));
    }

    /**
     * LicenseVerifier.getInstance() in a fresh web-app class loader whose classpath holds dir.
     */
    static Object getInstance(File dir) throws Throwable {
        // A new loader on each call gives a freshly defined LicenseVerifier class whose static
        // state belongs to this folder alone.
        Class<?> verifierClass = new WebAppClassLoader(dir).loadClass(LicenseVerifier.class.getName());
        // getInstance is static, so the target is null.
        return invoke(verifierClass, null, "getInstance");
    }

    /**
     * Calls the public method of that name whose parameters take args, throwing what it throws.
     */
    private static Object invoke(Class<?> type, Object target, String name, Object... args) throws Throwable {
        for (Method method : type.getMethods()) {
            // Overloads are told apart by argument count and by whether the first parameter
            // accepts args[0]. For example, verifyChecksum() and verifyChecksum(request) resolve
            // to different methods.
            if (method.getName().equals(name) && method.getParameterCount() == args.length
                    && (args.length == 0 || method.getParameterTypes()[0].isInstance(args[0]))) {
                try {
                    return method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflective wrapper, so callers see ExceptionInInitializerError
                    // or ZaldevanLicenseException directly.
                    throw e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Uses the object's runtime class, which the web-app loader defined, rather than the
     * LicenseVerifier class this test sees.
     */
    static Object call(Object verifier, String name, Object... args) throws Throwable {
        return invoke(verifier.getClass(), verifier, name, args);
    }

    /**
     * Loads zaldevan.license, but for its exception, before its parent does, and answers "../lib"
     * with dir/lib, as a container's loader answers it with WEB-INF/lib.
     */
    private static class WebAppClassLoader extends URLClassLoader {

        private final URL lib;

        WebAppClassLoader(File dir) throws MalformedURLException {
            // dir comes first, so its license.properties is found. The second entry is where the
            // compiled LicenseVerifier classes live, and the test's own loader is the parent.
            super(new URL[] { dir.toURI().toURL(), LicenseVerifier.class.getProtectionDomain().getCodeSource().getLocation() },
                    TestLicense.class.getClassLoader());
            lib = new File(dir, "lib").toURI().toURL();
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // All other classes, including the exception package, are delegated to the parent
            // first. Sharing the exception class this way lets assertRefused compare against the
            // ZaldevanLicenseException.class loaded by the test.
            if (!name.startsWith("zaldevan.license.") || name.startsWith("zaldevan.license.exception.")) {
                return super.loadClass(name, resolve);
            }
            // Takes the same per-name lock that super.loadClass uses. findLoadedClass returns an
            // already defined class, because defining the same name twice in one loader throws
            // LinkageError.
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : findClass(name);
            }
        }

        @Override
        public URL getResource(String name) {
            // Only the exact name "../lib" is answered with dir/lib; every other name goes through
            // normal lookup.
            return "../lib".equals(name) ? lib : super.getResource(name);
        }
    }
}
