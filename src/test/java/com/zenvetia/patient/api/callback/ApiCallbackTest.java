package com.zenvetia.patient.api.callback;

import com.android.volley.VolleyError;
import com.zenvetia.patient.AppTestBase;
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

import static org.junit.Assert.assertEquals;

/** Issue 2: errors with a server answer reach onError; errors without one become MainActivity's toast. */
@RunWith(RobolectricTestRunner.class)
public class ApiCallbackTest extends AppTestBase {

    @Test
    public void errorWithResponseGoesToOnErrorWithoutOneToTheToast() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final List<VolleyError> errors = new ArrayList<>();
        ApiCallback callback = new ApiCallback(main) {
            public void onSuccess(String response) {
            }

            public void onError(VolleyError error) {
                errors.add(error);
            }
        };
        HttpUtils.sendPostRequest(main, server.baseUrl() + "api/no/such/path.html", null, callback);
        waitUntil(() -> errors.size() == 1);
        assertEquals(404, errors.get(0).networkResponse.statusCode);

        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        ShadowToast.reset();
        HttpUtils.sendPostRequest(main, "http://127.0.0.1:" + closedPort + "/x.html", null, callback);
        waitUntil(() -> "请检查您设备的网络".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, errors.size());
    }
}
