/*
 * Runs a keypad screen where the user types up to four digits of a registration number and
 * searches for matching cars. Digit buttons feed OnClickDigit, which starts an onSearchEngine task
 * as soon as four digits other than "0000" are entered; the GO button starts one for any non-empty
 * entry except "0000". The task queries ctrretc in the background with the LOGIN IMEI and the
 * typed number, then shows an alert, opens carinformation for one row, or opens carregistration
 * for several. The keypad placement is a two-letter code in LOGIN.LAYOUTKEYBOARD, which the two
 * layout methods apply and write back and gotohome returns to the caller.
 */
package bcn.easytocar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import bcn.controls.ctrretc;
import bcn.util.util;
import bcn.ws.webservice;

public class carsearchengine extends AppCompatActivity {

    /**
     * Read once from the launching intent; its LAYOUTKEYBOARD field is both the starting keypad
     * placement and the value rewritten by every placement change.
     */
    private USERINFO LOGIN;

    Button button0,button1,button2,button3,button4,
            button5,button6,button7,button8,button9,
            buttonC,buttonGO;
    ImageButton buttonback;
    Button buttonalignleft,buttonaligncenter,buttonalignright;
    LinearLayout layoutr1,layoutr2,layoutr3,layoutr4,layoutkeyboard;
    LinearLayout LinearLayoutMain;
    TextView txtRigno;
    /**
     * Row 1's height as inflated, kept so that placements can be switched back and forth without
     * the row heights shrinking each time: the centre layout uses it unchanged and the side
     * layouts use it minus 20.
     */
    int layoutheight;

