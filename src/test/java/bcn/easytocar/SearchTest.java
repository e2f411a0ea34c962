/*
 * Exercises registration lookup from the keypad screens, the voice screen and the vehicle screens
 * they open, all against the seeded service. approvedMain approves user 1002 in the admin screen
 * and restarts as that device, so its searches are allowed. keys taps digit buttons found by
 * resource name, and outcome waits for the asynchronous lookup to either start a screen or raise
 * an alert. The tests cover a number with no match, a single match that opens the detail, and
 * several matches that open the list and fill TableDataStore. They also cover keypad placement
 * returned to main as LAYOUTKEYBOARD, voice text handling, an unapproved device, list filtering,
 * the detail fields and the older screens.
 */
package bcn.easytocar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import bcn.controls.TableDataStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Keypad and voice search, the result list and the vehicle detail. */
public class SearchTest extends Host {

    /** Starts the app on an approved device; answers the main screen. */
    MainActivity approvedMain() {
        // Approval comes first, then the device takes that user's IMEI, so startMain's device
        // lookup finds it approved.
        approve("1002");
        device(USER_IMEI);
        return startMain();
    }

    /**
     * Each character c taps the view whose id name is "button" plus c; for example, "12" taps
     * button1 then button2, so only characters with a matching button id may be passed.
     */
    static void keys(Activity keypad, String digits) {
        for (char c : digits.toCharArray())
            keypad.findViewById(keypad.getResources().getIdentifier("button" + c, "id", keypad.getPackageName())).performClick();
    }

