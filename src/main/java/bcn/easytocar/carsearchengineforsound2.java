/*
 * Lets the user enter a registration number with on-screen keys or dictated text, looks it up on a
 * background task, and opens a screen for the result. A text watcher on the entry field filters
 * each change: a delete word empties the field, a go word removes itself and starts the search,
 * and any other text is cut down to its digits. The onSearchEngine task stores the rows in the
 * shared TBDATA field on a worker thread. Back on the UI thread it shows an alert, opens the
 * detail screen for a single match, or hands all rows to the list screen through TableDataStore.
 */
package bcn.easytocar;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import bcn.controls.TableDataStore;
import bcn.controls.ctrretc;
import bcn.util.util;

import java.util.regex.Pattern;

public class carsearchengineforsound2 extends AppCompatActivity {

    Intent intent;
    EditText txtRigno;
    /**
     * Re-entry guard for the text watcher. It stays true while the watcher or onCreate changes the
     * field, so the nested watcher calls fired by those setText calls are ignored instead of
     * recursing.
     */
    boolean isLoading;
    ImageButton buttonback;
    Button buttonC, buttonGO;

    Button button0, button1, button2, button3, button4, button5, button6, button7, button8, button9;

    /**
     * Login details passed in by the caller under the key LOGIN. Its IMEI goes into each search,
     * and the whole object is forwarded to the list screen.
     */
    private USERINFO LOGIN;
    /**
     * Rows of the last search, written by the background task and read on the UI thread after it
     * ends. Column 0 of the first row holds the record key or the -99 marker, and column 3 is
     * converted in place.
     */
    Object[][] TBDATA;
    util utl = new util();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        // The up arrow needs an action bar, so a theme without one stops here with an
        // AssertionError.
        if (actionBar == null)  throw new AssertionError();

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_carsearchengineforsound2);

        intent = getIntent();
        // The launching intent must carry extras holding a serialized USERINFO under LOGIN;
        // without extras, getExtras returns null and this line throws.
        LOGIN= (USERINFO)intent.getExtras().getSerializable("LOGIN");

        isLoading = true;
        txtRigno = findViewById(R.id.txtRigno);
        // Voice input: "ลบ" clears the field, "Go"/"ไป"/"โก" starts the search, anything else keeps only digits
        txtRigno.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Skips empty text, which covers the extra watcher call after each setText(""). It
                // also skips any change made while isLoading is set.
                if (!txtRigno.getText().toString().equals("") && !isLoading) {
                    isLoading = true;
                    String del = "ลบ";
                    int i = txtRigno.getText().toString().indexOf(del);
                    String go = "Go";
                    int j = txtRigno.getText().toString().indexOf(go);
                    String go2 = "ไป";
                    int k = txtRigno.getText().toString().indexOf(go2);
                    String go3 = "โก";
                    int l = txtRigno.getText().toString().indexOf(go3);
                    // Keywords are checked in a fixed order: delete first, then Go, then the two
                    // other go words. Text holding both a delete word and a go word is therefore
                    // only cleared.
                    if (i > -1) {
                        txtRigno.setText("");
                    } else if (j > -1) {
                        // A new task is built for each search because an AsyncTask instance can
                        // run only once.
                        onSearchEngine SearchEngine = new onSearchEngine();
                        String Rigno = txtRigno.getText().toString();
                        // Removes every occurrence of the keyword plus outer blanks, so dictated
                        // "1234 Go" becomes "1234". The field is emptied before the task starts.
                        Rigno = Rigno.replace(go, "").trim();
                        txtRigno.setText("");
                        SearchEngine.execute(Rigno);
                    } else if (k > -1) {
                        onSearchEngine SearchEngine = new onSearchEngine();
                        String Rigno = txtRigno.getText().toString();
                        Rigno = Rigno.replace(go2, "").trim();
                        txtRigno.setText("");
                        SearchEngine.execute(Rigno);
                    } else if (l > -1) {
                        onSearchEngine SearchEngine = new onSearchEngine();
                        String Rigno = txtRigno.getText().toString();
                        Rigno = Rigno.replace(go3, "").trim();
                        txtRigno.setText("");
                        SearchEngine.execute(Rigno);
                    } else {
                        // Any other change keeps only the ASCII digits, in order; for example
                        // "12ab 3" becomes "123".
                        String Rigno = "";
                        String text = txtRigno.getText().toString().trim();
                        for (int z = 0; z < text.length(); z++) {
                            String ch = text.substring(z, z + 1);
                            if (ch.equals("0") || ch.equals("1") || ch.equals("2") || ch.equals("3") || ch.equals("4") || ch.equals("5") || ch.equals("6") || ch.equals("7") || ch.equals("8") || ch.equals("9"))
                                Rigno += ch;
                        }
                        txtRigno.setText(Rigno);

                        // The cursor is put after the last digit so further keys or dictation
                        // append to the number.
                        int position = txtRigno.length();
                        Editable etext = txtRigno.getText();
                        Selection.setSelection(etext, position);
                    }
                    // Cleared only after every setText above has run, so their nested watcher
                    // calls were all skipped.
                    isLoading = false;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        // Runs while isLoading is still true, so the watcher does nothing here.
        txtRigno.setText("");
        txtRigno.requestFocus();

        buttonC = findViewById(R.id.buttonC);
        buttonC.setOnClickListener( view -> txtRigno.setText(""));

        buttonGO = findViewById(R.id.buttonGO);
        buttonGO.setOnClickListener(view -> {
            // An empty field or exactly 0000 is refused with an alert and no search; anything else
            // is sent as shown.
            if (txtRigno.getText().toString().equals("") || txtRigno.getText().toString().equals("0000")) {
                utl.alertDialog(carsearchengineforsound2.this, "Search Engine", "\nกรุณาระบุเลขทะเบียน !", true);
            } else {
                onSearchEngine SearchEngine = new onSearchEngine();
                SearchEngine.execute(txtRigno.getText().toString());
            }
        });

        buttonback = findViewById(R.id.buttonback);
        buttonback.setOnClickListener(v -> {
            String text=txtRigno.getText().toString();
            if (!text.equals(""))
            {
                // Drops the last character, and cuts nothing from an empty field. The following
                // setText runs the watcher, which filters the text to digits again.
                text=text.substring(0,text.length()-1);
            }
            txtRigno.setText(text);
        });

        // From here on, every change to the field goes through the filter.
        isLoading = false;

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
        // The up arrow leaves through gotohome; other items fall through to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                gotohome();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // gotohome finishes the activity and sets the slide-out first; the default back handling
        // runs afterwards.
        gotohome();
        super.onBackPressed();
    }

    /**
     * Shared exit for the up arrow and back key: closes this screen and slides it out to the
     * right.
     */
    private void gotohome() {
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    public static final boolean isValidPassword(final String target) {
        return Pattern.compile("^[0-9]").matcher(target).matches();
    }

    //--AsyncTask is use to download the data and update UI-----------------------------------------------
    public class onSearchEngine extends AsyncTask<String, Object, Object> {

        //--Declars----------------------------------------------------------------------------
        private ctrretc ws;
        /**
         * Row count of the last search; 0 for no data or for the -99 marker.
         */
        private int qty;
        /**
         * A when the search ran normally, X when the first cell of the result is -99.
         * onPostExecute shows the access alert for anything other than A.
         */
        private String status;
        // Set when the search failed; its reason is shown in place of any result.
        private String error;
        /**
         * Key of the first row. It is -1 before a search, 0 once doInBackground starts, and then
         * the first cell of the first row when rows come back.
         */
        String seq="-1";

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the worker starts and drops the previous rows, so a
            // failed call leaves TBDATA null.
            ws = null;
            TBDATA = null;
        } //End of method onPreExecute

        @Override
        protected void onCancelled(Object result) {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {

            // Order matters: an exception message wins, then a non-A status, then the row count.
            // status is read only when error is null, because every path without an exception sets
            // it.
            if (error != null) {
                utl.alertDialog(carsearchengineforsound2.this, "Search Engine", error, true);
            } else if (!status.equals("A")) {
                utl.alertDialog(carsearchengineforsound2.this, "Search Engine", "\nกรุณาขอสิทธิ์เปิดการใช้งาน !", true);
                } else {
                // A single row whose key is 0 counts as no data, the same as an empty result.
                if (qty == 0 || (qty == 1 && seq.equals("0"))) {
                    utl.alertDialog(carsearchengineforsound2.this, "Search Engine", "\nไม่พบข้อมูล !", true);
                    } else {
                        // Exactly one match opens the detail screen with its key; two or more go
                        // to the list screen.
                        if (qty == 1) {
                        Intent carinformation = new Intent(carsearchengineforsound2.this, carinformation2.class);
                        carinformation.putExtra("seq", seq);
                        startActivity(carinformation);
                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        } else {
                        Intent carregistration = new Intent(carsearchengineforsound2.this, carregistration2.class);
                        carregistration.putExtra("LOGIN", LOGIN);
                        // The rows travel through the static TableDataStore, not the intent, so
                        // they must be stored before startActivity.
                        TableDataStore.setData(TBDATA);
                        startActivity(carregistration);
                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        }
                    }
                }
            super.onPostExecute(result);
        }//----------------------end of method onPostExecute---------------------------------

        //--Execute in the background under this method ------------------------------------------------
        @Override
        protected Object doInBackground(String... params) {
            try
            {
                seq="0";
            ws = new ctrretc();
            // Runs on a worker thread. TBDATA is written here and read in onPostExecute after this
            // method returns.
            TBDATA = ws.GetSearchEngineJSONV5(LOGIN.IMEI, params[0]);
            // A null result and an empty result both mean no data, with status A.
            if (TBDATA == null) { status="A";qty=0;} 
            else { 
            if (TBDATA.length == 0) {status="A";qty=0;} 
            else { 
                // A -99 in the first cell gives status X and a count of 0.
                if (TBDATA[0][0].toString().equals("-99")) { status="X";qty=0;} 
            else { 
            // Otherwise every row counts and the first row's key becomes seq; three rows, for
            // example, give qty 3 and the key of row 0.
            status="A";qty=TBDATA.length;seq=TBDATA[0][0].toString();
            for (int i = 0; i < TBDATA.length; i++) {
                // Column 3 of each row is replaced in place by util.getXID of its text before the
                // rows are shown or handed on.
                TBDATA[i][3] = util.getXID(TBDATA[i][3].toString());
            } 
            } 
            } 
            }  

            }   catch (Exception e  ) { error = e.toString(); } 
            // Results travel through fields, not this return value; onPostExecute ignores its
            // argument.
            return null;
        }//------------------end of method doInBackground -----------------------------
    }//------------------end of asyntask class---------------------------------------------------------------
}
