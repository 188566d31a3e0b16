package com.me.opstor.common;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SANLogger {
	
	private final Logger logger;
	
	/**
	 * Loggers with the same name share one java.util.logging Logger and its handlers.
	 */
	public SANLogger(String name) {
		this.logger = Logger.getLogger(name);
	}
	
	/**
	 * Logs a caught exception with its stack trace, at a level that a plain run shows.
	 */
	public void throwing(Exception ex) {
		logger.log(Level.WARNING, ex.toString(), ex);
	}
}
