/*
 * Sends profiling session messages to a java.util.logging Logger whose only handler is this
 * object, which stamps each record with the current date-time and appends it to an optional file.
 * The constructor attaches the handler, turns off parent handlers and sets level INFO. logMessage
 * and log build the text lines and pass them to the logger, and publish writes them out.
 */
package com.valmeto.profiling.services.apiimpl;

import com.valmeto.powercenter.sdk.dtm.ILogger;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.util.Date;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class ProfileSessionLogger extends Handler implements ILogger {
    private final Writer out;
    private final Logger logger;
    
    private static String TARGET_BASED_COMMIT_POINT = "WRT_8161";
    
    public ProfileSessionLogger(String name) {
        this(name, null);
    }
 
    public ProfileSessionLogger(String name, String filename) {
        Writer temp = null;
        // If no file name is given or opening it fails, out stays null and publish, flush and
        // close write nothing. The failure is reported on the named logger before this handler is
        // attached.
        try {
            if (filename != null)
                temp = new FileWriter(filename);
        } catch (IOException e) {
            Logger.getLogger(name).severe(e.getMessage());
        }
        out = temp;
        Logger log = Logger.getLogger(name);
        log.setUseParentHandlers(false);
        log.addHandler(this);
        log.setLevel(Level.INFO);
        logger = log;
    }
 	
 	public void logMessage( Date currTime, 
							  ILogger.ESeverity eSeverity, 
							  String sThreadDesc,
							  String sMsgCategory,
							  int sMsgCode,
							  String sMsg )
 	{
 		String sCurrTime = DateFormat.getDateTimeInstance( ).format( currTime );
 		String message = sCurrTime + ",\t" +
 						 eSeverity +  ",\t" +
						 sThreadDesc + ",\t" +
						 sMsgCategory + "_" + sMsgCode + ",\t" +
						 sMsg +
						 "\n" ;
 		if (logger != null)
 			logger.log(Level.INFO, message);
 		this.flush();
 	}
 	
 	public void log(String message) {
 		String sCurrTime = DateFormat.getDateTimeInstance( ).format( new Date() );
 		if (message != null && message.contains(TARGET_BASED_COMMIT_POINT))
 	 		return;   
 		
 		String messageWithDate = sCurrTime + ",\t" + message;
 		if (logger != null)
 			logger.log(Level.INFO, messageWithDate);
 	}
    
    @Override
    public void close() throws SecurityException {
    	try {
            if (out != null)
            	out.close();
        } catch (IOException e) {
        }
        // Detaching the handler stops later messages on the same logger name from reaching the
        // closed writer.
        logger.removeHandler(this);
    }
    
    @Override
    public void flush() {
    	try {
    		if (out != null)
    			out.flush();
        } catch (IOException e) {
        }
    }
    
    @Override
    public void publish(LogRecord record) {
        if (out != null) {
            try {
            	String sCurrTime = DateFormat.getDateTimeInstance( ).format( new Date() );
                // Lines from logMessage and log already start with a time, so each written line
                // carries a second timestamp in front.
                out.write(sCurrTime +",\t" + record.getMessage());
                if (!record.getMessage().endsWith("\n"))
                    out.write("\n");
                out.flush();
            } catch (IOException e) {
            }
        }
    }
 
    public Logger getLogger() {
        return logger;
    }
}
