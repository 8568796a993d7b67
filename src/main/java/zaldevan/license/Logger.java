/*
 * Prints timestamped lines to standard output at two levels, filtered by one static level that
 * every Logger instance shares. Callers get the lazily created singleton through getLogger, and
 * messages may contain {} placeholders that getReplaceString fills in order. Because the level is
 * static, calling setLogLevel on any instance changes filtering for all of them.
 */
package zaldevan.license;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Logger {

    public enum LogLevel {
        DEBUG,
        INFO
    }

    /**
     * Static, so the level is global. It defaults to INFO, which suppresses debug output until
     * setLogLevel(DEBUG) is called.
     */
    private static LogLevel LOG_LEVEL = LogLevel.INFO;

    private String DEBUG = "ZALDEVAN [DEBUG]: ";
    private String INFO = "ZALDEVAN [INFO]: ";

    public Logger() {
    }

    public static Logger getLogger() {
        return LoggerHolder.INSTANCE;
    }

    /**
     * Holder-class idiom: the JVM initialises INSTANCE only on the first getLogger call, which
     * gives lazy, thread-safe creation without locking.
     */
    private static class LoggerHolder {
        private final static Logger INSTANCE = new Logger();
    }

    public void debug() {
        // A null varargs array makes getReplaceString return the message unchanged.
        debug("", null);
    }

    public void debug(String message) {
        debug(message, null);
    }

    public void debug(String message, String... replaceStrings) {
        if (LOG_LEVEL == LogLevel.DEBUG) {
            System.out.println(getCurrentDate() + " " + DEBUG + getReplaceString(message, replaceStrings));
        }
    }

    public void info() {
        info("", null);
    }

    public void info(String message) {
        info(message, null);
    }

    public void info(String message, String... replaceStrings) {
        // INFO lines print at both levels, so DEBUG is the more verbose setting.
        if (LOG_LEVEL == LogLevel.INFO || LOG_LEVEL == LogLevel.DEBUG) {
            System.out.println(getCurrentDate() + " " + INFO + getReplaceString(message, replaceStrings));
        }
    }

    /**
     * Example: data "a {} b {}" with ["x"] gives "a x b {}". The second match has no argument, so
     * the array access throws and the catch skips it; appendTail then copies the rest literally,
     * leaving unfilled placeholders as written.
     */
    public String getReplaceString(String data, String... replaceStrings) {
        if (replaceStrings == null || replaceStrings.length == 0) {
            return data;
        }

        Pattern p = Pattern.compile("\\{\\}");
        Matcher m = p.matcher(data);
        int i = 0;
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String replaceString = "";
            try {
                replaceString = replaceStrings[i];
                // quoteReplacement keeps $ and backslash in arguments literal instead of treating
                // them as group references.
                m.appendReplacement(sb, Matcher.quoteReplacement(replaceString));
            } catch (Exception e) {
            }
            i++;
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public String getCurrentDate() {
        return getCurrentDate(null);
    }

    public String getCurrentDate(String format) {
        // Null selects the default year-month-day hour:minute:second pattern. A new
        // SimpleDateFormat is built on every call, so no formatter state is shared between
        // threads.
        if (format == null) format = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(new Date());
    }

    public void setLogLevel(LogLevel logLevel) {
        LOG_LEVEL = logLevel;
    }


}
