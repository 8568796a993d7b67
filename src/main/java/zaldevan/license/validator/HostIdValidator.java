/*
 * Reads a machine identifier by running an operating-system command chosen from the os.name
 * property, then compares it, ignoring case, with the comma-separated ids in the license value.
 * getHostId() picks the command, getSerialNumber parses Windows vol output, and getHostId(String)
 * keeps the last output line of the other commands. Both helpers return null on failure, which
 * makes getHostId() throw, so verify reports an unreadable id as an exception.
 */
package zaldevan.license.validator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.springframework.util.StringUtils;

import zaldevan.license.exception.ZaldevanLicenseException;

/**
 * 호스트 ID 검사.
 */
public class HostIdValidator extends LicenseValidator {

    public HostIdValidator() {
    }

    public HostIdValidator(String value) {
        super(value);
    }

    @Override
    public void verify() throws ZaldevanLicenseException {

        String hostId = getHostId();
        String[] hostIds = StringUtils.delimitedListToStringArray(value, ",");

        boolean isMatched = false;
        for (String licenseHostId : hostIds) {
            // hostId is already lower case; equalsIgnoreCase also accepts upper-case license
            // entries.
            if (licenseHostId.trim().equalsIgnoreCase(hostId)) {
                isMatched = true;
                break;
            }
        }

        if (!isMatched) {
            throw new ZaldevanLicenseException("HostId is not matched.");
        }

    }

    public String getHostId() {

        try {

            String hostid = null;
            String osName = System.getProperty("os.name");
            // windows는 vol 명령어를 이용함
            if (osName.regionMatches(true, 0, "Windows", 0, 7)) {
                hostid = getSerialNumber("vol");
            } // 윈도우를 제외한 나머지
            else if (osName.regionMatches(true, 0, "SunOS", 0, 5) ||
                    osName.regionMatches(true, 0, "AIX", 0, 3)) {
                hostid = getHostId("hostid");
            } else if (osName.regionMatches(true, 0, "Linux", 0, 5)) {
                hostid = getHostId("hostid");
            } else if (osName.regionMatches(true, 0, "HP", 0, 2)) {
                // HP systems run uname -i, while SunOS, AIX and Linux share the hostid command.
                hostid = getHostId("uname -i");
            } else {
                throw new ZaldevanLicenseException("HostId is not found.");
            }
            // A null from either helper throws NullPointerException here, and the catch turns it
            // into the same exception as an unknown OS.
            return hostid.toLowerCase();
        } catch (Exception e) {
            throw new ZaldevanLicenseException("HostId is not found.");
        }
    }

    /**
     * driveLetter holds the command to run (vol). The drive is the first character of user.home,
     * so a home of C:\Users\x gives "cmd /c vol C:".
     */
    private String getSerialNumber(String driveLetter) {

        Process pid = null;
        String cmd = null;

        Runtime rt = Runtime.getRuntime();

        BufferedReader in = null;
        InputStreamReader isr = null;
        InputStream is = null;

        try {

            String osName = System.getProperty("os.name");
            String syshome = System.getProperty("user.home").substring(0, 1);

            // Only an os.name of exactly Windows 98 uses command.com; every other Windows name
            // goes through cmd.
            if (osName.equals("Windows 98")) {
                cmd = "command.com /c " + driveLetter + " " + syshome + ":";
                pid = rt.exec(cmd);
            } else {
                cmd = "cmd /c " + driveLetter + " " + syshome + ":";
                pid = rt.exec(cmd);
            }

            is = pid.getInputStream();
            isr = new InputStreamReader(is);
            in = new BufferedReader(isr);

            String serialNumber = null;
            String line;

            while ((line = in.readLine()) != null) {
                line = line.trim();

                // For a serial printed like 1A2B-3C4D, the nine characters from idx-4 to idx+5 are
                // taken. Lines without a dash are skipped and the last dashed line wins. A dash
                // closer than four characters to the start, or too near the end, makes substring
                // throw, and null is returned.
                int idx = line.indexOf("-");

                if (idx > 0) {
                    serialNumber = line.substring(idx - 4, idx + 5);
                }
            }
            return serialNumber;
        } catch (Exception e) {
            System.err.println("couldn't read Window volume, " + e.toString());
            return null;
        } finally {
            // destroy ends the child process even if its output was not fully read; the streams
            // are then closed, and any close failure is ignored.
            if (pid != null) {
                pid.destroy();
            }

            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e1) {
            }

            try {
                if (isr != null) {
                    isr.close();
                }
            } catch (IOException e1) {
            }

            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e1) {
            }
        }

    }


    /**
     * Runs the given command and returns its last output line trimmed, or null if it prints
     * nothing or fails.
     */
    private String getHostId(String driveLetter) {

        String serialNumber = null;

        BufferedReader in = null;
        InputStreamReader isr = null;
        InputStream is = null;

        Process pid = null;
        try {
            // Runtime.exec(String) splits on whitespace, so "uname -i" runs uname with one
            // argument.
            pid = Runtime.getRuntime().exec(driveLetter);
            is = pid.getInputStream();
            isr = new InputStreamReader(is);
            in = new BufferedReader(isr);

            String line = null;
            while ((line = in.readLine()) != null) {
                serialNumber = line.trim();
            }

            return serialNumber;
        } catch (Exception e) {
            System.err.println("couldn't read Sun, AIX, and HP hostid, " + e.toString());
            return null;
        } finally {
            if (pid != null) {
                pid.destroy();
            }

            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e1) {
            }

            try {
                if (isr != null) {
                    isr.close();
                }
            } catch (IOException e1) {
            }

            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e1) {
            }
        }
    }
}
