/*
 * Sends requests through HttpUtils and StsAccountApi to the server from AppTestBase and collects
 * the VolleyErrors their callbacks receive. Answers are awaited with waitUntil, which idles the
 * main looper.
 */
package com.zenvetia.patient.api.callback;

import com.android.volley.VolleyError;
import com.zenvetia.patient.AppTestBase;
import com.zenvetia.patient.api.StsAccountApi;
import com.zenvetia.patient.ui.activity.MainActivity;
import com.zenvetia.patient.utils.HttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Every failed request reaches onError; one without an answer is also MainActivity's toast; a failed sync GET answers once. */
@RunWith(RobolectricTestRunner.class)
public class ApiCallbackTest extends AppTestBase {

    @Test
    public void errorsGoToOnErrorAndWithoutAnswerAlsoToTheToast() throws Exception {
        // The activity is the context ApiCallback needs to show its toast.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final List<VolleyError> errors = new ArrayList<>();
        ApiCallback callback = new ApiCallback(main) {
            public void onSuccess(String response) {
            }

            public void onError(VolleyError error) {
                errors.add(error);
            }
        };
        // The server has no such path, so the error carries a networkResponse with status 404.
        HttpUtils.sendPostRequest(main, server.baseUrl() + "api/no/such/path.html", null, callback);
        waitUntil(() -> errors.size() == 1);
        assertEquals(404, errors.get(0).networkResponse.statusCode);

        // Port 0 asks the system for a free loopback port. Closing the socket right away leaves
        // nothing listening there, so the connection is refused and no response exists.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        // The toast is cleared first so that the toast checked comes from this request.
        ShadowToast.reset();
        HttpUtils.sendPostRequest(main, "http://127.0.0.1:" + closedPort + "/x.html", null, callback);
        // Both conditions are awaited, since the toast and onError may arrive on separate looper
        // passes.
        waitUntil(() -> "请检查您设备的网络".equals(ShadowToast.getTextOfLatestToast()) && errors.size() == 2);
        assertNull(errors.get(1).networkResponse);
    }

    @Test
    public void failedSyncGetReportsOnceWithoutWaitingOutTheTimeout() throws Exception {
        // The list is thread-safe because the error may be added off the test's thread.
        final List<VolleyError> errors = new CopyOnWriteArrayList<>();
        // signed out, the credential request is refused at once
        final Thread upload = new Thread(() -> StsAccountApi.applyStsAccount(errors::add));
        upload.start();
        waitUntil(() -> !upload.isAlive());
        assertEquals(1, errors.size());
        // The 401 VolleyError arrives wrapped two levels deep in the reported error.
        assertEquals(401, ((VolleyError) errors.get(0).getCause().getCause()).networkResponse.statusCode);
    }
}
