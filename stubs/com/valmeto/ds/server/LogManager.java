// Stand-in for the host's log manager: file loggers, one file each, that the server hands out and closes.
package com.valmeto.ds.server;

import com.valmeto.ds.common.FileLogHandler;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogManager {
	/**
	 * A logger that writes to the named file from the given level up; its first line says when
	 * the log was started.
	 */
	public Logger createFileLogger(String fileName, Level level, Date startTime) throws IOException {
		Logger logger = Logger.getAnonymousLogger();
		logger.setUseParentHandlers(false);
		FileLogHandler handler = new FileLogHandler(fileName);
		handler.setLevel(level);
		logger.addHandler(handler);
		logger.setLevel(level);
		logger.log(level, "Log started " + startTime);
		return logger;
	}

	/** Closes and removes the logger's handlers. */
	public void closeFileLogger(Logger logger) {
		for (Handler handler : logger.getHandlers()) {
			handler.close();
			logger.removeHandler(handler);
		}
	}
}
