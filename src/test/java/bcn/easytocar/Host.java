package bcn.easytocar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import bcn.ws.constant;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.tempuri.IService;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the tests: starts the web-service replacement and points the app at it,
 * gives the device its IMEI and permissions, starts screens as Android would, hands their results
 * back, and approves devices in the admin screen as an admin would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    /** A device the service does not know. */
    static final String NEW_IMEI = "356938035643809";
    /** Pending requests in the seed: user 1001 is of type A (admin), 1002 of type U. */
    static final String ADMIN_IMEI = "490154203237518";
    static final String USER_IMEI = "352099001761481";

    IService service;
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startService() throws Exception {
        service = IService.start(0, Paths.get("stubs/iservice/org/tempuri/iservice-seed.txt"));
        System.setProperty("easytocar.ip", service.url());
        new constant();
        device(NEW_IMEI);
    }

    @After
    public void stopService() {
        service.stop();
    }

    void device(String imei) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei(imei);
    }

    static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens the screen that parent started last, which must be of the given class. */
    static <T extends Activity> T next(Activity parent, Class<T> screen) {
        Intent intent = shadowOf(parent).peekNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return launch(screen, shadowOf(parent).getNextStartedActivity());
    }

    /** Hands the finished child's result back to parent, which started it for a result. */
    static void result(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while background work (AsyncTask, executor, HTTP) finishes. */
    static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a new dialog (after the one given) and answers its title and message. */
    static String alertAfter(Dialog before) {
        waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return alert();
    }

    static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView title = d.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = d.findViewById(android.R.id.message);
        return (title == null ? "" : title.getText()) + "|" + (message == null ? "" : message.getText());
    }

    static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits until the screen's list shows rows, and answers it. */
    static ListView list(Activity screen) {
        ListView list = screen.findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** The row texts of a list, one line a row. */
    static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            sb.append(texts(row)).append('\n');
        }
        return sb.toString();
    }

    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static int rowOf(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) return i;
        throw new AssertionError(text + " not in " + rows(list));
    }

    static void click(ListView list, int position) {
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Approves a device's request in the admin screen, as an admin would: tick the period, save, OK. */
    void approve(String userid) {
        requestuseapplication2 admin = launch(requestuseapplication2.class, new Intent());
        ListView list = list(admin);
        click(list, rowOf(list, userid));
        Dialog dialog = ShadowDialog.getLatestDialog();
        CheckBox period = dialog.findViewById(R.id.chk1);
        if (!period.isChecked()) period.performClick();
        dialog.findViewById(R.id.btnsave).performClick();
        assertEquals("เปิดสิทธิ์|\nบันทึกสำเร็จ !", alertAfter(dialog));
        ok();
    }

    /** Starts the app with READ_PHONE_STATE held: the loading screen's 5 s, then the device lookup. */
    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        loading splash = next(main, loading.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        result(main, splash);
        waitUntil(() -> !text(main, R.id.textView2).isEmpty());
        return main;
    }
}
