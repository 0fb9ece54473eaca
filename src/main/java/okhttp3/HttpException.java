package okhttp3;

import androidx.annotation.Nullable;

import java.io.IOException;

/**
 * An answer that is not a success: its HTTP status, or the business code and status of its body.
 */
public class HttpException extends IOException {
    private final int code;

    public HttpException(Response response) {
        super("HTTP " + response.code() + " " + response.message());
        this.code = response.code();
    }

    public HttpException(int code, String status, @Nullable Throwable cause) {
        super(code + " " + status, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
