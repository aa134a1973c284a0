/*
 * Wraps android.util.Log in static methods per priority, where n also writes at error level, and
 * every call does nothing unless DEBUG is true. Each level offers a plain message, a message with
 * a Throwable, and a format string expanded by String.format. n(String) and printMethodLog read
 * the current stack to name the caller, and showMessage echoes a message as a short toast.
 */
package com.jalroria.common;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class NLog
{
    /**
     * Tested by every method before touching Log or Toast; set to false, it would turn all calls
     * into no-ops and make getStackTraceString return null.
     */
    @Deprecated
	public static final boolean DEBUG = true;
	private static final String TAG = NLog.class.getSimpleName();

	/**
	 * Frame 0 is this method, frame 1 is n(String) and frame 2 is its caller, so this names the
	 * right class only when reached through n(String). For com.jalroria.app.MainActivity it
	 * returns MainActivity. A name without a dot gives lastIndexOf -1 and is returned whole. A
	 * stack under three frames, or a failure logged as a warning, leaves the result empty.
	 */
	private static String getCallerClassName()
	{
		String CallerClassName = "";
		try
		{
			final StackTraceElement[] stackTraceElements = (new Throwable()).getStackTrace();
			if (stackTraceElements.length >= 3)
			{
				final StackTraceElement ste = stackTraceElements[2];
				final int lastDotPos = ste.getClassName().lastIndexOf(".");
				CallerClassName = ste.getClassName().substring(lastDotPos + 1);
			}
		}
		catch (final Exception e)
		{
			w(TAG, "[NLog][" + e + "]", e);
		}
		return CallerClassName;
	}

	public static void d(final String tag, final String msg) {
		if (DEBUG)
			Log.d(tag, msg);
	}

	public static void d(final String tag, final String msg, final Throwable e) {
		if (DEBUG)
			Log.d(tag, msg, e);
	}

	/**
	 * argv fills the placeholders of fmt, e.g. ("%d items", 3) logs "3 items"; a trailing
	 * Throwable argument picks the Throwable overload instead of this one.
	 */
	public static void d(final String tag, final String fmt, final Object... argv) {
		if (DEBUG)
			Log.d(tag, String.format(fmt, argv));
	}

	public static void e(final String tag, final String msg) {
		if (DEBUG)
			Log.e(tag, msg);
	}

	public static void e(final String tag, final String msg, final Throwable e) {
		if (DEBUG)
			Log.e(tag, msg, e);
	}

	public static void e(final String tag, final String fmt, final Object... argv) {
		if (DEBUG)
			Log.e(tag, String.format(fmt, argv));
	}

	public static String getStackTraceString(final Throwable e) {
		if (DEBUG)
			return Log.getStackTraceString(e);
		return null;
	}

	public static void i(final String tag, final String msg) {
		if (DEBUG)
			Log.i(tag, msg);
	}

	public static void i(final String tag, final String msg, final Throwable e) {
		if (DEBUG)
			Log.i(tag, msg, e);
	}

	public static void i(final String tag, final String fmt, final Object... argv) {
		if (DEBUG)
			Log.i(tag, String.format(fmt, argv));
	}

	public static void n(final String msg)
	{
		if (DEBUG)
			n(getCallerClassName(), msg);
	}

	public static void n(final String tag, final String msg)
	{
		if (DEBUG)
			Log.e(tag, msg);
	}

	public static void n(final String tag, final String msg, final Throwable e)
	{
		if (DEBUG)
			Log.e(tag, msg, e);
	}

	public static void n(final String tag, final String fmt, final Object... argv)
	{
		if (DEBUG)
			Log.e(tag, String.format(fmt, argv));
	}

	/**
	 * Frame 1 is this method's caller; its class, method, file and line are logged at debug level
	 * with a start marker.
	 */
	public static void printMethodLog(final String tag)
	{
		if (DEBUG)
		{
			final StackTraceElement[] stackTraceElements = (new Throwable()).getStackTrace();
			if (stackTraceElements.length >= 2)
			{
				final StackTraceElement ste = stackTraceElements[1];
				d(tag, ste.getClassName() + "." + ste.getMethodName() + "(" + ste.getFileName() + ste.getLineNumber()
						+ ") : start...");
			}
		}
	}

	/**
	 * Writes a message with the given priority.
	 * 
	 * @param priority
	 *            Log priority
	 * @param tag
	 *            Used to identify the source of a log message.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void println(final int priority, final String tag, final String msg)
	{
		if (DEBUG)
			Log.println(priority, tag, msg);
	}

	/**
	 * Shows a debug message as a toast.
	 * 
	 * @param context
	 *            Context
	 * @param message
	 *            String
	 */
	public static void showMessage(final Context context, final String message)
	{
		if (DEBUG)
		{
			try
			{
				Toast.makeText(context, "[Debug] : " + message, Toast.LENGTH_SHORT).show();
			}
			catch (final Exception e)
			{
				// A failure to build or show the toast is logged together with the message instead
				// of reaching the caller.
				e("NLog", "Can't show debug message!\n[NLog] : " + message + "\nCause : ", e);
			}
		}
	}

	public static void v(final String tag, final String msg) {
		if (DEBUG)
			Log.v(tag, msg);
	}

	public static void v(final String tag, final String msg, final Throwable e) {
		if (DEBUG)
			Log.v(tag, msg, e);
	}

	public static void v(final String tag, final String fmt, final Object... argv) {
		if (DEBUG)
			Log.v(tag, String.format(fmt, argv));
	}

	public static void w(final String tag, final String msg) {
		if (DEBUG)
			Log.w(tag, msg);
	}

	public static void w(final String tag, final String msg, final Throwable e) {
		if (DEBUG)
			Log.w(tag, msg, e);
	}

	public static void w(final String tag, final String fmt, final Object... argv) {
		if (DEBUG)
			Log.w(tag, String.format(fmt, argv));
	}

	public static void w(final String tag, final Throwable e) {
		if (DEBUG)
			Log.w(tag, e);
	}

	private NLog()
	{}
}
