/*
 * Checks the path of a failed API call, from the parsed server envelope through ApiError to the
 * error consumers. A BaseResponse counts as a success when its code is zero or its status is ok;
 * otherwise ExceptionHelper gives its error text, and an empty body keeps the initial code.
 * ApiError exposes the business code from a TikServerException, or the HTTP status with -1 as its
 * API code for an HTTP failure, and maps a timeout to the timeout tip. Both ResultConsumer and
 * OnError wrap a stream error in an ApiError that still holds the original exception.
 */
package com.melnovio.common.api.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.melnovio.common.R;
import com.melnovio.common.api.base.BaseResponse;
import com.tordevio.core.FobApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import rxhttp.wrapper.exception.HttpStatusCodeException;

/** How a failed API call reaches the screens: the server envelope, the ApiError and its consumers. */
@RunWith(RobolectricTestRunner.class)
public class ApiErrorTest {

    @Before
    public void setUp() {
        FobApp.application = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a bare OkHttp response with the given status, enough for exceptions that need one.
     */
    private static Response response(int code) {
        return new Response.Builder()
                .request(new Request.Builder().url("https://api.example.test/v1/user").build())
                .protocol(Protocol.HTTP_1_1)
                .code(code)
                .message("msg")
                .build();
    }

    /**
     * Reads the expected text from the app's resources, so the checks follow the string resources.
     */
    private static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    @Test
    public void serverAnswerSucceedsOnCodeZeroOrAnOkStatusAndOtherwiseGivesItsErrorText() {
        Gson gson = new Gson();
        assertTrue(gson.fromJson("{\"code\":0}", BaseResponse.class).isSuccess());
        // Code 5 still counts as a success because the status is ok.
        assertTrue(gson.fromJson("{\"code\":5,\"status\":\"ok\"}", BaseResponse.class).isSuccess());

        BaseResponse failed = gson.fromJson("{\"code\":40005,\"status\":\"fail\",\"error\":\"email exists\"}", BaseResponse.class);
        assertFalse(failed.isSuccess());
        assertEquals("email exists", ExceptionHelper.extractUserTips(failed));

        BaseResponse empty = gson.fromJson("{}", BaseResponse.class);
        assertFalse(empty.isSuccess());
        // A body with no code keeps the initial code, which isInitialCode recognises.
        assertTrue(BaseResponse.isInitialCode(empty.getCode()));
    }

    @Test
    public void apiErrorCarriesTheBusinessCodeOrTheHttpStatusAndAUserMessage() {
        // For a business error the code and the API error code are both the server's 40005, and
        // the message is its error text.
        ApiError business = new ApiError(new TikServerException(40005, "email exists", response(200)));
        assertEquals(40005, business.getCode());
        assertEquals(40005, business.getApiErrorCode());
        assertEquals("email exists", business.getMessage());

        // An HTTP failure gives the status 404 as its code, -1 as its API error code and the 404
        // tip as its message.
        ApiError notFound = new ApiError(new HttpStatusCodeException(response(404), null));
        assertEquals(404, notFound.getCode());
        assertEquals(-1, notFound.getApiErrorCode());
        assertEquals(text(R.string.tips_http_request_404), notFound.getErrorMessage());

        assertEquals(text(R.string.tips_net_timeout), new ApiError(new SocketTimeoutException()).getMsg());
    }

    @Test
    public void streamErrorsReachConsumersAsApiErrors() {
        TikServerException kicked = new TikServerException(20010, "logged in elsewhere", response(200));
        List<ApiError> received = new ArrayList<>();

        // The casts pick which consumer type wraps the raw exception; each one adds the ApiError
        // it builds to the list.
        Observable.error(kicked).subscribe(v -> { }, (ResultConsumer) received::add);
        Observable.error(kicked).subscribe(v -> { }, (OnError) received::add);

        assertEquals(2, received.size());
        for (ApiError error : received) {
            // Each wrapper keeps the very exception it got, and its code reads the business code
            // 20010.
            assertSame(kicked, error.getError());
            assertEquals(20010, error.getCode());
        }
    }
}
