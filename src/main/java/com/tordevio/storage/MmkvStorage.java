/*
 * Adapts one MMKV instance to KeyValueStorage, passing each call to the matching MMKV encode,
 * decode or remove method. Every call catches Exception and hands it to handleError, which
 * rethrows it wrapped when StorageManager.throwOnError is set; otherwise a write is dropped and a
 * read returns the caller's default. A static flag, set by initialize or markInitialized and
 * tested by checkInitialized, records process-wide MMKV setup.
 */
package com.tordevio.storage;

import android.content.Context;

import com.tencent.mmkv.MMKV;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

class MmkvStorage implements KeyValueStorage {
	private final MMKV mmkv;
	/**
	 * Shared by all instances; nothing in this class sets it back to false.
	 */
	private static final AtomicBoolean initialized = new AtomicBoolean();

	/**
	 * Opens MMKV's default instance with the given mode and encryption key.
	 */
	public MmkvStorage(int mode, String cryptKey) {
		this(MMKV.defaultMMKV(mode, cryptKey));
	}

	/**
	 * compareAndSet lets only the first caller run MMKV.initialize, even under concurrent calls;
	 * later calls return at once. The flag flips before the call runs.
	 */
	public static void initialize(Context context) {
		if (initialized.compareAndSet(false, true)) {
			MMKV.initialize(context);
		}
	}

	/**
	 * Sets the flag without initializing anything, for when MMKV was set up by other means, as
	 * StorageManager.initWith does.
	 */
	public static void markInitialized() {
		initialized.set(true);
	}

	/**
	 * Throws RuntimeException when neither initialize nor markInitialized has run in this process;
	 * the storage methods do not call it themselves.
	 */
	public static void checkInitialized() {
		if (!initialized.get()) {
			throw new RuntimeException("please call MMKV#initialize first");
		}
	}

	/**
	 * The stack trace is printed either way; with throwOnError at its default of true the
	 * exception leaves the calling method wrapped in a RuntimeException.
	 */
	private void handleError(Exception e) {
		e.printStackTrace();
		if (StorageManager.throwOnError) {
			throw new RuntimeException(e);
		}
		new StringBuilder().append(e.getClass()).append("@").append(e.getMessage());
	}

	public MmkvStorage() {
		this(MMKV.defaultMMKV());
	}

	public MmkvStorage(MMKV mmkv) {
		this.mmkv = mmkv;
	}

	@Override
	public void putLong(String key, long value) {
		try {
			mmkv.encode(key, value);
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
	public void putString(String key, String value) {
		try {
			mmkv.encode(key, value);
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
	public void putBoolean(String key, boolean value) {
		try {
			mmkv.encode(key, value);
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
	public void putInt(String key, int value) {
		try {
			mmkv.encode(key, value);
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
	public void putDouble(String key, double value) {
		try {
			mmkv.encode(key, value);
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
	public void putFloat(String key, float value) {
		try {
			mmkv.encode(key, value);
		} catch (Exception e) {
			handleError(e);
		}
	}

	/**
	 * With throwOnError false a failure falls through to return defaultValue, so getBoolean("k",
	 * true) then yields true; every getter below follows this pattern.
	 */
	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
		try {
			return mmkv.decodeBool(key, defaultValue);
		} catch (Exception e) {
			handleError(e);
		}
		return defaultValue;
	}

	@Override
	public float getFloat(String key, float defaultValue) {
		try {
			return mmkv.decodeFloat(key, defaultValue);
		} catch (Exception e) {
			handleError(e);
		}
		return defaultValue;
	}

	@Override
	public int getInt(String key, int defaultValue) {
		try {
			return mmkv.decodeInt(key, defaultValue);
		} catch (Exception e) {
			handleError(e);
		}
		return defaultValue;
	}

	@Override
	public long getLong(String key, long defaultValue) {
		try {
			return mmkv.decodeLong(key, defaultValue);
		} catch (Exception e) {
			handleError(e);
		}
		return defaultValue;
	}

	@Override
	public String getString(String key, String defaultValue) {
		try {
			return mmkv.decodeString(key, defaultValue);
		} catch (Exception e) {
			handleError(e);
		}
		return defaultValue;
	}

	@Override
	public Set<String> getStringSet(String key, Set<String> defaultValue) {
		try {
			return mmkv.decodeStringSet(key, defaultValue);
		} catch (Exception e) {
			handleError(e);
		}
		return defaultValue;
	}

	@Override
	public void putStringSet(String key, Set<String> value) {
		try {
			mmkv.encode(key, value);
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
	public double getDouble(String key, double defaultValue) {
		try {
			return mmkv.decodeDouble(key, defaultValue);
		} catch (Exception e) {
			handleError(e);
		}
		return defaultValue;
	}

	@Override
	public void putBytes(String key, byte[] value) {
		try {
			mmkv.encode(key, value);
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
	public byte[] getBytes(String key, byte[] defaultValue) {
		try {
			return mmkv.decodeBytes(key, defaultValue);
		} catch (Exception e) {
			handleError(e);
		}
		return defaultValue;
	}

	@Override
	public void remove(String key) {
		try {
			mmkv.removeValueForKey(key);
		} catch (Exception e) {
			handleError(e);
		}
	}
}
