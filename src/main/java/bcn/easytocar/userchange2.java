/*
 * Shows a searchable list of rows fetched by a background task and lets the user pair a tapped row
 * with another row chosen in a dialog, sending both ids to a second background task.
 * GetChangeAutherisePhone fills the shared fields TB (rows), TBADT (indices of visible rows) and
 * items (spinner labels), and the list adapter, search box and dialog all read them. The search
 * box rebuilds TBADT and swaps in a new adapter. A successful save in SetChangeAutherisePhone
 * starts GetChangeAutherisePhone again, so the list is reloaded.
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
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import bcn.controls.ctrretc;
import bcn.util.util;

import java.util.ArrayList;

public class userchange2 extends AppCompatActivity {
    /**
     * Used for the alerts in the save handler and in SetChangeAutherisePhone.onPostExecute, which
     * has no utl of its own.
     */
    util utl = new util();

    Spinner ddluserid;

    /**
     * Set in onCreate from the "LOGIN" extra; the cast fails unless that extra is a USERINFO.
     */
    private USERINFO LOGIN;

    Intent intent;
    ListView listView;
    EditText txtsearch;

    /**
     * Rows from the load task; getView reads columns 0 to 10 of each row, with column 1 shown as
     * the id and column 2 as the name. It stays null until the first load succeeds.
     */
    Object[][] TB;
    /**
     * Integer indices into TB in display order: list position p shows row TB[TBADT.get(p)]. The
     * load task rebuilds it to hold every row, and the search box rebuilds it to hold the matching
     * rows.
     */
    ArrayList TBADT;

    /**
     * Replaced by a new adapter after each load and each search, because its count is fixed when
     * it is built.
     */
    ChangeAutherisePhoneAdapter adapter;

    /**
     * Spinner index in the dialog: 0 is the placeholder label, and k > 0 means row TB[k-1].
     */
    int position_x;
    /**
     * Spinner labels, one more than TB has rows: items[0] is a placeholder and items[i+1] is "id :
     * name" of TB[i]. It is null when the load returned no rows.
     */
    String[] items ;
    String userid_x;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userchange);
        final View container = findViewById(R.id.container);
        // Top padding is set to the system bar height and the other sides keep their padding; the
        // insets are returned as they are, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(container, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // เว้นระยะด้านบนเท่ากับความสูงของ system bar
            v.setPadding(v.getPaddingLeft(), systemBars.top, v.getPaddingRight(), v.getPaddingBottom());

            return insets;
        });

        // Asks for insets to be dispatched again, so the listener runs even if they were delivered
        // before it was set.
        ViewCompat.requestApplyInsets(container);
        // เปิด ActionBar และใช้ Icon Auto Back
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // รับข้อมูลจาก Login
        intent = getIntent();
        // getExtras() returns null when the intent has no extras, and this line then throws, so
        // the starting intent must carry "LOGIN".
        LOGIN = (USERINFO)intent.getExtras().getSerializable("LOGIN");

        listView = findViewById(R.id.listView);

        listView.setOnItemClickListener((adapterView, view, position1, id) -> {
            // Turns the tapped list position into a TB row: if a search left TBADT = [3, 7],
            // tapping position 1 opens row 7.
            int position = Integer.parseInt(TBADT.get(position1).toString());

            final String userid = TB[position][1].toString();
            final String username = TB[position][2].toString();

            // ค่าเริ่มต้น
            position_x = 0;
            // Reset for each dialog so a choice from an earlier dialog does not carry over.
            userid_x = "";

            // ประกาศ View
            LayoutInflater layoutInflate = LayoutInflater.from(userchange2.this);
            View DialogView = layoutInflate.inflate(R.layout.activity_userchange_dialog, null);

            // Builder
            final AlertDialog Dialog = new AlertDialog.Builder( userchange2.this).create();

            // เพิ่ม form View ไปยัง Dailog Builder
            Dialog.setView(DialogView);

            // เพิ่มหัวข้อ
            Dialog.setTitle("การเปลี่ยนเครื่อง");

            // แสดงรหัสพนักงาน
            TextView txtuserid = DialogView.findViewById(R.id.txtuserid);
            txtuserid.setText(userid);

            // แสดงชื่อพนักงาน
            TextView txtusername = DialogView.findViewById(R.id.txtusername);
            txtusername.setText(username);

            // ใส่ข้อมูลของ DopDownList
            ArrayAdapter<String> adapter =new ArrayAdapter<String>(userchange2.this, android.R.layout.simple_spinner_dropdown_item, items);

            // กำหนดสไตล์ของ ddl
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // ใส่ DataSource ให้กับ DropDownList
            Spinner ddluserid = DialogView.findViewById(R.id.ddluserid);

            // กำหนด Adapter ให้กับ DDL
            ddluserid.setAdapter(adapter);

            // เลือกค่าเริ่มต้น
            ddluserid.setSelection(position_x);

            // ddl onselect
            ddluserid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // Only stored here; the save button checks it and maps it to TB[position-1].
                    position_x = position;
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });

            // บันทึก
            DialogView.findViewById(R.id.btnsave).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    //ยืนยันความถูกต้อง
                    if (position_x  == 0)
                    {
                        // The placeholder is still selected; an alert is shown and the dialog
                        // stays open.
                        utl.alertDialog(userchange2.this, "สิทธิ์ผู้ใช้บริการ", "\nกรุณาเลือกเครื่อง !", true);
                        return;
                    }

                    // ตรวจสอบว่าเป็น user เดียวกัน หรือไม่
                    if (userid.equals(TB[position_x-1][1].toString()))
                    {
                        // The chosen row has the same id as the tapped row: after tapping row 7,
                        // spinner index 8 is TB[7] itself and is rejected.
                        utl.alertDialog(userchange2.this, "สิทธิ์ผู้ใช้บริการ", "\nเลือกเครื่องไม่ถูกต้อง !", true);
                        return;
                    }

                    // Order matters: params[0] is the tapped row's id and params[1] the chosen
                    // row's id, passed on in that order to SetChangeAutherisePhoneJSON.
                    String [] myTaskParams = {userid, TB[position_x-1][1].toString()};
                    // The dialog closes right away; the task's onPostExecute reports success or
                    // failure.
                    new SetChangeAutherisePhone().execute(myTaskParams);

                    // ปิดการทำงาน
                    Dialog.dismiss();
                }
            });

            // ยกเลิก
            DialogView.findViewById(R.id.btnexit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes without saving; position_x is reset when the next dialog opens.
                    Dialog.dismiss();
                }
            });

            // แสดงผล alert dialog
            Dialog.show();
        });

        // search
        txtsearch = findViewById(R.id.txtsearch);
        // Filters again on every change to the text.
        txtsearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try
                {
                    // A fresh list each time; before the first load TB is null, so TB.length
                    // throws, the outer catch swallows it and the list is left as it was.
                    TBADT = new ArrayList();
                    if ( TB.length != 0 )
                    {
                        // Case-insensitive substring match on column 1 or 2: "ab" matches "xAByz",
                        // and empty text matches every row.
                        String txt = txtsearch.getText().toString();
                        for (int i=0;i<TB.length;i++)
                        {
                            // A row whose column 1 or 2 is null or missing throws here and is left
                            // out of the results; the rest still get checked.
                            try
                            {
                                // ค้นหา รหัสพนักงาน, ชื่อพนักงาน
                                if ((TB[i][1].toString().toUpperCase().contains(txt.toUpperCase()))
                                        || (TB[i][2].toString().toUpperCase().contains(txt.toUpperCase())))
                                    TBADT.add(i);
                            }
                            catch (Exception ex) {}
                        }

                        if (TBADT.size() != 0)
                        {
                            adapter = new ChangeAutherisePhoneAdapter(userchange2.this, TBADT.size());
                            listView.setAdapter(adapter);
                        }
                        else
                        {
                            // No match clears the list instead of keeping the old rows.
                            listView.setAdapter(null);
                        }
                    }
                }
                catch (Exception ex) {}
            }
        });

        // ดึงข้อมูล
        new GetChangeAutherisePhone().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // ปุ่ม Back ที่ Action Bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow finishes with the slide animation; super is still called and its result is
        // returned.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // ปุ่มย้อนกลับ
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Runs after super finishes the activity so the exit uses the same slide as the up arrow.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    private void gotohome()
    {
        Intent resultIntent = new Intent();
        setResult(RESULT_OK, resultIntent);
        close();
    }

    private void close()
    {
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    //  Class ดึงข้อมูล
    public class GetChangeAutherisePhone extends AsyncTask<String, Object, Object>
    {
        private final ProgressDialog dialog = new ProgressDialog(userchange2.this);

        private ctrretc ws;

        @Override
        protected void onPreExecute()
        {
            // Shown before the background work starts and made non-cancelable, so it stays until
            // onPostExecute dismisses it.
            this.dialog.setMessage(getString(R.string.msg_pleasewait));
            this.dialog.setTitle(getString(R.string.msg_processtitle));
            this.dialog.show();
            this.dialog.setCancelable(false);
        }

        @Override
        protected void onCancelled(Object result)
        {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result)
        {
            util utl = new util();

            // Shows the full list and a row count, or clears the list and shows a "nothing found"
            // message, also when the first load threw before TBADT was created.
            if (TBADT != null && TBADT.size() != 0)
            {
                // Shows all loaded rows and toasts their count.
                adapter = new ChangeAutherisePhoneAdapter(userchange2.this, TBADT.size());
                listView.setAdapter(adapter);

                Toast toast = Toast.makeText(userchange2.this, utl.FormatNumber(TBADT.size(), 0) + " รายการ", Toast.LENGTH_SHORT);
                toast.setMargin(50,50);
                toast.show();
            }
            else
            {
                listView.setAdapter(null);

                Toast toast = Toast.makeText(userchange2.this, "ไม่พบรายการ", Toast.LENGTH_SHORT);
                toast.setMargin(50,50);
                toast.show();
            }

            // Dismissed only if still showing, after the list has been updated.
            if (this.dialog.isShowing())
            {
                this.dialog.dismiss();
            }
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(String... params)
        {
            try
            {
                // ดึงข้อมูล
                ws = new ctrretc();
                // If this call throws, TB, TBADT and items keep their earlier values: a failed
                // reload shows the previous rows again, and a failed first load leaves TBADT null.
                TB = ws.GetChangeAutherisePhoneJSON();

                // สร้าง object เก็บ Index
                TBADT = new ArrayList();

                // Cleared so that a null or empty result leaves no stale spinner labels.
                items = null;

                if (TB != null)
                if ( TB.length != 0 )
                {
                    // ข้อมูล Login
                    items = new String[TB.length+1];
                    // For two rows, items becomes {placeholder, "id0 : name0", "id1 : name1"} and
                    // TBADT becomes [0, 1].
                    items[0] = "*** เลือก ***" ;
                    for (int i=0;i<TB.length;i++)
                    {
                        TBADT.add(i);
                        items[i+1] = TB[i][1].toString() + " : " + TB[i][2].toString();
                    }
                }
            }
            catch (Exception ex){}

            // Results travel through the shared fields; onPostExecute does not use the return
            // value.
            return null;
        }
    }

    // ListView
    public class ChangeAutherisePhoneAdapter extends BaseAdapter implements View.OnClickListener
    {
        /**
         * Fixed at construction and must match TBADT.size() at that moment, since getView indexes
         * TBADT by position.
         */
        int Count;
        public Context context;
        public LayoutInflater minflater;
        /**
         * Scratch value holding the TB row index for the getView call in progress.
         */
        int itm;
        util utl;

        public ChangeAutherisePhoneAdapter(Context c, int count)
        {
            context = c;
            Count = count;
            minflater = LayoutInflater.from(c);
            utl = new util();
        }

        /**
         * Caches one row's three text views so a recycled view can skip findViewById, plus the
         * string values of its cells.
         */
        public class ViewHolder
        {
            public String imei;
            public String userid;
            public String username;
            public String status;
            public String statusname;
            public String fromdate;
            public String todate;
            public String systemdate1;
            public String systemdate2;
            public String s1;
            public String s2;

            public TextView txtuserid;
            public TextView txtusername;

            public TextView txtstatusname;
        }

        @Override
        public int getCount()
        {
            return Count;
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the list position itself, not the TB row.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public void onClick(View v)
        {
        }

        private class OnItemClickListener  implements View.OnClickListener
        {
            private int mPosition;

            OnItemClickListener(int position)
            {
                mPosition = position;
            }

            @Override
            public void onClick(View arg0)
            {
                ViewHolder tag = (ViewHolder) arg0.getTag();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ChangeAutherisePhoneAdapter.ViewHolder holder;
            // A new row view is inflated only when there is none to recycle; otherwise the holder
            // stored in its tag is reused.
            if (convertView == null)
            {
                convertView = minflater.inflate(R.layout.activity_requestuseapplication_item, null);

                holder = new ChangeAutherisePhoneAdapter.ViewHolder();

                holder.txtuserid = convertView.findViewById(R.id.txtuserid);
                holder.txtusername = convertView.findViewById(R.id.txtusername);
                holder.txtstatusname = convertView.findViewById(R.id.txtstatusname);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ChangeAutherisePhoneAdapter.ViewHolder) convertView.getTag();
            }

            // Same position-to-row mapping as the list click handler.
            itm = Integer.parseInt(TBADT.get(position).toString());

            // The row must have at least 11 non-null cells; fewer, or a null cell, makes getView
            // throw.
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
            holder.s2= TB[itm][10].toString();

            // Only id, name and column 4 are shown; the other cells are just kept in the holder.
            holder.txtuserid.setText(holder.userid);
            holder.txtusername.setText(holder.username);
            holder.txtstatusname.setText(holder.statusname);

            return convertView;
        }
    }

    public class SetChangeAutherisePhone extends AsyncTask<String, String, String>
    {
        private final ProgressDialog dialog = new ProgressDialog(userchange2.this);
        private ctrretc ws;
        ArrayAdapter<String> adapter;
        /**
         * "Y" on success and "N" on a failure reply; written in doInBackground and read in
         * onPostExecute.
         */
        String status;

        @Override
        protected void onPreExecute()
        {
            this.dialog.setMessage(getString(R.string.msg_pleasewait));
            this.dialog.setTitle(getString(R.string.msg_processtitle));
            this.dialog.show();
            this.dialog.setCancelable(false);
            this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        @Override
        protected void onCancelled(String result)
        {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result)
        {
            // สถานะไม่สำเร็จ (status stays null when the call threw)
            if (status == null || status.equals("N"))
            {
                utl.alertDialog(userchange2.this, "เปลี่ยนเครื่อง", "\nบันทึกไม่สำเร็จ !", true);
            }
            else
            {
                // The success box cannot be dismissed by back or outside taps; its OK button
                // reloads the list so it shows the saved change.
                AlertDialog.Builder msgbox = new AlertDialog.Builder(userchange2.this);
                msgbox.setTitle("เปลี่ยนเครื่อง").setMessage("\nบันทึกสำเร็จ !").setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // ดึงข้อมูล
                                new GetChangeAutherisePhone().execute();
                            }
                        }).show();
            }

            // Dismissed after the result message is set up.
            if (this.dialog.isShowing())
            {
                this.dialog.dismiss();
            }
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                // A local variable, so the reply does not overwrite the activity's TB rows.
                Object[][] TB;
                ws = new ctrretc();
                // params[0] is the tapped row's id and params[1] the chosen row's id, as set in
                // the save handler.
                TB = ws.SetChangeAutherisePhoneJSON(params[0], params[1]);

                if (TB == null)
                {
                    status = "N";
                }
                else
                if (TB.length == 0)
                {
                    status = "N";
                }
                else
                {
                    // Success needs exactly "Y" in the first cell of the first row: [["Y"]] gives
                    // "Y", while [["y"]], [["N"]], an empty array or null give "N".
                    if (TB[0][0].toString().equals("Y"))
                    {
                        status = "Y";
                    }
                    else
                    {
                        status = "N";
                    }
                }
            }
            catch (Exception ex)
            {
            }

            // The outcome is passed through status; the returned value is not used.
            return null;
        }
    }
}
