/*
 * Robolectric tests for the admin screens: requestuseapplication2 approving, expiring and deleting
 * usage requests, userchange2 moving a device authorisation to another user, their older
 * counterparts requestuseapplication and userchange together with the request form, and how both
 * admin screens report a failed service call. Each test launches a screen through Host's helpers,
 * taps a row picked by a user id or a name, drives the dialog it opens and compares the Thai alert
 * texts in "title|\nmessage" form and the toasts. waitUntil waits for the list to show the result,
 * and moved reads the stored device assignments back through ctrretc.
 */
package bcn.easytocar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import bcn.controls.ctrretc;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Approving requests and moving a device authorisation, as an admin. */
public class AdminTest extends Host {

    /** Taps the row of a user and answers the dialog it opens. */
    static Dialog tap(ListView list, String userid) {
        click(list, rowOf(list, userid));
        // The latest dialog Robolectric recorded is the one the click just opened.
        return ShadowDialog.getLatestDialog();
    }

    static void choose(Dialog dialog, int item) {
        Spinner spinner = dialog.findViewById(R.id.ddluserid);
        // The listener is called directly with item as both position and id, so the dialog sees
        // the choice at once.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, item, item);
    }

    static String moved() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each row becomes "row[1]=row[0]", joined by spaces, e.g. "1001=<imei> 1002=<imei>".
        for (Object[] row : new ctrretc().GetChangeAutherisePhoneJSON()) sb.append(row[1]).append('=').append(row[0]).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void adminApprovesExpiresAndDeletesRequests() {
        requestuseapplication2 admin = launch(requestuseapplication2.class, new Intent());
        ListView list = list(admin);
        // The two seeded requests load, and the toast reports their count.
        assertEquals("2 รายการ", ShadowToast.getTextOfLatestToast());
        ((EditText) admin.findViewById(R.id.txtsearch)).setText("สมหญิง");
        // Filtering by name leaves only 1002, awaiting approval.
        assertEquals("1002 สมหญิง รักงาน รออนุมัติ \n", rows(list));
        ((EditText) admin.findViewById(R.id.txtsearch)).setText("");
        assertEquals(2, list.getAdapter().getCount());

        Dialog dialog = tap(list, "1002");
        CheckBox period = dialog.findViewById(R.id.chk1);
        assertTrue(period.isEnabled());
        assertFalse(period.isChecked());
        assertEquals("สิทธิ์ :  - ", ((TextView) dialog.findViewById(R.id.txtpermemberdate)).getText().toString());
        dialog.findViewById(R.id.btnsave).performClick();
        // Saving without ticking the period checkbox is refused; after the tick it succeeds.
        assertEquals("สิทธิ์ผู้ใช้บริการ|\nกรุณาระบุเปิดสิทธิ์การใช้งาน !", alert());
        period.performClick();
        dialog.findViewById(R.id.btnsave).performClick();
        assertEquals("เปิดสิทธิ์|\nบันทึกสำเร็จ !", alertAfter(dialog));
        ok();
        waitUntil(() -> rows(list).contains("1002 สมหญิง รักงาน ใช้งาน"));

        dialog = tap(list, "1002");
        // Once approved, the period checkbox can no longer be changed.
        assertFalse(((CheckBox) dialog.findViewById(R.id.chk1)).isEnabled());
        dialog.findViewById(R.id.btnx).performClick();
        assertEquals("หมดอายุ|\nบันทึกสำเร็จ !", alertAfter(dialog));
        ok();
        waitUntil(() -> rows(list).contains("1002 สมหญิง รักงาน หมดอายุ"));

        dialog = tap(list, "1001");
        dialog.findViewById(R.id.btndel).performClick();
        assertEquals("ลบข้อมูล|\nบันทึกสำเร็จ !", alertAfter(dialog));
        ok();
        // Deleting 1001 leaves one row.
        waitUntil(() -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void adminMovesADeviceAuthorisationToAnotherUser() throws Exception {
        USERINFO login = new USERINFO();
        userchange2 screen = launch(userchange2.class, new Intent().putExtra("LOGIN", login));
        ListView list = list(screen);
        assertEquals("2 รายการ", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.txtsearch)).setText("1001");
        assertEquals(1, list.getAdapter().getCount());
        ((EditText) screen.findViewById(R.id.txtsearch)).setText("");

        Dialog dialog = tap(list, "1001");
        Spinner spinner = dialog.findViewById(R.id.ddluserid);
        // Item 0 is the "choose" placeholder; saving with it asks for a device, item 1 is refused
        // as the wrong device and item 2, user 1002, is accepted.
        assertEquals("*** เลือก ***", spinner.getAdapter().getItem(0));
        assertEquals("1002 : สมหญิง รักงาน", spinner.getAdapter().getItem(2));
        dialog.findViewById(R.id.btnsave).performClick();
        assertEquals("สิทธิ์ผู้ใช้บริการ|\nกรุณาเลือกเครื่อง !", alert());
        choose(dialog, 1);
        dialog.findViewById(R.id.btnsave).performClick();
        assertEquals("สิทธิ์ผู้ใช้บริการ|\nเลือกเครื่องไม่ถูกต้อง !", alert());

        choose(dialog, 2);
        dialog.findViewById(R.id.btnsave).performClick();
        assertEquals("เปลี่ยนเครื่อง|\nบันทึกสำเร็จ !", alertAfter(dialog));
        ok();
        waitUntil(() -> list.getAdapter().getCount() == 1);
        // After the move, 1001 holds USER_IMEI.
        assertEquals("1001=" + USER_IMEI, moved());
    }

    @Test
    public void olderAdminScreensAndRequestFormDoTheSame() throws Exception {
        USERINFO login = new USERINFO();
        // The request form sends this device id with the new request.
        login.IMEI = NEW_IMEI;
        requestapplication2 form = launch(requestapplication2.class, new Intent().putExtra("LOGIN", login)
                .putExtra("status", "").putExtra("username", "").putExtra("systemdate", ""));
        ((EditText) form.findViewById(R.id.txtusername)).setText("วิชัย ขับดี");
        form.findViewById(R.id.btnsend).performClick();
        assertEquals("ส่งคำขอใช้บริการ|\nส่งคำขอใช้บริการสำเร็จ !", alertAfter(null));
        launch(sendinformation_dialog.class, form.getIntent());

        requestuseapplication admin = launch(requestuseapplication.class, new Intent().putExtra("LOGIN", login));
        ListView requests = list(admin);
        // The two seeded requests plus the one just sent.
        assertEquals(3, requests.getAdapter().getCount());
        Dialog dialog = tap(requests, "วิชัย");
        dialog.findViewById(R.id.btnsave).performClick();
        assertEquals("เปิดสิทธิ์|\nบันทึกสำเร็จ !", alertAfter(dialog));
        ok();
        waitUntil(() -> rows(requests).contains("วิชัย ขับดี ใช้งาน"));

        userchange move = launch(userchange.class, new Intent().putExtra("LOGIN", login));
        dialog = tap(list(move), "1001");
        choose(dialog, 3);
        dialog.findViewById(R.id.btnsave).performClick();
        assertEquals("เปลี่ยนเครื่อง|\nบันทึกสำเร็จ !", alertAfter(dialog));
        // 1001 ends on the new device while 1002 keeps USER_IMEI.
        assertEquals("1001=" + NEW_IMEI + " 1002=" + USER_IMEI, moved());
    }

    @Test
    public void adminScreensReportAFailedServiceCall() {
        requestuseapplication2 admin = launch(requestuseapplication2.class, new Intent());
        Dialog approve = tap(list(admin), "1002");
        approve.findViewById(R.id.chk1).performClick();
        userchange2 move = launch(userchange2.class, new Intent().putExtra("LOGIN", new USERINFO()));
        Dialog change = tap(list(move), "1001");
        choose(change, 2);
        // The service stops only after both dialogs are prepared, so just the saves and the later
        // list loads fail.
        service.stop();

        approve.findViewById(R.id.btnsave).performClick();
        assertEquals("ขอเปิดสิทธิ์|\nบันทึกไม่สำเร็จ !", alertAfter(approve));
        change.findViewById(R.id.btnsave).performClick();
        assertEquals("เปลี่ยนเครื่อง|\nบันทึกไม่สำเร็จ !", alertAfter(ShadowDialog.getLatestDialog()));

        // The count is taken so each waitUntil can see that a new toast appeared; both relaunches
        // report that no items were found.
        int toasts = ShadowToast.shownToastCount();
        launch(requestuseapplication2.class, new Intent());
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("ไม่พบรายการ", ShadowToast.getTextOfLatestToast());
        launch(userchange2.class, new Intent().putExtra("LOGIN", new USERINFO()));
        waitUntil(() -> ShadowToast.shownToastCount() > toasts + 1);
        assertEquals("ไม่พบรายการ", ShadowToast.getTextOfLatestToast());
    }
}
