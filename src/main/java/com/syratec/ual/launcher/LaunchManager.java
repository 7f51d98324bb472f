/*
 * Bootstraps the launcher process. main turns key=value arguments into system properties, derives
 * log file names, sets up logging and the look and feel, and then shows a progress dialog on the
 * Swing event thread. The dialog's opened callback fetches and version-checks the XML
 * configuration, wires a Launcher, a ResourceManager and an ExtensionInstaller together, and
 * starts a resource update. A successful update either installs extensions or goes straight to
 * launching the application, and a completed installation also leads to launch. Static fields
 * expose the log names and the version result through getters; startInProcess instead starts a
 * fresh JVM running this same main.
 */
package com.syratec.ual.launcher;

import com.syratec.cc.ui.logging.LoggerInitializer;
import com.syratec.ual.ElementUtils;
import com.syratec.ual.InvalidDocumentException;
import com.syratec.ual.StringConstants;
import com.syratec.ual.Tag;
import com.syratec.ual.UALException;
import com.syratec.ual.Validator;
import com.syratec.ual.Version;
import com.syratec.ual.cache.Resource;
import com.syratec.ual.cache.ResourceManager;
import com.syratec.ual.cache.ResourceManagerAdapter;
import com.syratec.ual.cache.ResourceType;
import com.syratec.ual.installer.ExtensionInstaller;
import com.syratec.ual.installer.ExtensionInstallerAdapter;
import com.syratec.ual.progressdialog.ProgressDialog;
import com.syratec.ual.progressdialog.ProgressDialogListener;
import com.syratec.util.Base64;
import com.syratec.util.LaunchUtils;
import com.syratec.util.Logger;
import com.syratec.util.xml.XmlUtils;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.jnlp.IntegrationService;
import javax.jnlp.ServiceManager;
import javax.net.ssl.SSLHandshakeException;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Initiates UAL downloading and starts UAL UI
 *
 */
public class LaunchManager {

    /**
     * Null until main creates it after logging is configured, or until logger() does; init runs
     * before that and does not log.
     */
    private static Logger LOG;
    /**
     * These four names are computed once by init and are null before it runs.
     */
    private static String UAL_LOG_NAME;
    private static String ERR_LOG_NAME;
    private static String APP_LOG_NAME;
    private static String APP_LOG_DIR;
    /**
     * Set by checkVersion to true only when the configuration's version equals Version.VERSION_ID
     * exactly; a mismatch makes a successful update skip extension installation.
     */
    private static boolean IS_VALID_VERSION;

    public static String getUalLogName() {
        return UAL_LOG_NAME;
    }

    public static String getCrashLogName() {
        return ERR_LOG_NAME;
    }

    public static String getApplLogName() {
        return APP_LOG_NAME;
    }

    public static String getApplLogDir() {
        return APP_LOG_DIR;
    }

    public static boolean isValidVersion() {
        return IS_VALID_VERSION;
    }

    /**
     * Ten minutes in milliseconds (10 * 1000 * 60 = 600000); with the 10-second pause below,
     * createConfigDocument makes roughly 60 attempts before giving up.
     */
    private static final int CONFIG_WAIT_TO = 10 * 1000 * 60;
    private static final int PAUSE_IN_CONFIG_WAITING = 10 * 1000;
    /**
     * These progress bar settings are applied by setDefaultProgressBarParameters only for the
     * Nimbus or Aqua look and feel.
     */
    private static final int PROGRESSBAR_CYCLE_TIME = 3000;
    private static final Color PROGRESSBAR_DARK_COLOR = new Color(0x0a, 0x24, 0x6a);
    private static final Color PROGRESSBAR_LIGHT_COLOR = new Color(0xd4, 0xd0, 0xc8);

    private ProgressDialog progressDialog;
    /**
     * These three are created in doInitialization and are then used by the listener callbacks.
     */
    private ResourceManager resourceManager;
    private ExtensionInstaller installer;
    private Launcher launcher;

