/*
 * Prepares log4j before it loads its configuration. It resolves a log file path (system property,
 * then environment variable, then a default in the Logs folder), splits it into directory and
 * name, and publishes those, a timestamped log4j.appid and the configuration file location as
 * system properties. It then tags the calling thread's ThreadContext with the JVM process name
 * and, unless disabled, points System.out and System.err at log4j. The public
 * configureDefaultLogging overloads are the entry points, and setAccountId adds the account to the
 * calling thread's context.
 */
package com.syratec.cc.ui.logging;

import com.syratec.util.LaunchUtils;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.io.IoBuilder;

public class LoggerInitializer {
    private static final String MDC_ACCOUNT_ID = "account.id";
    private static final String MDC_PROCESS_ID = "process.id";

    private static final String LOG4J_CONFIGURATION = "log4j.configuration";
    private static final String LOG4J2_CONFIGURATION = "log4j.configurationFile";
    public static final String LOG4J_LOGNAME = "log4j.log.name";

    // If set to "true" System.err and System.out will not be redirected to log4j.
    private static final String DISABLED_STDOUT_TO_LOG_REDIRECT = "log4j.disable.stdout.redirect";

    /**
     * Default log directory: the Logs subfolder of the LaunchUtils base directory, ending in a
     * separator.
     */
    private static final String DEFAULT_DIR = LaunchUtils.FIVE9_DIR + "Logs" +
            File.separator;

    private LoggerInitializer() {

    }

    public static void setAccountId(String id) {
        // ThreadContext entries belong to the calling thread, so other threads do not see this
        // value. The id is stored with a leading space, so 42 becomes " 42".
        ThreadContext.put(MDC_ACCOUNT_ID, " " + id);
    }

    private static void redirectStdoutAndStderrToLog4j(){
        System.out.println("ENTRY LoggerInitializer.redirectStdoutAndStderrToLog4j()");
        // A system property wins and the environment variable is only the fallback. With neither
        // set the value is null, and redirection goes ahead.
        final String disableRedirect = System.getProperty(DISABLED_STDOUT_TO_LOG_REDIRECT,
            System.getenv(DISABLED_STDOUT_TO_LOG_REDIRECT));
        System.out.println("disableRedirect = " + disableRedirect);
        if (!"true".equalsIgnoreCase(disableRedirect)) {
            // If log4j has not started yet, this logger lookup starts it, so the system properties
            // set earlier must already be in place. From here on, the EXIT message goes to the
            // STDOUT logger and not to the console.
            System.setOut(IoBuilder.forLogger("STDOUT")
                    .setLevel(Level.INFO).buildPrintStream());
            System.setErr(IoBuilder.forLogger("STDERR")
                    .setLevel(Level.ERROR).buildPrintStream());
        }
        System.out.println("EXIT LoggerInitializer.redirectStdoutAndStderrToLog4j()");
    }

    public static void configureDefaultLogging() {
        System.out.println("ENTRY LoggerInitializer.configureDefaultLogging()");
        String logName = System.getProperty(LOG4J_LOGNAME);

        if (logName == null) {
            logName = System.getenv(LOG4J_LOGNAME);
        }

        if (logName == null) {
            logName = new File(DEFAULT_DIR, "five9.log").getPath();
            // Printed before redirection, so it reaches the real console.
            System.err.println("Log file name is not specified.\n" +
                    "Logging will be done to file: " + logName);
        }

        configureDefaultLogging(logName);

    }

    public static void configureDefaultLogging(String logName) {
        System.out.println("ENTRY LoggerInitializer.configureDefaultLogging( " + logName + " )");
        File file = new File(logName);
        String path = file.getParent();
        
        // A bare name has no parent and goes to the default directory: "ui.log" gives DEFAULT_DIR
        // and "ui.log", while "/tmp/x/ui.log" gives "/tmp/x" and "ui.log".
        configureDefaultLogging(path  == null ? DEFAULT_DIR : path,
                path  == null ? logName : file.getName());
    }

    private static void configureDefaultLogging(String logDir, String logName) {
        System.out.println("log dir: " + logDir + "; log file: " + logName);

        System.setProperty("f9.log.dirname", logDir);
        System.setProperty("f9.log.filename", logName);
        // The prefix property is optional and adds nothing when unset. The timestamp has
        // millisecond precision.
        System.setProperty("log4j.appid", "c:/logs/" + System.getProperty("five9.log.file.prefix", "") 
        		+  new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS").format(new Date()) + ".log");
        ThreadContext.put(MDC_PROCESS_ID, ManagementFactory.getRuntimeMXBean().getName());

        // An explicit system property for either key is left as it is. Otherwise the log4j2
        // environment variable is copied, and the older key is copied only when that variable is
        // absent.
        if (System.getProperty(LOG4J2_CONFIGURATION) == null && System.getProperty(LOG4J_CONFIGURATION) == null) {
            String log4j2Configuration = System.getenv(LOG4J2_CONFIGURATION);

            if (log4j2Configuration != null) {
                System.setProperty(LOG4J2_CONFIGURATION, log4j2Configuration);
            } else {
                String log4jConfiguration = System.getenv(LOG4J_CONFIGURATION);

                if (log4jConfiguration != null) {
                    System.setProperty(LOG4J_CONFIGURATION, log4jConfiguration);
                }
            }
        }
       // Runs last because it is the first step that touches log4j loggers.
       redirectStdoutAndStderrToLog4j();
    }

}
