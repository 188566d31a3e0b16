package com.me.opstor.constants;

import java.util.Properties;

/**
 * The settings of one monitored device, as the host program hands them in.
 */
public class StorageInstanceBuilder {
	
	// The array's REST base URL, e.g. https://host:7443
	public String url = null;
	// The API version prefix, e.g. /1.2, chosen when connecting
	public String urlPrefix = null;
	/**
	 * Filled in when connecting; stays null when authentication fails, which the tests check.
	 */
	public String sessionToken = null;
	public String moName = null;
	public String moDisplayName = null;
	public String ipAddress = null;
	// Connect and read timeout of each request, in milliseconds
	public int timeout = 0;
	// Holds "username" and "password"
	public Properties deviceProps = null;
}
