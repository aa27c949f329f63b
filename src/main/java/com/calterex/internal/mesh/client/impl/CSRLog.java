package com.calterex.internal.mesh.client.impl;

import android.os.Environment;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * convenience logging class that wraps the android Log class.
 * Also writes the logging to file for export
 * example use: CSRLog.d(TAG, "foo");
 */
public class CSRLog {

	/**
	 * Logging level that only writes error messages
	 */
	public static final int LEVEL_ERROR = 0;
	
	/**
	 * Logging level that only writes both error and warning messages
	 */
	public static final int LEVEL_WARN = 1;
	
	/**
	 * Logging level that only writes error, warning and info messages
	 */
	public static final int LEVEL_INFO = 2;

	/**
	 * Logging level that only writes error, warning, info and debug messages
	 */
	public static final int LEVEL_DEBUG = 3;	

	/**
	 * Logging level that only writes error, warning, info, debug and verbose messages
	 */
	public static final int LEVEL_VERBOSE = 4;
        
        /**
         * Current log level
         */
        public static int currentLevel = LEVEL_VERBOSE;
	
        /**
         * Fixed at class load; each log file record ends with it.
         */
        private static final String lineSeparator = System.getProperty("line.separator");

	private static Logger logger = Logger.getLogger("CSRMeshLogger");
        
	static {
		try {
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CsrMeshDataLog.log";
			// Appends to the file on external storage, rotating over 10 files of about 10 MB each.
			FileHandler fh = new FileHandler(path, 10000000, 10, true);
			fh.setFormatter(new Formatter() {
				@Override
				public String format(final LogRecord record) {
					StringBuilder builder = new StringBuilder();
					builder.append(new Date(record.getMillis()))
                                                .append("   ")
						.append(record.getSourceClassName()).append(" ")
						.append(record.getLevel().getLocalizedName())
                                                .append("/")
                                                .append(record.getSourceMethodName())
						.append(": ").append(formatMessage(record))
                                                .append(lineSeparator);
					// Stack traces go only into the log file text; the format line itself never
					// includes them.
					if (record.getThrown() != null) {
						try {
							final StringWriter sw = new StringWriter();
							final PrintWriter pw = new PrintWriter(sw);
							record.getThrown().printStackTrace(pw);
							pw.close();
							builder.append(sw.toString());
						} catch (Exception ex) {
							Log.e("CsrMeshLog", "Exception in printStackTrace" + ex);
						}
					}
					return builder.toString();
				}
			});
			logger.addHandler(fh);
			// Keeps records out of the parent handlers, so each message reaches logcat only
			// through the android Log call.
			logger.setUseParentHandlers(false);
			// Filtering is done by currentLevel in log(), so the java logger passes every level it
			// is given.
			logger.setLevel(Level.ALL);
		} catch (IOException ex) {
			// When the file cannot be opened, logging still goes to logcat, and the logger keeps
			// its parent handlers.
			Log.e("CsrMeshLog", "Failed to initialise CPSLog: " + ex);
		}
	}
	
	/**
	 * Prefixes the thread name and id, e.g. "<main:1>foo"; a null message throws here.
	 */
	private static String decorateMessage(String message) {
		return new StringBuffer(message.length() + 64)
			.append("<")
			.append(Thread.currentThread().getName() + ":" + Thread.currentThread().getId())
			.append(">")
			.append(message)
			.toString();
	}
	
	/**
	* Send a LEVEL_DEBUG log message.
	* @param tag Used to identify the source of a log message. It usually identifies the class 
	* or activity where the log call occurs.
	* @param message The message you would like logged.
	**/
	public static void d(String tag, String message) {
		log(LEVEL_DEBUG, tag, message, null);
	}

    /**
    * Send a LEVEL_DEBUG log message and log the exception.
    * @param tag Used to identify the source of a log message. It usually identifies the class 
    * or activity where the log call occurs.
    *
    * @param message The message you would like logged.
    * @param throwable An exception to log
    */
	public static void d(String tag, String message, Throwable throwable) {
		log(LEVEL_DEBUG, tag, message, throwable);
	}

    /**
    * Send a LEVEL_ERROR log message.
    *
    * @param tag Used to identify the source of a log message. It usually identifies the class 
    * or activity where the log call occurs.
    * @param message The message you would like logged.
    */
	public static void e(String tag, String message) {
		log(LEVEL_ERROR, tag, message, null);
	}
	