    /**
     * Instances come only from main, on the event thread.
     */
    private LaunchManager() {
    }

    private void startProgressDialog() {
        LOG.entering("startProgressDialog");
        // Initialization and the first resource update start from the dialog's opened callback,
        // not from this method.
        progressDialog = new ProgressDialog(
            new ProgressDialogListener() {

                public void exit() {
                    LOG.entering("exit");
                    finish();
                }

                public void tryAgain() {
                    LOG.entering("tryAgain");
                    // A retry reruns the whole update; a successful update then restarts
                    // installation, which cancels any earlier installer thread first.
                    updateResources();
                }

                public void opened() {
                    LOG.entering("progressDialog opened");
                    // If initialization throws, the RuntimeException leaves this callback before
                    // start is called, so no update begins.
                    doInitialization();
                    start();
                }
            }, "Copyright (c) 2001-2022 Example Corp. All Rights Reserved.", Version.VERSION_ID);

        progressDialog.show();
        progressDialog.init();
    }

    private void doInitialization() {
        LOG.entering("initialization of managers");
        try {
            Document configDocument = createConfigDocument();

            checkVersion(configDocument);

            launcher = new Launcher(configDocument, new LauncherListener() {

                public void onApplicationLaunchedInSpyMode() {
                    progressDialog.hide();
                }

                public void onStopWork() {
                    finish();
                }
            });

            resourceManager = new ResourceManager(configDocument, progressDialog);
            resourceManager.addListener(new ResourceManagerAdapter() {
                @Override
                public void onSuccessUpdate() {
                    LOG.entering("onSuccessUpdate");
                    // Extensions are never installed on Linux or when the configuration's version
                    // differs from this build; both cases go straight to launch.
                    if (LaunchUtils.IS_LINUX || !IS_VALID_VERSION) {
                        // skipping installation
                        launchApplication();
                    } else {
                        // starting installation
                        installExtensions();
                    }
                }

                @Override
                public void onFailedUpdate(String cause) {
                    progressDialog.fatalError(cause);
                }
            });
            launcher.setResourceManager(resourceManager);
            // The dialog is the callback that receives each extension's status text and is also a
            // listener that hears failures; the adapter adds the step from a completed install to
            // launch, and its onInstallFailed stays a no-op.
            installer = new ExtensionInstaller(progressDialog);
            installer.addListener(progressDialog);
            installer.addListener(new ExtensionInstallerAdapter() {
                @Override
                public void onInstallCompleted() {
                    LOG.entering("onInstallCompleted");
                    launchApplication();
                }
            });
        } catch (Exception e) {
            LOG.error(e);
            // Any failure is shown on the dialog and rethrown as a RuntimeException that carries
            // only the message.
            progressDialog.fatalError(e.getMessage());
            throw new RuntimeException(e.getMessage());
        }
        LOG.exiting("<init>");
    }

    /**
     * Ends the JVM with status 0; the dialog's exit and the launcher's onStopWork both use it.
     */
    private static void finish() {
        LOG.entering("finish");
        System.exit(0);
    }

