/*
 * Tests Logger placeholder filling and shows that the log level is shared by every Logger
 * instance. The second test redirects System.out to read what was printed and restores both the
 * stream and the level afterwards.
 */
package zaldevan.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LoggerTest {

    @Test
    public void getReplaceStringFillsPlaceholdersInOrderAndLiterally() {
        Logger logger = Logger.getLogger();
        // One argument fills only the first {}, so the second one stays as literal text.
        assertEquals("a x b {}", logger.getReplaceString("a {} b {}", "x"));
        // "$1" and a backslash are inserted as plain text, not as regex group references or
        // escapes. The surplus argument is ignored.
        assertEquals("$1 \\ c", logger.getReplaceString("{} {} c", "$1", "\\", "unused"));
    }

    @Test
    public void setLogLevelOnOneLoggerChangesAll() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Logger.getLogger().debug("hidden");
            // The level is set on a new, separate Logger, yet the next line, logged through
            // getLogger(), shows the change took effect.
            new Logger().setLogLevel(Logger.LogLevel.DEBUG);
            Logger.getLogger().debug("shown {}", "here");
        } finally {
            // Sets the level back to INFO, under which the first debug line was hidden, so later
            // tests start from the same state.
            new Logger().setLogLevel(Logger.LogLevel.INFO);
            System.setOut(out);
        }
        assertFalse(printed.toString().contains("hidden"));
        assertTrue(printed.toString().contains("ZALDEVAN [DEBUG]: shown here"));
    }
}
