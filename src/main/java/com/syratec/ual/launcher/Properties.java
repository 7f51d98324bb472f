/*
 * Lists the system property names that the launcher forwards to the launched application.
 * getProperties collects every public field by reflection. Launcher passes that list to
 * Utils.appendProperties, so each name that is set in the launcher becomes a -D option of the
 * child.
 */
package com.syratec.ual.launcher;

import com.syratec.util.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class Properties {
	private final static Logger LOG = new Logger(Properties.class);

	/*
	 * Full list of application properties that are available to the main application.
	 * All these properties are given to the application as system properties when they are set in the launcher.
	 */
	public static final String	PROP_USERNAME					= "five9.launch.user";
	/**
	 * Its value is masked when the launch command is logged, and while it is set Launcher does not
	 * echo the child's output.
	 */
	public static final String	PROP_USERHASH					= "five9.launch.hash";
	public static final String	PROP_SUPERUSER_ID				= "five9.super.user.id";
	public static final String	PROP_PHX_WEBFINGER				= "five9.phoenix.webfinger";
	public static final String	PROP_SESSION					= "five9.launch.session_id";
	public static final String	PROP_STATION					= "five9.launch.station_id";
	public static final String	PROP_STATION_TYPE				= "five9.launch.station_type";

	public static final String	PROP_MAINTENANCE_HOST_TYPE		= "five9.launch.maintenance.host_type";

	public static final String	PROP_MAINTENANCE_GOTO_PRIMARY	= "five9.launch.maintenance.goto.primary";

	public static final String	PROP_PROVIDERS					= "five9.provider.hosts";

	public static final String	PROP_USER_LOG_DIR				= "five9.log.dir";
	public static final String	PROP_LOG4J_LOGDIR				= "log4j.log.dir";
	public static final String	PROP_LOG4J_LOGNAME				= "log4j.log.name";
	public static final String	PROP_APP_TYPE					= "five9.ual.app";
	public static final String	PROP_SPLASH						= "five9.ual.splash";
	public static final String	PROP_CONFIG_URL					= "five9.ual.config";
	public static final String	PROP_UPDATE_RESOURCES			= "five9.ual.update";
	public static final String	PROP_UI							= "five9.ual.ui";
	public static final String	PROP_ICON						= "five9.ual.icon";
	public static final String	PROP_ICON_RESOURCE				= "five9.ual.icon.resource";
	public static final String	PROP_MAX_RESOURCE_VERSION_COUNT	= "five9.ual.max_version_count";
	public static final String	PROP_COMPANY					= "five9.ual.company";

	/**
	 * Utils.addNetworkOptions reads the list as comma-separated scheme=host:port entries and the
	 * bypass value as comma-separated hosts.
	 */
	public static final String	PROP_PROXY_LIST					= "javaplugin.proxy.config.list";
	public static final String	PROP_PROXY_BYPASS				= "javaplugin.proxy.config.bypass";

	public static final String	PROP_READ_TIMEOUT				= "five9.ual.readtimeout";

	/**
	 * Utils.getTrustStoreResource resolves this as a URL or a file path and writes it back as
	 * protocol:path.
	 */
	public static final String	PROP_SSL_TRUSTSTORE				= "five9.ual.ssl.truststore";

	public static final String	PROP_JNLP_SHORTCUT_OS			= "five9.jnlp.shortcut.os";



	/**
	 * Adding a public constant here forwards it automatically. Each public field must be a String,
	 * because the cast would otherwise throw ClassCastException, which is not caught here.
	 */
	public static List<String> getProperties() {
		List<String> list = new ArrayList<String>();

		Class<Properties> claz = Properties.class;
		for (final Field field : claz.getFields()) {
			try {
				String s = (String) field.get(claz);
				list.add(s);
			} catch (IllegalArgumentException e) {
				LOG.error(e);
			} catch (IllegalAccessException e) {
				LOG.error(e);
			}
		}

		return list;
	}

	/*
	 * Not meant to be instantiated
	 */
	private Properties() {}
}
