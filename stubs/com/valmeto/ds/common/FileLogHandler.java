// Stand-in for the host's file log handler: writes the records of a logger to one file.
package com.valmeto.ds.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class FileLogHandler extends Handler {
	private final String filename;
	private final Writer out;

	/** Appends to the file, creating it and its folder if needed. */
	public FileLogHandler(String filename) throws IOException {
		this.filename = filename;
		File folder = new File(filename).getAbsoluteFile().getParentFile();
		if (folder != null) {
			folder.mkdirs();
		}
		this.out = new OutputStreamWriter(new FileOutputStream(filename, true), "UTF-8");
	}

	public String getFilename() {
		return filename;
	}

	@Override
	public synchronized void publish(LogRecord record) {
		if (!isLoggable(record)) {
			return;
		}
		try {
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis()));
			out.write(time + " " + record.getLevel() + " " + record.getMessage() + System.getProperty("line.separator"));
			out.flush();
		} catch (IOException e) {
			reportError(e.getMessage(), e, 0);
		}
	}

	@Override
	public synchronized void flush() {
		try {
			out.flush();
		} catch (IOException e) {
			reportError(e.getMessage(), e, 0);
		}
	}

	@Override
	public synchronized void close() {
		try {
			out.close();
		} catch (IOException e) {
			reportError(e.getMessage(), e, 0);
		}
	}
}
