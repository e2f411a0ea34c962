/*
 * Lists phone-use authorization requests fetched from a ctrretc web service and lets an operator
 * open, expire or delete each one. GetRequestAutherisePhone loads every row into TB on a
 * background thread and fills TBADT with every row index. The search box rebuilds TBADT with just
 * the matching indexes, and RequestAutherisePhoneAdapter draws one list item per TBADT entry by
 * reading TB and TBADT at draw time. Tapping an item opens a dialog whose buttons run
 * SetActiveAutherisePhone with a status code. A confirmed success reloads the whole list through
 * GetRequestAutherisePhone; only that load task writes TB.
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
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import bcn.controls.ctrretc;
import bcn.util.util;

import java.util.ArrayList;

public class requestuseapplication2 extends AppCompatActivity {

    Intent intent;
    ListView listView;

    RequestAutherisePhoneAdapter adapter;
    /**
     * Rows from the service, one Object[] per request. Columns 0 to 10 are read as imei, user id,
     * user name, status, status name, from date, to date, two system dates and two flags, so the
     * adapter needs at least 11 entries per row.
     */
    Object[][] TB;
    /**
     * Boxed row indexes into TB for the rows currently shown, in list order. List position p shows
     * row TB[TBADT.get(p)].
     */
    ArrayList TBADT;
    EditText txtsearch;
    util utl = new util();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requestuseapplication);

        View container = findViewById(R.id.container);
        // Pads the container's top by the system-bar inset and keeps its other padding, so content
        // starts below the status bar. requestApplyInsets then asks for a dispatch so the padding
        // is in place on the first layout.
        ViewCompat.setOnApplyWindowInsetsListener(container, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(v.getPaddingLeft(), systemBars.top, v.getPaddingRight(), v.getPaddingBottom());
            return insets;
        });
        ViewCompat.requestApplyInsets(container);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        intent = getIntent();
        listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Maps the tapped position through TBADT to the TB row, so filtering doesn't shift
                // the data. With TBADT = [3, 7], tapping position 1 opens row 7.
                int itm = Integer.parseInt(TBADT.get(position).toString());
                final String imei = TB[itm][0].toString();
                final String userid = TB[itm][1].toString();
                final String username = TB[itm][2].toString();
                final String status = TB[itm][3].toString();
                final String statusname = TB[itm][4].toString();
                final String fromdate = TB[itm][5].toString();
                final String todate = TB[itm][6].toString();
                final String systemdate1 = TB[itm][7].toString();
                final String systemdate2 = TB[itm][8].toString();
                final String s1 = TB[itm][9].toString();

                LayoutInflater factory = LayoutInflater.from(requestuseapplication2.this);
                final View DialogView = factory.inflate(R.layout.activity_requestuseapplication_dialog, null);
                final AlertDialog Dialog = new AlertDialog.Builder(requestuseapplication2.this).create();
                Dialog.setView(DialogView);
                Dialog.setTitle("สิทธิ์ผู้ใช้บริการ");

                final TextView txtuserid = DialogView.findViewById(R.id.txtuserid);
                txtuserid.setText(userid);
                final TextView txtusername = DialogView.findViewById(R.id.txtusername);
                txtusername.setText(username);
                final TextView txtstatus = DialogView.findViewById(R.id.txtstatus);
                txtstatus.setText(statusname);

                final TextView txtpermemberdate = DialogView.findViewById(R.id.txtpermemberdate);
                txtpermemberdate.setText("สิทธิ์ : " + fromdate + " - " + todate);

                // When the row's flag s1 is "A", the box starts ticked and locked. Otherwise the
                // operator must tick it before saving.
                final CheckBox chk1 = DialogView.findViewById(R.id.chk1);
                chk1.setText("ถึง " + systemdate1);
                chk1.setEnabled(!s1.equals("A"));
                chk1.setChecked(s1.equals("A"));


                View btnsave = DialogView.findViewById(R.id.btnsave);
                btnsave.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // s4 is never changed here, so the check below reduces to requiring chk1
                        // ticked. The pair travels as the last two task parameters.
                        String s3 = "0";
                        String s4 = "0";
                        if (chk1.isChecked()) {
                            s3 = "1";
                        }

                        if (s3.equals("0") && s4.equals("0")) {
                            utl.alertDialog(requestuseapplication2.this, "สิทธิ์ผู้ใช้บริการ", "\nกรุณาระบุเปิดสิทธิ์การใช้งาน !", true);
                            return;
                        }

                        // Parameter order matters to SetActiveAutherisePhone. Indexes 0, 1, 2, 4
                        // and 5 go to the service call, while index 3 is only the label used as
                        // the result dialog title.
                        String[] myTaskParams = {userid, imei, "A", "เปิดสิทธิ์", s3, s4};
                        new SetActiveAutherisePhone().execute(myTaskParams);
                        Dialog.dismiss();
                    }
                });

                View btnx = DialogView.findViewById(R.id.btnx);
                btnx.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Expire sends status code "X" with both flags "0" and needs no tick.
                        // Delete below does the same with "D".
                        String[] myTaskParams = {userid, imei, "X", "หมดอายุ", "0", "0"};
                        new SetActiveAutherisePhone().execute(myTaskParams);
                        Dialog.dismiss();
                    }
                });

                View btndel = DialogView.findViewById(R.id.btndel);
                btndel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String[] myTaskParams = {userid, imei, "D", "ลบข้อมูล", "0", "0"};
                        new SetActiveAutherisePhone().execute(myTaskParams);
                        Dialog.dismiss();
                    }
                });

                View btnexit = DialogView.findViewById(R.id.btnexit);
                btnexit.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Dialog.dismiss();
                    }
                });


                Dialog.show();
            }
        });


        txtsearch = findViewById(R.id.txtsearch);
        txtsearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Each keystroke rebuilds TBADT from the whole of TB, not from the previous
                    // filter, so deleting characters widens the list again.
                    TBADT = new ArrayList();
                    if (TB.length == 0) return;
                    String keyword = txtsearch.getText().toString();
                    for (int i = 0; i < TB.length; i++) {
                        try {
                            // Case-insensitive substring match on user id or user name. An empty
                            // keyword matches every row, because contains("") is true. A row whose
                            // cells throw is skipped by the inner catch.
                            if (TB[i][1].toString().toUpperCase().contains(keyword.toUpperCase()) || TB[i][2].toString().toUpperCase().contains(keyword.toUpperCase())) {
                                TBADT.add(i);
                            }
                        } catch (Exception ex) {
                        }
                    }
                    // A fresh adapter is built because it stores only the count. Its getView reads
                    // TBADT when it draws.
                    if (TBADT.size() != 0) {
                        adapter = new RequestAutherisePhoneAdapter(requestuseapplication2.this, TBADT.size());
                        listView.setAdapter(adapter);
                    } else {
                        listView.setAdapter(null);
                    }
                } catch (Exception e) {

                }
            }
        });
        // The first load starts after the listeners are set. Until it finishes, TB is still null.
        new GetRequestAutherisePhone().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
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

    public class GetRequestAutherisePhone extends AsyncTask<String, Object, Object> {
        private final ProgressDialog dialog = new ProgressDialog(requestuseapplication2.this);
        private ctrretc ws;

        protected void onPreExecute() {
            this.dialog.setMessage(getString(R.string.msg_pleasewait));
            this.dialog.setTitle(getString(R.string.msg_processtitle));
            this.dialog.show();
            // Not cancelable, so the wait dialog stays up until onPostExecute dismisses it.
            this.dialog.setCancelable(false);
        }

        protected void onCancelled(Object o) {
            super.onCancelled();
        }

        protected void onPostExecute(Object result) {
            util utl = new util();
            // Runs on the UI thread after doInBackground has replaced TB and TBADT. TBADT is still
            // null when the first load threw before creating it; that shows the not-found toast.
            if (TBADT != null && TBADT.size() != 0) {
                adapter = new RequestAutherisePhoneAdapter(requestuseapplication2.this, TBADT.size());
                listView.setAdapter(adapter);
                // Shows the visible row count, formatted by util.FormatNumber with 0 decimals,
                // before the item word.
                Toast toast = Toast.makeText(requestuseapplication2.this, utl.FormatNumber(TBADT.size(), 0) + " รายการ", Toast.LENGTH_SHORT);
                toast.setMargin(50, 50);
                toast.show();
            } else {
                listView.setAdapter(null);
                Toast toast = Toast.makeText(requestuseapplication2.this, "ไม่พบรายการ", Toast.LENGTH_SHORT);
                toast.setMargin(50, 50);
                toast.show();
            }
            super.onPostExecute(result);
            // The wait dialog closes only after the adapter and toast are set.
            if (dialog.isShowing()) dialog.dismiss();
            super.onPostExecute(result);
        }

        protected Object doInBackground(String... strings) {
            try {
                ws = new ctrretc();
                // Runs off the UI thread and assigns the activity's TB field directly;
                // onPostExecute reads it afterwards on the UI thread. If this call throws, neither
                // TB nor TBADT is reassigned.
                TB = ws.GetRequestAutherisePhoneJSON();
                // Reset before the null and empty checks. With no rows it stays an empty list, and
                // onPostExecute shows the not-found toast.
                TBADT = new ArrayList();
                if (TB == null) return null;
                if (TB.length == 0) return null;
                // Starts unfiltered: 5 rows give TBADT = [0, 1, 2, 3, 4].
                for (int i = 0; i < TB.length; i++) {
                    TBADT.add(i);
                }
            } catch (Exception e) {
            }
            return null;
        }
    }

    /**
     * Draws rows by reading the activity's TB and TBADT directly. It holds only the count it was
     * built with, so a new instance is made whenever TBADT changes.
     */
    public class RequestAutherisePhoneAdapter extends BaseAdapter implements View.OnClickListener {
        public Context context;
        public LayoutInflater minflater;
        int Count = 0;
        int itm = 0;
        util utl;

        public RequestAutherisePhoneAdapter(Context c, int count) {
            this.context = c;
            this.Count = count;
            minflater = LayoutInflater.from(c);
            utl = new util();
        }

        public int getCount() {
            return this.Count;
        }

        public Object getItem(int position) {
            // Returns the list position itself, not the TB row. Callers that need the row map it
            // through TBADT.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates the item layout only for a new view and caches its text views in a
            // ViewHolder tag. Recycled views reuse that holder and only get new text.
            if (convertView == null) {
                convertView = minflater.inflate(R.layout.activity_requestuseapplication_item, null);
                holder = new ViewHolder();
                holder.txtuserid = convertView.findViewById(R.id.txtuserid);
                holder.txtusername = convertView.findViewById(R.id.txtusername);
                holder.txtstatusname = convertView.findViewById(R.id.txtstatusname);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Uses the same position-to-row mapping as the item click. All 11 columns are copied
            // into the holder, though only three are shown.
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

            holder.txtuserid.setText(holder.userid);
            holder.txtusername.setText(holder.username);
            holder.txtstatusname.setText(holder.statusname);

            return convertView;
        }

        public void onClick(View view) {
        }

        /**
         * Cached text views plus a copy of the bound row's values, refreshed on every getView.
         */
        public class ViewHolder {
            public TextView txtuserid;
            public TextView txtusername;
            public TextView txtstatusname;
            public String userid;
            public String imei;
            public String username;
            public String status;
            public String statusname;
            public String fromdate;
            public String todate;
            public String systemdate1;
            public String systemdate2;
            public String s1;
            public String s2;
        }

        private class OnItemClickListener implements View.OnClickListener {
            private int mPosition;

            OnItemClickListener(int position) {
                mPosition = position;
            }

            @Override
            public void onClick(View arg0) {
                RequestAutherisePhoneAdapter.ViewHolder tag = (RequestAutherisePhoneAdapter.ViewHolder) arg0.getTag();
            }
        }
    }

    /**
     * Sends one status change for a user and device pair and reports the outcome. strings holds
     * user id, imei, status code, label and the two flags, in that order.
     */
    public class SetActiveAutherisePhone extends AsyncTask<String, String, String> {
        private final ProgressDialog dialog = new ProgressDialog(requestuseapplication2.this);
        String status;
        String statusname;
        private ctrretc ws;

        protected void onPreExecute() {
            this.dialog.setMessage(getString(R.string.msg_pleasewait));
            this.dialog.setTitle(getString(R.string.msg_processtitle));
            this.dialog.show();
            this.dialog.setCancelable(false);
            this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        protected void onCancelled(String result) {
            super.onCancelled();
        }

        protected void onPostExecute(String result) {
            // status is "Y" or "N" as set by doInBackground, or null when the call threw; only
            // "Y" is a success.
            if (!"Y".equals(status)) {
                utl.alertDialog(requestuseapplication2.this, "ขอ" + statusname, "\nบันทึกไม่สำเร็จ !", true);
            } else {
                AlertDialog.Builder msgbox = new AlertDialog.Builder(requestuseapplication2.this);
                msgbox.setTitle(statusname)
                        .setMessage("\nบันทึกสำเร็จ !")
                        .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Reloads only after the operator confirms, refetching every row.
                                // The new list shows all rows, whatever text is in the search box.
                                new GetRequestAutherisePhone().execute();
                            }
                        }).show();
            }
            super.onPostExecute(result);
            if (dialog.isShowing()) dialog.dismiss();
            super.onPostExecute(result);
        }

        protected String doInBackground(String... strings) {
            try {
                // statusname is set first, so the result dialog has a title even when the call
                // below throws.
                statusname = strings[3];
                ws = new ctrretc();
                // This local TB shadows the activity's field, so the response never touches the
                // list data.
                Object[][] TB = ws.SetActiveAutherisePhoneJSON(strings[0], strings[1], strings[2], strings[4], strings[5]);
                if (TB == null) {
                    status = "N";
                    return null;
                }
                if (TB.length == 0) {
                    status = "N";
                } else {
                    // Only a first cell equal to "Y" counts as success; any other value becomes
                    // "N".
                    status = ((TB[0][0].toString().equals("Y") ? "Y" : "N"));
                }
                return null;
            } catch (Exception e) {
            }
            return null;
        }
    }
}
