/*
 * Sends a service-use request for the logged-in device and returns to the caller on success.
 * onCreate reads the LOGIN user info, status, username and other extras from the launching intent,
 * and shows the username in an editable field. The send button starts RequestAutherisePhone, which
 * calls ctrretc.SetRequestAutherisePhone with the device IMEI, that status and the typed username.
 * A "Y" reply shows a confirmation whose OK sets RESULT_OK and finishes. Any other outcome shows a
 * failure alert and leaves the screen open for another try.
 */
package bcn.easytocar;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import bcn.controls.ctrretc;
import bcn.util.util;

/**
 * สั่งขอใช้บริการ
 */
public class sendinformation_dialog extends AppCompatActivity {

    Intent intent;
    private USERINFO LOGIN;
    String parrent;
    Button btnsend;
    String systemdate;
    TextView txtsystemdate;
    EditText txtusername;
    String user_status;
    TextView txtuserstatus;
    String username;
    util utl = new util();
    RequestAutherisePhone task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        // Requires a theme with an action bar; without one, the screen fails at once instead of
        // running without its up button.
        if (actionBar == null) throw new AssertionError();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_requestapplication);

        intent = getIntent();
        // The launching intent must carry a serializable USERINFO under "LOGIN". Its IMEI
        // identifies the device in the request.
        LOGIN = (USERINFO) intent.getExtras().getSerializable("LOGIN");
        parrent = intent.getStringExtra("parrent");
        user_status = intent.getStringExtra("status");
        username = intent.getStringExtra("username");
        systemdate = intent.getStringExtra("systemdate");

        txtusername = findViewById(R.id.txtusername);
        txtusername.setText(username);
        btnsend = findViewById(R.id.btnsend);
        // Each tap starts a new task and keeps only the latest in task, which is the one onDestroy
        // cancels.
        btnsend.setOnClickListener(view -> (task = new RequestAutherisePhone()).execute());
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
            task.cancel(false);
            task.dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Reports RESULT_OK with an empty intent before finishing. This lets the caller tell a sent
     * request from back or up, which leave the result unset.
     */
    private void gotohome() {
        Intent resultIntent = new Intent();
        setResult(RESULT_OK, resultIntent);
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    private void close() {
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    public class RequestAutherisePhone extends AsyncTask<String, String, String> {
        private final ProgressDialog dialog = new ProgressDialog(sendinformation_dialog.this);
        ArrayAdapter<String> adapter;
        int count;
        String status;
        private ctrretc ws;

        protected void onPreExecute() {
            this.dialog.setMessage(getString(R.string.msg_pleasewait));
            this.dialog.setTitle(getString(R.string.msg_processtitle));
            this.dialog.show();
            // Not cancelable, so the wait dialog stays up until onPostExecute or onDestroy
            // dismisses it.
            this.dialog.setCancelable(false);
            this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        protected void onCancelled(String result) {
            super.onCancelled();
        }

        protected void onPostExecute(String result) {
            // status stays null when the request failed with an exception
            if (status == null || status.equals("N")) {
                utl.alertDialog(sendinformation_dialog.this, "ส่งคำขอใช้บริการ", "\nส่งคำขอใช้บริการไม่สำเร็จ !", true);
            } else {
                AlertDialog.Builder msgbox = new AlertDialog.Builder(sendinformation_dialog.this);
                msgbox.setTitle("ส่งคำขอใช้บริการ")
                        .setMessage("\nส่งคำขอใช้บริการสำเร็จ !")
                        .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Leaves the screen only after the operator acknowledges the success.
                        gotohome();
                    }
                }).show();
            }
            super.onPostExecute(result);
            if (dialog.isShowing()) dialog.dismiss();
            super.onPostExecute(result);
        }

        protected String doInBackground(String... strings) {
            try {
                ws = new ctrretc();
                // The username is read from the edit field at send time, so an edited name is what
                // gets sent. The status comes unchanged from the intent.
                Object[][] TB = ws.SetRequestAutherisePhone(LOGIN.IMEI, user_status, txtusername.getText().toString());
                if (TB == null) {
                    status = "N";
                    return null;
                }
                if (TB.length == 0) {
                    status = "N";
                } else {
                    // Only "Y" in the first cell counts as success; any other reply becomes "N".
                    status = ((TB[0][0].toString().equals("Y") ? "Y" : "N"));
                }
                return null;
            } catch (Exception e) {
            }
            return null;
        }
    }
}
