/*
 * Checks the sender's retry loop without real delays. The static sleeper is swapped for a
 * recorder, so every attempt runs at once. A request to the reachable test server must go out once
 * with no wait. The API host is then pointed at a closed local port, so each attempt fails and the
 * recorded waits show the doubling. The sleeper and the host property are both global, so tearDown
 * must undo what setUp and the test change.
 */
package com.prirero.mouthcam.v2.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.prirero.mouthcam.TestSupport;
import com.prirero.mouthcam.common.ApiClient;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Retries of an unreachable request with doubling waits, within the manager's 20 s budget. */
@RunWith(RobolectricTestRunner.class)
public class ExponentialBackoffSenderTest {
    private final List<Integer> waits = new ArrayList<>();
    private Sleeper realSleeper;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.setUp();
        // Kept so tearDown can put the real sleeper back; the field is static, so every later
        // sender would otherwise skip its waits.
        realSleeper = ExponentialBackoffSender.sleeper;
        ExponentialBackoffSender.sleeper = waits::add;
    }

    @After
    public void tearDown() {
        ExponentialBackoffSender.sleeper = realSleeper;
        // The test points the host at a dead port, so this reset keeps later tests talking to the
        // test server.
        System.setProperty(ApiClient.API_HOST_PROPERTY, TestSupport.baseUrl());
    }

    @Test
    public void retriesOnlyWhileUnavailableWithinTheBudget() throws Exception {
        CountingRequest answered = new CountingRequest();
        TestSupport.inBackground(() -> new ExponentialBackoffSender(app, 20_000).sendWithExponentialBackoff(answered));
        assertEquals(1, answered.sends);
        assertTrue(waits.isEmpty());
        assertEquals("0", answered.getResultBody().get("status").getAsString());

        int closedPort;
        // Port 0 lets the system pick a free port; the socket closes at the end of the try,
        // leaving a port where connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty(ApiClient.API_HOST_PROPERTY, "http://127.0.0.1:" + closedPort + "/api/v2/");
        CountingRequest unanswered = new CountingRequest();
        TestSupport.inBackground(() -> new ExponentialBackoffSender(app, 20_000).sendWithExponentialBackoff(unanswered));
        // 1 + 2 + 4 + 8 s fit the 20 s budget; another 16 s would not.
        assertEquals(List.of(1_000, 2_000, 4_000, 8_000), waits);
        // One first try plus one send after each of the four waits.
        assertEquals(5, unanswered.sends);
        assertEquals(NetworkRequest.RESULT_CODE_UNAVAILABLE, unanswered.getResultCode());
    }

    /** A real forgot-password request that counts how often it is sent. */
    private class CountingRequest extends NetworkRequest {
        int sends;

        CountingRequest() {
            super(app, REQUEST_CREDENTIAL_FORGOT_PASSWORD, forgot());
        }

        @Override
        public void run() {
            // Counted before the real run, so a send that fails is still counted.
            sends++;
            super.run();
        }
    }

    private static JsonObject forgot() {
        JsonObject body = new JsonObject();
        body.addProperty("email", "nobody@example.com");
        return body;
    }
}
