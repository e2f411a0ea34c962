/*
 * Drives the app's start under Robolectric, with MainActivity run from a fresh build in each test,
 * and checks what the main screen shows after the device lookup. The start goes through the phone
 * permission screen and the timed loading screen before the lookup. The tests then check the main
 * screen's text, which buttons are visible, the latest alert and the next activity started, for
 * new, pending, approved, admin and expired devices. The permission, the device and the services
 * come through the inherited Host members app, service, device, approve and startMain, so every
 * test leans on that shared setup.
 */
package bcn.easytocar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import bcn.controls.ctrretc;
import bcn.ws.constant;
import bcn.ws.jsonwebservicexxxxx;
import bcn.ws.webservice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The start, the device lookup and what the main screen shows for each status. */
public class StartTest extends Host {

    @Test
    public void newDeviceWithoutPhonePermissionAsksForItThenRequestsService() {
        // Denying READ_PHONE_STATE before the build is what makes MainActivity open
        // permission_phone first rather than the loading screen.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        permission_phone ask = next(main, permission_phone.class);
        assertTrue(visible(ask, R.id.btnphone));
        ask.findViewById(R.id.btnphone).performClick();
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(ask).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Robolectric only records a permission request and never answers it, so the test calls
        // the result itself with the code 703 and a granted result.
        ask.onRequestPermissionsResult(703, new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());
        result(main, ask);

        // The time is read before the loading screen is fetched, so the idle brings the clock to
        // exactly 4900 ms after that point, just before the 5 s timer ends. For example, started =
        // 1000 and now = 1010 gives an idle of 3890 ms, and the next 200 ms passes 5000 ms.
        long started = SystemClock.uptimeMillis();
        loading splash = next(main, loading.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(started + 4900 - SystemClock.uptimeMillis()));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
        result(main, splash);

        // The lookup answer arrives after start-up, so the test waits for textView2 to be filled
        // before it reads the screen.
        waitUntil(() -> !text(main, R.id.textView2).isEmpty());
        assertEquals("รายใหม่ กรุณาส่งคำขอเปิดการใช้บริการ", text(main, R.id.textView2));
        assertFalse(visible(main, R.id.btngo));
        assertFalse(visible(main, R.id.btngosound));
        assertFalse(visible(main, R.id.btnpermission));
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(requestapplication.class.getName(), request.getComponent().getClassName());
        // A new device opens the request form with an empty status, while an expired one opens it
        // with "X" in the renewal test below.
        assertEquals("", request.getStringExtra("status"));
    }

    @Test
    public void deniedPhonePermissionClosesTheApp() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        permission_phone ask = next(main, permission_phone.class);
        // Only a denied result is delivered here, and handing it back to main is expected to close
        // the app.
        ask.onRequestPermissionsResult(703, new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_DENIED});
        result(main, ask);
        assertTrue(main.isFinishing());
    }

    @Test
    public void approvedDeviceIsWelcomedAndOnlyAnAdminSeesTheAdminButtons() {
        // Both devices go through the same start: only the device with ID 1001 gets btnpermission
        // and btnuserchange, while 1002 gets btngo alone.
        approve("1002");
        device(USER_IMEI);
        MainActivity main = startMain();
        assertTrue(text(main, R.id.textView2).startsWith("ID : 1002\nUSE : "));
        assertTrue(visible(main, R.id.btngo));
        assertEquals("Welcome|\nพร้อมใช้งาน", alert());
        assertFalse(visible(main, R.id.btnpermission));
        assertFalse(visible(main, R.id.btnuserchange));

        approve("1001");
        device(ADMIN_IMEI);
        main = startMain();
        assertTrue(text(main, R.id.textView2).startsWith("ID : 1001\nUSE : "));
        assertTrue(visible(main, R.id.btnpermission));
        assertTrue(visible(main, R.id.btnuserchange));
    }

    @Test
    public void pendingDeviceWaitsAndExpiredDeviceAsksForRenewal() {
        device(USER_IMEI);
        MainActivity main = startMain();
        assertEquals("รออนุมัติเปิดการใช้บริการ", text(main, R.id.textView2));
        assertEquals("Easy to car|\nรออนุมัติเปิดการใช้บริการ !", alert());
        assertFalse(visible(main, R.id.btngosound));

        approve("1002");
        // The admin list is opened directly, and btnx in the dialog for row 1002 marks that
        // approved device expired. The next start therefore reads it as expired.
        requestuseapplication2 admin = launch(requestuseapplication2.class, new Intent());
        ListView list = list(admin);
        click(list, rowOf(list, "1002"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnx).performClick();
        assertEquals("หมดอายุ|\nบันทึกสำเร็จ !", alertAfter(dialog));
        main = startMain();
        // The expired text keeps ID and USE on one line with two spaces, unlike the approved text,
        // which breaks the line after the ID.
        assertEquals("ID : 1002  USE : หมดอายุแล้ว", text(main, R.id.textView2));
        Intent renew = shadowOf(main).getNextStartedActivity();
        assertEquals("X", renew.getStringExtra("status"));
        requestapplication form = launch(requestapplication.class, renew);
        assertEquals("คำขอต่ออายุการใช้บริการ", text(form, R.id.txtuserstatus));
    }

    @Test
    public void loadingScreenLeftAndReturnedToClosesFiveSecondsAfterTheReturn() {
        // The screen is left after 2 s and stays stopped for 5 s without finishing. After it
        // returns it needs another full 5 s, so its timer starts again on the return.
        ActivityController<loading> splash = Robolectric.buildActivity(loading.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        splash.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(splash.get().isFinishing());
        splash.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Activity.RESULT_OK, shadowOf(splash.get()).getResultCode());
    }

    @Test
    public void servicesKeepAConfiguredAddressAndAnswerNullToAReplyThatIsNotXml() throws Exception {
        System.setProperty("easytocar.ip", "http://127.0.0.1:1/");
        new constant("", service.url());
        device(USER_IMEI);
        assertEquals("รออนุมัติเปิดการใช้บริการ", text(startMain(), R.id.textView2));
        assertEquals(1, new ctrretc().GetAutherisePhone(USER_IMEI).length);
        // jsonwebservicexxxxx is pointed at the JSON lookup and reads one row for the device, with
        // its first field under key "a".
        new jsonwebservicexxxxx("GetAutherisePhoneJSON", "iService.asmx");
        assertEquals(1, jsonwebservicexxxxx.getdata(new String[] {"imei"}, new String[] {USER_IMEI}, new String[] {"a"}).length);

        // GetRequestAutherisePhoneJSON answers a JSON array, not XML, and webservice.getdata is
        // expected to give null for it rather than throw.
        new webservice("GetRequestAutherisePhoneJSON", "iService.asmx");
        assertNull(webservice.getdata(new String[0], new String[0], new String[] {"a"}));
    }
}
