// Stand-in for the host's data service manager: the server-wide log manager and mail manager.
package com.valmeto.ds.server;

public final class DataServiceManager {
	private static final DataServiceManager INSTANCE = new DataServiceManager();

	private final LogManager logManager = new LogManager();
	private final EmailManager emailManager = new EmailManager();

	private DataServiceManager() {
	}

	public static DataServiceManager getInstance() {
		return INSTANCE;
	}

	public LogManager getLogManager() {
		return logManager;
	}

	public EmailManager getEmailManager() {
		return emailManager;
	}
}
