/*
 * Follows the home screen's scan button into QRScanActivity and back. A scanned result opens the
 * scanned URL in CommonWebViewActivity, and a cancelled scan shows a toast. Both results are fed
 * to MainActivity with receiveResult using the scan's own intent, so they come back under the
 * scan's request code.
 */
package com.zenvetia.patient.ui.web;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.zenvetia.patient.R;
import com.zenvetia.patient.ui.activity.MainActivity;
import com.zenvetia.patient.ui.activity.QRScanActivity;
import com.zenvetia.patient.ui.activity.base.CommonWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanTest extends WebTestBase {

    @Test
    public void scanButtonOpensTheScanScreenItsResultOpensThePageAndACancelToasts() throws Exception {
        signIn();
        // Granted up front so the app's permission checks pass before the scan starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.mHomefragment.getView().findViewById(R.id.iv_scan).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(QRScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The request code matches the ZXing integrator's, and receiveResult below hands it back
        // with each result.
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        QRScanActivity screen = Robolectric.buildActivity(QRScanActivity.class, scan.intent).setup().get();
        // Building the scan screen from the same intent checks that its layout holds the barcode
        // view.
        assertTrue(screen.findViewById(R.id.zxing_barcode_scanner) instanceof DecoratedBarcodeView);

        String page = "https://hospital.clinic.example/#/d-introduce/20001/0";
        // SCAN_RESULT is the extra the ZXing integration puts the scanned text under.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", page));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(CommonWebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(page, opened.getStringExtra("url"));

        // A cancelled scan carries no data.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals("退出二维码扫描", ShadowToast.getTextOfLatestToast());
    }
}
