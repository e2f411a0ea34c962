/*
 * Shows a searchable list of car registration rows from a two-dimensional table passed in the
 * launching Intent, and opens a detail screen for a tapped row. onCreate reads the table and user
 * info, wires the list click and search listeners, then starts GetSearchEngineList, which fills
 * TBADT with every row index off the UI thread and binds the list. TBADT is the shared map from
 * list position to table row. The search watcher rebuilds it with only the matching rows, and both
 * the adapter and the click handler read rows through it. Columns 2 to 10 of each row are used.
 */
package bcn.easytocar;

import android.content.Context;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import bcn.controls.ctrretc;
import bcn.util.util;

import java.util.ArrayList;

public class carregistration extends AppCompatActivity {
    private USERINFO LOGIN;
    EditText txtsearch;
    ListView listView;
    SearchEngineListAdapter adapter;
    Intent intent;
    util utl = new util();
    String Regno;
    /**
     * Row table from the TBDATA extra; each row needs at least 11 columns because indices up to 10
     * are read.
     */
    Object[][] TB ;
    /**
     * Row indices of TB now listed, in list order, so list position n shows row TBADT.get(n); it
     * holds Integer values in a raw list.
     */
    ArrayList TBADT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_carregistration);
        TB =null;
        TBADT = null;
        intent =  getIntent();
        // getExtras() must be non-null, so the launching Intent has to carry extras or this line
        // throws NullPointerException.
        LOGIN = (USERINFO) intent.getExtras().getSerializable("LOGIN");
        Regno = intent.getStringExtra("Regno");
        // TB stays null if the extra is missing; doInBackground checks for that before indexing.
        TB = (Object[][]) intent.getSerializableExtra("TBDATA");
        listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // Turns the list position into a table row through TBADT; with TBADT [0,
                        // 3], tapping position 1 reads row 3. Each cell must be non-null for
                        // toString to succeed.
                        int itm = Integer.parseInt(TBADT.get(position).toString());
                        String company = TB[itm][2].toString();
                        String code = TB[itm][3].toString();
                        String brand = TB[itm][4].toString();
                        String model = TB[itm][5].toString();
                        String color = TB[itm][6].toString();
                        String branch = TB[itm][7].toString();
                        String province = TB[itm][8].toString();
                        String register = TB[itm][9].toString();
                        String registerno = TB[itm][10].toString();

                        // Columns 2 to 10 go as separate String extras keyed by name, then the new
                        // screen slides in from the right.
                        Intent page = new Intent(getApplicationContext(), carinformation.class);
                        page.putExtra("company", company);
                        page.putExtra("code", code);
                        page.putExtra("brand", brand);
                        page.putExtra("model", model);
                        page.putExtra("color", color);
                        page.putExtra("branch", branch);
                        page.putExtra("province", province);
                        page.putExtra("register", register);
                        page.putExtra("registerno", registerno);
                        startActivity(page);
                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    }
                });

        txtsearch = findViewById(R.id.txtsearch);
        txtsearch.addTextChangedListener(new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {

            // Runs on every edit and rebuilds TBADT from scratch, so the list always reflects the
            // whole current text rather than just the change; any exception is swallowed and
            // leaves the view as it was.
            try {
                TBADT=new ArrayList();
                if (TB.length != 0) {
                    String keyword;
                    // Reads the full text from the field rather than from s; both carry the same
                    // content at this point.
                    keyword = txtsearch.getText().toString();

                    for (int i = 0; i < TB.length; i++) {
                        // Per-row guard: a row whose searched cell is null or missing is skipped,
                        // and the loop goes on with the next row.
                        try {
                            // Case-insensitive substring match on columns 9, 10 and 8; keyword
                            // "ab" matches a cell "xAB1". An empty keyword is contained in every
                            // string, so clearing the field lists all rows again.
                            if (TB[i][9].toString().toUpperCase().contains(keyword.toUpperCase()) ||
                                    TB[i][10].toString().toUpperCase().contains(keyword.toUpperCase()) ||
                                    TB[i][8].toString().toUpperCase().contains(keyword.toUpperCase())
                            ){
                                TBADT.add(i);
                            }
                        } catch (Exception ex) {
                        }
                    }

                    // A fresh adapter is sized to the match count; with no matches the list is
                    // emptied.
                    if (TBADT.size() != 0) {
                        adapter = new SearchEngineListAdapter(carregistration.this, TBADT.size());
                        listView.setAdapter(adapter);
                    } else {
                        listView.setAdapter(null);
                    }
                }
            } catch (Exception ex) {
            }
        }
    });

        // Initial fill; the list stays blank until onPostExecute runs after the background step.
        new GetSearchEngineList().execute();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home :
                // Drops the table reference and finishes with the reverse slide; after the break
                // the super call's result is returned for every item.
                TB = null;
                finish();
                overridePendingTransition( R.anim.slide_from_left , R.anim.slide_to_right);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Same reverse slide as the home button, so both exits animate alike.
        overridePendingTransition( R.anim.slide_from_left , R.anim.slide_to_right);
    }

    /**
     * Builds the unfiltered TBADT on a worker thread, then binds the list and reports the count on
     * the UI thread.
     */
    public class GetSearchEngineList extends AsyncTask<String, Object, Object> {
        private ctrretc ws;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onCancelled(Object result) {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {
            util utl = new util();
            // TBADT is non-null here because doInBackground assigns a new list first, before
            // anything can throw.
            if (TBADT.size() != 0) {
                adapter = new SearchEngineListAdapter(carregistration.this, TBADT.size());
                listView.setAdapter(adapter);
                // Shows the row count formatted by util.FormatNumber followed by a fixed label; an
                // empty table shows a fixed not-found message instead.
                Toast toast = Toast.makeText(carregistration.this, utl.FormatNumber(TBADT.size(), 0) + " รายการ", Toast.LENGTH_SHORT);
                toast.setMargin(50, 50);
                toast.show();
            } else {
                listView.setAdapter(null);
                Toast toast = Toast.makeText(carregistration.this, "ไม่พบรายการ", Toast.LENGTH_SHORT);
                toast.setMargin(50, 50);
                toast.show();
            }
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(String... params) {
            try {
                // Lists every row from 0 to TB.length - 1 in table order; a null or empty TB
                // leaves the list empty.
                TBADT=new ArrayList();
                if (TB != null && TB.length != 0) {
                    for (int i = 0; i < TB.length; i++) {
                        TBADT.add(i);
                    }
                }
            } catch (Exception ex) {
            }
            return null;
        }

    }

    /**
     * Shows Count rows, reading each from TB through TBADT; Count is fixed at construction, so a
     * new adapter is made whenever TBADT changes.
     */
    public class SearchEngineListAdapter extends BaseAdapter implements View.OnClickListener {
        int itm;
        public Context context;
        public LayoutInflater minflater;
        int Count;
        util utl;

        public SearchEngineListAdapter(Context c, int count) {
            context = c;
            this.Count = count;
            minflater = LayoutInflater.from(c);
            utl = new util();
        }

        @Override
        public int getCount() {
            return Count;
        }

        @Override
        public Object getItem(int position) {
            // Returns the list position itself, not the table row or its data; getItemId does the
            // same.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates only when there is no recycled view; the holder stored in the tag lets
            // reused views skip findViewById.
            if (convertView == null) {
                convertView = minflater.inflate(R.layout.activity_carregistration_item, null);
                holder = new ViewHolder();

                holder.txtregisterno = convertView.findViewById(R.id.txtregisterno);
                holder.txtbrand = convertView.findViewById(R.id.txtbrand);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // itm is a shared field overwritten on each call, so it only holds the row of the last
            // bound view.
            itm = Integer.parseInt(TBADT.get(position).toString());
            holder.company = TB[itm][2].toString();
            holder.code = TB[itm][3].toString();
            holder.brand = TB[itm][4].toString();
            holder.model = TB[itm][5].toString();
            holder.color = TB[itm][6].toString();
            holder.branch = TB[itm][7].toString();
            holder.province = TB[itm][8].toString();
            holder.register = TB[itm][9].toString();
            holder.registerno = TB[itm][10].toString();
            // First line joins columns 9, 10 and 8 with spaces: register "AB", registerno "123"
            // and province "X" give "AB 123 X"; the second line shows column 4.
            holder.txtregisterno.setText(holder.register +" "+ holder.registerno + " "+ holder.province);
            holder.txtbrand.setText(holder.brand);
            return convertView;
        }

        @Override
        public void onClick(View v) {
        }

        private class OnItemClickListener implements View.OnClickListener {
            private int mPosition;
            OnItemClickListener(int position) {
                mPosition = position;
            }
            @Override
            public void onClick(View arg0) {
                ViewHolder tag = (ViewHolder) arg0.getTag();

            }
        }

        /**
         * Caches the two text views of one inflated row, plus the column values copied in by the
         * most recent getView call.
         */
        public class ViewHolder {
            public String company;
            public String code;
            public String brand;
            public String model;
            public String color;
            public String branch;
            public String province;
            public String register;
            public String registerno;
            public TextView txtregisterno;
            public TextView txtbrand;
        }
    }
}
