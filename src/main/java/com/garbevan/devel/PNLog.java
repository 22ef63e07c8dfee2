/*
 * Static logger over android.util.Log: i, d, w and e all go through show, which drops info and
 * debug messages of disabled categories. It prefixes a header with the caller's file, line, class
 * and method, the current user and the thread, and writes the result under the category's name. It
 * then hands the bare message to a single shared listener if one is set.
 */
package com.garbevan.devel;

import android.util.Log;

import com.garbevan.GarbevanController;
import com.garbevan.User;

public class PNLog {
	
	private static PNLogListener listener;
	
	private static void show(LogFilter filter, String log, int mode) {
		// warnings and errors are always written
		if ( filter.IsEnabled() == true || mode >= Log.WARN ) {
			Exception e = new Exception();
			StackTraceElement[] stack = e.getStackTrace();
			StringBuffer logOutput = new StringBuffer();
			logOutput.append("[["); // add some characters to easily identify the foreign logs 
			if ( stack != null ) {
				// Index 2 holds only because each public method calls show directly; calling show
				// through any extra layer would report the wrong caller.
				StackTraceElement ste = stack[2]; // 0 is this method. 1 is called from i,d or e method. 2 is the caller.
				logOutput.append("FILE:" + ste.getFileName() + ", LINE:" + ste.getLineNumber() + ", CLASS:" + simplifyClassName(ste.getClassName()) + "." + ste.getMethodName() + ", ");
			}

			//Append user information if exists
			GarbevanController pnController = GarbevanController.getInstance();
			if (pnController != null) {
				User user = pnController.getCurrentUser();
				if (user != null) {
					logOutput.append("USER:" + user.getUsername() + ", ");
				}
			}
			
			logOutput.append("THREAD:" + Thread.currentThread().getName() + "@" + android.os.Process.myTid());
			logOutput.append("]]\n" + log);
			Log.println(mode, filter.toString(), logOutput.toString());
			
			// The listener receives the message without the header.
			onWriteLog(log);
		}
	}

	public static void i(LogFilter filter, String log) {
		show(filter, log, Log.INFO);
	}

	public static void d(LogFilter filter, String log) {
		show(filter, log, Log.DEBUG);
	}

	public static void e(LogFilter filter, String log) {
		show(filter, log, Log.ERROR);
	}
	
	public static void e(LogFilter filter, Throwable log) {
		show(filter, android.util.Log.getStackTraceString(log), Log.ERROR);
	}

	public static void w(LogFilter filter, String log) {
		show(filter, log, Log.WARN);
	}
	
	/**
	 * Strips the package prefix, for example "com.garbevan.devel.PNLog" becomes "PNLog".
	 */
	private static String simplifyClassName(String className) {
		// Splits only on dots, so a nested class such as "com.x.Outer$Inner" becomes
		// "Outer$Inner".
		String[] classNames = className.split("\\.");
		return classNames[classNames.length-1];
	}
	
	public static void setListener(PNLogListener listener) {
		PNLog.listener = listener;
	}
	
	private static void onWriteLog(String log) {
		if ( listener != null ) {
			listener.onWriteLog(log + "\n");
		}
	}
}
