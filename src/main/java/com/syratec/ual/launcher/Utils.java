/*
 * Static helpers for the launcher. getLaunchCmd builds the child's java command line, using
 * constructPathString for the paths and addNetworkOptions for proxy settings. getSecureURL and
 * getSecureConnection call initSecurity for HTTPS, and initSecurity installs the trust store found
 * by getTrustStoreResource. The rest reads settings from the environment or system properties, and
 * moveFile moves files.
 */
package com.syratec.ual.launcher;

import com.syratec.util.LaunchUtils;
import com.syratec.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class Utils {
	private static final Logger LOG = new Logger(Utils.class);
	
	private static final String SSL_TRUSTSTORE = "five9.truststore";
	private static final String PROP_STR = "-D{0}={1}";
	private static final String ESCAPED_STR = "{0}";
	/**
	 * With PATH_STR every path entry ends with the separator, so on Unix "a.jar" becomes "a.jar:".
	 */
	private static final String PATH_STR = ESCAPED_STR + File.pathSeparator;
	/**
	 * The java binary of the JVM running the launcher; formatting it with "{0}" leaves the path
	 * unchanged.
	 */
	private static final String JAVA = MessageFormat.format(ESCAPED_STR, System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
	
	
	/**
	 * Order: classpath, library path (not on Linux), jvmOpts, proxy options, one -Dkey=value per
	 * appOpts entry, then mainClass. All of it goes with the java binary to
	 * LaunchUtils.makePlatformLaunchCmd. Example on Unix: [a.jar, b.jar] gives ".:a.jar:b.jar:".
	 */
	public static String[] getLaunchCmd(
			Collection<String> classPath,
			Collection<String> libPath,
			Collection<String> jvmOpts,
			Map<String, String> appOpts,
			String mainClass
	) {
		LOG.entering("startJavaApplication:  classPath: ", (Object[]) classPath.toArray(new String[classPath.size()]));
		LOG.entering("startJavaApplication:  libPath: ", (Object[]) libPath.toArray(new String[libPath.size()]));
		LOG.entering("startJavaApplication:  jvmOpts: ", (Object[]) jvmOpts.toArray(new String[jvmOpts.size()]));
		LOG.entering("startJavaApplication:  appOpts keys: ", (Object[]) appOpts.keySet().toArray(new String[0]));
		LOG.entering("startJavaApplication:  appOpts values: ", (Object[]) appOpts.values().toArray(new String[0]));
		LOG.entering("startJavaApplication:  mainClass: ", mainClass);
		LOG.entering("startJavaApplication:  OS name:", System.getProperty("os.name"));

		List<String> result = new ArrayList<String>();

		result.add("-classpath");
		result.add("." + File.pathSeparator + constructPathString(classPath));

		if (!LaunchUtils.IS_LINUX) {
			String libPathString = "-Djava.library.path=";
			if (!libPath.isEmpty()){
				libPathString += constructPathString(libPath);
			}
			// The given directories come first, followed by the launcher JVM's own
			// java.library.path.
			List<String> jvmLibPath = Arrays.asList(System.getProperty("java.library.path", "").split(File.pathSeparator));
			libPathString += constructPathString(jvmLibPath);
			result.add(libPathString);
		}

		result.addAll(jvmOpts);

		// additional network options to pass to the application process
		StringBuilder networkOptions = new StringBuilder();
		addNetworkOptions(networkOptions);

		if (! networkOptions.toString().isEmpty()) {
			// The space-joined proxy options are split back into one argument each; when there are
			// none, this is skipped so no blank argument is added.
			result.addAll(Arrays.asList(networkOptions.toString().split(" ")));
		}

		for (Map.Entry<String, String> appOpt : appOpts.entrySet()) {
			result.add(MessageFormat.format(PROP_STR, appOpt.getKey(), appOpt.getValue()));
		}

		result.add(mainClass);

		return LaunchUtils.makePlatformLaunchCmd(JAVA, result);
	}

	public static URL getSecureURL(String urlName) throws MalformedURLException, IOException {
		URL url = new URL(urlName);
		
		if (url.getProtocol().equals("https")) {
			initSecurity();
		}
		
		return url;
	}
	
	public static URLConnection getSecureConnection(String urlName) throws MalformedURLException, IOException {
		return getSecureURL(urlName).openConnection();
	}
	
	/**
	 * Installs a socket factory built from the store as the JVM-wide default for
	 * HttpsURLConnection. If there is no store, nothing changes. On any failure the error is
	 * logged and the previous default stays, since the factory is set last; the stream is closed
	 * either way.
	 */
	public static void initSecurity() {
		LOG.entering("initSecurity");
		InputStream is = getTrustStore();
		
		if (is == null) {
			return;
		}
		
		try {
			try {
				final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				keyStore.load(is, null);
				
				final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(keyStore);
				
				final SSLContext sslContext = SSLContext.getInstance("SSL");
				sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
				
				HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

			} finally {
				is.close();
			}
		} catch (final Exception e) {
			LOG.error("SSL Security initialization error", e);
		}
	}

	private static InputStream getTrustStore() {
		LOG.entering("getTrustStore");

		URL url = getTrustStoreResource();
		if (url == null) {
			LOG.info("Impossible read truststore.");
			return null;
		}

		try {
			return url.openStream();
		} catch (IOException e) {
			LOG.error(e);
			return null;
		}
	}

	/**
	 * Example: "/etc/ts.jks" is not a URL, so it is tried as a file; if it exists it becomes
	 * "file:/etc/ts.jks" and is stored back, and later calls then parse it directly as a URL.
	 */
	public static URL getTrustStoreResource() {
		LOG.entering("getTrustStoreResource");

		URL resource = null;
		String trustStoreFile = System.getProperty(Properties.PROP_SSL_TRUSTSTORE);
		if (trustStoreFile == null) {
			resource = Utils.class.getClassLoader().getResource(SSL_TRUSTSTORE);
			if (resource == null) {
				LOG.debug("Impossible find truststore resource in classpath.");
				return null;
			}
		} else {
			try {
				resource = new URL(trustStoreFile);
			} catch (MalformedURLException e) {
				LOG.debug(e.getMessage());
				try {
					File file = new File(trustStoreFile);
					if (file.exists()) {
						resource = file.toURI().toURL();
					} else {
						LOG.error("Specified truststore file doesn't exist: " + trustStoreFile);
					}
				} catch (Throwable t) {
					LOG.debug(t.getMessage());
					LOG.error("Impossible receive truststore from resource: " + trustStoreFile);
				}
			}
		}

		if (resource != null) {
			trustStoreFile = resource.getProtocol() + ":" + resource.getFile();
			System.setProperty(Properties.PROP_SSL_TRUSTSTORE, trustStoreFile);
		}
		return resource;
	}

	/**
	 * Strips trailing backslashes and one leading and one trailing quote from each entry, and
	 * skips entries that end up empty. On Windows, ["C:\libs\", "\"x.jar\""] gives
	 * "C:\libs;x.jar;".
	 */
	private static String constructPathString(Collection<String> paths) {
		StringBuilder buffer = new StringBuilder();

		for (final Iterator<String> iterator = paths.iterator(); iterator.hasNext(); ) {

			String s = iterator.next();
			// strip trailing backslashes
			while (s.endsWith("\\")) {
				s = s.substring(0, s.lastIndexOf("\\"));
			}

			if (s.length() > 0) {
				buffer.append(MessageFormat.format(PATH_STR, s.replaceAll("(?:^\")|(?:\"$)", "")));
			}

		}

		String path = buffer.toString();
		path = path.replace("\"\"", "\"");
		path = path.replace("\\\"" + File.pathSeparator, "\"" + File.pathSeparator);
		return path;
	}

	public static String getPropertyValue(String property, String defaultValue) {
		String value = System.getenv(property);
		return value == null ? System.getProperty(property, defaultValue) : value;
	}

	/**
	 * An environment value counts as true only if it is "true" in any case; otherwise the system
	 * property is read, and if it is missing the result is false.
	 */
	public static Boolean getPropertyValue(String property) {
		String value = System.getenv(property);
		return value == null ? Boolean.getBoolean(property) : Boolean.valueOf(value);
	}

	/**
	 * Integer.decode turns "0x10" into 16 and "010" into 8; a missing or unparseable value gives
	 * defaultValue.
	 */
	public static Integer getPropertyValue(String property, Integer defaultValue) {
		String value = getPropertyValue(property, (String) null);
		if (value == null) {
			return defaultValue;
		}

		try {
			return Integer.decode(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Only set properties are copied, and each replaces any entry with the same key.
	 */
	private static void appendProperty(String property, Map<String, String> map) {
		String value = System.getProperty(property);
		if (value != null) {
			map.put(property, value);
		}
	}

	public static void appendProperties(Collection<String> properties, Map<String, String> map) {
		for (String property : properties) {
			appendProperty(property, map);
		}
	}

	/**
	 * When deployment.proxy.type is "0", nothing is added. Otherwise "http=host:8080" yields
	 * -Dhttp.proxyHost=host and -Dhttp.proxyPort=8080, entries without "=" are skipped, and
	 * -Dhttp.nonProxyHosts is always added with commas turned into "|". Each option ends with a
	 * space for the split in getLaunchCmd.
	 */
	private static void addNetworkOptions(StringBuilder commandLine) {
		LOG.entering("addNetworkOptions", commandLine);

		// proxy config
		boolean isDirectConnection = "0".equals(System.getProperty("deployment.proxy.type"));

		if (isDirectConnection) {
			return;
		}

		// list=http=host:port,https=host:port,ftp=host:port
		for (String str : System.getProperty(Properties.PROP_PROXY_LIST, "").split(",")) {
			String[] p = str.split("=");
			if (p.length > 1) {
				String[] h = p[1].split(":");
				commandLine
					.append("-D")
					.append(p[0])
					.append(".proxyHost=")
					.append(h[0])
					.append(" ")
				;
				if (h.length > 1) {
					commandLine
						.append("-D")
						.append(p[0])
						.append(".proxyPort=")
						.append(h[1])
						.append(" ")
					;
				}
			}
		}

		// bypass=localhost,yahoo.com,google.com
		commandLine.append("-Dhttp.nonProxyHosts=" + System.getProperty(Properties.PROP_PROXY_BYPASS, "").replace(",", "|") + " ");
	}

	/**
	 * Returns false without copying if an existing target cannot be deleted or createNewFile
	 * fails, and false on any copy error. The outcome of deleting the source does not change a
	 * true result.
	 */
	public static boolean moveFile(File from, File to) {
		try {
			if (to.exists() && !to.delete() || !to.createNewFile()) {
				return false;
			}
		} catch (IOException e) {
			LOG.error("Error while deletion or creating of dest file " + to.getAbsolutePath(), e);
			return false;
		}
		try (BufferedOutputStream toStream = new BufferedOutputStream(new FileOutputStream(to));
				BufferedInputStream fromStream = new BufferedInputStream(new FileInputStream(from))) {
			int b;
			while ((b = fromStream.read()) != -1) {
				toStream.write(b);
			}
			// The streams are closed before the source file is deleted once copied.
			fromStream.close();
			toStream.close();
			from.delete();
			return true;
		} catch (IOException e) {
			LOG.error("Move file error", e);
			return false;
		}
	}
}
