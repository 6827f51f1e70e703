package com.valmeto.profiling.services.util;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The service's logger, a thin wrapper over java.util.logging named after the class that logs.
 * Debug goes to FINE, info to INFO, warnings to WARNING and errors to SEVERE. A message that is a
 * Throwable is logged with its stack trace.
 */
public final class ProfilingLogger {

	/** The system property that names the folder of the service's log files. */
	public static final String LOG_DIRECTORY_PROPERTY = "profiling.log.dir";

	/** The levels that {@link #isLoggable} can ask about. */
	public enum ProfilingLogLevel {
		DEBUG(Level.FINE), INFO(Level.INFO), WARN(Level.WARNING), ERROR(Level.SEVERE);

		private final Level level;

		ProfilingLogLevel(Level level) {
			this.level = level;
		}
	}

	private final Logger logger;

	private ProfilingLogger(Logger logger) {
		this.logger = logger;
	}

	public static ProfilingLogger getLogger(Class<?> clazz) {
		return new ProfilingLogger(Logger.getLogger(clazz.getName()));
	}

	/**
	 * The folder for the log files of profile runs: the system property profiling.log.dir, or else
	 * the folder "profiling-logs" in the temporary folder. The folder is created if it is missing.
	 */
	public static String getLogDirectory() {
		String directory = System.getProperty(LOG_DIRECTORY_PROPERTY);
		if (directory == null || directory.trim().isEmpty()) {
			directory = new File(System.getProperty("java.io.tmpdir"), "profiling-logs").getPath();
		}
		new File(directory).mkdirs();
		return directory;
	}

	public boolean isLoggable(ProfilingLogLevel level) {
		return logger.isLoggable(level.level);
	}

	public void debug(Object message) {
		log(Level.FINE, message, null);
	}

	public void info(Object message) {
		log(Level.INFO, message, null);
	}

	public void warn(Object message) {
		log(Level.WARNING, message, null);
	}

	public void error(Object message) {
		log(Level.SEVERE, message, null);
	}

	public void error(Object message, Throwable thrown) {
		log(Level.SEVERE, message, thrown);
	}

	private void log(Level level, Object message, Throwable thrown) {
		if (!logger.isLoggable(level)) {
			return;
		}
		if (thrown == null && message instanceof Throwable) {
			thrown = (Throwable) message;
		}
		logger.logp(level, logger.getName(), null, String.valueOf(message), thrown);
	}
}
