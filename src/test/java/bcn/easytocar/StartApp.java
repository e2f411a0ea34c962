package bcn.easytocar;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app (not a test: the README's start command runs it). Robolectric is the host: the
 * web-service replacement is started and the app pointed at it, the device holds READ_PHONE_STATE
 * and the IMEI of the system property "imei", MainActivity starts, the loading screen answers
 * after its 5 s, and what the main screen shows after the device lookup is printed.
 */
public class StartApp extends Host {

    @Test
    public void start() {
        device(System.getProperty("imei", NEW_IMEI));
        MainActivity main = startMain();
        System.out.println("textView2: " + text(main, R.id.textView2));
        System.out.println("btngo visible: " + visible(main, R.id.btngo));
        System.out.println("btngosound visible: " + visible(main, R.id.btngosound));
        System.out.println("btnpermission visible: " + visible(main, R.id.btnpermission));
        System.out.println("btnuserchange visible: " + visible(main, R.id.btnuserchange));
        System.out.println("alert: " + (ShadowDialog.getLatestDialog() == null ? "" : alert()));
        System.out.println("next screen: " + shadowOf(main).peekNextStartedActivity());
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
