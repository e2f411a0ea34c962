/*
 * Runs the start screen. It checks the phone-state permission and opens either a permission screen
 * or the loading screen. When loading returns OK, it reads the device IMEI and runs GetUserinfo to
 * look the phone up through ctrretc. The lookup fills the shared LOGIN record and the status field
 * on a worker thread. onPostExecute then uses status to choose among a request screen, a waiting
 * notice, or the enabled search button with a welcome dialog. onActivityResult chains these steps
 * by request code.
 */
package bcn.easytocar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import bcn.controls.ctrretc;
import bcn.util.util;

import java.util.Objects;

public class MainActivity extends AppCompatActivity {
    Context context;
    Button btngo;
    Button btngosound;
    Button btnpermission;
    Button btnuserchange;
    TextView textView2;
    /**
     * Shared user record passed as a Serializable extra to each screen opened from here;
     * GetUserinfo fills it in and the search screen's result updates its keyboard layout.
     */
    private USERINFO LOGIN;
    /**
     * Written on the worker thread in doInBackground and read on the UI thread in onPostExecute
     * and onActivityResult; it starts as an empty string, so the equals calls on it there have a
     * value to work on.
     */
    private String status;
    util utl = new util();

    //request code
    int      RESULTCODE_LOADING = 1;
    int      RESULTCODE_REQUESTAPP = 2;
    int      RESULTCODE_SEARCHENGINE = 10;
    /**
     * onActivityResult tells the launched screens apart only by these codes, so they must stay
     * distinct.
     */
    int      RESULTCODE_PERMISSION = 7777;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = getApplicationContext();
        // Component
        btngo = findViewById(R.id.btngo);
        // The listeners read LOGIN when clicked, not when created, so the assignment further down
        // still reaches them.
        btngo.setOnClickListener(view -> {
            Intent page = new Intent(getApplicationContext(), carsearchengine2.class);
            page.putExtra("LOGIN", LOGIN);
            // Started for a result so onActivityResult can copy back the keyboard layout; the
            // other buttons use startActivity, and their results are not read.
            startActivityForResult(page, RESULTCODE_SEARCHENGINE);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        });
        btngosound = findViewById(R.id.btngosound);
        btngosound.setOnClickListener(view -> {
            Intent page = new Intent(getApplicationContext(), carsearchengineforsound2.class);
            page.putExtra("LOGIN", LOGIN);
            startActivity(page);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        });
        btnpermission = findViewById(R.id.btnpermission);
        btnpermission.setOnClickListener(view -> {
            Intent page = new Intent(getApplicationContext(), requestuseapplication2.class);
            page.putExtra("LOGIN", LOGIN);
            startActivity(page);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

        });
        btnuserchange = findViewById(R.id.btnuserchange);
        btnuserchange.setOnClickListener(view -> {
            Intent page = new Intent(getApplicationContext(), userchange2.class);
            page.putExtra("LOGIN", LOGIN);
            startActivity(page);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

        });
        textView2 = findViewById(R.id.textView2);
        LOGIN = new USERINFO();
        status = "";
        UtilPermissions per = new UtilPermissions();
        // Without the permission, the permission screen runs first, and its OK result opens the
        // loading screen through onActivityResult, the same step taken here directly.
        if (per.isPHONEGranted(context)) {
            Intent Loading = new Intent(context, loading.class);
            startActivityForResult(Loading, RESULTCODE_LOADING);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        }
        else {
            Intent permiss = new Intent(context, permission_phone.class);
            permiss.putExtra("parrent",  "MainActivity");
            startActivityForResult(permiss, RESULTCODE_PERMISSION);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        }

    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branches on the result before the request code, so any screen that does not return OK
        // lands in the default branch.
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (requestCode == RESULTCODE_LOADING) {
                    // Must be set before GetUserinfo starts, since doInBackground sends LOGIN.IMEI
                    // to the lookup.
                    LOGIN.IMEI = util.getIMEI(context);
                    new GetUserinfo().execute();
                }
                else if (requestCode == RESULTCODE_SEARCHENGINE) {
                    LOGIN.LAYOUTKEYBOARD = data.getStringExtra("LAYOUTKEYBOARD");
                }
                else if (requestCode == RESULTCODE_REQUESTAPP) {
                    // Shows the same waiting text used for status N or R and hides the search
                    // buttons.
                    textView2.setText("รออนุมัติเปิดการใช้บริการ");
                    onWaittingRequest();
                }
                else if (requestCode == RESULTCODE_PERMISSION) {
                    Intent Loading = new Intent(context, loading.class);
                    startActivityForResult(Loading, RESULTCODE_LOADING);
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }
                break;
            default: // any result other than RESULT_OK
                // Example: the request screen is cancelled after a lookup that set status "X", so
                // the activity stays open on the waiting notice; with status still "", the
                // activity finishes instead.
                if (status.equals("N") || status.equals("X")) {
                    onWaittingRequest();
                }
                else {
                    finish();
                }
                break;
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Hides both search buttons and raises a dialog; the admin buttons are left as onPostExecute
     * set them.
     */
    public void onWaittingRequest() {
        btngo.setVisibility(View.GONE);
        btngosound.setVisibility(View.GONE);
        utl.alertDialog(MainActivity.this,
                "Easy to car",
                "\nรออนุมัติเปิดการใช้บริการ !",
                false);
    }

