/*
 * Installs a per-thread uncaught-exception handler that writes the thread and the exception's
 * stack trace to UcLog, flushes the log, then passes the exception to the handler installed before
 * it. set initialises UcLog first and installs nothing unless the disk backend is active. A thread
 * that already has this handler is left as it is, so repeated calls never wrap it twice.
 */
package com.ralvolio.UCMobile.sys;

import android.content.Context;

import com.esna.log.UcLog;

import java.lang.Thread.UncaughtExceptionHandler;

public class UncaughtExHandler implements UncaughtExceptionHandler {
	private UncaughtExceptionHandler defaultHandler;
	
	public static void set(Context context) {
		set(context, Thread.currentThread());
	}
	
	public static void set(Context context, Thread thread) {
        UcLog.init(context, "iLinkPro");
		if(!UcLog.getDiskBackendActive()) return;
		
		final UncaughtExceptionHandler currentHandler = thread.getUncaughtExceptionHandler();
		if(currentHandler != null && currentHandler instanceof UncaughtExHandler)
			return;
		
		thread.setUncaughtExceptionHandler(new UncaughtExHandler(currentHandler));
		UcLog.d("UncaughtExHandler", "Handler set @" + thread.getName());
	}
	
	private UncaughtExHandler(UncaughtExceptionHandler defaultHandler) {
		this.defaultHandler = defaultHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Builds one log entry: a header with the thread id and name, then the message, then one
		// line per frame as class.method() at file:line.
		final StackTraceElement[] traceData = ex.getStackTrace();
		final StringBuilder sb = new StringBuilder();
		sb.append("UncaughtException Thread ").append(thread.getId()).append(' ').append(thread.getName()).append('\n');
		sb.append(ex.getMessage()).append('\n');
		for (int i = 0; i < traceData.length; i++) {
			final StackTraceElement st = traceData[i];
			sb.append(' ').append(st.getClassName()).append('.').append(st.getMethodName()).append("() at ").append(st.getFileName()).append(':').append(st.getLineNumber()).append('\n');
		}
		UcLog.e("UC.UncaughtException", sb.toString());
		UcLog.flush();
		if(defaultHandler != null) defaultHandler.uncaughtException(thread, ex);
	}

}
