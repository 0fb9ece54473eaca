package okhttp3;

import androidx.annotation.Nullable;

import java.io.IOException;

/**
 * Sorting of call failures, and the HTTP cache as the clients use it.
 */
public final class OkHttpUtils {
    /**
     * The failure came from cancelling the call, not from the host.
     */
    public static final int ERROR_CANCELED = 1;
    public static final int ERROR_OTHER = 0;

    private OkHttpUtils() {
    }

    public static int detectErrorType(@Nullable Call call, @Nullable Throwable error) {
        if ((call != null && isReallyCanceled(call)) || isCanceledException(error)) {
            return ERROR_CANCELED;
        }
        return ERROR_OTHER;
    }

    public static boolean isReallyCanceled(Call call) {
        return call.isCanceled();
    }

    public static boolean isCanceledException(@Nullable Throwable error) {
        return error instanceof IOException && "Canceled".equals(error.getMessage());
    }

    public static Cache safelyWrap(Cache cache) {
        return cache;
    }
}
