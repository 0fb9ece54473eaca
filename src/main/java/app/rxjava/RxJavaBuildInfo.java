package app.rxjava;

/**
 * These are compile-time constants, so they are inlined into every class that reads them.
 */
public final class RxJavaBuildInfo {

    /**
     * The packageName of the current application package.
     */
    public final static String packageName = "com.rxjava";

    /**
     * If this is a debug build.
     */
    public final static boolean debug = false;

    /**
     * The build type
     */
    public final static String buildType = "release";

}
