/*
 * Reads licence settings from license.properties on the classpath, loads the public key from a key
 * file, formats the current date, and lists this machine's network addresses. getProperty reopens
 * and reparses the file on every call, so getClientId, getCreationDate and getHashKey each see the
 * file as it is at that moment. getServerAddress walks every network interface and, depending on
 * AddressType, collects either hardware addresses as dash-joined uppercase hex or non-loopback
 * IPv4 strings.
 */
package zaldevan.license.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.springframework.util.StringUtils;

import zaldevan.license.LicenseConfig;
import zaldevan.license.verifier.PublicKeyVerifier;

/**
 * 라이센스 설정값과 서버 정보 조회.
 */
public class LicenseUtils {

    /**
     * Selects which kind of address getServerAddress collects.
     */
    public enum AddressType {
        MAC,
        IP
    }

    /**
     * classpath의 license.properties 값. 파일이나 키가 없으면 null.
     */
    public static String getProperty(String key) {
        // The class loader looks the name up at the classpath root and returns null rather than
        // throwing when no such resource exists.
        try (InputStream in = LicenseUtils.class.getClassLoader().getResourceAsStream("license.properties")) {
            if (in == null) {
                return null;
            }
            Properties properties = new Properties();
            properties.load(in);
            return properties.getProperty(key);
        } catch (IOException e) {
            // A read failure is treated the same as a missing file or key.
            return null;
        }
    }

    public static String getClientId() {
        return getProperty(LicenseConfig.CID);
    }

    public static String getCreationDate() {
        return getProperty(LicenseConfig.CREATION_DATE);
    }

    public static String getHashKey() {
        return getProperty(LicenseConfig.HASH_KEY);
    }

    /**
     * 키 파일(RSA 공개키의 X.509 인코딩)을 읽어 공개키 생성.
     */
    public static Key getKey(String keyFile) throws IOException {
        // The path is resolved against the working directory, and the whole file is read into
        // memory.
        return new PublicKeyVerifier(Files.readAllBytes(Paths.get(keyFile)));
    }

    public static String getToday(String format) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. For
        // example, the pattern "yyyyMMddHHmmss" yields a 14-digit timestamp.
        return new SimpleDateFormat(format).format(new Date());
    }

    /**
     * 서버 네트워크 인터페이스의 주소 목록. MAC은 "02-FC-00-00-00-01" 형식, IP는 loopback을 제외한 IPv4.
     */
    public static String[] getServerAddress(AddressType addressType) throws SocketException {
        List<String> addresses = new ArrayList<String>();
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // In IP mode the loop moves to the next interface, so no hardware address is ever
            // read.
            if (addressType == AddressType.IP) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        addresses.add(address.getHostAddress());
                    }
                }
                continue;
            }
            byte[] hardwareAddress = networkInterface.getHardwareAddress();
            // Interfaces with no hardware address give null here and add nothing to the list.
            if (hardwareAddress == null) {
                continue;
            }
            String[] hexPairs = new String[hardwareAddress.length];
            for (int i = 0; i < hardwareAddress.length; i++) {
                // %X prints a negative byte as its unsigned value, so (byte) 0xFC becomes "FC",
                // not "-4".
                hexPairs[i] = String.format("%02X", hardwareAddress[i]);
            }
            addresses.add(StringUtils.arrayToDelimitedString(hexPairs, "-"));
        }
        // If nothing matched, the result is an empty array rather than null.
        return StringUtils.toStringArray(addresses);
    }
}
