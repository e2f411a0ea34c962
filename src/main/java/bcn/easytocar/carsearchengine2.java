/*
 * Runs a car registration lookup screen with an on-screen numeric keypad. Digits typed into
 * txtRigno start a search, either automatically at four digits or through the GO button. OnClickGO
 * encodes the plate and calls fetchWithRetry, whose callback routes the result to an alert, to
 * carinformation2 for one match, or to carregistration2 for several. The keypad's placement code
 * lives in the shared LOGIN.LAYOUTKEYBOARD, which the align buttons rewrite and gotohome returns
 * to the calling activity. onSearchEngine is a synchronous AsyncTask variant of the same lookup
 * and routing.
 */
package bcn.easytocar;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import bcn.controls.TableDataStore;
import bcn.controls.ctrretc;
import bcn.util.NetworkUtil;
import bcn.util.util;
import bcn.ws.jsonwebservice;

/**
 * Needs a Serializable USERINFO under the "LOGIN" extra. Its LAYOUTKEYBOARD field is read and
 * written as a placement code: "LT", "LB", "CT", "CB", "RT", "RB", or "" for the default.
 */
public class carsearchengine2 extends AppCompatActivity {

    /**
     * Shared with both search paths (IMEI) and both layout methods (LAYOUTKEYBOARD), and passed on
     * to carregistration2.
     */
    private USERINFO LOGIN;
    /**
     * Rows from the last search; column 0 holds the seq or a -99 flag, and column 3 is rewritten
     * through util.getXID.
     */
    Object[][] TBDATA;
    LinearLayout LinearLayoutMain;
    LinearLayout layoutkeyboard;
    LinearLayout layoutr1, layoutr2, layoutr3, layoutr4;
    TextView txtRigno;
    /**
     * Height of a keypad row as set in the layout XML, read once in onCreate. The layout methods
     * size rows from it rather than from the current value, so repeated switching never shrinks
     * them.
     */
    int layoutheight;
    Intent intent;
    Button buttonalignleft, buttonaligncenter, buttonalignright;
    ImageButton buttonback;
    Button button7, button8, button9, button4, button5, button6, button1, button2, button3, button0, buttonC, buttonGO;
    util utl = new util();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carsearchengine);

        // Pads the top and bottom by the system bar insets and keeps the existing left and right
        // padding, so the content clears the status and navigation bars.
        View container = findViewById(R.id.container);
        ViewCompat.setOnApplyWindowInsetsListener(container, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(v.getPaddingLeft(), systemBars.top, v.getPaddingRight(), systemBars.bottom);
            return insets;
        });
        // Asks for an inset pass now, so the listener also runs for the first layout.
        ViewCompat.requestApplyInsets(container);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        intent = getIntent();
        // getExtras() must be non-null and carry "LOGIN"; the rest of the screen dereferences
        // LOGIN without a check.
        LOGIN =  (USERINFO) intent.getExtras().getSerializable("LOGIN");

        LinearLayoutMain = findViewById(R.id.LinearLayoutMain);
        layoutr1 = findViewById(R.id.layoutr1);
        layoutr2 = findViewById(R.id.layoutr2);
        layoutr3 = findViewById(R.id.layoutr3);
        layoutr4 = findViewById(R.id.layoutr4);
        // Must run before any LinearLayoutLeftRight or LinearLayoutCenter call, because both size
        // rows from layoutheight.
        ViewGroup.LayoutParams params = layoutr1.getLayoutParams();
        layoutheight = params.height;
        txtRigno = findViewById(R.id.txtRigno);
        button7 = findViewById(R.id.button7);
        button7.setOnClickListener(view -> OnClickDigit("7"));
        button8 = findViewById(R.id.button8);
        button8.setOnClickListener(view -> OnClickDigit("8"));
        button9 = findViewById(R.id.button9);
        button9.setOnClickListener(view -> OnClickDigit("9"));
        button4 = findViewById(R.id.button4);
        button4.setOnClickListener(view -> OnClickDigit("4"));
        button5 = findViewById(R.id.button5);
        button5.setOnClickListener(view -> OnClickDigit("5"));
        button6 = findViewById(R.id.button6);
        button6.setOnClickListener(view -> OnClickDigit("6"));
        button1 = findViewById(R.id.button1);
        button1.setOnClickListener(view -> OnClickDigit("1"));
        button2 = findViewById(R.id.button2);
        button2.setOnClickListener(view -> OnClickDigit("2"));
        button3 = findViewById(R.id.button3);
        button3.setOnClickListener(view -> OnClickDigit("3"));
        button0 = findViewById(R.id.button0);
        button0.setOnClickListener(view -> OnClickDigit("0"));
        buttonC = findViewById(R.id.buttonC);
        // C clears the whole entry; buttonback removes one digit.
        buttonC.setOnClickListener(view -> txtRigno.setText(""));
        buttonGO = findViewById(R.id.buttonGO);
        buttonGO.setOnClickListener(view -> {
            // A partial plate such as "12" is allowed here, unlike the auto-search in
            // OnClickDigit. Only empty text and "0000" are refused.
            if (!txtRigno.getText().toString().equals("") && !txtRigno.getText().toString().equals("0000")) {
                OnClickGO(txtRigno.getText().toString());
            } else {
                utl.alertDialog(carsearchengine2.this, "Search Engine", "\nกรุณาระบุเลขทะเบียน !", true);
            }
        });

        layoutkeyboard = findViewById(R.id.layoutkeyboard);
        buttonalignleft = findViewById(R.id.buttonalignleft);
        // Keeps the current vertical position when moving to the left column: CB or RB gives LB,
        // and CT, RT or "" give LT. Once already left, a press toggles between LT and LB.
        buttonalignleft.setOnClickListener(view -> {
            switch (LOGIN.LAYOUTKEYBOARD) {
                case "CB":
                case "RB": {
                    LinearLayoutLeftRight("LB");
                    break;
                }
                case "LT": {
                    LinearLayoutLeftRight("LB");
                    break;
                }
                default: {
                    LinearLayoutLeftRight("LT");
                    break;
                }
            }
        });

        buttonaligncenter = findViewById(R.id.buttonaligncenter);
        // Same scheme for the centre: LB or RB gives CB, CT gives CB, and anything else, including
        // CB itself, gives CT.
        buttonaligncenter.setOnClickListener(view -> {
            switch (LOGIN.LAYOUTKEYBOARD) {
                case "LB":
                case "RB": {
                    LinearLayoutCenter("CB");
                    break;
                }
                case "CT": {
                    LinearLayoutCenter("CB");
                    break;
                }
                default: {
                    LinearLayoutCenter("CT");
                    break;
                }
            }
        });

        buttonalignright = findViewById(R.id.buttonalignright);
        // Mirror of the left button: CB or LB gives RB, RT gives RB, and everything else gives RT.
        // A second press toggles between top and bottom.
        buttonalignright.setOnClickListener(view -> {
            switch (LOGIN.LAYOUTKEYBOARD) {
                case "CB":
                case "LB": {
                    LinearLayoutLeftRight("RB");
                    break;
                }
                case "RT": {
                    LinearLayoutLeftRight("RB");
                    break;
                }
                default: {
                    LinearLayoutLeftRight("RT");
                    break;
                }
            }
        });

        buttonback = findViewById(R.id.buttonback);
        // Drops the last character; on empty text it just sets "" again.
        buttonback.setOnClickListener(v -> {
            String text = txtRigno.getText().toString();
            if (!text.equals("")) {
                text = text.substring(0, text.length() - 1);
            }
            txtRigno.setText(text);
        });

        // Restores the saved placement after every view is bound, since both layout methods
        // recolour the align buttons. An empty code falls back to centred top, and any other
        // non-centre code goes to the side layout, where unknown codes act as LT.
        if (LOGIN.LAYOUTKEYBOARD.equals("CT") || LOGIN.LAYOUTKEYBOARD.equals("CB")) {
            LinearLayoutCenter(LOGIN.LAYOUTKEYBOARD);
        }
        else {
            if (LOGIN.LAYOUTKEYBOARD.equals(""))
                LinearLayoutCenter("CT");
            else
                LinearLayoutLeftRight(LOGIN.LAYOUTKEYBOARD);
        }
        // The three align buttons take their typeface from this font asset.
        Typeface fontAwesomeFont = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        buttonalignleft.setTypeface(fontAwesomeFont);
        buttonaligncenter.setTypeface(fontAwesomeFont);
        buttonalignright.setTypeface(fontAwesomeFont);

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
        // Home sets the result and finishes through gotohome, then still passes the item to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            gotohome();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // gotohome sets RESULT_OK and finishes before the superclass back handling runs, so the
        // caller still receives the placement extra.
        gotohome();
        super.onBackPressed();
    }

    /**
     * Shared exit path for the home and back actions.
     */
    private void gotohome() {
        Intent resultIntent = new Intent();
        // Returns the keypad placement as last chosen on this screen, so the caller can store it.
        resultIntent.putExtra("LAYOUTKEYBOARD", LOGIN.LAYOUTKEYBOARD);
        setResult(RESULT_OK, resultIntent);
        finish();
        overridePendingTransition(R.anim.slide_from_left , R.anim.slide_to_right);
    }

    /**
     * Keeps the entry to at most four digits and starts the search automatically when the fourth
     * is typed.
     */
    private void OnClickDigit(String txt) {
        // A digit typed after a full entry starts a new one: with "1234" shown, pressing 5 leaves
        // "5".
        if (txtRigno.getText().toString().length()==4) {
            txtRigno.setText(txt);
        } else {
            txtRigno.setText(txtRigno.getText().toString()+txt);
            // Example: "123" plus "4" gives "1234" and calls OnClickGO; "000" plus "0" gives
            // "0000", which waits for more input.
            if (txtRigno.getText().toString().length()==4 && !txtRigno.getText().toString().equals("0000")) OnClickGO(txtRigno.getText().toString());
        }
    }

    /**
     * This places the keyboard in a side column. Top or bottom is set on the parent's gravity, and
     * left or right on the keyboard's own layout gravity. The highlighted align button follows the
     * same choice.
     */
    public void LinearLayoutLeftRight(String t) {
        // Tightens the keyboard container's own params before copying them, so the copy carries
        // the new height and width.
        ViewGroup.LayoutParams params = layoutkeyboard.getLayoutParams();
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        // The side column is 100 narrower than the screen, whatever width it had before.
        params.width = getResources().getDisplayMetrics().widthPixels - 100;
        // A LinearLayout.LayoutParams copy is needed because the gravity field used below exists
        // only on that type.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(params);

        // The code's first letter picks left or right layout gravity, and its second picks top or
        // bottom gravity on the parent. The matching align button turns orange and the other two
        // grey.
        switch (t) {
            case "RT": {
                LinearLayoutMain.setGravity(Gravity.TOP); lp.gravity=Gravity.RIGHT;
                buttonalignleft.setTextColor(Color.parseColor("#AAABAE"));
                buttonaligncenter.setTextColor(Color.parseColor("#AAABAE"));
                buttonalignright.setTextColor(Color.parseColor("#ffffbb33"));
                break;
            }
            case "RB": {
                LinearLayoutMain.setGravity(Gravity.BOTTOM); lp.gravity=Gravity.RIGHT;
                buttonalignleft.setTextColor(Color.parseColor("#AAABAE"));
                buttonaligncenter.setTextColor(Color.parseColor("#AAABAE"));
                buttonalignright.setTextColor(Color.parseColor("#ffffbb33"));
                break;
            }
            case "LB": {
                LinearLayoutMain.setGravity(Gravity.BOTTOM); lp.gravity=Gravity.LEFT;
                buttonalignleft.setTextColor(Color.parseColor("#ffffbb33"));
                buttonaligncenter.setTextColor(Color.parseColor("#AAABAE"));
                buttonalignright.setTextColor(Color.parseColor("#AAABAE"));
                break;
            }
            // Covers "LT" and also any unrecognised code.
            default: {
                LinearLayoutMain.setGravity(Gravity.TOP); lp.gravity=Gravity.LEFT;
                buttonalignleft.setTextColor(Color.parseColor("#ffffbb33"));
                buttonaligncenter.setTextColor(Color.parseColor("#AAABAE"));
                buttonalignright.setTextColor(Color.parseColor("#AAABAE"));
                break;
            }
        }
        layoutkeyboard.setLayoutParams(lp);

        // Rows and the GO button fill the narrowed keyboard width.
        ViewGroup.LayoutParams param1 = layoutr1.getLayoutParams();
        param1.width  = LinearLayout.LayoutParams.MATCH_PARENT;
        ViewGroup.LayoutParams param2 = layoutr2.getLayoutParams();
        param2.width  = LinearLayout.LayoutParams.MATCH_PARENT;
        ViewGroup.LayoutParams param3 = layoutr3.getLayoutParams();
        param3.width  = LinearLayout.LayoutParams.MATCH_PARENT;
        ViewGroup.LayoutParams param4 = layoutr4.getLayoutParams();
        param4.width  = LinearLayout.LayoutParams.MATCH_PARENT;
        ViewGroup.LayoutParams parambtn = buttonGO.getLayoutParams();
        parambtn.width  = LinearLayout.LayoutParams.MATCH_PARENT;

        // Side mode makes every row 20 shorter than the XML height; for example, 120 becomes 100.
        // Centre mode restores the full 120.
        param1.height = layoutheight - 20;
        param2.height = layoutheight - 20;
        param3.height = layoutheight - 20;
        param4.height = layoutheight - 20;
        parambtn.height = layoutheight - 20;

        layoutr1.setLayoutParams(param1);
        layoutr2.setLayoutParams(param2);
        layoutr3.setLayoutParams(param3);
        layoutr4.setLayoutParams(param4);
        buttonGO.setLayoutParams(parambtn);

        // Stores the code exactly as passed, including unrecognised ones, so gotohome returns it
        // as given.
        LOGIN.LAYOUTKEYBOARD = t;
    }

    /**
     * Places a full-width keyboard at the top or bottom and highlights the centre align button.
     */
    public void LinearLayoutCenter(String t) {
        // Only "CB" goes to the bottom; "CT" and any other string go to the top.
        if (t.equals("CB")) {
            LinearLayoutMain.setGravity(Gravity.BOTTOM);
        } else {
            LinearLayoutMain.setGravity(Gravity.TOP);
        }

        // Unlike the side layout, the existing params are modified in place, and the keyboard's
        // own content is centred.
        ViewGroup.LayoutParams params = layoutkeyboard.getLayoutParams();
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutkeyboard.setLayoutParams(params);
        layoutkeyboard.setGravity(Gravity.CENTER);

        ViewGroup.LayoutParams param1 = layoutr1.getLayoutParams();
        param1.width  = LinearLayout.LayoutParams.MATCH_PARENT;
        ViewGroup.LayoutParams param2 = layoutr2.getLayoutParams();
        param2.width  = LinearLayout.LayoutParams.MATCH_PARENT;
        ViewGroup.LayoutParams param3 = layoutr3.getLayoutParams();
        param3.width  = LinearLayout.LayoutParams.MATCH_PARENT;
        ViewGroup.LayoutParams param4 = layoutr4.getLayoutParams();
        param4.width  = LinearLayout.LayoutParams.MATCH_PARENT;
        ViewGroup.LayoutParams parambtn = buttonGO.getLayoutParams();
        parambtn.width  = LinearLayout.LayoutParams.MATCH_PARENT;

        // Full row height, undoing the 20 removed in side mode.
        param1.height = layoutheight;
        param2.height = layoutheight;
        param3.height = layoutheight;
        param4.height = layoutheight;
        parambtn.height = layoutheight;

        layoutr1.setLayoutParams(param1);
        layoutr2.setLayoutParams(param2);
        layoutr3.setLayoutParams(param3);
        layoutr4.setLayoutParams(param4);
        buttonGO.setLayoutParams(parambtn);

        buttonalignleft.setTextColor(Color.parseColor("#AAABAE"));
        buttonaligncenter.setTextColor(Color.parseColor("#ffffbb33"));
        buttonalignright.setTextColor(Color.parseColor("#AAABAE"));
        LOGIN.LAYOUTKEYBOARD = t;
    }

    // Queries the search service; a timeout error triggers another attempt while retriesLeft > 0
    private void fetchWithRetry(String regno, int retriesLeft) {
        // Parameter names and values are matched by position, so prn and val must keep the same
        // order and length.
        String[] prn = {"imei", "regno"};
        String[] val = {LOGIN.IMEI, regno};
        String[] field = {"a", "b", "c", "d", "e"};
        // Calls GetSearchEngineJSONV5 on iService.asmx; field names the five result columns
        // requested.
        jsonwebservice obj = new jsonwebservice("GetSearchEngineJSONV5", "iService.asmx");

        obj.fetchDataAsync(prn, val, field, new jsonwebservice.Callback() {
            @Override
            public void onSuccess(Object[][] result) {
                // Stores the rows on the activity so the multi-row branch can hand them to
                // TableDataStore.
                TBDATA = result;

                String status = "A";
                int qty = 0;
                String seq = "0";

                // A null or empty result keeps status "A" and qty 0, which later shows the
                // not-found alert. A first cell of "-99" sets status "X", which shows the
                // permission alert.
                if (TBDATA == null) status = "A";
                else if (TBDATA.length == 0) status = "A";
                else if (TBDATA[0][0].toString().equals("-99")) status = "X";
                else {
                    status = "A";
                    qty = TBDATA.length;
                    seq = TBDATA[0][0].toString();
                    // Every row must have at least four columns. Column 3 of each row is passed
                    // through util.getXID before the rows leave this screen.
                    for (int i = 0; i < TBDATA.length; i++) {
                        TBDATA[i][3] = util.getXID(TBDATA[i][3].toString());
                    }
                }

                // Routing: status X gives the permission alert; no rows, or one row with seq "0",
                // gives not found; one row opens carinformation2 with that seq; two or more rows
                // open carregistration2.
                if (!status.equals("A")) {
                    utl.alertDialog(carsearchengine2.this, "Search Engine",
                            "\nกรุณาขอสิทธิ์เปิดการใช้งาน !", true);
                } else if (qty == 0 || (qty == 1 && seq.equals("0"))) {
                    utl.alertDialog(carsearchengine2.this, "Search Engine",
                            "\nไม่พบข้อมูล ลองใหม่ !", true);
                } else if (qty == 1) {
                    Intent carinformation = new Intent(carsearchengine2.this, carinformation2.class);
                    carinformation.putExtra("seq", seq);
                    startActivity(carinformation);
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                } else {
                    // The rows go through the static TableDataStore, not an Intent extra;
                    // carregistration2 receives only LOGIN.
                    TableDataStore.setData(TBDATA);
                    Intent carregistration = new Intent(carsearchengine2.this, carregistration2.class);
                    carregistration.putExtra("LOGIN", LOGIN);
                    startActivity(carregistration);
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }
            }

            @Override
            public void onError(String errorMessage) {
                // The match is case-insensitive because the message is lowercased. OnClickGO
                // starts with 3, so up to four requests are made; after a timeout at 0 retries,
                // the message is shown.
                if (errorMessage.toLowerCase().contains("timeout") && retriesLeft > 0) {
                    Log.w("RETRY", "Timeout, retrying... (" + retriesLeft + " left)");
                    fetchWithRetry(regno, retriesLeft - 1);
                } else {
                    utl.alertDialog(carsearchengine2.this, "Search Engine", errorMessage, true);
                }
            }
        });
    }

    private void OnClickGO(String txt) {
        // Without a connection, the plate is neither encoded nor sent.
        if (NetworkUtil.isNetworkConnected(this)) {
            // The plate text is encoded with util.setXID before it is sent.
            String regno = util.setXID(txt);
            fetchWithRetry(regno, 3);
        } else {
            utl.alertDialog(carsearchengine2.this, "Search Engine", "ไม่มีการเชื่อมต่ออินเทอร์เน็ต", true);
        }
    }


    /**
     * Performs the same lookup through ctrretc on a background thread, with no retry. It reads the
     * plate from txtRigno instead of taking a parameter.
     */
    public class onSearchEngine extends AsyncTask<String, Object, Object> {

        /**
         * -1 until doInBackground starts, then "0" until a row supplies a real value.
         */
        String seq = "-1";

        private ctrretc ws;
        private String status;
        private int qty;

        /**
         * Clears the shared TBDATA so rows from an earlier search are not reused.
         */
        @Override
        protected void onPreExecute() {
            ws = null;
            TBDATA = null;
        }

        @Override
        protected void onCancelled(Object result) {
            super.onCancelled();
        }

        @Override
        protected Object doInBackground(String... params) {
            try {
                seq = "0";
                String Rigno = util.setXID(txtRigno.getText().toString());
                ws = new ctrretc();
                // Blocking call with the device IMEI and the encoded plate; the result is
                // classified exactly as in fetchWithRetry.
                TBDATA = ws.GetSearchEngineJSONV5(LOGIN.IMEI,Rigno);
                if (TBDATA == null) status = "A";
                else if (TBDATA.length==0) status = "A";
                else if (TBDATA[0][0].toString().equals("-99")) status = "X";
                else {
                    status = "A";
                    qty = TBDATA.length;
                    seq = TBDATA[0][0].toString();
                    for (int i=0;i<TBDATA.length;i++) {
                        TBDATA[i][3] = util.getXID(TBDATA[i][3].toString());
                    }
                }
            } catch (Exception exception) { }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Same routing as the callback in fetchWithRetry, except that multiple rows travel as
            // the TBDATA Intent extra.
            if (!status.equals("A")) {
                utl.alertDialog(carsearchengine2.this, "Search Engine", "\nกรุณาขอสิทธิ์เปิดการใช้งาน !", true);
            } else if (qty==0 || (qty==1 && seq.equals("0"))) {
                utl.alertDialog(carsearchengine2.this, "Search Engine", "\nไม่พบข้อมูล !", true);
            } else if (qty==1) {
                Intent carinformation = new Intent(carsearchengine2.this, carinformation2.class);
                carinformation.putExtra("seq", seq);
                startActivity(carinformation);
                overridePendingTransition(R.anim.slide_from_right , R.anim.slide_to_left);
            } else {
                Intent carregistration = new Intent(carsearchengine2.this, carregistration2.class);
                carregistration.putExtra("LOGIN",LOGIN);
                carregistration.putExtra("TBDATA",TBDATA);
                startActivity(carregistration);
                overridePendingTransition(R.anim.slide_from_right , R.anim.slide_to_left);
            }
            super.onPostExecute(result);
        }

    }

}
