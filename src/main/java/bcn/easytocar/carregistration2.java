/*
 * Shows a searchable list of car registration rows and opens a detail screen for a tapped row,
 * identified by its first column. The table comes from TableDataStore on first creation or from
 * the saved instance state on recreation, and onSaveInstanceState writes it back under the same
 * key. onCreate pads the root container for system bars, wires the click and search listeners,
 * then starts GetSearchEngineList to list every row. TBADT maps list positions to table rows and
 * is rebuilt by the search watcher. The adapter and click handler read rows through it. Columns 0
 * to 4 are used.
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import bcn.controls.TableDataStore;
import bcn.controls.ctrretc;
import bcn.util.util;

import java.util.ArrayList;

public class carregistration2 extends AppCompatActivity {
    private USERINFO LOGIN;
    EditText txtsearch;
    ListView listView;
    SearchEngineListAdapter adapter;
    Intent intent;
    util utl = new util();
    Object[][] TB ;
    ArrayList TBADT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carregistration);

        // ====== Outer Container ให้คุม padding ======
        View container = findViewById(R.id.container);
        // On each insets pass the top and bottom padding are replaced by the system bar sizes
        // while left and right keep their layout values; returning the insets unchanged lets them
        // reach child views too.
        ViewCompat.setOnApplyWindowInsetsListener(container, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(
                    v.getPaddingLeft(),
                    systemBars.top,     // -- ใส่ SPACE เท่ากับ SPACE ของ STATUSBAR
                    v.getPaddingRight(),
                    systemBars.bottom   // -- ใส่ SPACE เท่ากับ SPACE ของ BOTTOM NAVIGATION
            );
            return insets;
        });
        ViewCompat.requestApplyInsets(container); // --Re-apply insets

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the guard avoids a
        // crash there.
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true); // -- Enable ปุ่ม Home
            actionBar.setDisplayHomeAsUpEnabled(true);    // -- แสดง Home Button
        }
        TB =null;
        TBADT = null;
        intent =  getIntent();
        // getExtras() must be non-null, so the launching Intent has to carry extras or this line
        // throws NullPointerException.
        LOGIN = (USERINFO) intent.getExtras().getSerializable("LOGIN");
        // The table is read once and the store is cleared right after, so this activity works only
        // from its own TB field, which a recreated activity takes back from its saved state.
        TB = savedInstanceState == null ? TableDataStore.getData() : (Object[][]) savedInstanceState.getSerializable("TB");
        TableDataStore.clear();
        listView = findViewById(R.id.listView);
        listView.setOnItemClickListener((parent, view,position, id) -> {
            // Only column 0 is passed, as "seq"; with TBADT [2, 5], tapping position 0 sends row
            // 2's value.
            int itm = Integer.parseInt(TBADT.get(position).toString());
            String seq = TB[itm][0].toString();
            Intent page = new Intent(getApplicationContext(), carinformation2.class);
            page.putExtra("seq", seq);
            startActivity(page);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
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

            // Rebuilds TBADT on every edit from the full field text; any exception is swallowed
            // and leaves the view as it was.
            try {
                TBADT=new ArrayList();
                if (TB.length != 0) {
                    String keyword = txtsearch.getText().toString();
                    for (int i = 0; i < TB.length; i++) {
                        try {
                            // ตั้งแต่ index ที่ 1 ขึ้นไป
                            if (TB[i][1].toString().toUpperCase().contains(keyword.toUpperCase()) ||
                                    TB[i][2].toString().toUpperCase().contains(keyword.toUpperCase()) ||
                                    TB[i][3].toString().toUpperCase().contains(keyword.toUpperCase()) ||
                                    TB[i][4].toString().toUpperCase().contains(keyword.toUpperCase())

                            ){
                                TBADT.add(i);
                            }
                        } catch (Exception ex) {
                        }
                    }

                    // A fresh adapter is sized to the match count; with no matches the list is
                    // emptied.
                    if (TBADT.size() != 0) {
                        adapter = new SearchEngineListAdapter(carregistration2.this, TBADT.size());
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
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves TB so a recreated activity restores it here instead of reading the store, which
        // onCreate has already cleared.
        outState.putSerializable("TB", TB);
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
                // Home drops both the local table and the store before finishing with the reverse
                // slide; the super call's result is returned for every item.
                TB = null;
                TableDataStore.clear();
                finish();
                overridePendingTransition( R.anim.slide_from_left , R.anim.slide_to_right);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back also clears the store and uses the same reverse slide as home.
        TableDataStore.clear();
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
            // TBADT is non-null here because doInBackground assigns a new list first; the toast
            // shows the count formatted by util.FormatNumber, or a fixed not-found message when
            // the table is empty.
            if (TBADT.size() != 0) {
                adapter = new SearchEngineListAdapter(carregistration2.this, TBADT.size());
                listView.setAdapter(adapter);
                Toast toast = Toast.makeText(carregistration2.this, utl.FormatNumber(TBADT.size(), 0) + " รายการ", Toast.LENGTH_SHORT);
                toast.setMargin(50, 50);
                toast.show();
            } else {
                listView.setAdapter(null);
                Toast toast = Toast.makeText(carregistration2.this, "ไม่พบรายการ", Toast.LENGTH_SHORT);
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
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates only when there is no recycled view; the holder kept in the tag lets reused
            // views skip findViewById.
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
            holder.brand = TB[itm][1].toString();
            holder.province = TB[itm][2].toString();
            holder.register = TB[itm][3].toString();
            holder.registerno = TB[itm][4].toString();
            // Joins columns 3, 4 and 2 with spaces: register "AB", registerno "123" and province
            // "X" give "AB 123 X"; column 1 goes on the second line.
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
            public String brand;
            public String province;
            public String register;
            public String registerno;
            public TextView txtregisterno;
            public TextView txtbrand;
        }
    }
}
