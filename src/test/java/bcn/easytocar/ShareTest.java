/*
 * Checks each sharing button on the vehicle detail screen, each ending in an ACTION_VIEW intent
 * whose line: URI line() collects. install registers a package with the shadow package manager so
 * that the screen can find LINE, CamScanner or a camera app. detail() opens record 1 and waits for
 * its load. Location and screenshot first pass through permission screens whose results are handed
 * back with result. The photo flow runs through a chooser dialog, a capture intent and uCrop, and
 * the last test sends permission callbacks with empty arrays.
 */
package bcn.easytocar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Calendar;

/** The vehicle detail's text, location, screenshot and photo reach LINE. */
public class ShareTest extends Host {

    /**
     * A PackageInfo whose applicationInfo carries the same name is what the tests rely on for the
     * screen to see the app as installed.
     */
    void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Record 1 is the one whose text the first test checks; the company field marks that the
     * background load has finished.
     */
    static carinformation2 detail() {
        carinformation2 detail = launch(carinformation2.class, new Intent().putExtra("seq", "1"));
        waitUntil(() -> !text(detail, R.id.txtcompany).isEmpty());
        return detail;
    }

    /** Waits for the next ACTION_VIEW the screen starts (passing over the permission requests) and answers its data. */
    static String line(Activity screen) {
        // The array is a holder, because the lambda cannot assign a local variable.
        Intent[] view = new Intent[1];
        waitUntil(() -> {
            // Every started intent is drained, passing over the permission screens, and the last
            // ACTION_VIEW is kept.
            for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null; )
                if (Intent.ACTION_VIEW.equals(i.getAction())) view[0] = i;
            return view[0] != null;
        });
        return view[0].getDataString();
    }

    /**
     * JPEG files begin with 0xFF 0xD8; the second byte is read only if the first matches.
     */
    static boolean isJpeg(String path) throws Exception {
        try (FileInputStream in = new FileInputStream(path)) {
            return in.read() == 0xFF && in.read() == 0xD8;
        }
    }

    @Test
    public void textIsSentToLineOnlyWhenLineIsInstalled() {
        carinformation2 detail = detail();
        detail.findViewById(R.id.btnsendText).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((EditText) dialog.findViewById(R.id.txtsendline)).getText().toString();
        Calendar now = Calendar.getInstance();
        // This builds today's date as the message does: day and month without zero padding, the
        // month from the zero-based Calendar plus one, and the year plus 543.
        String date = now.get(Calendar.DAY_OF_MONTH) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + (now.get(Calendar.YEAR) + 543);
        // After the date and company come labelled lines for registration, province, brand, model
        // and colour, then a default text for where the car was found.
        assertEquals(date + " ศรีสวัสดิ์ลีสซิ่ง\n\nทะเบียน...กข 1234\nจังหวัด...กรุงเทพมหานคร\nยี่ห้อ...TOYOTA"
                + "\nรุ่น...HILUX REVO\nสี...ขาว\nพบรถที่...ใส่ได้เลย", text);

        // Without LINE installed, the send only shows a toast and starts nothing.
        dialog.findViewById(R.id.btnsendline).performClick();
        assertEquals("ไม่พบ Line", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getNextStartedActivity());

        install(carinformation2.PACKAGE_NAME);
        dialog.findViewById(R.id.btnsendline).performClick();
        assertEquals("line://msg/text/" + text.replace("\n", "%0A"), line(detail));
    }

    @Test
    public void locationAsksForPermissionThenSendsTheFixOrSaysThereIsNone() {
        install(carinformation2.PACKAGE_NAME);
        carinformation2 detail = detail();
        detail.findViewById(R.id.btnsendLocation).performClick();
        permission_location ask = next(detail, permission_location.class);
        ask.findViewById(R.id.btnlocation).performClick();
        // The test grants exactly what the screen asked for and answers with request code 701.
        String[] asked = shadowOf(ask).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        ask.onRequestPermissionsResult(701, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        result(detail, ask);
        // With permission held but no last known fix, the screen toasts that it has no position.
        waitUntil(() -> "หาตำแหน่งไม่ได้".equals(ShadowToast.getTextOfLatestToast()));

        // Once GPS is enabled and has a last fix, the next press skips the permission screen and
        // sends a maps query of latitude then longitude, here 13.75,100.5.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(13.75);
        fix.setLongitude(100.5);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        detail.findViewById(R.id.btnsendLocation).performClick();
        assertEquals("line://msg/text/https://www.google.com/maps?q=13.75,100.5", line(detail));
    }

    @Test
    public void screenshotAsksForCameraThenIsSavedAndSent() throws Exception {
        install(carinformation2.PACKAGE_NAME);
        carinformation2 detail = detail();
        detail.findViewById(R.id.btnsendImage).performClick();
        permission_camera_storage ask = next(detail, permission_camera_storage.class);
        ask.findViewById(R.id.btncamera).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The camera grant arrives with request code 700.
        ask.onRequestPermissionsResult(700, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        result(detail, ask);

        String sent = line(detail);
        // The path after the prefix must be a Screenshots_ .jpg file under the app's
        // Pictures/Easytocar folder whose content really is JPEG.
        String path = sent.substring("line://msg/image/".length());
        assertTrue(path, path.startsWith(detail.getEasytocarImagePath() + "Screenshots_") && path.endsWith(".jpg"));
        assertTrue(path.contains("/Pictures/Easytocar/"));
        assertTrue(isJpeg(path));
    }

    @Test
    public void photoChooserCapturesCropsAndSendsOrStartsTheChosenApp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        install(carinformation2.PACKAGE_NAME);
        // The chooser lists CamScanner when it is installed, and the example camera app through
        // its launcher and image-capture filters.
        install("com.intsig.camscanner");
        install("com.example.camera");
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Camera");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera).nonLocalizedLabel = "Camera";
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));

        carinformation2 detail = detail();
        detail.findViewById(R.id.btncameraImage).performClick();
        ListView chooser = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // The rows are CamScanner, the in-app capture with crop, and then the camera app by its
        // label.
        assertEquals("CamScanner- scanner, PDF maker \nCap & Crop ด่วน ( ฟรี ) \nCamera \n", rows(chooser));

        // Here row 0 only shows a toast, while row 2 starts the camera app's own component.
        click(chooser, 0);
        assertEquals("กรุณาติดตั้ง Can Scanner", ShadowToast.getTextOfLatestToast());
        click(chooser, 2);
        assertEquals(camera, shadowOf(detail).getNextStartedActivity().getComponent());

        // Row 1 starts a capture into EXTRA_OUTPUT, and the test writes a 40 by 30 PNG there where
        // a camera would.
        click(chooser, 1);
        Intent capture = shadowOf(detail).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The OK result carries no data intent, so the screen reads the photo from its own URI and
        // then starts uCrop.
        shadowOf(detail).receiveResult(capture, Activity.RESULT_OK, null);
        UCropActivity crop = next(detail, UCropActivity.class);
        result(detail, crop);
        // The cropped image is sent from the cache directory as a JPEG, though the input was PNG.
        String path = line(detail).substring("line://msg/image/".length());
        assertTrue(path, new File(path).getParentFile().equals(detail.getCacheDir()));
        assertTrue(isJpeg(path));
    }

    @Test
    public void withoutACameraAppTheDirectCaptureOpensInTheImageViewer() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        install(carinformation2.PACKAGE_NAME);
        carinformation2 detail = detail();
        detail.findViewById(R.id.btncameraImage).performClick();
        ListView chooser = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // With no camera app installed, the chooser offers the in-app capture and a plain capture
        // row.
        assertEquals("Cap & Crop ด่วน ( ฟรี ) \nกล้องถ่ายรูป \n", rows(chooser));
        click(chooser, 1);
        Intent capture = shadowOf(detail).getNextStartedActivity();
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(detail).receiveResult(capture, Activity.RESULT_OK, null);
        Intent viewer = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/*", viewer.getType());
        assertEquals(photo, viewer.getData());
    }

    @Test
    public void anInterruptedPermissionRequestClosesThePermissionScreenAsADenial() {
        Intent intent = new Intent().putExtra("parrent", "carinformation2");
        // Request codes 700 and 702 on the camera screen, and 701 on the location screen, arrive
        // with empty arrays, as when a request is interrupted; each must finish the screen with
        // RESULT_CANCELED.
        for (int code : new int[] {700, 702}) {
            permission_camera_storage ask = launch(permission_camera_storage.class, intent);
            ask.onRequestPermissionsResult(code, new String[0], new int[0]);
            assertTrue(ask.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(ask).getResultCode());
        }
        permission_location ask = launch(permission_location.class, intent);
        ask.onRequestPermissionsResult(701, new String[0], new int[0]);
        assertTrue(ask.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ask).getResultCode());
    }
}
