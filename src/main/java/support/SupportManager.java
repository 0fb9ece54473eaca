package support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * What differs between the builds of the app (this one is the primary build) and the store it
 * came from.
 */
public final class SupportManager {
    private static final String STORE_PACKAGE = "com.android.vending";

    private SupportManager() {
    }

    public static boolean isPrimaryFlavor() {
        return true;
    }

    public static boolean isSecondaryFlavor() {
        return false;
    }

    /**
     * 0: the ad loading screen keeps its default text.
     */
    public static int getLoadingTextRes() {
        return 0;
    }

    public static int normalizeIndex(int index) {
        return Math.max(index, 0);
    }

    /**
     * True when the app was installed from the official store, which then offers its updates.
     */
    @SuppressWarnings("deprecation")
    public static boolean isOfficialInstalled(Context context) {
        return STORE_PACKAGE.equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
    }

    /**
     * Opens the app's page in the store app so the user can rate it, else the store's web page.
     */
    public static void openReview(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        intent.setPackage(STORE_PACKAGE);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        }
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }
}
