/*
 * Drives an unknown device through the service request. startMain routes the unknown NEW_IMEI to
 * the request form. A send with no name is refused and nothing reaches the service, while a named
 * send is stored as a new row with status N and leaves the main screen waiting with its go button
 * hidden. The second test sends from two other request screens, counting the service's stored
 * requests. The second of those screens is destroyed mid-send, yet its request still lands and its
 * wait dialog ends up dismissed.
 */
package bcn.easytocar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import bcn.controls.ctrretc;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The service request of a new device. */
public class RequestTest extends Host {

    @Test
    public void emptyNameIsRefusedAndASentRequestWaitsForApproval() throws Exception {
        MainActivity main = startMain();
        // The unknown IMEI makes the main screen start the request form; next fails if it started
        // any other screen.
        requestapplication form = next(main, requestapplication.class);
        assertEquals("คำขอเปิดบริการใหม่", text(form, R.id.txtuserstatus));

        // No name has been typed yet, so the refusal alert appears at once and alert can read it
        // without waiting.
        form.findViewById(R.id.btnsend).performClick();
        assertEquals("ส่งคำขอใช้บริการ|\nกรุณาระบุชื่อผู้ใช้งาน !", alert());
        // The refused send reached nothing: the service still holds only the two seed requests.
        assertEquals(2, new ctrretc().GetRequestAutherisePhoneJSON().length);

        ((EditText) form.findViewById(R.id.txtusername)).setText("วิชัย ขับดี");
        // Passing the latest dialog makes alertAfter wait for a newer alert, the one shown once
        // the background send answers.
        form.findViewById(R.id.btnsend).performClick();
        assertEquals("ส่งคำขอใช้บริการ|\nส่งคำขอใช้บริการสำเร็จ !", alertAfter(ShadowDialog.getLatestDialog()));
        ok();
        // Pressing OK finished the form with RESULT_OK, and result hands that to main, which then
        // shows the waiting status.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        result(main, form);
        assertEquals("รออนุมัติเปิดการใช้บริการ", text(main, R.id.textView2));
        assertFalse(visible(main, R.id.btngo));

        // The newest row is the request just sent: index 0 is the IMEI, 1 a fresh user id above
        // the seed's 1002, 2 the name and 3 the status.
        Object[][] rows = new ctrretc().GetRequestAutherisePhoneJSON();
        Object[] request = rows[rows.length - 1];
        assertEquals(NEW_IMEI, request[0]);
        assertEquals("วิชัย ขับดี", request[2]);
        assertEquals("N", request[3]);
        assertTrue(Integer.parseInt(request[1].toString()) > 1002);
    }

    @Test
    public void otherRequestScreensSendTheRequestOrDropItWithTheScreen() throws Exception {
        USERINFO login = new USERINFO();
        login.IMEI = NEW_IMEI;
        // These are the extras the screen is started with; the checks below look only at the
        // stored count.
        Intent intent = new Intent().putExtra("LOGIN", login).putExtra("status", "").putExtra("username", "วิชัย ขับดี")
                .putExtra("systemdate", "");
        sendinformation_dialog screen = launch(sendinformation_dialog.class, intent);
        screen.findViewById(R.id.btnsend).performClick();
        assertEquals("ส่งคำขอใช้บริการ|\nส่งคำขอใช้บริการสำเร็จ !", alertAfter(ShadowDialog.getLatestDialog()));
        ok();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Each test starts the service from the seed, so three rows means the two seed requests
        // plus this one.
        assertEquals(3, new ctrretc().GetRequestAutherisePhoneJSON().length);

        // A different IMEI for the second screen's request.
        login.IMEI = "490154203237500";
        ActivityController<requestapplication2> form = Robolectric.buildActivity(requestapplication2.class,
                new Intent(intent).putExtra("LOGIN", login)).setup();
        form.get().findViewById(R.id.btnsend).performClick();
        // Captured right after the click, this is the dialog the screen shows while the send runs.
        Dialog wait = ShadowDialog.getLatestDialog();
        // The screen is torn down while its send is still in flight.
        form.pause().stop().destroy();
        // The request still reaches the service, bringing the count to four; the lambda wraps the
        // checked exception because a BooleanSupplier cannot throw one.
        waitUntil(() -> {
            try {
                return new ctrretc().GetRequestAutherisePhoneJSON().length == 4;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // This gives the background task time to report back after the screen is gone, and idle
        // then runs anything it posted.
        Thread.sleep(300);
        idle();
        // No newer dialog was shown, and the wait dialog is no longer showing.
        assertEquals(wait, ShadowDialog.getLatestDialog());
        assertFalse(wait.isShowing());
    }
}
