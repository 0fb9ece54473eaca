package com.tordevio.ext.clock;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * 使用本应用权限收发广播
 */
public class BroadcastHelper {
	public static final String PERMISSION_SUFFIX = ".permission.RECEIVE_BROADCASTS";

	/**
	 * The app package plus the suffix, e.g. com.example.app.permission.RECEIVE_BROADCASTS; senders
	 * need it to reach these receivers, and receivers need it to get these broadcasts.
	 */
	private static String getPermission(Context context) {
		return context.getApplicationContext().getPackageName() + PERMISSION_SUFFIX;
	}

	@SuppressLint("InlinedApi")
	public static Intent registerReceiver(
			final Context context,
			final BroadcastReceiver receiver,
			final IntentFilter filter,
			final int flags
	) {
		// The flags overload exists only from API 26; below that the flags are dropped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return context.registerReceiver(receiver, filter, getPermission(context), null, flags);
		} else {
			return context.registerReceiver(receiver, filter, getPermission(context), null);
		}
	}

	/**
	 * 发送广播<br/>
	 * 注意：自动将Intent的Package设为本应用<br/>
	 * send broadcast<br/>
	 *
	 * @param context {@link Context}
	 * @param intent  广播Intent，注意会被修改，委托代理的不做备份<br/>
	 *                broadcast intent, will be modified. (caller should back up outside)<br/>
	 */
	public static void sendBroadcast(final Context context, Intent intent) {
		// Mutates the caller's intent; the package limits delivery to this app.
		intent.setPackage(context.getApplicationContext().getPackageName());
		context.sendBroadcast(intent, getPermission(context));
	}

	/**
	 * 发送广播<br/>
	 * 注意：自动将Intent的Package设为本应用<br/>
	 * send broadcast<br/>
	 *
	 * @param context {@link Context}
	 * @param action  广播action<br/>
	 *                broadcast action<br/>
	 */
	public static void sendBroadcastAction(final Context context, final String action) {
		sendBroadcast(context, new Intent(action));
	}

	public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
		try {
			// Any failure, such as a receiver that was never registered, is swallowed.
			context.unregisterReceiver(receiver);
		} catch (Throwable ignored) {
		}
	}

}
