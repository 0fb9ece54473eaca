// Stand-in for RxHttp's Consumer callback (rxhttp library, not served).
package rxhttp.wrapper.callback;

public interface Consumer<T> {
    void accept(T t);
}
