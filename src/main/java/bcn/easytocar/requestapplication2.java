/*
 * Lets a user send a request for the phone service, either a new opening or a renewal, using a
 * user name they can edit. onCreate pads the layout's container by the system-bar insets, then
 * reads the LOGIN, status, username, systemdate and parrent extras into fields and labels. The
 * send button starts a RequestAutherisePhone task that calls ctrretc.SetRequestAutherisePhoneJSON
 * off the UI thread and records a "Y"/"N" status. It then shows a failure alert or a success
 * dialog whose OK returns RESULT_OK to the caller. onDestroy cancels a task still pending so it
 * cannot post dialogs to a destroyed screen.
 */
package bcn.easytocar;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import bcn.controls.ctrretc;
import bcn.util.util;

public class requestapplication2 extends AppCompatActivity {
    /**
     * USERINFO taken from the "LOGIN" extra; its IMEI identifies the device in the request.
     */
    private USERINFO LOGIN;
    EditText txtusername;
    Button btnsend;
    Intent intent;
    String parrent;
    String systemdate;
    TextView txtsystemdate;
    TextView txtuserstatus;
    String user_status;
    String username;
    util utl = new util();
    /**
     * Latest task started by the send button; onDestroy uses it to cancel and dismiss its wait
     * dialog.
     */
    RequestAutherisePhone task;

    /**
     * The outcome is passed from doInBackground to onPostExecute through the status field; the
     * String result is not used.
     */
    public class RequestAutherisePhone extends AsyncTask<String, String, String> {
        /**
         * Created with the activity as context when the task object is built, before execute is
         * called.
         */
        private final ProgressDialog dialog = new ProgressDialog(requestapplication2.this);
        private ctrretc ws;
        ArrayAdapter<String> adapter;
        /**
         * Holds "Y" for an accepted request, "N" for a refused or empty reply, and stays null if
         * the remote call threw.
         */
        String status;
        int count;

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage(getString(R.string.msg_pleasewait));
            this.dialog.setTitle(getString(R.string.msg_processtitle));
            this.dialog.show();
            // Non-cancelable, so back presses cannot hide the wait dialog mid-request.
            this.dialog.setCancelable(false);
            this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            // status stays null when the request failed with an exception
            if (status == null || status.equals("N")) {
                utl.alertDialog(requestapplication2.this, "ส่งคำขอใช้บริการ", "\nส่งคำขอใช้บริการไม่สำเร็จ !", true);
            } else {
                AlertDialog.Builder msgbox = new AlertDialog.Builder(requestapplication2.this);
                msgbox.setTitle("ส่งคำขอใช้บริการ")
                        .setMessage("\nส่งคำขอใช้บริการสำเร็จ !")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // RESULT_OK is set only once the user taps OK on the success
                                // dialog.
                                gotohome();
                            }
                        })
                        .show();
            }

            super.onPostExecute(result);
            // Checked first because the dialog may already have been dismissed.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            super.onPostExecute(result);
        }


        @Override
        protected String doInBackground(String... params) {
            try {
                String yes = "Y";
                ws = new ctrretc();
                // Passes the IMEI, the request type from the "status" extra and the typed name.
                // The first cell of the returned table carries the outcome flag.
                Object[][] TB = ws.SetRequestAutherisePhoneJSON(LOGIN.IMEI, user_status, txtusername.getText().toString());
                if (TB == null) {
                    status = "N";
                } else if (TB.length == 0) {
                    status = "N";
                } else {
                    // Compares the first cell's text with "Y" exactly. For example, "Y" gives "Y",
                    // and "N", "y" or "YES" each give "N".
                    status = (!TB[0][0].toString().equals(yes) ? "N" : yes);
                }
            } catch (Exception ex) {
            }
            // Returns null in every case; the result travels in status.
            return null;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requestapplication);
        View container = findViewById(R.id.container);
        // Runs whenever insets are dispatched to the container, including after rotation.
        ViewCompat.setOnApplyWindowInsetsListener(container, (view, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Apply the insets paddings to the view so we shift the content
            // with padding so we don't get hidden by the status or nav bars
            view.setPadding(view.getPaddingLeft(), systemBars.top, view.getPaddingRight(), systemBars.bottom);
            // Returned without consuming them, so child views still receive the same insets.
            return windowInsets;
        });
        // Asks for an inset pass so the listener runs for the first layout as well.
        ViewCompat.requestApplyInsets(container);
        ActionBar AB = getSupportActionBar();
        // With no action bar the screen still opens, just without the up button.
        if (AB != null) {
            AB.setHomeButtonEnabled(true);
            AB.setDisplayHomeAsUpEnabled(true);
        }
        intent = getIntent();
        // Requires intent extras containing a USERINFO under "LOGIN".
        LOGIN = (USERINFO) intent.getExtras().getSerializable("LOGIN");
        parrent = intent.getStringExtra("parrent");
        user_status = intent.getStringExtra("status");
        username = intent.getStringExtra("username");
        systemdate = intent.getStringExtra("systemdate");

        txtusername = findViewById(R.id.txtusername);
        txtusername.setText(username);
        txtuserstatus = findViewById(R.id.txtuserstatus);
        // "status" must be present. "X" selects one request-type label and any other value selects
        // the other.
        txtuserstatus.setText((user_status.equals("X") ? "คำขอต่ออายุการใช้บริการ" : "คำขอเปิดบริการใหม่"));
        txtsystemdate = findViewById(R.id.txtsystemdate);
        // The "systemdate" extra is placed unchanged into the fixed expiry text.
        txtsystemdate.setText("ใช้งานได้ถึงวันที่ " + systemdate + "\nหรือขอเปิดใช้ในเดือนถัดไป");
        btnsend = findViewById(R.id.btnsend);
        btnsend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an empty field blocks the request; a name made of spaces passes.
                if (txtusername.getText().toString().equals("")) {
                    utl.alertDialog(requestapplication2.this, "ส่งคำขอใช้บริการ", "\nกรุณาระบุชื่อผู้ใช้งาน !", true);
                } else {
                    // A new task per click, since an AsyncTask can be executed only once; the
                    // field is overwritten with the newest task.
                    task = new RequestAutherisePhone();
                    task.execute();
                }
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A request still running when the screen goes is cancelled with its wait dialog, so no
        // result is shown on a destroyed screen.
        if (task != null) {
            // cancel(false) does not interrupt the remote call but stops onPostExecute from
            // running, so no dialog is added to a finishing screen.
            task.cancel(false);
            task.dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // do what you want when up is pressed
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    private void gotohome() {
        Intent intent = new Intent();
        // Returns RESULT_OK with an empty intent before finishing with the slide animation.
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    private void close() {
        // Finishes without a result, so the caller sees RESULT_CANCELED.
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }
}