    private static Document createConfigDocument() throws UALException {
        LOG.entering("createConfigDocument");
        // The property must be set. A value with no colon is taken as Base64 of a UTF-8 URL and
        // decoded, while a value containing a colon, such as an http or file URL, is used as is.
        String configURL = System.getProperty(Properties.PROP_CONFIG_URL);
        if (configURL.indexOf(':') < 0) {
            try {
                configURL = new String(Base64.decode(configURL), "UTF-8");
            } catch (NumberFormatException e) {
                LOG.error(String.format("Unable to decode config URL name from base64 string: '%s'", configURL), e);
                throw new UALException(StringConstants.MSG_ERROR_CONFIG_URL, e);
            } catch (UnsupportedEncodingException e) {
                LOG.error(String.format("Unable to decode config URL name from base64 string: '%s'", configURL), e);
                throw new UALException(StringConstants.MSG_ERROR_CONFIG_URL, e);
            }
        }
        // Non-file URLs get the current time appended after an &, so every request URL differs.
        if (!configURL.startsWith("file:"))
            configURL = configURL + "&timestamp=" + System.currentTimeMillis();

        String gotoPrimary = System.getProperty(Properties.PROP_MAINTENANCE_GOTO_PRIMARY);
        // Only the exact lowercase string true adds the maintenance flag.
        if (Boolean.TRUE.toString().equals(gotoPrimary))
            configURL += "&mm_to_primary";
        LOG.entering("Read configuration from: " + configURL);
        InputStream in = null;
        try {
            URL url = Utils.getSecureURL(configURL);
            // waiting for configuration
            IOException ex = null;
            // Each IOException other than a TLS handshake failure is logged and followed by a
            // 10-second pause; the loop stops once a stream opens or the deadline passes.
            long stop = System.currentTimeMillis() + CONFIG_WAIT_TO;
            do {
                try {
                    in = url.openStream();
                } catch (SSLHandshakeException e) {
                    // This exception indicates a problem with security certificates /trust relationships.
                    LOG.debug(e);
                    // Handshake failures are not retried; as an IOException this reaches the outer
                    // catch and becomes MSG_ERROR_GET_CONFIG.
                    throw e;
                } catch (IOException e) {
                    // retry after a pause until the configuration becomes available
                    ex = e;
                    LOG.debug(e);
                    try {
                        LOG.info("Error getting config document, waiting...");
                        Thread.sleep(PAUSE_IN_CONFIG_WAITING);
                    } catch (InterruptedException e1) {
                        // An interrupted pause is only logged, and the loop continues.
                        LOG.error(e1);
                    }
                }
            } while (in == null && stop - System.currentTimeMillis() > 0);
            // if during the config waiting timeout
            // configuration wasn't ready then notify about the error
            if (in == null && ex != null) {
                // After the deadline the last error is rethrown, and its type picks the message
                // below; for example, the FileNotFoundException that an HTTP 404 produces maps to
                // MSG_ERROR_INVALID_USERNAME.
                throw ex;
            }
        } catch (MalformedURLException e) {
            // Both IOException subclasses are caught before the general IOException case, so their
            // specific messages win.
            throw new UALException(StringConstants.MSG_ERROR_CONFIG_URL, e);
        } catch (FileNotFoundException e) {
            throw new UALException(StringConstants.MSG_ERROR_INVALID_USERNAME, e);
        } catch (IOException e) {
            throw new UALException(StringConstants.MSG_ERROR_GET_CONFIG, e);
        }

        // Parse the XML
        try {
            // Parsing reads the open stream, and finally closes it whether or not parsing
            // succeeds.
            return XmlUtils.getDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new UALException(StringConstants.MSG_ERROR_PARSE_CONFIG, e);
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                LOG.error("exception during close stream", e);
            }
        }
    }

    private void updateResources() {
        LOG.entering("updateResources");
        resourceManager.update();
    }

    private void installExtensions() {
        LOG.entering("installExtensions");
        // Only EXT resources are installed; the map's values are the local paths used to build
        // each extension's file URL.
        installer.startInstallation(resourceManager.getResources(new Validator<Resource>() {
            public boolean validate(Resource t) {
                return t.getType() == ResourceType.EXT;
            }
        }));
    }

    private void launchApplication() {
        LOG.entering("launchApplication");
        progressDialog.startUI();
        try {
            // The class path takes the local paths of UAL, APP and HOOK resources, and the native
            // library path takes those of NTLIB resources.
            Collection<String> classPath = resourceManager.getResources(new Validator<Resource>() {
                public boolean validate(Resource t) {
                    return t.getType() == ResourceType.UAL
                        || t.getType() == ResourceType.APP
                        || t.getType() == ResourceType.HOOK;
                }
            }).values();
            Collection<String> libPath = resourceManager.getResources(new Validator<Resource>() {
                public boolean validate(Resource t) {
                    return t.getType() == ResourceType.NTLIB;
                }
            }).values();
            Collection<String> securityPropertiesFile = resourceManager.getResources(t -> t.getType() == ResourceType.SECURITY_PROPS).values();
            // Only the first SECURITY_PROPS path is used, with security-properties.txt appended as
            // a file inside it, so /cache/sec gives /cache/sec/security-properties.txt where the
            // separator is /; with no such resource the launcher receives null.
            launcher.start(classPath, libPath, resourceManager.getApplicationMainClass(), securityPropertiesFile.isEmpty() ? null : securityPropertiesFile.iterator().next() + File.separator + "security-properties.txt");
        } catch (UALException e) {
            LOG.getImpl().fatal("Error during start of UI Application", e);
            // Launch errors are logged and shown on the dialog instead of being rethrown.
            progressDialog.fatalError(e.getMessage());
        }
    }

    public static String getDefaultLogDir() {
        // Read by init when it builds the default log directory.
        return System.getProperty(Properties.PROP_USER_LOG_DIR);
    }

    private void checkVersion(Document document)
            throws UALException {
        LOG.entering("checkVersion");
        String version;
        try {
            // Reads the version attribute of the root tag; null is treated as a missing root tag,
            // and the document is then dumped to standard output.
            version = ElementUtils.getTagAttributeValue(
                    document.getDocumentElement(), Tag.ROOT, Tag.VERSION);
            if (version == null) {
                LOG.error("Impossible find \"root\" tag in document received!");
                printDOMDocument(document);
                // Thrown and caught right below, so callers see it only wrapped in a UALException
                // with the message Invalid configuration.
                throw new InvalidDocumentException(
                        "Impossible find \"root\" tag in document received!");
            }
        } catch (InvalidDocumentException e) {
            throw new UALException("Invalid configuration", e);
        }
        IS_VALID_VERSION = version.equals(Version.VERSION_ID);
        if (!IS_VALID_VERSION) {
            LOG.info(MessageFormat.format("Current version of UAL ({0}) is incompatible with required one ({1})", Version.VERSION_ID, version));
        }
    }

    private static void printDOMDocument(Document document) {
        // Any failure while printing, including transformer setup, is only logged, so checkVersion
        // still goes on to throw its own error.
        try {
            // Use a Transformer for output
            Transformer transformer = TransformerFactory.newInstance().
                    newTransformer();
            Source source = new DOMSource(document);
            Result output = new StreamResult(System.out);
            transformer.transform(source, output);
        } catch (Throwable t) {
            LOG.error(t);
        }
    }

    public void start() {
        // Called from the dialog's opened callback right after initialization; from here on,
        // resource and installer listeners drive the flow.
        LOG.entering("start");
        Launcher.started();
        updateResources();
    }

    /**
     * Starts a new JVM whose class path is the jar or directory holding this class and whose main
     * class is LaunchManager, then returns without waiting for it.
     */
    public static void startInProcess() throws URISyntaxException, IOException {
        // Uses logger() because this can run before main has created LOG.
        logger().entering("startInProcess");

        URL location = LaunchManager.class.getProtectionDomain().getCodeSource().getLocation();
        // toURI followed by getPath decodes escapes such as %20, which gives a plain file system
        // path.
        String path = location.toURI().getPath();
        logger().debug("UAL path: " + path);

        HashMap<String, String> appOpts = new HashMap<String, String>();
        Utils.getTrustStoreResource();
        Utils.appendProperties(Properties.getProperties(), appOpts);

        // Both variants start with an 8 MB heap capped at 256 MB; -Xincgc is added only before
        // Java 9.
        List<String> jvmOpts = Launcher.IS_JAVA9_OR_NEWER
                ? Arrays.asList("-Xms8m", "-Xmx256m") : Arrays.asList("-Xms8m", "-Xmx256m", "-Xincgc");
        String[] cmdWithParams = Utils.getLaunchCmd(Collections.singletonList(
                path), Collections.<String>emptyList(), jvmOpts, appOpts, LaunchManager.class.getCanonicalName());

        if (LaunchUtils.IS_MACOS)
            cmdWithParams = Launcher.addMacOsJvmOpts(cmdWithParams);

        logger().info("Attempt to start UAL: " + Arrays.toString(cmdWithParams));
        new ProcessBuilder(cmdWithParams).start();
    }

    private static void setDefaultProgressBarParameters() {
        UIManager.put("ProgressBar.cycleTime", PROGRESSBAR_CYCLE_TIME);
        UIManager.put("ProgressBar.selectionBackground", PROGRESSBAR_DARK_COLOR);
        UIManager.put("ProgressBar.selectionForeground", PROGRESSBAR_LIGHT_COLOR);
        UIManager.put("ProgressBar.foreground", PROGRESSBAR_DARK_COLOR);
    }

    private static void createShortcut() {
        final String jnlpShortcutOs = System.getProperty(Properties.PROP_JNLP_SHORTCUT_OS);
        final boolean isJavaWs = System.getProperty("javawebstart.version", null) != null;
        LOG.entering("createShortcut", isJavaWs, jnlpShortcutOs);
        // A shortcut is requested only under Java Web Start, and only when the OS property is
        // present and either blank or, lowercased, contains LaunchUtils.UNIFIED_OS_NAME.
        if (isJavaWs
                && jnlpShortcutOs != null
                && (jnlpShortcutOs.trim().length() == 0 || jnlpShortcutOs.toLowerCase().contains(LaunchUtils.UNIFIED_OS_NAME))) {
            LOG.info("Need to create JNLP shortcut");
            try {
                final IntegrationService integrationService = (IntegrationService) ServiceManager.lookup("javax.jnlp.IntegrationService");
                if (!integrationService.hasDesktopShortcut()) {
                    // Requests a desktop shortcut only, with no menu entry.
                    final boolean result = integrationService.requestShortcut(true, false, null);
                    LOG.info("JNLP shortcut created: " + result);
                } else
                    LOG.info("JNLP shortcut have been already created");
            } catch (Exception e) {
                // Any failure, including a missing service, is only logged.
                LOG.error("Creating JNLP shortcut failed: " + e);
            }
        }
    }

    private static void init(String[] args) {
        // Each argument has its double quotes removed and is split at its first =, so "a=b=c" sets
        // a to b=c; arguments without = or starting with = are ignored.
        for (String arg : args) {
            String string = arg.replace("\"", "");
            int index = string.indexOf('=');
            if (index > 0)
                System.setProperty(string.substring(0, index),
                        string.substring(index + 1));
        }
        String logFileName = getPropertyValue(Properties.PROP_LOG4J_LOGNAME, "");
        String logFileDirName = null;
        // A log name that includes a directory fixes both the directory and the full name.
        if(!"".equals(logFileName)){
            File file = new File(logFileName);
            logFileDirName = file.getParent();
        }
        // Otherwise the directory comes from a property or a default built from a LaunchUtils base
        // directory, Logs and getDefaultLogDir(). An empty name becomes username_apptype.log, and
        // the name is resolved against the directory, so agent.log with /logs gives
        // /logs/agent.log.
        if(logFileDirName == null){
            String defaultValue = LaunchUtils.FIVE9_DIR + "Logs" + File.separator +
                           getDefaultLogDir() + File.separator;
            logFileDirName = getPropertyValue(Properties.PROP_LOG4J_LOGDIR, defaultValue);
            if("".equals(logFileName)){
                logFileName = System.getProperty(Properties.PROP_USERNAME) + "_" +
                        System.getProperty(Properties.PROP_APP_TYPE) + ".log";
            }
            logFileName = new File(logFileDirName, logFileName).getPath();
        }
        APP_LOG_DIR = logFileDirName;
        APP_LOG_NAME = logFileName;

        // Both names are cut at the last .log, so /logs/agent.log gives /logs/agent_ual.log and
        // /logs/agent_hs_err_pid%p.log; a name without .log is used whole as the prefix.
        int lastIndex = APP_LOG_NAME.lastIndexOf(".log");
        String appLogNameTempl = lastIndex == -1 ? APP_LOG_NAME : APP_LOG_NAME.substring(0, lastIndex);
        // When the truststore property is set, the UAL log gets the .logx suffix instead of .log.
        boolean inSlaveMode = System.getProperty(Properties.PROP_SSL_TRUSTSTORE) != null;
        UAL_LOG_NAME = appLogNameTempl + ( inSlaveMode ? "_ual.logx" : "_ual.log");
        ERR_LOG_NAME = appLogNameTempl + "_hs_err_pid%p.log";
    }

    public static void main(String[] args) {
        // Printed to standard output because logging is not configured until after init.
        System.out.println("ENTRY LaunchManager.main()");
        init(args);

        // init must come first because it computes the UAL log name that logging is configured
        // with, and LOG is created only afterwards.
        LoggerInitializer.configureDefaultLogging(LaunchManager.getUalLogName());
        LOG = new Logger(LaunchManager.class);

        LOG.info("UAL version: " + Version.getVersion() + getOSinfo());

        final String nimbus = System.getenv("FIVE9_NIMBUS_LAF");
        // The environment variable must equal true, ignoring case, to select Nimbus; otherwise the
        // platform's system look and feel is used, which on macOS is Aqua.
        final boolean isNimbus = "true".equalsIgnoreCase(nimbus);
        final String lafClassName = isNimbus
                ? "com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel"
                : UIManager.getSystemLookAndFeelClassName();
        final boolean isAquaLaf = lafClassName.equals("com.apple.laf.AquaLookAndFeel");

        try {
            UIManager.setLookAndFeel(lafClassName);
            if (isNimbus || isAquaLaf) {
                setDefaultProgressBarParameters();
            }
        } catch (Exception e) {
            // A look-and-feel failure is logged, and startup continues with the default.
            LOG.error("Can't set LookAndFeel", e);
        }

        createShortcut();

        // The manager and its dialog are created on the Swing event thread; main returns right
        // after scheduling this.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                LaunchManager mng = new LaunchManager();
                mng.startProgressDialog();
            }
        });
    }

    public static String getOSinfo() {
        // Memory values are bytes divided by 1024 and grouped per the default locale, so 268435456
        // bytes prints as 262,144 in an English locale; a maxMemory of Long.MAX_VALUE is reported
        // as no limit.
        NumberFormat format = NumberFormat.getInstance();
        long maxMemory = Runtime.getRuntime().maxMemory();

        final StringBuffer stringBuffer = new StringBuffer();
        stringBuffer
                .append("\nOS name: " + System.getProperty("os.name", "?"))
                .append("\nOS version: " + System.getProperty("os.version", "?"))
                .append("\nOS arch: " + System.getProperty("os.arch", "?"))
                .append("\nAvailable processors (cores): " + Runtime.getRuntime().availableProcessors())
                .append("\nJava vendor: " + System.getProperty("java.vendor", "?"))
                .append("\nJava version: " + System.getProperty("java.version", "?"))
                .append("\nFree available JVM memory (Kb): " + format.format(Runtime.getRuntime().freeMemory() / 1024))
                .append("\nMaximum JVM memory (Kb): " + (maxMemory == Long.MAX_VALUE ? "no limit" : format.format(maxMemory / 1024)))
                .append("\nOccupied JVM memory (Kb): " + format.format(Runtime.getRuntime().totalMemory() / 1024));

        return stringBuffer.toString();
    }

    public static String getPropertyValue(String property, String defaultValue) {
        // An environment variable wins over the system property even when it is set to an empty
        // string; the default applies only when both are absent.
        String value = System.getenv(property);
        return value == null ? System.getProperty(property, defaultValue) : value;
    }

    private static Logger logger() {
        // Created lazily so startInProcess can log even when main has not run.
        if (LOG == null)
            LOG = new Logger(LaunchManager.class);
        return LOG;
    }
}
