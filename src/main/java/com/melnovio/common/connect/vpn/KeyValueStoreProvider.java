/*
 * Supplies one process-wide KeyValueStore backed by MMKV. The holder class builds the store on the
 * first getInstance call, and the store's constructor initializes MMKV once per process before
 * opening the default instance in multi-process mode. Every operation catches any exception and
 * prints its stack trace, and reads then return the caller's default, so store failures never
 * reach callers.
 */
package com.melnovio.common.connect.vpn;

import android.content.Context;

import com.tordevio.core.FobApp;
import com.tencent.mmkv.MMKV;

import java.util.Set;

public class KeyValueStoreProvider {
    /**
     * The JVM initializes this holder only when getInstance first touches it, and class
     * initialization is thread-safe, so exactly one store is built without explicit locking.
     */
    private static final class InstanceHolder {
        /**
         * Takes its context from FobApp.getAppContext at the moment of first use.
         */
        static final KeyValueStore instance = new MmkvStore(FobApp.getAppContext());
    }

    public static KeyValueStore getInstance() {
        return InstanceHolder.instance;
    }

    private static class MmkvStore implements KeyValueStore {
        /**
         * Static, so MMKV.initialize runs at most once per process even if more than one MmkvStore
         * were built.
         */
        private static boolean initialized = false;
        private final MMKV mmkv;

        public MmkvStore(Context context) {
            // MMKV must be initialized before defaultMMKV is called, which is why the constructor
            // runs these two steps in this order.
            initMmkv(context);
            // Multi-process mode lets other processes of the app open the same store; the null
            // second argument passes no crypt key.
            this.mmkv = MMKV.defaultMMKV(MMKV.MULTI_PROCESS_MODE, null);
        }

        private static void initMmkv(Context context) {
            // The unlocked check avoids locking once initialized. The second check inside the lock
            // stops two threads that both passed the first check from initializing twice.
            if (initialized) return;
            synchronized (MmkvStore.class) {
                if (initialized) return;
                // Passing the application context means the library holds no reference to a
                // shorter-lived context.
                MMKV.initialize(context.getApplicationContext());
                initialized = true;
            }
        }

        private void logError(Exception e) {
            // Prints the exception's stack trace.
            e.printStackTrace();
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass()).append("@").append(e.getMessage());
        }

        @Override
        public void remove(String key) {
            try {
                this.mmkv.removeValueForKey(key);
            } catch (Exception e) {
                logError(e);
            }
        }

        @Override
        public void putLong(String key, long v) {
            try {
                // Each put passes straight to mmkv.encode, whose overload is picked by the
                // parameter's type.
                this.mmkv.encode(key, v);
            } catch (Exception e) {
                logError(e);
            }
        }

        @Override
        public void putString(String key, String value) {
            try {
                this.mmkv.encode(key, value);
            } catch (Exception e) {
                logError(e);
            }
        }

        @Override
        public void putBoolean(String key, boolean value) {
            try {
                this.mmkv.encode(key, value);
            } catch (Exception e) {
                logError(e);
            }
        }

        @Override
        public void putInt(String key, int value) {
            try {
                this.mmkv.encode(key, value);
            } catch (Exception e) {
                logError(e);
            }
        }

        @Override
        public void putDouble(String key, double value) {
            try {
                this.mmkv.encode(key, value);
            } catch (Exception e) {
                logError(e);
            }
        }

        @Override
        public void putFloat(String key, float value) {
            try {
                this.mmkv.encode(key, value);
            } catch (Exception e) {
                logError(e);
            }
        }

        @Override
        public boolean getBoolean(String key, boolean defaultValue) {
            try {
                // On any exception the default is returned, the same result as a missing key.
                return this.mmkv.decodeBool(key, defaultValue);
            } catch (Exception e) {
                logError(e);
                return defaultValue;
            }
        }

        @Override
        public float getFloat(String key, float defaultValue) {
            try {
                return this.mmkv.decodeFloat(key, defaultValue);
            } catch (Exception e) {
                logError(e);
                return defaultValue;
            }
        }

        @Override
        public int getInt(String key, int defaultValue) {
            try {
                return this.mmkv.decodeInt(key, defaultValue);
            } catch (Exception e) {
                logError(e);
                return defaultValue;
            }
        }

        @Override
        public long getLong(String key, long defaultValue) {
            try {
                return this.mmkv.decodeLong(key, defaultValue);
            } catch (Exception e) {
                logError(e);
                return defaultValue;
            }
        }

        @Override
        public String getString(String key, String defaultValue) {
            try {
                return this.mmkv.decodeString(key, defaultValue);
            } catch (Exception e) {
                logError(e);
                return defaultValue;
            }
        }

        @Override
        public Set<String> getStringSet(String key, Set<String> defaultValue) {
            try {
                return this.mmkv.decodeStringSet(key, defaultValue);
            } catch (Exception e) {
                logError(e);
                return defaultValue;
            }
        }

        @Override
        public void putStringSet(String key, Set<String> values) {
            try {
                this.mmkv.encode(key, values);
            } catch (Exception e) {
                logError(e);
            }
        }

        @Override
        public double getDouble(String key, double defaultValue) {
            try {
                return this.mmkv.decodeDouble(key, defaultValue);
            } catch (Exception e) {
                logError(e);
                return defaultValue;
            }
        }

        @Override
        public void putBytes(String key, byte[] value) {
            try {
                this.mmkv.encode(key, value);
            } catch (Exception e) {
                logError(e);
            }
        }

        @Override
        public byte[] getBytes(String key, byte[] defaultValue) {
            try {
                return this.mmkv.decodeBytes(key, defaultValue);
            } catch (Exception e) {
                logError(e);
                return defaultValue;
            }
        }
    }
}
