package handler;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * A request tag that turns the body of an HTTP error answer into the answer type, or gives null
 * when it cannot.
 */
public interface ErrorHandler {
    <R> R handle(String body, Type type, boolean isGzip) throws IOException;
}