    /**
     * Its fields carry the row values from doInBackground to onPostExecute; run only after
     * LOGIN.IMEI is set.
     */
    public class GetUserinfo extends AsyncTask<String, Object, Object> {
        private String     userid;
        private String     username;
        private String     systemdate;
        private String     fromdate;
        private String     todate;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled(Object result) {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {
            // Status "X" and an empty status both open the request screen for a result with the
            // same extras; they differ only in the text shown.
            if (Objects.equals(status, "X")) {
                textView2.setText("ID : " + userid + "  USE : หมดอายุแล้ว");
                onWaittingRequest();
                Intent RequestApp = new Intent(context, requestapplication.class);
                RequestApp.putExtra("LOGIN", LOGIN);
                RequestApp.putExtra("status", status);
                RequestApp.putExtra("username", username);
                RequestApp.putExtra("systemdate", systemdate);
                startActivityForResult(RequestApp, RESULTCODE_REQUESTAPP);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
            else if (Objects.equals(status, "")) {
                textView2.setText("รายใหม่ กรุณาส่งคำขอเปิดการใช้บริการ");
                onWaittingRequest();
                Intent RequestApp = new Intent(context, requestapplication.class);
                RequestApp.putExtra("LOGIN", LOGIN);
                RequestApp.putExtra("status", status);
                RequestApp.putExtra("username", username);
                RequestApp.putExtra("systemdate", systemdate);
                startActivityForResult(RequestApp, RESULTCODE_REQUESTAPP);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
            else
            if (status.equals("N") || status.equals("R")) {
                textView2.setText("รออนุมัติเปิดการใช้บริการ");
                onWaittingRequest();
            }
            else {
                textView2.setText("ID : " + userid + "\nUSE : "+fromdate+" - "+todate);
                btngo.setVisibility(View.VISIBLE);

                utl.alertDialog(MainActivity.this,
                        "Welcome",
                        "\nพร้อมใช้งาน",
                        true);
            }
            // Admin buttons show only for user type "A"; an empty type from a lookup with no row
            // keeps them hidden.
            btnpermission.setVisibility(LOGIN.USERTYPE.equals("A")?View.VISIBLE:View.GONE);
            btnuserchange.setVisibility(LOGIN.USERTYPE.equals("A")?View.VISIBLE:View.GONE);
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(String... params) {
            try {
                // Reset first so a lookup that throws or returns no row leaves status empty, which
                // onPostExecute handles as a new user.
                status = "";
                ctrretc ws = new ctrretc();
                // Only the first row is read, with columns in the order of the assignments below.
                Object[][] TB = ws.GetAutherisePhoneJSON(LOGIN.IMEI);
                String usertype;
                if (TB == null) {
                    userid = "";
                    username = "";
                    usertype = "";
                    status = "";
                    systemdate = "";
                    fromdate = "";
                    todate = "";
                }
                else
                if (TB.length==0) {
                    userid = "";
                    username = "";
                    usertype = "";
                    status = "";
                    systemdate = "";
                    fromdate = "";
                    todate = "";
                }
                else {
                        userid = TB[0][0].toString();
                        username = TB[0][1].toString();
                        usertype = TB[0][2].toString();
                        status = TB[0][3].toString();
                        systemdate = TB[0][4].toString();
                        fromdate = TB[0][5].toString();
                        todate = TB[0][6].toString();
                }
                LOGIN.USERID = userid;
                LOGIN.USERNAME = username;
                LOGIN.USERTYPE = usertype;
                LOGIN.FEXPDATE = fromdate;
                LOGIN.TEXPDATE = todate;
                // Replaces the "C" default from USERINFO on each completed lookup; a later
                // search-screen result can overwrite it again.
                LOGIN.LAYOUTKEYBOARD = "CT";
            } catch (Exception e) { }
            return null;
        }
    }

}
