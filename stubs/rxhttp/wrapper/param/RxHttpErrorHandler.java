// Stand-in for RxHttp's error hook (rxhttp library, not served): errors that reach no observer go to the consumer set here.
package rxhttp.wrapper.param;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

public final class RxHttpErrorHandler {
    private static volatile Consumer<? super Throwable> onErrorHandler;

    public static void setOnErrorHandler(Consumer<? super Throwable> handler) {
        onErrorHandler = handler;
    }

    public static void onError(Throwable throwable) {
        Consumer<? super Throwable> handler = onErrorHandler;
        if (handler == null) {
            RxJavaPlugins.onError(throwable);
            return;
        }
        try {
            handler.accept(throwable);
        } catch (Throwable e) {
            RxJavaPlugins.onError(e);
        }
    }
}
