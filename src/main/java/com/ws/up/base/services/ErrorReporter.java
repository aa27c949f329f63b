/*
 * Appends error reports to err_rep.log in the SysConfig.errReportDir folder under the app's files
 * directory. openLogStream lazily opens one shared append-mode stream and writes version and
 * device headers on that first open; every other method reaches the file through it.
 * writeThrowable turns a throwable into text for writeReport, which frames it with separator
 * lines. deleteLogFile closes and removes the file. Failures are swallowed, so the
 * stream-returning methods give null when the file cannot be opened.
 */
package com.ws.up.base.services;

import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.utils.DeviceInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 *	A simple error report utility - writing to local file at present.
 *
 */
public class ErrorReporter
{
	private static final String TAG = ErrorReporter.class.getSimpleName();

	private static FileOutputStream logStream = null;
	private static Object lock = new Object();

	public static final FileOutputStream openLogStream()
	{
		try
		{
			// Double-checked: the outer test skips the lock once the stream exists, and the inner
			// one stops a second thread that waited on the lock from opening the file again.
			if (ErrorReporter.logStream == null)
			{
				synchronized(ErrorReporter.lock)
				{
					if (ErrorReporter.logStream == null)
					{
						try
						{
							// errReportDir holds a path separator, which getDir refuses
							File logDir = new File(CoreData.application.getFilesDir(), SysConfig.errReportDir);
							logDir.mkdirs();
							File log = new File(logDir.getAbsolutePath() + File.separator + "err_rep.log");
							if (!log.exists())
							{
								if (!log.createNewFile())
								{
									// The field is still null here, so this call returns null and
									// writes nothing; the next call tries again.
									return ErrorReporter.logStream;
								}
							}

							// The FileOutputStream is opened in append mode, so earlier reports
							// in the file are kept.
							ErrorReporter.logStream = new FileOutputStream(log, true);

							// Write some log headers...
							Map<String, String> machineInfo = new HashMap<>();
							DeviceInfo.collectInto(machineInfo, CoreData.application);
							ErrorReporter.logStream.write(("* * * ============ BUG REPORT (" + SysConfig.updateInfo.getVersionName() + ")============== * * *")
								.getBytes("UTF-8"));
							ErrorReporter.logStream.write("* * * ============ Machine Info ============== * * *".getBytes("UTF-8"));
							ErrorReporter.logStream.write(machineInfo.toString().getBytes("UTF-8"));
							ErrorReporter.logStream.write("* * * ============ REPORTS ============== * * *"
								.getBytes("UTF-8"));
						}
						catch (FileNotFoundException e)
						{
							/* Reporting is best effort */
						}
					}
				}
			}
		}
		catch (Throwable e)
		{
			/* Reporting is best effort */
		}

		// Null whenever opening failed.
		return ErrorReporter.logStream;
	}

	public static final FileOutputStream writeReport(String errReport)
	{
		try
		{
			if (ErrorReporter.openLogStream() != null)
			{
				ErrorReporter.openLogStream().write("\r\n=======================================================\r\n"
						.getBytes("UTF-8"));
				ErrorReporter.openLogStream().write("##### A new report: \r\n".getBytes("UTF-8"));
				ErrorReporter.openLogStream().write(errReport.getBytes("UTF-8"));
				ErrorReporter.openLogStream().write("\r\n##### End of the report\r\n"
						.getBytes("UTF-8"));
				// Flushing after every report puts it in the file at once rather than leaving it
				// buffered.
				ErrorReporter.openLogStream().flush();
			}
		}
		catch (UnsupportedEncodingException e)
		{
			/*Nothing to do*/
		}
		catch (IOException e)
		{
			/*Nothing to do*/
		}

		return ErrorReporter.openLogStream();
	}

	public static final FileOutputStream writeThrowable(Throwable t)
	{
		t.printStackTrace();

		try
		{
			StringBuilder stringBuilder = new StringBuilder();
			// Example: an IOException with message "x" becomes the class line, a newline, "x",
			// then every stack frame appended with no separator between frames.
			stringBuilder.append(t.getClass()).append("\n").append(t.getLocalizedMessage());
			StackTraceElement[] stackTrace = t.getStackTrace();
			for (StackTraceElement element : stackTrace) { stringBuilder.append(element.toString()); }

			ErrorReporter.writeReport(stringBuilder.toString());
		}

		catch (Throwable e)
		{
			/* Nothing to do */
		}

		return ErrorReporter.openLogStream();
	}

	public static final void deleteLogFile()
	{
		try
		{
			String url = "http://" + SysConfig.feedbackExecUrl;
			File log = new File(new File(CoreData.application.getFilesDir(), SysConfig.errReportDir).getAbsolutePath()
					+ File.separator + "err_rep.log");
			if (log.exists())
			{
				// If nothing was open yet, this opens the stream first, writing headers, just to
				// close it; clearing the field afterwards makes the next report recreate the file
				// with fresh headers.
				ErrorReporter.openLogStream().close();
				log.delete();
				ErrorReporter.logStream = null;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			/*Nothing to do*/
		}
		catch (IOException e)
		{
			/*Nothing to do*/
		}
	}
}
