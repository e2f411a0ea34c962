/*
 * Lets a user send a request for the phone service, either a new opening or a renewal, using a
 * user name they can edit. onCreate reads the LOGIN, status, username, systemdate and parrent
 * extras and fills the labels. The send button starts a RequestAutherisePhone task. That task
 * calls ctrretc.SetRequestAutherisePhone on a background thread, stores a "Y"/"N" status, and
 * shows a failure alert or a success dialog on the UI thread. Confirming the success dialog
 * returns RESULT_OK to the caller. onDestroy cancels a pending task so its dialogs do not outlive
 * the screen.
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

import bcn.controls.ctrretc;
import bcn.util.util;

public class requestapplication extends AppCompatActivity {
    /**
     * Deserialized from the "LOGIN" extra; its IMEI is sent with every request.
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
     * Most recently started request task, kept so onDestroy can cancel it and dismiss its wait
     * dialog.
     */
    RequestAutherisePhone task;

    /**
     * AsyncTask whose onPreExecute and onPostExecute run on the UI thread and whose doInBackground
     * makes the remote call. The outcome passes between them through the status field, not the
     * return value.
     */
    public class RequestAutherisePhone extends AsyncTask<String, String, String> {
        /**
         * Built from the activity context when the task is constructed. onDestroy reaches it
         * directly to dismiss it.
         */
        private final ProgressDialog dialog = new ProgressDialog(requestapplication.this);
        private ctrretc ws;
        ArrayAdapter<String> adapter;
        /**
         * "Y" on success, "N" on a refused or empty reply, null if the call threw.
         */
        String status;
        int count;

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage(getString(R.string.msg_pleasewait));
            this.dialog.setTitle(getString(R.string.msg_processtitle));
            this.dialog.show();
            // Not cancelable, so the user cannot dismiss the wait dialog while the request runs.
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
                utl.alertDialog(requestapplication.this, "ส่งคำขอใช้บริการ", "\nส่งคำขอใช้บริการไม่สำเร็จ !", true);
            } else {
                AlertDialog.Builder msgbox = new AlertDialog.Builder(requestapplication.this);
                msgbox.setTitle("ส่งคำขอใช้บริการ")
                        .setMessage("\nส่งคำขอใช้บริการสำเร็จ !")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The caller gets RESULT_OK only after the user acknowledges the
                                // success message.
                                gotohome();
                            }
                        })
                        .show();
            }

            super.onPostExecute(result);
            // Guarded because the wait dialog may already be gone.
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
                // Sends the device IMEI, the request type from the "status" extra and the name
                // currently typed. The reply is a table whose first cell carries the outcome flag.
                Object[][] TB = ws.SetRequestAutherisePhone(LOGIN.IMEI, user_status, txtusername.getText().toString());
                if (TB == null) {
                    status = "N";
                } else if (TB.length == 0) {
                    status = "N";
                } else {
                    // Exact match only. For example, a first cell of "Y" gives "Y", while "y" or
                    // "N" gives "N".
                    status = (!TB[0][0].toString().equals(yes) ? "N" : yes);
                }
            } catch (Exception ex) {
            }
            // Always null; onPostExecute reads status instead.
            return null;
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar AB = getSupportActionBar();
        if (AB == null) {
            // The screen requires an action bar from its theme; without one it fails at once here.
            throw new AssertionError();
        }
        AB.setHomeButtonEnabled(true);
        AB.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_requestapplication);
        intent = getIntent();
        // Requires intent extras holding a USERINFO under "LOGIN".
        LOGIN = (USERINFO) intent.getExtras().getSerializable("LOGIN");
        parrent = intent.getStringExtra("parrent");
        user_status = intent.getStringExtra("status");
        username = intent.getStringExtra("username");
        systemdate = intent.getStringExtra("systemdate");

        txtusername = findViewById(R.id.txtusername);
        txtusername.setText(username);
        txtuserstatus = findViewById(R.id.txtuserstatus);
        // The "status" extra must be non-null. "X" selects one request-type label and any other
        // value selects the other.
        txtuserstatus.setText((user_status.equals("X") ? "คำขอต่ออายุการใช้บริการ" : "คำขอเปิดบริการใหม่"));
        txtsystemdate = findViewById(R.id.txtsystemdate);
        // The expiry date from the "systemdate" extra is inserted as-is into the fixed text.
        txtsystemdate.setText("ใช้งานได้ถึงวันที่ " + systemdate + "\nหรือขอเปิดใช้ในเดือนถัดไป");
        btnsend = findViewById(R.id.btnsend);
        btnsend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a completely empty name is rejected; a name of spaces is still sent.
                if (txtusername.getText().toString().equals("")) {
                    utl.alertDialog(requestapplication.this, "ส่งคำขอใช้บริการ", "\nกรุณาระบุชื่อผู้ใช้งาน !", true);
                } else {
                    // A fresh task on each click, because an AsyncTask instance can run only once.
                    // The field then points at the newest task.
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
            // cancel(false) lets a running remote call finish but prevents onPostExecute from
            // showing its dialogs.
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
        // Returns RESULT_OK with an empty intent, then closes with the slide animation.
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    private void close() {
        // Finishes without a result, so the caller receives RESULT_CANCELED.
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }
}
