/*
 * Static entry point that initializes MMKV, creates MmkvStorage instances and lazily holds one
 * shared default store; init or initWith sets up MMKV before that store is first used.
 */
package com.tordevio.storage;

import android.content.Context;
import android.os.SystemClock;

import com.tencent.mmkv.MMKV;

public class StorageManager {
	public static boolean throwOnError = true;

	public static void checkInitialized(Context context) {
		MmkvStorage.checkInitialized();
	}

	public static KeyValueStorage getDefaultStorage() {
		return DefaultStorageHolder.instance;
	}

	public static void init(Context context) {
		MmkvStorage.initialize(context);
	}

	private static void initMmkv(Context context) {
		MMKV.initialize(context, System::loadLibrary);
	}

	public static KeyValueStorage createDefaultStorage() {
		return new MmkvStorage();
	}

	public static KeyValueStorage createStorage(int mode, String cryptKey) {
		return new MmkvStorage(mode, cryptKey);
	}

	public static void initWith(Runnable init) {
		init.run();
		MmkvStorage.markInitialized();
	}

	/**
	 * Writes the elapsed time under key "test" in the default store and prints the read-back value
	 * minus it, 0 on an exact round trip.
	 */
	public static void benchmark(final Context context) {
		initWith(()->initMmkv(context));
		checkInitialized(context);
		final long time = SystemClock.elapsedRealtime();
		getDefaultStorage().putLong("test", time);
		final long loaded = getDefaultStorage().getLong("test", 0);
		System.out.println("result > " + (loaded - time));
	}

	/**
	 * Class-init holder: the multi-process store with no encryption key is built once, on the
	 * first getDefaultStorage call.
	 */
	private static class DefaultStorageHolder {
		public static final KeyValueStorage instance = createStorage(MMKV.MULTI_PROCESS_MODE, null);
	}
}
