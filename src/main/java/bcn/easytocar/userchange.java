/*
 * Lets the user move an authorisation from one user entry to another, working on a table fetched
 * from a ctrretc web call. GetChangeAutherisePhone fills the shared fields TB, TBADT and items off
 * the UI thread, then binds the list. TBADT holds TB row indexes, so searching rebuilds it and the
 * adapter shows rows through it. Tapping a row opens a dialog whose spinner picks the target row.
 * Saving runs SetChangeAutherisePhone, and a confirmed success reloads the table. TB, TBADT, items
 * and position_x are shared by the UI callbacks and the background tasks.
 */
package bcn.easytocar;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import bcn.controls.ctrretc;
import bcn.util.util;

import java.util.ArrayList;

public class userchange extends AppCompatActivity {

    util utl = new util();
    /**
     * Passed in through the launching intent's extras under the key "LOGIN".
     */
    private USERINFO LOGIN;
    /**
     * Rows returned by the web call; getView reads columns 0 to 10, and column 1 (user id) and
     * column 2 (name) are used for search, dialog text and spinner labels.
     */
    Object[][] TB;
    /**
     * TB row indexes currently shown in the list, in display order; list position p shows row
     * TB[TBADT.get(p)].
     */
    ArrayList TBADT;
    ListView listView;
    ChangeAutherisePhoneAdapter adapter;
    /**
     * Spinner labels, with a placeholder at index 0, so spinner position p refers to TB[p - 1].
     */
    String[] items;
    Spinner ddluserid;
    String userid_x;
    /**
     * Spinner position chosen in the open dialog; 0 means nothing has been chosen yet.
     */
    int position_x;
    EditText txtsearch;
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_userchange);

        intent = getIntent();
        // getExtras() must not be null here, so the activity must be started with the LOGIN extra
        // set.
        LOGIN = (USERINFO) intent.getExtras().getSerializable("LOGIN");

        listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Turns the tapped list position into a TB row; with TBADT = [2, 5], tapping the
                // second visible row gives itm 5.
                int itm = Integer.parseInt(TBADT.get(position).toString());
                final String userid = TB[itm][1].toString();
                String username = TB[itm][2].toString();

                // Reset for every dialog so an earlier choice cannot carry over; the spinner opens
                // on the placeholder.
                position_x = 0;
                userid_x = "";

                View DialogView = LayoutInflater.from(userchange.this).inflate(R.layout.activity_userchange_dialog, null);
                final AlertDialog Dialog = new AlertDialog.Builder(userchange.this).create();
                Dialog.setView(DialogView);
                Dialog.setTitle("การเปลี่ยนเครื่อง");

                TextView txtuserid = DialogView.findViewById(R.id.txtuserid);
                txtuserid.setText(userid);

                TextView txtusername = DialogView.findViewById(R.id.txtusername);
                txtusername.setText(username);

                // items is the array built by the last load, so the spinner lists every TB row,
                // not just the rows that match the search.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(userchange.this, android.R.layout.simple_spinner_dropdown_item, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                Spinner ddluserid = DialogView.findViewById(R.id.ddluserid);
                ddluserid.setAdapter(adapter);
                ddluserid.setSelection(position_x);
                ddluserid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        position_x = position;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
                DialogView.findViewById(R.id.btnsave).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Position 0 is the placeholder entry, so the user is asked to pick one
                        // before anything is sent.
                        if (position_x == 0) {
                            utl.alertDialog(userchange.this, "สิทธิ์ผู้ใช้บริการ", "\nกรุณาเลือกเครื่อง !", true);
                        } else {
                            // The offset of one skips the placeholder; with three rows, items has
                            // four entries and position 2 targets TB[1]. Choosing the same user as
                            // the tapped row is rejected.
                            if (userid.equals(TB[position_x - 1][1].toString())) {
                                utl.alertDialog(userchange.this, "สิทธิ์ผู้ใช้บริการ", "\nเลือกเครื่องไม่ถูกต้อง !", true);
                            } else {
                                // Sends the source user id and the target user id in that order;
                                // the dialog closes at once and the task reports the outcome.
                                String[] myTaskParams = {userid, TB[position_x - 1][1].toString()};
                                new SetChangeAutherisePhone()
                                        .execute(myTaskParams);

                                Dialog.dismiss();
                            }
                        }
                    }
                });
                DialogView.findViewById(R.id.btnexit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Dialog.dismiss();
                    }
                });

                Dialog.show();
            }
        });
        txtsearch = findViewById(R.id.txtsearch);
        txtsearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // The index list is rebuilt from scratch on every keystroke; an empty search
                    // matches every row because every string contains "".
                    TBADT = new ArrayList();
                    if (TB.length != 0) {
                        String search = txtsearch.getText().toString();
                        int i;
                        for (i = 0; i < TB.length; i++) {
                            try {
                                // The match is case-insensitive on user id or name: searching "ab"
                                // matches "AB12" because both sides are upper-cased. A row that
                                // throws here is skipped.
                                if (TB[i][1].toString().toUpperCase().contains(search.toUpperCase()) || TB[i][2].toString().toUpperCase().contains(search.toUpperCase())) {
                                    TBADT.add(i);
                                }
                            } catch (Exception ex) {
                            }
                        }
                        if (TBADT.size() != 0) {
                            // A new adapter sized to the matches is bound, because the adapter's
                            // count is fixed when it is built.
                            adapter = new ChangeAutherisePhoneAdapter(userchange.this, TBADT.size());
                            listView.setAdapter(adapter);
                        } else {
                            // With no match the list is cleared rather than showing stale rows.
                            listView.setAdapter(null);
                        }
                    }
                } catch (Exception ex1) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The first load runs right away; the list, search and dialog all depend on the fields it
        // fills.
        new GetChangeAutherisePhone()
                .execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button closes the screen with the same slide-out animation as Back.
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
     * Reports RESULT_OK with an empty intent to the caller before closing.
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

    /**
     * Binds list rows to TB through TBADT; its count is passed in and must equal TBADT.size() when
     * it is bound.
     */
    public class ChangeAutherisePhoneAdapter extends BaseAdapter implements View.OnClickListener {
        int itm;
        public Context context;
        public LayoutInflater minflater;
        int Count;
        util utl;

        public ChangeAutherisePhoneAdapter(Context c, int count) {
            context = c;
            Count = count;
            minflater = LayoutInflater.from(c);
            utl = new util();
        }

        @Override
        public int getCount() {
            return Count;
        }

        @Override
        public Object getItem(int position) {
            // Both the item and its id are simply the list position; the TB row is resolved only
            // inside getView.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // Inflates a row layout once and stores its views in a ViewHolder tag; recycled rows
            // reuse the tag and skip the lookups.
            if (convertView == null) {
                convertView = minflater
                        .inflate(R.layout.activity_requestuseapplication_item, null);
                holder = new ViewHolder();
                holder.txtuserid = convertView.findViewById(R.id.txtuserid);
                holder.txtusername = convertView.findViewById(R.id.txtusername);
                holder.txtstatusname = convertView.findViewById(R.id.txtstatusname);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Maps the position through TBADT to a TB row; the row must have at least 11 columns
            // or indexing throws.
            itm = Integer.parseInt(TBADT.get(position).toString());
            holder.imei = TB[itm][0].toString();
            holder.userid = TB[itm][1].toString();
            holder.username = TB[itm][2].toString();
            holder.status = TB[itm][3].toString();
            holder.statusname = TB[itm][4].toString();
            holder.fromdate = TB[itm][5].toString();
            holder.todate = TB[itm][6].toString();
            holder.systemdate1 = TB[itm][7].toString();
            holder.systemdate2 = TB[itm][8].toString();
            holder.s1 = TB[itm][9].toString();
            holder.s2 = TB[itm][10].toString();

            // Only user id, name and status name are shown; the other holder fields just keep the
            // row's values.
            holder.txtuserid.setText(holder.userid);
            holder.txtusername.setText(holder.username);
            holder.txtstatusname.setText(holder.statusname);

            return convertView;
        }

        @Override
        public void onClick(View v) {

        }

        public class ViewHolder {
            public String imei;
            public String userid;
            public TextView txtuserid;
            public String username;
            public TextView txtusername;
            public String status;
            public String statusname;
            public TextView txtstatusname;
            public String fromdate;
            public String todate;
            public String systemdate1;
            public String systemdate2;
            public String s1;
            public String s2;
        }

        /**
         * Keeps a row position; its click handler only reads the ViewHolder from the clicked
         * view's tag.
         */
        private class OnItemClickListener implements View.OnClickListener {
            private int mPosition;

            OnItemClickListener(int position) {
                mPosition = position;
            }

            @Override
            public void onClick(View view) {

                final ViewHolder ViewHolder = (ViewHolder) view.getTag();
            }
        }

    }

    /**
     * Loads the table in doInBackground, then binds the list and reports the row count in
     * onPostExecute, behind a blocking progress dialog.
     */
    public class GetChangeAutherisePhone extends AsyncTask<String, Object, Object> {
        private ctrretc ws;

        private final ProgressDialog dialog = new ProgressDialog(userchange.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.msg_pleasewait));
            dialog.setTitle(getString(R.string.msg_processtitle));
            dialog.show();
            // Made non-cancelable so the user cannot act on half-loaded data while the call runs.
            dialog.setCancelable(false);
        }

        @Override
        protected void onCancelled(Object o) {
            super.onCancelled();

        }

        @Override
        protected void onPostExecute(Object result) {
            util utl = new util();

            // TBADT is checked for null because a failed fetch can leave it unset on the first
            // load.
            if (TBADT != null && TBADT.size() != 0) {
                adapter = new ChangeAutherisePhoneAdapter(userchange.this, TBADT.size());
                listView.setAdapter(adapter);

                // Shows the row count formatted with zero decimals, for example 12 followed by the
                // item word.
                Toast toast = Toast.makeText(userchange.this, utl.FormatNumber(TBADT.size(), 0) + " รายการ", Toast.LENGTH_SHORT);
                toast.setMargin(50, 50);
                toast.show();
            } else {
                listView.setAdapter(null);

                Toast toast = Toast.makeText(userchange.this, "ไม่พบรายการ", Toast.LENGTH_SHORT);
                toast.setMargin(50, 50);
                toast.show();
            }

            // Dismissed last, after the list and toast are in place.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(String... params) {

            int i;

            try {
                ws = new ctrretc();
                // Runs on a worker thread and writes the shared fields that the UI reads after
                // onPostExecute.
                TB = ws.GetChangeAutherisePhone();
                ///// ArrayList Adapter
                TBADT = new ArrayList();
                // items is cleared first, so an empty or missing result leaves no spinner labels
                // from an earlier load.
                items = null;
                if ((TB != null) && (TB.length != 0)) {
                    // One more slot than rows, to hold the placeholder at index 0.
                    items = new String[TB.length + 1];
                    items[0] = "*** เลือก ***";
                    for (i = 0; i < TB.length; i++) {
                        // Every row starts visible, in TB order; the search box later narrows this
                        // list.
                        TBADT.add(i);
                        // Labels read "userid : name", shifted by one to leave room for the
                        // placeholder.
                        items[i + 1] = TB[i][1].toString() + " : " + TB[i][2].toString();
                    }
                }
            } catch (Exception ex) {
            }

            return null;
        }
    }

    /**
     * Sends the change to the server and reports success or failure; the outcome travels through
     * the status field, not the return value.
     */
    public class SetChangeAutherisePhone extends AsyncTask<String, String, String> {

        private ctrretc ws;
        ArrayAdapter<String> adapter;
        private final ProgressDialog dialog = new ProgressDialog(userchange.this);
        String status;

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.msg_pleasewait));
            dialog.setTitle(getString(R.string.msg_processtitle));
            dialog.show();
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        @Override
        protected void onCancelled(String s) {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {

            // status stays null if doInBackground threw, so an exception is reported the same way
            // as an explicit "N".
            if (status == null || status.equals("N")) {
                utl.alertDialog(userchange.this, "เปลี่ยนเครื่อง", "\nบันทึกไม่สำเร็จ !", true);
            } else {
                AlertDialog.Builder msgbox = new AlertDialog.Builder(userchange.this);
                msgbox.setTitle("เปลี่ยนเครื่อง")
                        .setMessage("\nบันทึกสำเร็จ !").setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                ////// GET DATA
                                new GetChangeAutherisePhone().execute();
                            }

                        }).show();
            }

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                String s = "Y";
                ws = new ctrretc();
                // This local TB holds only the server's reply and hides the activity's table,
                // which is not changed here.
                Object[][] TB = ws.SetChangeAutherisePhone(params[0], params[1]);
                if ((TB == null)) {
                    status = "N";
                } else if ((TB.length == 0)) {
                    status = "N";
                } else {
                    // Success only when the first cell of the reply is exactly "Y"; any other
                    // value, including "y", counts as failure.
                    status = !TB[0][0].toString().equals("Y") ? "N" : s;
                }
            } catch (Exception ex) {
            }

            return null;
        }
    }
}
