/*
 * Runs the API layer against a local ApiServer. Each test starts the server on a free port and
 * points the base URL property, ApiConstants and the "hosts" best URL at it. The tests cover three
 * paths: parsing answers and carrying business error codes back to callers, including a stale
 * token ending the local session; the connect check moving the API off a host whose port is
 * closed; and a DNS-over-HTTPS lookup falling back from a closed primary resolver to the server's
 * DoH endpoint. Teardown stops the server, and restores the property only when it had been set.
 */
package com.melnovio.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melnovio.common.api.dns.DnsConfig;
import com.melnovio.common.api.dns.DnsInfo;
import com.melnovio.common.api.dns.SpeedDns;
import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.host.HttpsDnsResolver;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.user.entity.RegisterInfo;
import com.melnovio.server.ApiServer;
import com.tordevio.core.FobApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/** Job 37 and the API layer under every job: answers and business errors, host failover, DNS over HTTPS. */
@RunWith(RobolectricTestRunner.class)
public class ApiServerPathsTest {

    private ApiServer server;
    private String savedBaseUrlProperty;

    @Before
    public void setUp() throws Exception {
        FobApp.application = RuntimeEnvironment.getApplication();
        server = ApiServer.start(0);
        savedBaseUrlProperty = System.getProperty(ApiConstants.BASE_URL_PROPERTY);
        System.setProperty(ApiConstants.BASE_URL_PROPERTY, server.baseUrl());
        ApiConstants.init(server.baseUrl(), "en");
        BestUrlManager.init(RuntimeEnvironment.getApplication());
        BestUrlManager.setBestUrl("hosts", server.baseUrl());
        HttpClientManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
        if (savedBaseUrlProperty != null) {
            System.setProperty(ApiConstants.BASE_URL_PROPERTY, savedBaseUrlProperty);
        }
    }

    /**
     * Waits up to 10 seconds, asserts the call emitted no value and returns its first error; a
     * call that ends with no error throws from get(0).
     */
    private static Throwable errorOf(Observable<?> call) {
        return call.test().awaitDone(10, TimeUnit.SECONDS).assertNoValues().errors().get(0);
    }

    /**
     * The socket is closed before the URL is used, so nothing is listening on that loopback port.
     */
    private static String closedUrl(String path) throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + path;
        }
    }

    @Test
    public void answersAreParsedAndBusinessErrorsReachTheCallerWithTheServersCode() {
        ApiClient api = ApiClient.getInstance();
        // Registering a device returns a generated username, used below for a login with the wrong
        // password.
        RegisterInfo device = api.register().blockingFirst();
        assertFalse(device.username.isEmpty());

        ApiError wrongPassword = new ApiError(errorOf(api.login(device.username, "not-the-password")));
        assertEquals(ApiServer.ERR_PASSWORD, wrongPassword.getApiErrorCode());
        assertEquals("wrong user name or password", wrongPassword.getMessage());

        // A token the server no longer knows ends the session in the app too.
        UserManager users = UserManager.getInstance();
        // Local user data is cleared first, so the fetch must register or log in again and store a
        // fresh token.
        users.clearUserInfo(false);
        assertNotNull(users.fetchUserInfoOrRegister(true).blockingFirst());
        assertTrue(users.getAccessToken().startsWith("Bearer "));
        // After a server-side logout the token is no longer known, so the next call gets ERR_TOKEN
        // and the app drops its login and user info.
        api.logout().blockingFirst();
        ApiError expired = new ApiError(errorOf(api.getMiscUserInfo()));
        assertEquals(ApiServer.ERR_TOKEN, expired.getApiErrorCode());
        assertNull(users.getLoginInfo());
        assertNull(users.getUserInfo());
    }

    @Test
    public void connectCheckMovesTheApiToAWorkingHostWhenTheCurrentOneIsClosed() throws Exception {
        String dead = closedUrl("/api/2");
        // The best URL is set to the dead host, and baseUrlV1 must follow it before the check
        // starts.
        BestUrlManager.setBestUrl("hosts", dead);
        assertEquals(dead, BestUrlManager.baseUrlV1);

        // A test run by another caller less than 10 s ago makes this one wait its turn.
        for (int i = 0; i < 20 && !server.baseUrl().equals(BestUrlManager.baseUrlV1); i++) {
            // Each round runs one availability check and waits a second; at most 20 rounds.
            HttpsDnsResolver.INSTANCE.getStatus().checkAvailable().blockingGet();
            Thread.sleep(1000);
        }
        // On failure the message lists the sorted URLs, showing how the hosts were ranked.
        assertEquals(BestUrlManager.getSortedUrls().toString(), server.baseUrl(), BestUrlManager.baseUrlV1);
    }

    @Test
    public void dohAnswerIsUsedAndAFailedResolverFallsBackToTheSecondOne() throws Exception {
        // The primary resolver points at a closed port and the secondary at the local server's DoH
        // endpoint; system DNS is off, so only DoH can answer.
        DnsConfig doh = new DnsConfig.DnsConfigBuilder()
                .primaryDohUrl(HttpUrl.get(closedUrl("/dns-query")))
                .secondaryDohUrl(HttpUrl.get(server.dohUrl()))
                .timeoutMillis(2000L)
                .hostnames(Collections.singletonList("api.test"))
                .client(new OkHttpClient())
                .useSystemDns(false)
                .useGet(false)
                .build();
        SpeedDns dns = new SpeedDns(doh);
        dns.setHostnames(Collections.singletonList("api.test"));

        // The entry held before the sync lets the loop detect a new record by identity.
        DnsInfo.DnsRecord before = HttpsDnsResolver.INSTANCE.findAddressEntry("api.test");
        doh.onSyncRequested();
        // Polls up to 50 times at 100 ms, about 5 seconds, until the resolver holds a different
        // entry object.
        for (int i = 0; i < 50 && HttpsDnsResolver.INSTANCE.findAddressEntry("api.test") == before; i++) {
            Thread.sleep(100);
        }
        assertNotSame(before, HttpsDnsResolver.INSTANCE.findAddressEntry("api.test"));
        assertEquals(Collections.singletonList(InetAddress.getByName("127.0.0.1")), dns.lookup("api.test"));
    }
}