    /**
    * Send an LEVEL_ERROR log message and log the exception.
    * @param tag Used to identify the source of a log message. It usually identifies the class 
    * or activity where the log call occurs.
    * @param message The message you would like logged.
    * @param throwable the throwable to be logged 
    */
	public static void e(String tag, String message, Throwable throwable) {
		log(LEVEL_ERROR, tag, message, throwable);
	}

    /**
    * Send an LEVEL_INFO log message.
    * @param tag Used to identify the source of a log message. It usually identifies the class 
    * or activity where the log call occurs.
    * @param message The message you would like logged.
    */
	public static void i(String tag, String message) {
		log(LEVEL_INFO, tag, message, null);
	}

    /**
    * Send a LEVEL_INFO log message and log the exception.
    * @param tag Used to identify the source of a log message. It usually identifies the class 
    * or activity where the log call occurs.
    * @param message The message you would like logged.
    * @param throwable the throwable to be logged 
    */
	public static void i(String tag, String message, Throwable throwable) {
		log(LEVEL_INFO, tag, message, throwable);
	}

    /**
    * Send a log message on the specified level and log the exception.
    *
    * @param level Level of logging to be used
    * @param tag Used to identify the source of a log message. It usually identifies the class 
    * or activity where the log call occurs.
    * @param message The message you would like logged.
    * @param throwable the throwable to be logged 
    */
	public static void log(int level, String tag, String message, Throwable throwable) {
		// Levels run from 0 (error) to 4 (verbose); a message goes out when its level is at or
		// below currentLevel. Values outside 0 to 4 that pass this test write nothing.
		if (level <= currentLevel) {
			message = decorateMessage(message);
			switch(level){
			case LEVEL_DEBUG:
				Log.d(tag, message, throwable);
				// Debug and verbose map to FINE and FINEST, and the tag is recorded as the source
				// method name in the file format.
				logger.logp(Level.FINE, "com.calterex.internal.mesh.client", tag, message, throwable);
			break;

			case LEVEL_VERBOSE:
				Log.v(tag, message, throwable);
				logger.logp(Level.FINEST, "com.calterex.internal.mesh.client", tag, message, throwable);
			break;

			case LEVEL_INFO:
				Log.i(tag, message, throwable);
				logger.logp(Level.INFO, "com.calterex.internal.mesh.client", tag, message, throwable);
			break;

			case LEVEL_ERROR:
				Log.e(tag, message, throwable);
				logger.logp(Level.SEVERE, "com.calterex.internal.mesh.client", tag, message, throwable);
			break;

			case LEVEL_WARN:
				Log.w(tag, message, throwable);
				logger.logp(Level.WARNING, "com.calterex.internal.mesh.client", tag, message, throwable);
			break;
			}
		}
	}
	
    /**
    * Send a LEVEL_VERBOSE log message.
    * @param tag Used to identify the source of a log message. It usually identifies the class 
    * or activity where the log call occurs.
    * @param message The message you would like logged.
    */
	public static void v(String tag, String message) {
		log(LEVEL_VERBOSE, tag, message, null);
	}

    /**
    * Send a LEVEL_VERBOSE log message and log the exception.
    * @param tag Used to identify the source of a log message. It usually identifies the class 
    * or activity where the log call occurs.
    * @param message The message you would like logged.
    * @param throwable the throwable to be logged 
    */
	public static void v(String tag, String message, Throwable throwable) {
		log(LEVEL_VERBOSE, tag, message, throwable);
	}

    /**
    * Send a LEVEL_WARN log message.
    * @param tag Used to identify the source of a log message. It usually identifies the class 
    * or activity where the log call occurs.
    * @param message The message you would like logged.
    */
	public static void w(String tag, String message) {
		log(LEVEL_WARN, tag, message, null);
	}

	/**
    * Send a LEVEL_WARN log message and log the exception.
    * @param tag Used to identify the source of a log message. It usually identifies the class 
    * or activity where the log call occurs.
    * @param message The message you would like logged.
    * @param throwable the throwable to be logged 
    */
	public static void w(String tag, String message, Throwable throwable) {
		log(LEVEL_WARN, tag, message, throwable);
	}
}