    /** Waits until the screen has started another screen or shown a new alert. */
    static void outcome(Activity screen) {
        // This is taken before waiting, so an alert already on screen is not mistaken for the
        // outcome.
        Dialog before = ShadowDialog.getLatestDialog();
        // Either condition ends the wait; callers then check which of the two happened.
        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null
                || ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    /** Asserts that the keypad sits in a side column 100 narrower than the screen. */
    static void sideColumn(Activity keypad) {
        // For example, a display 480 pixels wide must give the keypad layout a width of 380.
        assertEquals(keypad.getResources().getDisplayMetrics().widthPixels - 100,
                keypad.findViewById(R.id.layoutkeyboard).getLayoutParams().width);
    }

    static carsearchengine2 keypad(MainActivity main) {
        // The go button of an approved main screen starts the keypad search screen.
        main.findViewById(R.id.btngo).performClick();
        return next(main, carsearchengine2.class);
    }

    @Test
    public void keypadSearchesAtTheFourthDigitAndKeepsItsPlacement() {
        MainActivity main = approvedMain();
        carsearchengine2 keypad = keypad(main);

        // GO with an empty field gives the missing-number alert.
        keypad.findViewById(R.id.buttonGO).performClick();
        assertEquals("Search Engine|\nกรุณาระบุเลขทะเบียน !", alert());
        keys(keypad, "0000");
        assertEquals("0000", text(keypad, R.id.txtRigno));
        // Four zeros still draw the missing-number alert.
        keypad.findViewById(R.id.buttonGO).performClick();
        assertEquals("Search Engine|\nกรุณาระบุเลขทะเบียน !", alert());
        // C clears the field, and back then drops the last of "123", leaving "12".
        keypad.findViewById(R.id.buttonC).performClick();
        keys(keypad, "123");
        keypad.findViewById(R.id.buttonback).performClick();
        assertEquals("12", text(keypad, R.id.txtRigno));

        // The fourth digit makes "1221", and the lookup starts with no GO press; this number has
        // no match.
        keys(keypad, "21");
        outcome(keypad);
        assertEquals("Search Engine|\nไม่พบข้อมูล ลองใหม่ !", alert());

        // The next four digits, 5678, match a single vehicle, so the detail screen opens directly
        // with that record's seq, 4.
        keys(keypad, "5678");
        outcome(keypad);
        Intent detail = shadowOf(keypad).getNextStartedActivity();
        assertEquals(carinformation2.class.getName(), detail.getComponent().getClassName());
        assertEquals("4", detail.getStringExtra("seq"));

        // 1234 matches several vehicles, so the list screen opens instead; the three rows are kept
        // in TableDataStore, with the letters in column 3.
        keys(keypad, "1234");
        outcome(keypad);
        assertEquals(carregistration2.class.getName(), shadowOf(keypad).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, TableDataStore.getData().length);
        assertEquals("กข", TableDataStore.getData()[0][3]);

        // The first alignleft press moves the content to the top and the second moves it back to
        // the bottom; alignright then puts the keypad on the right.
        LinearLayout main1 = keypad.findViewById(R.id.LinearLayoutMain);
        keypad.findViewById(R.id.buttonalignleft).performClick();
        assertEquals(Gravity.TOP, main1.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
        keypad.findViewById(R.id.buttonalignleft).performClick();
        assertEquals(Gravity.BOTTOM, main1.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
        keypad.findViewById(R.id.buttonalignright).performClick();
        assertEquals(Gravity.RIGHT, ((LinearLayout.LayoutParams) keypad.findViewById(R.id.layoutkeyboard).getLayoutParams()).gravity);
        sideColumn(keypad);
        // Back returns the placement code in the result intent; main keeps it and passes it in
        // LOGIN the next time the keypad opens.
        keypad.onBackPressed();
        assertEquals("RB", shadowOf(keypad).getResultIntent().getStringExtra("LAYOUTKEYBOARD"));
        result(main, keypad);
        main.findViewById(R.id.btngo).performClick();
        USERINFO login = (USERINFO) shadowOf(main).getNextStartedActivity().getSerializableExtra("LOGIN");
        assertEquals("RB", login.LAYOUTKEYBOARD);
    }

    @Test
    public void voiceSearchKeepsDigitsClearsOnDeleteAndSearchesOnGo() {
        MainActivity main = approvedMain();
        main.findViewById(R.id.btngosound).performClick();
        carsearchengineforsound2 voice = next(main, carsearchengineforsound2.class);
        EditText field = voice.findViewById(R.id.txtRigno);

        // The field keeps only digits, so letters, the space and the dash are dropped.
        field.setText("กข 56-78");
        assertEquals("5678", field.getText().toString());
        // The delete word empties the field.
        field.setText("5678 ลบ");
        assertEquals("", field.getText().toString());
        voice.findViewById(R.id.buttonGO).performClick();
        assertEquals("Search Engine|\nกรุณาระบุเลขทะเบียน !", alert());

        // The go word clears the field and starts the search without GO; 9012 matches two
        // vehicles, so the list opens.
        field.setText("9012 โก");
        assertEquals("", field.getText().toString());
        outcome(voice);
        carregistration2 list = next(voice, carregistration2.class);
        assertEquals(2, list(list).getAdapter().getCount());

        // A go word placed before the digits also searches, here opening the detail for 5678.
        field.setText("ไป 5678");
        outcome(voice);
        assertEquals("4", shadowOf(voice).getNextStartedActivity().getStringExtra("seq"));

        // Here the search runs from GO; 1111 has no match, and this screen's not-found text is
        // shorter than the keypad's.
        field.setText("1111");
        voice.findViewById(R.id.buttonGO).performClick();
        outcome(voice);
        assertEquals("Search Engine|\nไม่พบข้อมูล !", alert());

        // With the service stopped, the failed call becomes an alert with the exception text, and
        // no screen opens.
        service.stop();
        field.setText("5678 Go");
        outcome(voice);
        assertTrue(alert(), alert().startsWith("Search Engine|java.lang.Exception: Unexpected error: "));
        assertNull(shadowOf(voice).getNextStartedActivity());
    }

    @Test
    public void deviceThatIsNotActiveIsAskedToRequestPermission() {
        USERINFO login = new USERINFO();
        login.IMEI = USER_IMEI;
        // The device's request is still pending in the seed, so a lookup draws the
        // request-permission alert and no result screen opens.
        carsearchengine2 keypad = launch(carsearchengine2.class, new Intent().putExtra("LOGIN", login));
        keys(keypad, "1234");
        outcome(keypad);
        assertEquals("Search Engine|\nกรุณาขอสิทธิ์เปิดการใช้งาน !", alert());
        assertNull(shadowOf(keypad).getNextStartedActivity());
    }

    @Test
    public void resultListShowsCountFiltersAndOpensTheTappedVehicle() {
        carsearchengine2 keypad = keypad(approvedMain());
        keys(keypad, "1234");
        outcome(keypad);
        // The list is built through a controller so that it can be recreated below.
        ActivityController<carregistration2> shown = Robolectric.buildActivity(carregistration2.class,
                shadowOf(keypad).getNextStartedActivity()).setup();
        assertEquals(3, list(shown.get()).getAdapter().getCount());
        // After recreation the list is rebuilt and the count toast shown again.
        carregistration2 screen = shown.recreate().get();
        ListView list = list(screen);
        assertEquals("3 รายการ", ShadowToast.getTextOfLatestToast());
        // texts joins every TextView in a row, each followed by a space; these are the first two
        // rows.
        assertTrue(rows(list), rows(list).startsWith("กข 1234 กรุงเทพมหานคร TOYOTA \n1กก 1234 ปทุมธานี HONDA \n"));

        ((EditText) screen.findViewById(R.id.txtsearch)).setText("honda");
        // The filter ignores case: "honda" keeps only the HONDA row, and tapping it opens that
        // vehicle, seq 2, not the unfiltered first row.
        assertEquals(1, list.getAdapter().getCount());
        click(list, 0);
        assertEquals("2", shadowOf(screen).getNextStartedActivity().getStringExtra("seq"));
        ((EditText) screen.findViewById(R.id.txtsearch)).setText("xyz");
        // With no match, the adapter is removed rather than left empty.
        assertNull(list.getAdapter());
    }

    @Test
    public void vehicleDetailShowsTheRecordWithTheRegistersLetters() {
        carsearchengine2 keypad = keypad(approvedMain());
        keys(keypad, "5678");
        outcome(keypad);
        carinformation2 detail = next(keypad, carinformation2.class);
        // The company field is filled by the background load and serves as the sign that the
        // record has arrived.
        waitUntil(() -> !text(detail, R.id.txtcompany).isEmpty());
        // The registration shows the record's letters in front of the number that was typed.
        assertEquals("ฆง 5678", text(detail, R.id.txtregisterno));
        assertEquals("กรุงเทพมหานคร", text(detail, R.id.txtprovince));
        assertEquals("ศรีสวัสดิ์ลีสซิ่ง", text(detail, R.id.txtcompany));
        assertEquals("C-10024", text(detail, R.id.txtcode));
        assertEquals("MAZDA", text(detail, R.id.txtbrand));
        assertEquals("MAZDA2", text(detail, R.id.txtmodel));
        assertEquals("แดง", text(detail, R.id.txtcolor));
        assertEquals("บางนา", text(detail, R.id.txtbranch));
    }

    @Test
    public void olderSearchScreensGiveTheSameOutcomes() {
        // Only approval is needed here, because the older keypad is launched directly with the
        // approved IMEI.
        approve("1002");
        USERINFO login = new USERINFO();
        login.IMEI = USER_IMEI;
        carsearchengine keypad = launch(carsearchengine.class, new Intent().putExtra("LOGIN", login));
        keys(keypad, "1234");
        outcome(keypad);
        carregistration list = next(keypad, carregistration.class);
        ListView rows = list(list);
        assertEquals(3, rows.getAdapter().getCount());
        // Row 1 is the second 1234 match, and its detail shows that vehicle's letters and brand.
        click(rows, 1);
        carinformation detail = next(list, carinformation.class);
        assertEquals("1กก 1234", text(detail, R.id.txtregisterno));
        assertEquals("HONDA", text(detail, R.id.txtbrand));

        // The keypad stays usable after opening the list and searches again.
        keys(keypad, "4321");
        outcome(keypad);
        assertEquals("Search Engine|\nไม่พบข้อมูล !", alert());
        keys(keypad, "5678");
        outcome(keypad);
        assertEquals("MAZDA", next(keypad, carinformation.class).getIntent().getStringExtra("brand"));

        // Two alignleft presses return the content to where it began, and the side column width is
        // unchanged.
        keypad.findViewById(R.id.buttonalignleft).performClick();
        keypad.findViewById(R.id.buttonalignleft).performClick();
        sideColumn(keypad);
        service.stop();
        keys(keypad, "1234");
        outcome(keypad);
        // The older screen shows the raw connection exception rather than the wrapped one the
        // voice screen shows.
        assertTrue(alert(), alert().startsWith("Search Engine|java.net.ConnectException: "));
    }
}
