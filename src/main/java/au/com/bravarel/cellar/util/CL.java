/*
 * Sends messages to android.util.Log under one shared tag, drops those below a minimum level, and
 * can append each message to a file. d, df and logf all go through log, which finds the calling
 * frame and prefixes each object's text with that caller's method, file and line. The static tag,
 * level and file are read on every call, and setLogToFile builds its path from the tag at the
 * moment it is called.
 */
package au.com.bravarel.cellar.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * A class to replace {@link Log}.
 * Provides a way to turn on/off logging and to do var args and also
 * records the calling lines.
 */
public final class CL {
	private CL() {}

	private static String LOGTAG = "Cellar";
	private static int LOGLEVEL = Log.VERBOSE;
	private static String LOGFILE = null;

	public static void setLogTag(String appLogTag) {
		LOGTAG = appLogTag;
	}

	public static String getLogTag() {
		return LOGTAG;
	}

	public static void setLogLevel(int logLevel) {
		LOGLEVEL = logLevel;
	}

	public static boolean setLogToFile(boolean logToFile) {
		String filePath = null;
		if (logToFile) {
			filePath = "/sdcard/"+LOGTAG+".log";
		}
		return setLogFile(filePath);
	}

	/**
	 * Set the file name that logs should be stored in.
	 * @return true if this file can be written to.
	 */
	public static boolean setLogFile(String logFile) {
		boolean success = true;
		
		// A path is accepted when the file is writable, or when it does not yet exist and can be
		// created in a writable folder. Otherwise the previous file setting stays.
		if (logFile == null) LOGFILE = null;
		else try {
			File file = new File(logFile);
			// Check if we can make it
			if (file.canWrite() || (file.getParentFile().canWrite() && !file.exists() && file.createNewFile()) ) {
				LOGFILE = logFile;
				// Runs after LOGFILE is set, so this line also goes into the new file when DEBUG
				// passes the level filter.
				d("Started log at "+new Date());
			}
			else success = false;
		} catch (IOException e) {
			success = false;
		}
		
		if (!success) d("Could not write to selected log file");

		return success;
	}

	/**
	 * Shortcut to d()
	 */
	public static void df(String fmt, Object...objs) {
		d(String.format(Locale.ENGLISH,fmt,objs));
	}

    /**
     * Makes a debug (Log.d) message to the log.
     * Safe to call when debugging disabled.
     *
     * @param objects some objects to log - the toString() methods will be used
     */
    public static void d(Object ... objects) {
    	log(Log.DEBUG, objects);
    }

	public static void e(String message, Throwable e) {
		Log.e(LOGTAG, message, e);
	}

	public static void logf(int loglevel, String fmt, Object...objs) {
		log(loglevel, String.format(Locale.ENGLISH,fmt,objs));
	}

	public static void log(int loglevel, Object ... objects) {
		// Determine caller by the stack
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // Index 3 is the first guess at the caller. The loop steps outward while the frame still
        // belongs to CL, as happens for calls made through d, df or logf.
        StackTraceElement caller = (trace.length>3) ? trace[3] : null;

        // Workaround for when log called from CL directly.
        for (int i=3; CL.class.getName().equals(caller.getClassName()) && trace.length>i; i++) {
        	caller = trace[i+1];
        }

		if (objects.length==0) {
    		if (caller!=null) logMessage(loglevel, caller.toString()+": []");
    		else logMessage(loglevel, "[]");
		}

    	for (Object object : objects) {
	        String logMessage = null;
	        if (caller != null) {
	            if (object == null) logMessage = caller.toString()+": null";
	            else {
		            logMessage = String.format(Locale.ENGLISH,"%s (%s:%d): \"%s\"", caller.getMethodName(), caller.getFileName(), caller.getLineNumber(), object.toString());
		            if (object instanceof Exception) {
		            	((Exception)object).printStackTrace();
		            }
	            }
	        }
	        else logMessage = (object==null) ? "null" : object.toString();
	
	        logMessage(loglevel,logMessage);
    	}
	}

	@TargetApi (Build.VERSION_CODES.FROYO)
	private static void logMessage(int loglevel, String message) {
		// Levels follow the Log constants, where larger means more severe, so a LOGLEVEL of
		// Log.WARN lets WARN, ERROR and ASSERT through.
		if (loglevel >= LOGLEVEL) {
			switch (loglevel) {
			case Log.ASSERT:
				// Log.wtf needs Froyo. On older platforms ASSERT falls through and is logged as an
				// error.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					Log.wtf(LOGTAG,message);
					break;
				}
			case Log.ERROR:
				Log.e(LOGTAG, message);
				break;
			case Log.WARN:
				Log.w(LOGTAG, message);
				break;
			case Log.INFO:
				Log.i(LOGTAG, message);
				break;
			case Log.DEBUG:
				Log.d(LOGTAG, message);
				break;
			case Log.VERBOSE:
				Log.v(LOGTAG, message);
				break;
			}
			if (LOGFILE != null) {
				// The file is opened in append mode and closed for each message, under the class
				// lock so lines from different threads do not interleave. Failures go to e, which
				// calls Log.e directly and never comes back into this method.
				synchronized(CL.class) {
					Writer writer = null;
					try {
						FileOutputStream fileStream = new FileOutputStream(LOGFILE, true);
						writer = new OutputStreamWriter(fileStream);
						long timestamp = System.currentTimeMillis()/1000;
						writer.write(String.format(Locale.ENGLISH,"%d %d: %s\n", timestamp, loglevel, message));
					} catch (Exception e) {
						e("Unable to write to log file: "+LOGFILE,e);
					} finally {
						if (writer != null) {
							try {
								writer.close();
							} catch (IOException ignore) {}
						}
					}
				}
			}
		}
	}

    public static void printStackTrace() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();

        for (int i=3; i<trace.length; i++) {
            logMessage(Log.DEBUG, trace[i].toString());
        }
    }

    public static void dTree(View view) {
        dTree(view, 0, new boolean[0]);
    }

    /**
     * Prints one line per view: a bar, one mark per ancestor level (| while that ancestor has
     * later children, . when it has none), then a backslash and the view. A root with children A
     * and B gives |\Root, ||\A and |.\B.
     */
    private static void dTree(View view, int level, boolean[] previous) {
        StringBuilder out = new StringBuilder();
        out.append('|');
        for (int i=0; i<level; i++) {
        	out.append((previous[i]) ? '|' : '.');
        }
        out.append('\\');
        out.append(view.toString());
        logMessage(Log.DEBUG, out.toString());

    	if (view instanceof ViewGroup) {
            boolean[] nextPrevious;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            	// Each level gets its own copy of the flags, which its children share.
            	// Arrays.copyOf needs Gingerbread, so older platforms copy by hand.
            	nextPrevious = Arrays.copyOf(previous, level+1);
            }
            else {
            	nextPrevious = new boolean[level+1];
            	for (int i=0; i<previous.length; i++) nextPrevious[i] = previous[i];
            }

    		ViewGroup parent = (ViewGroup) view;
    		int numChildren = parent.getChildCount();
    		nextPrevious[level] = (numChildren>0);

    		for (int i=0; i<numChildren; i++) {
    			// The last child clears the flag, so its subtree shows . at this level.
    			if (i == numChildren-1) nextPrevious[level] = false;
    			View child = parent.getChildAt(i);
    			dTree(child,level+1,nextPrevious);
    		}
    	}
    }
}
