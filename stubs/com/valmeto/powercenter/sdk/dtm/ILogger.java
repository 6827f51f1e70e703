// Stand-in for the host's engine SDK: a receiver of the engine's session log messages.
package com.valmeto.powercenter.sdk.dtm;

import java.util.Date;

public interface ILogger {
	/** Severity of a session log message. */
	enum ESeverity {
		INFO, WARNING, ERROR, FATAL
	}

	void logMessage(Date currTime, ESeverity eSeverity, String sThreadDesc, String sMsgCategory, int sMsgCode,
			String sMsg);

	void log(String message);
}
