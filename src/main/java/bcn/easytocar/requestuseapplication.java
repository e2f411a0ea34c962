/*
 * Shows a list of phone authorisation requests and lets the user grant, expire or delete one. The
 * rows come from ctrretc.GetRequestAutherisePhone on a background task and are stored in TB. TBADT
 * holds the TB row indices that are currently shown. Typing in the search box rebuilds TBADT and
 * replaces the adapter, and tapping a row opens a dialog whose buttons start
 * SetActiveAutherisePhone. After a successful save, that task reloads the whole list.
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

import bcn.controls.ctrretc;
import bcn.util.util;

import java.util.ArrayList;

public class requestuseapplication extends AppCompatActivity {
    RequestAutherisePhoneAdapter adapter;
    ListView listView;
    Intent intent;
    EditText txtsearch;
    /**
     * Rows returned by the web service, each read by column index: 0 imei, 1 userid, 2 username, 3
     * status, 4 statusname, 5 fromdate, 6 todate, 7 systemdate1, 8 systemdate2, 9 s1, 10 s2. It
     * stays null until the first load finishes.
     */
    Object[][] TB;
    /**
     * Integer indices into TB for the rows now listed, in display order. The adapter's count is
     * its size, and a list position p shows TB[TBADT.get(p)].
     */
    ArrayList TBADT;
    util utl = new util();

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_requestuseapplication);
        intent = getIntent();

        listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position is mapped through TBADT rather than used directly. With a
                // filter active, for example TBADT = [0, 2], position 1 opens TB[2].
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
                final String s2 = TB[itm][10].toString();
                LayoutInflater factory = LayoutInflater.from(requestuseapplication.this);
                final View dialogView = factory.inflate(R.layout.activity_requestuseapplication_dialog, null);
                final AlertDialog alertDialog = new AlertDialog.Builder(requestuseapplication.this).create();
                alertDialog.setView(dialogView);
                alertDialog.setTitle("สิทธิ์ผู้ใช้บริการ");
                TextView txtuserid = dialogView.findViewById(R.id.txtuserid);
                txtuserid.setText(userid);
                TextView txtusername = dialogView.findViewById(R.id.txtusername);
                txtusername.setText(username);
                TextView txtstatus = dialogView.findViewById(R.id.txtstatus);
                txtstatus.setText(statusname);
                TextView txtpermemberdate = dialogView.findViewById(R.id.txtpermemberdate);
                txtpermemberdate.setText("สิทธิ์ : " + fromdate + " - " + todate);
                final CheckBox chk1 = dialogView.findViewById(R.id.chk1);
                chk1.setText("ถึง "+systemdate1);
                // When s1 is "A", the checkbox is greyed out and unchecked. Any other value leaves
                // it enabled and pre-checked.
                chk1.setEnabled(!s1.equals("A"));
                chk1.setChecked(!s1.equals("A"));
                View btnSave = dialogView.findViewById(R.id.btnsave);
                btnSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String periad1 = "0";
                        String periad2 = "0";
                        if(chk1.isChecked()){ periad1 = "1";}

                        // With the checkbox unchecked, both flags stay "0", so an alert is shown
                        // and the dialog stays open for another try.
                        if (periad1.equals("0") && periad2.equals("0")){
                            utl.alertDialog(requestuseapplication.this,"สิทธิ์ผู้ใช้บริการ","\nกรุณาระบุเปิดสิทธิ์การใช้งาน !",true);
                        } else {
                            // Task parameters in order are userid, imei, action code, the label
                            // shown in the result dialog, and two period flags. The label is not
                            // passed to the service.
                            String[] myTaskParams = {userid, imei, "A", "เปิดสิทธิ์", periad1,periad2};
                            new SetActiveAutherisePhone().execute(myTaskParams);
                            alertDialog.dismiss();
                        }
                    }
                });
                View btnX = dialogView.findViewById(R.id.btnx);
                btnX.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Action code "X" is sent with both period flags set to "0", so the
                        // checkbox is ignored.
                        String[] myTaskParams = {userid, imei, "X", "หมดอายุ", "0","0"};
                        new SetActiveAutherisePhone().execute(myTaskParams);
                        alertDialog.dismiss();
                    }
                });
                View btnDelete = dialogView.findViewById(R.id.btndel);
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Action code "D" is sent the same way as "X", with zero flags, and the
                        // dialog closes before the task reports back.
                        String[] myTaskParams = {userid, imei, "D", "ลบข้อมูล", "0","0"};
                        new SetActiveAutherisePhone().execute(myTaskParams);
                        alertDialog.dismiss();
                    }
                });
                View btnexit = dialogView.findViewById(R.id.btnexit);
                btnexit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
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
                    // TBADT is replaced on every keystroke. If TB is still null because loading
                    // has not finished, TB.length throws, the outer catch swallows it, and the
                    // list keeps its previous adapter. If TB is empty, TBADT is left empty but the
                    // adapter is not reset.
                    TBADT = new ArrayList();
                    if (TB.length != 0) {
                        // A row matches when the search text appears, ignoring case, in either
                        // userid or username. For example, "ab" matches the username "Abby". An
                        // empty search matches every row, which restores the full list. A row
                        // whose cells throw is simply skipped.
                        String search = txtsearch.getText().toString(); for (int i=0; i<TB.length; i++){
                            try {
                                if ((TB[i][1].toString().toUpperCase().contains(search.toUpperCase()))||
                                        (TB[i][2].toString().toUpperCase().contains(search.toUpperCase()))){
                                    TBADT.add(i);
                                }
                            } catch (Exception e2){}
                        }
                        // A new adapter is built because its count is fixed at construction.
                        // Setting a null adapter empties the list when nothing matches.
                        if (TBADT.size()!=0){
                            adapter = new RequestAutherisePhoneAdapter(requestuseapplication.this, TBADT.size());
                            listView.setAdapter(adapter);
                        } else {
                            listView.setAdapter(null);
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // The initial load runs once per activity creation. onResume does not reload, so the list
        // refreshes only through the search box or after a successful save.
        new GetRequestAutherisePhone().execute();
    }

    @Override protected void onResume(){
        super.onResume();
    }

    /**
     * Handles the action bar's Up/Home button
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                // The slide animation is applied right after finish so the closing screen slides
                // out to the right.
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Override the onBackPressed
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Loads the phone authorisation requests and fills the list
     */
    public class GetRequestAutherisePhone extends AsyncTask<String, Object,Object> {
        /**
         * A modal wait dialog is shown in onPreExecute and made non-cancelable. It is dismissed
         * only in onPostExecute, which keeps taps away from the list while TB is being replaced.
         */
        private final ProgressDialog dialog = new ProgressDialog(requestuseapplication.this);
        private ctrretc ws;
        @Override protected void onPreExecute() {
            this.dialog.setMessage(getString(R.string.msg_pleasewait));
            this.dialog.setTitle(getString(R.string.msg_processtitle));
            this.dialog.show();
            this.dialog.setCancelable(false);
        }
        @Override protected void onCancelled(Object result) {super.onCancelled();}

        @Override protected void onPostExecute(Object result) {
            util utl = new util();
            // TBADT is null only if doInBackground threw before assigning it. In that case, as
            // with an empty result, the list is cleared and a not-found toast is shown. Otherwise
            // the toast shows the row count formatted by util.FormatNumber.
            if(TBADT != null && TBADT.size()!=0){
                adapter = new RequestAutherisePhoneAdapter(requestuseapplication.this, TBADT.size());
                listView.setAdapter(adapter);

                Toast toast = Toast.makeText(requestuseapplication.this, utl.FormatNumber(TBADT.size(),0) + " รายการ", Toast.LENGTH_SHORT);
                toast.setMargin(50,50);
                toast.show();
            } else {
                listView.setAdapter(null);
                Toast toast = Toast.makeText(requestuseapplication.this, "ไม่พบรายการ", Toast.LENGTH_SHORT);
                toast.setMargin(50,50);
                toast.show();
            }
            super.onPostExecute(result);
            if (this.dialog.isShowing()){ this.dialog.dismiss(); }
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(String... p1) {
            try{
                ws = new ctrretc();
                // TB and TBADT are assigned here on the worker thread and read on the UI thread in
                // onPostExecute. TBADT is reset to every index 0..TB.length-1, so any text still
                // in the search box is not reapplied after a reload. A null or empty TB leaves
                // TBADT empty.
                TB = ws.GetRequestAutherisePhone();
                TBADT = new ArrayList();
                if(TB!=null&&TB.length!=0){
                    for (int i=0; i<TB.length; i++){
                        TBADT.add(i);
                    }
                }
            } catch (Exception e){
            }
            return null;
        }
    }

    /**
     * Adapter Of RequestAutherisePhoneAdapter
     */
    public class RequestAutherisePhoneAdapter extends BaseAdapter implements View.OnClickListener{
        public Context context;
        int itm;
        /**
         * The number of rows reported to the ListView. It is taken from TBADT.size() when the
         * adapter is built and never updated afterwards.
         */
        int Count;
        public LayoutInflater minflater;
        util utl;
        
        /**
         * Rows are read from the outer activity's TB and TBADT, not from the context. A new
         * adapter is needed whenever TBADT changes size.
         */
        public RequestAutherisePhoneAdapter(Context ctx, int count){
            context = ctx;
            Count = count;
            minflater = LayoutInflater.from(ctx);
            utl = new util();
        }

        public int getCount() {return Count;}
        /**
         * Both the item and its id are just the position. Callers map it through TBADT themselves,
         * as the row click handler does.
         */
        public Object getItem(int position) {return position;}
        public long getItemId(int position) {return position;}

        @Override
        public void onClick(View view) {
        }
        
        public class ViewHolder {
            public TextView txtuserid;
            public TextView txtusername;
            public TextView txtstatusname;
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
        }
        private class OnItemClickListener implements View.OnClickListener {
            private int mPosition;
            OnItemClickListener(int position){
                mPosition = position;
            }
            @Override
            public void onClick(View arg0) { 
                ViewHolder tag = (ViewHolder) arg0.getTag();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder = null;
            // The view-holder pattern is used here. A newly inflated row stores its three
            // TextViews in a ViewHolder tag, and a recycled row reuses that tag, so findViewById
            // runs only once per row view.
            if(convertView == null) {
                convertView = minflater.inflate(R.layout.activity_requestuseapplication_item, null);
                mViewHolder = new ViewHolder();
                mViewHolder.txtuserid = convertView.findViewById(R.id.txtuserid);
                mViewHolder.txtusername = convertView.findViewById(R.id.txtusername);
                mViewHolder.txtstatusname = convertView.findViewById(R.id.txtstatusname);

                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }
            // The holder's string fields are overwritten from TB on every bind, so they always
            // describe the row now displayed. Only userid, username and statusname reach the
            // screen.
            itm = Integer.parseInt(TBADT.get(position).toString());
            mViewHolder.imei = TB[itm][0].toString();
            mViewHolder.userid = TB[itm][1].toString();
            mViewHolder.username = TB[itm][2].toString();
            mViewHolder.status = TB[itm][3].toString();
            mViewHolder.statusname = TB[itm][4].toString();
            mViewHolder.fromdate = TB[itm][5].toString();
            mViewHolder.todate = TB[itm][6].toString();
            mViewHolder.systemdate1 = TB[itm][7].toString();
            mViewHolder.systemdate2 = TB[itm][8].toString();
            mViewHolder.s1 = TB[itm][9].toString();
            mViewHolder.s2 = TB[itm][10].toString();

            mViewHolder.txtuserid.setText(mViewHolder.userid);
            mViewHolder.txtusername.setText(mViewHolder.username);
            mViewHolder.txtstatusname.setText(mViewHolder.statusname);
            return convertView;
        }
    }

    /**
     * Sends the chosen authorisation action and reports the result
     */
    public class SetActiveAutherisePhone extends AsyncTask<String, String,String>  {
        private final ProgressDialog dialog = new ProgressDialog(requestuseapplication.this);
        private ctrretc ws;
        /**
         * "Y" only when the service's first cell is "Y". It is set to "N" for a null or empty
         * result and stays null if an exception occurs. onPostExecute treats anything but "Y" as
         * failure.
         */
        String status;
        String statusname;
        @Override protected void onPreExecute() {
            this.dialog.setMessage(requestuseapplication.this.getString(R.string.msg_pleasewait));
            this.dialog.setTitle(requestuseapplication.this.getString(R.string.msg_processtitle));
            this.dialog.show();
            this.dialog.setCancelable(false);
            this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        @Override protected void onCancelled(String result) {super.onCancelled();}

        @Override protected void onPostExecute(String result) {
            // A failed save shows an alert and leaves the list as it is. A successful one shows a
            // non-cancelable message whose OK button reloads the list, so the changed row's new
            // status appears only after OK is pressed.
            if(!"Y".equals(status)){
                utl.alertDialog(requestuseapplication.this,"ขอ" + statusname,"\nบันทึกไม่สำเร็จ !",true);
            } else {
                AlertDialog.Builder msgbox = new AlertDialog.Builder(requestuseapplication.this);
                msgbox.setTitle(statusname)
                        .setMessage("\nบันทึกสำเร็จ !")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                new GetRequestAutherisePhone().execute();
                            }}).show();
            }

            super.onPostExecute(result);
            if (this.dialog.isShowing()){ this.dialog.dismiss(); }
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(String... param) {
            try{
                // statusname is set before the service call, so the failure alert still has a
                // title even if the call throws.
                String success = "Y";
                statusname = param[3];
                ws = new ctrretc();
                // This local TB shadows the activity's TB field, so the service reply never
                // replaces the listed rows. Only param[3], the label, is left out of the call.
                Object[][] TB = ws.SetActiveAutherisePhone(param[0], param[1], param[2], param[4],param[5]);
                if (TB==null){
                    status = "N";
                } else if (TB.length==0){
                    status = "N";
                } else {
                    // Only the first cell of the first row is checked. For example, a reply of
                    // [["Y"]] gives "Y", while [["N"]] or [["1"]] gives "N".
                    status = (!TB[0][0].toString().equals("Y")? "N" : success);
                }
            } catch (Exception e){
            }
            return null;
        }
    }

}
