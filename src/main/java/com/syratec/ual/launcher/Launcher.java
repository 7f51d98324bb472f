/*
 * Builds a java command line for a child process, starts it, and watches its merged output to
 * decide whether the start worked. The constructor reads application properties from the
 * configuration once. start then adds JVM options and paths through Utils.getLaunchCmd, adds dock
 * options on macOS, runs the process, and reads its output first with monitorStart and then with
 * monitor. The listener hears onApplicationLaunchedInSpyMode when console echoing begins, and
 * onStopWork once start finishes without an exception.
 */
package com.syratec.ual.launcher;

import com.syratec.ual.ElementUtils;
import com.syratec.ual.InvalidDocumentException;
import com.syratec.ual.StringConstants;
import com.syratec.ual.Tag;
import com.syratec.ual.UALException;
import com.syratec.ual.Validator;
import com.syratec.ual.cache.Resource;
import com.syratec.ual.cache.ResourceManager;
import com.syratec.util.LaunchUtils;
import com.syratec.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Launcher {
	private static final Logger LOG = new Logger(Launcher.class);
	/**
	 * monitorStart treats any output line containing this marker as a successful start, and
	 * started() prints it.
	 */
	private static final String  MARKER_STARTED = "0A1877E8-F99F-11DD-8AD8-A17C56D89593";
	/**
	 * Read once at class load, and only the value SHOW lets monitor echo the child's output.
	 */
	private static final boolean IS_SHOW_CONSOLE = "SHOW".equals(System.getProperty("deployment.console.startup.mode"));
	private static final String ICON_RESOURCE_DEFAULT = "clientCommon";
	private static final String ICON_DIR = ResourceManager.ROOT_RESOURCE_DIR + "resources/images/";

	private final LauncherListener listener;
	private final Map<String, String> appOpts;
	/**
	 * Set through setResourceManager; on macOS unzipIcon uses it, and if it is still null the
	 * failure is only logged as a warning.
	 */
	private ResourceManager resourceManager;

	final static boolean IS_JAVA9_OR_NEWER = checkJava9Version();
	/**
	 * Parses java.version: "1.8.0_201" gives 1 and 8, so false; "11.0.2" gives 11, so true; "17"
	 * has one part and is true. A part that is not a whole number, such as the "?" fallback, logs
	 * an error and yields false.
	 */
	private static boolean checkJava9Version()
	{
		boolean result = false;
		String javaVersion = System.getProperty("java.version", "?");
		String[] parts = javaVersion.split("\\.");
		Integer upVersion;
		Integer lowVersion;
		try{
			if (parts.length >= 1)
			{
				upVersion = Integer.valueOf(parts[0]);
				if(parts.length >= 2)
				{
					lowVersion = Integer.valueOf(parts[1]);
					result = (upVersion == 1 && lowVersion >= 9) || upVersion >= 9;
				}
				else
				{
					result = upVersion >= 9;
				}

			}
		}
		catch(NumberFormatException e)
		{
			LOG.error("Incorrect Java version specified - " + javaVersion, e);
		}
		return result;
	}

	Launcher(Document configDocument, LauncherListener listener) throws UALException {
		LOG.entering("<init>");
		appOpts = getAppOpts(configDocument);
		this.listener = listener;
	}

	void start(
			Collection<String> classPath,
			Collection<String> libPath,
			String mainClass,
			String securityPropertiesFile
	) throws UALException {
		LOG.entering(Level.INFO, "start", mainClass, securityPropertiesFile);

		// Defaults are comma-separated, and their heap sizes depend on
		// LaunchManager.isValidVersion().
		String defJvmParams = LaunchManager.isValidVersion() ? "-Xms64m,-Xmx394m" : "-Xms8m,-Xmx256m";
		if (IS_JAVA9_OR_NEWER){
			// The module option is a single "=" token, as one list entry is one argument.
			defJvmParams += ",--add-modules=java.xml.bind";
		}
		else{
			defJvmParams += ",-Xincgc"; // Java 8-
		}
		defJvmParams += ",-XX:ErrorFile=\"" + LaunchManager.getCrashLogName() + "\"";
		String heapDumpPath = new File(LaunchManager.getApplLogDir()).getPath();
		defJvmParams += ",-XX:+HeapDumpOnOutOfMemoryError,-XX:HeapDumpPath=\"" + heapDumpPath + "\"";

		String envJvmParams = System.getenv("FIVE9_JVM_ARGS");
		// The environment variable beats the system property, which beats the defaults; the winner
		// replaces the defaults entirely and is split on commas.
		String jvmParams = envJvmParams != null ? envJvmParams : System.getProperty("five9.ual.opts", defJvmParams);
		Collection<String> jvmOpts = new ArrayList<String>(Arrays.asList(jvmParams.split(",")));
		// A copy, so the security file entry is added for this launch only and appOpts stays
		// unchanged.
		Map<String, String> extendedAppOpts = new HashMap<String, String>(appOpts);
		if (securityPropertiesFile != null) {
			extendedAppOpts.put("java.security.properties", securityPropertiesFile);
		}

		String[] launchCmdWithParams = Utils.getLaunchCmd(classPath, libPath, jvmOpts, extendedAppOpts, mainClass);
		if (LaunchUtils.IS_MACOS) {
			if (!new File(ICON_DIR + getIconName()).exists()) {
				unzipIcon();
			}
			launchCmdWithParams = addMacOsJvmOpts(launchCmdWithParams);
		}
		logLaunchCmd(LOG.getImpl(), launchCmdWithParams);

		ProcessBuilder pb = new ProcessBuilder(launchCmdWithParams);
		// With stderr merged, one reader sees the JVM's startup errors as well as the marker.
		pb.redirectErrorStream(true);
		final Process p;
		try {
			p = pb.start();
		} catch (IOException e) {
			LOG.error("Exception on start. ", e);
			throw new UALException(StringConstants.MSG_ERROR_COULD_NOT_START);
		}

		BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
		try {
			// monitor continues on the same reader from the line after the one where monitorStart
			// stopped.
			monitorStart(input);
			monitor(input);
		} catch (UALException e) {
			// Only a failed start kills the child; start never waits for the process to exit.
			p.destroy();
			throw e;
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				LOG.getImpl().debug(e);
			}
		}
		listener.onStopWork();
	}

	/**
	 * Logs each argument on its own line, but a user hash option whose value is longer than two
	 * characters is logged as "#####" after the prefix, so a value "abc" is hidden and "ab" is
	 * not.
	 */
	static void logLaunchCmd(org.apache.log4j.Logger log, String[] launchCmdWithParams) {
		final String userHashProp = "-D" + Properties.PROP_USERHASH + "=";
		for (final String s : launchCmdWithParams)
			if (s != null && s.startsWith(userHashProp) && s.length() > userHashProp.length() + 2)
				log.info(userHashProp + "#####");
			else
				log.info(s);
	}

	public void setResourceManager(ResourceManager resourceManager) {
		this.resourceManager = resourceManager;
	}

	public static void started() {
		System.out.println(Launcher.MARKER_STARTED);
	}

	/**
	 * Returns at the first line holding the marker. A line matching one of the error patterns
	 * makes it log the rest of the output and throw, as does an I/O error. If the stream ends with
	 * neither, it returns normally.
	 */
	private static void monitorStart(BufferedReader input) throws UALException {
		LOG.entering("monitorStart", input);
		String line;
		try {
			while ((line = input.readLine()) != null) {
				LOG.getImpl().debug(line);

				if (	line.startsWith(StringConstants.ERROR_MESSAGE_PREFIX)
					||	line.indexOf(StringConstants.ERROR_CLASS_NOT_FOUND) != -1
					||	line.startsWith(StringConstants.ERROR_INITIAL_VM)
				) {
					while ((line = input.readLine()) != null) {
						LOG.getImpl().debug(line);
					}
					throw new UALException(StringConstants.MSG_ERROR_COULD_NOT_START);
				}

				if (line.contains(MARKER_STARTED)) {
					return;
				}
			}
		} catch (IOException e) {
			LOG.error(e);
			throw new UALException(StringConstants.MSG_ERROR_COULD_NOT_START);
		}
	}

	/**
	 * Returns at once unless the console mode is SHOW and no user hash property is set; then it
	 * copies every further line to standard output until the stream ends.
	 */
	private void monitor(BufferedReader input) {
		LOG.entering("monitor", input);
		if (IS_SHOW_CONSOLE && System.getProperty(Properties.PROP_USERHASH) == null) {
			listener.onApplicationLaunchedInSpyMode();

			try {
				String line;
				while ((line = input.readLine()) != null) {
					System.out.println(line);
				}
			} catch (IOException e) {
				LOG.error(e);
			}
		}
	}

	/**
	 * For a valid version, starts from the prop entries under the app element plus the log name;
	 * otherwise it starts from an empty map. Set system properties named in Properties then
	 * overwrite matching keys.
	 */
	private static Map<String, String> getAppOpts(Document configDocument) throws UALException {
		LOG.entering("getAppOpts");
		try {
			Map<String, String> elementProperties;

			if (LaunchManager.isValidVersion()) {
				Element appElement = ElementUtils.getTagElement(configDocument.getDocumentElement(), Tag.APP);
				elementProperties = ElementUtils.getElementProperties(appElement, Tag.PROP);
				elementProperties.put(Properties.PROP_LOG4J_LOGNAME, LaunchManager.getApplLogName());
			} else {
				elementProperties = new HashMap<String, String>();
			}

			Utils.appendProperties(Properties.getProperties(), elementProperties);

			return elementProperties;
		} catch (InvalidDocumentException e) {
			throw new UALException(StringConstants.MSG_ERROR_CONFIG_INCORRECT, e);
		}
	}

	/**
	 * Inserts the icon and name options just before the first argument starting with -X; without
	 * one, the array comes back unchanged.
	 */
	public static String[] addMacOsJvmOpts(String[] cmd) {
		LOG.entering("addMacOsJvmOpts");
		String appTitle = "-Xdock:name=" + System.getProperty(Properties.PROP_UI);
		String iconFile = ICON_DIR + getIconName();
		String appIcon = "-Xdock:icon=" + iconFile;

		ArrayList<String> updatedCmd = new ArrayList<String>();
		boolean optionsNotAdded = true;
		for (String s : cmd) {
			if (s.startsWith("-X") && optionsNotAdded) {
				updatedCmd.add(appIcon);
				updatedCmd.add(appTitle);
				optionsNotAdded = false;
			}
			updatedCmd.add(s);
		}
		return updatedCmd.toArray(new String[0]);
	}

	/**
	 * Extracts the icon from the first cached resource whose name starts with the icon resource
	 * prefix. If there is no match, next() throws; that and any other failure are only logged.
	 */
	private void unzipIcon() {
		try {
			Map.Entry<Resource, String> resource = resourceManager
				.getResources(new Validator<Resource>() {
					private final String resourceName = getIconResource();

					@Override
					public boolean validate(Resource t) {
						return t.getName().startsWith(resourceName);
					}
				})
				.entrySet()
				.iterator()
				.next();
			final File file = Resource.getResourceFile(resource.getKey(), ResourceManager.ROOTDIR);
			ResourceManager.unzip(file, ResourceManager.ROOT_RESOURCE_DIR, getIconName());
		} catch (Exception ex) {
			LOG.warn("Failed to get icon file", ex);
		}
	}

	/**
	 * Example: with no icon property and an application type of "agent", the name is "agent.png".
	 */
	private static String getIconName() {
		String icon = System.getProperty(Properties.PROP_ICON);

		if (icon == null) {
			icon = System.getProperty(Properties.PROP_APP_TYPE) + ".png";
		}

		return icon;
	}

	private static String getIconResource() {
		String resource = System.getProperty(Properties.PROP_ICON_RESOURCE);

		if (resource == null) {
			resource = ICON_RESOURCE_DEFAULT;
		}

		return resource;
	}
}