    util utl= new util();
    Intent intent;
    /**
     * Result rows of the last search, shared by the background task and the activity. Column 0 of
     * the first row holds the status, column 1 is compared with "0", and columns 2 to 10 feed the
     * single-car screen.
     */
    Object[][] TBDATA;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an action bar the activity stops with an AssertionError, so it needs a theme
        // that provides one for the up button.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar!= null) {
            actionBar.setHomeButtonEnabled(true);
        }else{
            throw new AssertionError();
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_carsearchengine);

        intent = getIntent();
        // The launching intent must carry a serializable LOGIN extra; it is read without a null
        // check and used by the search and by every layout method.
        LOGIN = (USERINFO) intent.getExtras().getSerializable("LOGIN");

        LinearLayoutMain = findViewById(R.id.LinearLayoutMain);

        layoutr1 = findViewById(R.id.layoutr1);
        layoutr2 = findViewById(R.id.layoutr2);
        layoutr3 = findViewById(R.id.layoutr3);
        layoutr4 = findViewById(R.id.layoutr4);
        ViewGroup.LayoutParams param1 = layoutr1.getLayoutParams();
        // This must be read before the first layout call below, because LinearLayoutLeftRight
        // writes layoutr1's own params object and would otherwise leave a height already reduced
        // by 20 here.
        layoutheight = param1.height;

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
        button3  = findViewById(R.id.button3);
        button3.setOnClickListener(view -> OnClickDigit("3"));
        button0 = findViewById(R.id.button0);
        button0.setOnClickListener(view -> OnClickDigit("0"));
        buttonC = findViewById(R.id.buttonC);
        buttonC.setOnClickListener(view -> txtRigno.setText(""));
        buttonGO = findViewById(R.id.buttonGO);
        buttonGO.setOnClickListener(view -> {
            // "0000" is rejected the same way as an empty entry; shorter entries such as "12" can
            // still be searched through this button, while digit presses only search automatically
            // at exactly four.
            if ((!txtRigno.getText().toString().equals("")) && (!txtRigno.getText().toString().equals("0000"))) {
                new onSearchEngine().execute(txtRigno.getText().toString());
            } else {
                utl.alertDialog(carsearchengine.this,"Search Engine","\nกรุณาระบุเลขทะเบียน !",true);
            }
        });

        layoutkeyboard = findViewById(R.id.layoutkeyboard);

        buttonalignleft = findViewById(R.id.buttonalignleft);
        // Coming from another column keeps the top or bottom half, and pressing again on the left
        // flips it: CB or RB gives LB, CT or RT gives LT, LT gives LB, LB gives LT.
        buttonalignleft.setOnClickListener(view -> {
            switch (LOGIN.LAYOUTKEYBOARD) {
                case "CB":
                case "RB":
                case "LT":
                    LinearLayoutLeftRight("LB");
                    break;
                default:
                    LinearLayoutLeftRight("LT");
                    break;
            }
        });

        buttonaligncenter = findViewById(R.id.buttonaligncenter);
        // Same pattern for the centre: LB or RB gives CB, LT or RT gives CT, CT gives CB, and CB
        // or an empty code gives CT.
        buttonaligncenter.setOnClickListener(view -> {
            switch (LOGIN.LAYOUTKEYBOARD) {
                case "LB":
                case "RB":
                case "CT":
                    LinearLayoutCenter("CB");
                    break;
                default:
                    LinearLayoutCenter("CT");
                    break;
            }
        });

        buttonalignright = findViewById(R.id.buttonalignright);
        // Same pattern for the right: CB or LB gives RB, CT or LT gives RT, RT gives RB, and RB
        // gives RT.
        buttonalignright.setOnClickListener(view -> {
            switch (LOGIN.LAYOUTKEYBOARD) {
                case "CB":
                case "LB":
                case "RT":
                    LinearLayoutLeftRight("RB");
                    break;
                default:
                    LinearLayoutLeftRight("RT");
                    break;
            }
        });

        buttonback = findViewById(R.id.buttonback);
        buttonback.setOnClickListener(v -> {
            // Deletes the last character; an empty entry stays empty rather than failing on
            // substring.
            String text=txtRigno.getText().toString();
            if(!text.equals("")){
                text=text.substring(0,text.length()-1);
            }
            txtRigno.setText(text);
        });

        // Applies the stored placement on start: an empty code becomes CT, and any code that is
        // not a centre one goes to LinearLayoutLeftRight, whose default branch draws an unknown
        // code as left-top.
        if ((LOGIN.LAYOUTKEYBOARD.equals("CT")) || (LOGIN.LAYOUTKEYBOARD.equals("CB"))) {
            LinearLayoutCenter(LOGIN.LAYOUTKEYBOARD);
        } else if (LOGIN.LAYOUTKEYBOARD.equals("")) {
            LinearLayoutCenter("CT");
        } else {
            LinearLayoutLeftRight(LOGIN.LAYOUTKEYBOARD);
        }

        // The three placement buttons use this font from the app's assets for their labels.
        Typeface fontAwesomeFont = Typeface.createFromAsset(
                getAssets(),  "fontawesome-webfont.ttf" );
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
        // The up button leaves through gotohome so the placement is returned as the result.
        if (item.getItemId()==android.R.id.home){
            gotohome();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // gotohome sets the result before the activity finishes, so the caller receives any
        // placement change made here.
        gotohome();
        super.onBackPressed();
    }

    /**
     * Puts the current placement code in the result as LAYOUTKEYBOARD with RESULT_OK, closes the
     * screen, and plays the slide-out animation.
     */
    private void gotohome() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("LAYOUTKEYBOARD",LOGIN.LAYOUTKEYBOARD);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * A digit pressed when four are already shown starts a new number instead of extending it:
     * "1234" then 5 gives "5". Otherwise it is appended, and "123" then 4 gives "1234", which
     * searches at once, while "000" then 0 gives "0000", which does not.
     */
    private void OnClickDigit(String txt) {
        if (txtRigno.getText().toString().length() == 4) {
            txtRigno.setText(txt);
        } else {
            txtRigno.setText(txtRigno.getText().toString() + txt);
            // four digits entered: search right away
            if ((txtRigno.getText().toString().length() == 4) && (!txtRigno.getText().toString().equals("0000"))) {
                new onSearchEngine().execute(txtRigno.getText().toString());
            }
        }
    }

    /**
     * A new instance is created for each search; doInBackground fills the fields on a worker
     * thread and onPostExecute reads them on the UI thread.
     */
    public class onSearchEngine extends AsyncTask<String, Object, Object> {
        /**
         * Row count used to choose the outcome: 0 for an empty or flagged reply, otherwise the
         * number of rows.
         */
        private int             qty;
        private String          status;

        private ctrretc        ws;
        // Set when the search failed; its reason is shown in place of any result.
        private String          error;

        /**
         * Details of the single matching car, left as "" unless exactly one row came back.
         */
        String company="",code="",brand="",model="",color="",branch="",province="",register="",registerno="";

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the query, so a previous search's rows are not kept if
            // this one fails.
            ws = null;

            TBDATA = null;
        }

        @Override
        protected Object doInBackground(String... params) {
            // Any exception is kept in error, which onPostExecute shows instead of a result.
            try {
                ws = new ctrretc();

                // params[0] is the typed registration number passed to execute.
                TBDATA = ws.GetSearchEngine(LOGIN.IMEI,params[0]);
                // A null reply means the call failed, and webservice keeps the reason in ErrorMsg.
                // An empty reply gives status "" and qty 0, which onPostExecute reports as the
                // permission alert, not as no data.
                if (TBDATA == null) {
                    error = webservice.ErrorMsg;
                } else if (TBDATA.length == 0) {
                    status = "";
                    qty = 0;
                } else if ((TBDATA.length == 1) && (TBDATA[0][1].toString().equals("0"))) {
                    status = TBDATA[0][0].toString();
                    qty = 0;
                } else {
                    status = TBDATA[0][0].toString();
                    qty = TBDATA.length;
                }

                // Columns 2 to 10 are copied only for exactly one row; a shorter row throws, and
                // the catch below turns that into the error alert.
                if (qty==1) {
                    company=TBDATA[0][2].toString();
                    code=TBDATA[0][3].toString();
                    brand=TBDATA[0][4].toString();
                    model=TBDATA[0][5].toString();
                    color=TBDATA[0][6].toString();
                    branch=TBDATA[0][7].toString();
                    province=TBDATA[0][8].toString();
                    register=TBDATA[0][9].toString();
                    registerno=TBDATA[0][10].toString();
                }


            } catch (Exception errorPO){
                error = errorPO.toString();
            }
            // Results travel through the fields, so the return value is not used.
            return null;
        }

        @Override
        protected void onCancelled(Object result) {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {
            // Status is checked before qty, so any status other than "A", including "", shows
            // the permission alert whatever the row count.
            if (error != null) {
                // Outcomes in order: an error, then a status other than "A", then no rows, then
                // one row opening carinformation with its nine fields, then several rows opening
                // carregistration with LOGIN, the typed number and all rows.
                utl.alertDialog(carsearchengine.this,"Search Engine",error,true);
            } else if (!"A".equals(status)) {
                utl.alertDialog(carsearchengine.this,"Search Engine","\nกรุณาขอสิทธิ์เปิดการใช้งาน !",true);
            } else if (qty == 0) {
                utl.alertDialog(carsearchengine.this,"Search Engine","\nไม่พบข้อมูล !",true);
            } else if(qty == 1) {
                Intent carinformation1 = new Intent(carsearchengine.this, carinformation.class);
                carinformation1.putExtra("company",company);
                carinformation1.putExtra("code",code);
                carinformation1.putExtra("brand",brand);
                carinformation1.putExtra("model",model);
                carinformation1.putExtra("color",color);
                carinformation1.putExtra("branch",branch);
                carinformation1.putExtra("province",province);
                carinformation1.putExtra("register", register);
                carinformation1.putExtra("registerno",registerno);
                startActivity(carinformation1);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left); /* ดึงเข้า */
            } else {
                Intent carregistration1 = new Intent(carsearchengine.this, carregistration.class);
                carregistration1.putExtra("LOGIN", LOGIN);
                carregistration1.putExtra("Regno", txtRigno.getText().toString());
                carregistration1.putExtra("TBDATA", TBDATA);
                startActivity(carregistration1);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left); /* ดึงเข้า */
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Places the keypad in a side column: top or bottom of the main layout from the first letter's
     * pair, left or right from the code, with the chosen align button drawn black and the others
     * grey. Rows and GO are stretched to full width and cut to layoutheight minus 20, so 150
     * becomes 130.
     */
    public void LinearLayoutLeftRight(String t) {
        ViewGroup.LayoutParams param = layoutkeyboard.getLayoutParams();
        param.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The side column is 100 narrower than the screen, whatever width it had before.
        param.width = getResources().getDisplayMetrics().widthPixels - 100;
        // The copy as LinearLayout.LayoutParams is needed to set gravity, which the plain
        // ViewGroup params lack; it keeps the width and height set just above.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(param);

        switch (t) {
            case "RT":
                LinearLayoutMain.setGravity(Gravity.TOP);
                lp.gravity = Gravity.RIGHT;
                buttonalignleft.setTextColor(Color.parseColor("#AAABAE"));
                buttonaligncenter.setTextColor(Color.parseColor("#AAABAE"));
                buttonalignright.setTextColor(Color.parseColor("#FF000000"));
                break;
            case "RB":
                LinearLayoutMain.setGravity(Gravity.BOTTOM);
                lp.gravity = Gravity.RIGHT;
                buttonalignleft.setTextColor(Color.parseColor("#AAABAE"));
                buttonaligncenter.setTextColor(Color.parseColor("#AAABAE"));
                buttonalignright.setTextColor(Color.parseColor("#FF000000"));
                break;
            case "LB":
                LinearLayoutMain.setGravity(Gravity.BOTTOM);
                lp.gravity = Gravity.LEFT;
                buttonalignleft.setTextColor(Color.parseColor("#FF000000"));
                buttonaligncenter.setTextColor(Color.parseColor("#AAABAE"));
                buttonalignright.setTextColor(Color.parseColor("#AAABAE"));
                break;
            default:
                LinearLayoutMain.setGravity(Gravity.TOP);
                lp.gravity = Gravity.LEFT;
                buttonalignleft.setTextColor(Color.parseColor("#FF000000"));
                buttonaligncenter.setTextColor(Color.parseColor("#AAABAE"));
                buttonalignright.setTextColor(Color.parseColor("#AAABAE"));
                break;
        }
        layoutkeyboard.setLayoutParams(lp);

        // Reuses param for row 1 now that the keypad's own params are applied.
        param = layoutr1.getLayoutParams();
        param.width = LinearLayout.LayoutParams.MATCH_PARENT;
        ViewGroup.LayoutParams param2 = layoutr2.getLayoutParams();
        param2.width = LinearLayout.LayoutParams.MATCH_PARENT;
        ViewGroup.LayoutParams param3 = layoutr3.getLayoutParams();
        param3.width = LinearLayout.LayoutParams.MATCH_PARENT;
        ViewGroup.LayoutParams param4 = layoutr4.getLayoutParams();
        param4.width = LinearLayout.LayoutParams.MATCH_PARENT;
        ViewGroup.LayoutParams parambtn = buttonGO.getLayoutParams();
        parambtn.width = LinearLayout.LayoutParams.MATCH_PARENT;
        param.height = layoutheight - 20;
        param2.height = layoutheight - 20;
        param3.height = layoutheight - 20;
        param4.height = layoutheight - 20;
        parambtn.height = layoutheight - 20;
        layoutr1.setLayoutParams(param);
        layoutr2.setLayoutParams(param2);
        layoutr3.setLayoutParams(param3);
        layoutr4.setLayoutParams(param4);
        buttonGO.setLayoutParams(parambtn);

        // Stores the code as given, including one handled by the default branch, so it is returned
        // and reused unchanged.
        LOGIN.LAYOUTKEYBOARD=t;
    }

    /**
     * Centres the keypad at full width, at the bottom only for "CB" and at the top for any other
     * code. Rows and GO get the full layoutheight back, undoing the 20 taken off by a side
     * placement.
     */
    public void LinearLayoutCenter(String t) {
        if (t.equals("CB")) {
            LinearLayoutMain.setGravity(Gravity.BOTTOM);
        } else {
            LinearLayoutMain.setGravity(Gravity.TOP);
        }

        ViewGroup.LayoutParams param = layoutkeyboard.getLayoutParams();
        param.height = WindowManager.LayoutParams.WRAP_CONTENT;
        param.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutkeyboard.setLayoutParams(param);
        // Centres the rows inside the keypad, since at full width there is no left or right side
        // to align to.
        layoutkeyboard.setGravity(Gravity.CENTER);

        param = layoutr1.getLayoutParams();
        param.width = LinearLayout.LayoutParams.MATCH_PARENT;
        ViewGroup.LayoutParams param2 = layoutr2.getLayoutParams();
        param2.width = LinearLayout.LayoutParams.MATCH_PARENT;
        ViewGroup.LayoutParams param3 = layoutr3.getLayoutParams();
        param3.width = LinearLayout.LayoutParams.MATCH_PARENT;
        ViewGroup.LayoutParams param4 = layoutr4.getLayoutParams();
        param4.width = LinearLayout.LayoutParams.MATCH_PARENT;
        ViewGroup.LayoutParams parambtn = buttonGO.getLayoutParams();
        parambtn.width = LinearLayout.LayoutParams.MATCH_PARENT;
        param.height = layoutheight;
        param2.height = layoutheight;
        param3.height = layoutheight;
        param4.height = layoutheight;
        parambtn.height = layoutheight;
        layoutr1.setLayoutParams(param);
        layoutr2.setLayoutParams(param2);
        layoutr3.setLayoutParams(param3);
        layoutr4.setLayoutParams(param4);
        buttonGO.setLayoutParams(parambtn);

        buttonalignleft.setTextColor(Color.parseColor("#AAABAE"));
        buttonaligncenter.setTextColor(Color.parseColor("#FF000000"));
        buttonalignright.setTextColor(Color.parseColor("#AAABAE"));

        // Stores the code so the align buttons' toggles and gotohome see the new placement.
        LOGIN.LAYOUTKEYBOARD=t;
    }
}
