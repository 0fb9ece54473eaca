/*
 * Each getter lazily fills a static field using double-checked locking on the SystemServices class
 * lock, so concurrent first calls perform one lookup. Both sensor getters go through
 * getSensorManager and share its cached manager. The layout inflater is built from the given
 * context on every call.
 */
package com.tordevio.core.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;

/**
 * A process-wide cache of system services. Each one except the layout inflater is looked up once
 * with the context from the first call; contexts passed later are ignored.
 */
public class SystemServices {

    /**
     * Shared by all callers in the process; each stays null until a lookup returns non-null, so a
     * null result is looked up again on the next call.
     */
    private static SensorManager sensorManager;
    private static Sensor accelerometerSensor;
    private static Sensor lightSensor;
    private static Vibrator vibrator;
    private static InputMethodManager inputMethodManager;
    private static LocationManager locationManager;
    private static TelephonyManager telephonyManager;
    private static ConnectivityManager connectivityManager;

    /**
     * Constructor prevents instantiation
     */
    private SystemServices() {

    }

    public static Sensor getAccelerometerSensor(Context context) {
        if (accelerometerSensor == null) {
            synchronized (SystemServices.class) {
                if (accelerometerSensor == null) {
                    // Nesting getSensorManager inside this synchronized block works because Java
                    // monitors are reentrant and both use the same class lock.
                    accelerometerSensor = getSensorManager(context).getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                }
            }
        }
        // Null on devices with no accelerometer, in which case every call repeats the lookup.
        return accelerometerSensor;
    }


    public static ConnectivityManager getConnectivityManager(Context context) {
        if (connectivityManager == null) {
            synchronized (SystemServices.class) {
                if (connectivityManager == null) {
                    connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                }
            }
        }
        return connectivityManager;
    }


    public static InputMethodManager getInputMethodManager(Context context) {
        if (inputMethodManager == null) {
            synchronized (SystemServices.class) {
                if (inputMethodManager == null) {
                    inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                }
            }
        }
        return inputMethodManager;
    }


    public static LayoutInflater getLayoutInflater(Context context) {
        // The inflater is bound to the given context and its theme, so it is not kept here.
        return LayoutInflater.from(context);
    }


    public static Sensor getLightSensor(Context context) {
        if (lightSensor == null) {
            synchronized (SystemServices.class) {
                if (lightSensor == null) {
                    // Null when there is no light sensor, and then looked up again on each call.
                    lightSensor = getSensorManager(context).getDefaultSensor(Sensor.TYPE_LIGHT);
                }
            }
        }
        return lightSensor;
    }


    public static LocationManager getLocationManager(Context context) {
        if (locationManager == null) {
            synchronized (SystemServices.class) {
                if (locationManager == null) {
                    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                }
            }
        }
        return locationManager;
    }

    public static SensorManager getSensorManager(Context context) {
        if (sensorManager == null) {
            synchronized (SystemServices.class) {
                if (sensorManager == null) {
                    // Both sensor getters depend on this manager, so its first successful lookup
                    // also serves every later sensor query.
                    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                }
            }
        }
        return sensorManager;
    }

    /**
     * 运营商管理者
     */
    public static TelephonyManager getTelephonyManager(Context context) {
        if (telephonyManager == null) {
            synchronized (SystemServices.class) {
                if (telephonyManager == null) {
                    telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                }
            }
        }
        return telephonyManager;
    }


    public static Vibrator getVibrator(Context context) {
        if (vibrator == null) {
            synchronized (SystemServices.class) {
                if (vibrator == null) {
                    vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                }
            }
        }
        return vibrator;
    }

}
