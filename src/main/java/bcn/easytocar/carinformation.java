/*
 * Shows one car's details on a read-only screen. onCreate copies nine string extras from the
 * starting intent into fields and writes them into eight text views, joining register and
 * registerno on one line. The action bar's up arrow and the back key both close the screen with
 * the same slide animation pair. That pair reverses the right-to-left slide MainActivity uses when
 * opening screens.
 */
package bcn.easytocar;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class carinformation  extends AppCompatActivity {
    TextView txtregisterno;
    TextView txtprovince;
    TextView txtcompany;
    TextView txtcode;
    TextView txtbrand;
    TextView txtmodel;
    TextView txtcolor;
    TextView txtbranch;
    String company;
    String code;
    String brand;
    String model;
    String color;
    String branch;
    String province;
    String register;
    String registerno;
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enables the up arrow, which onOptionsItemSelected handles through android.R.id.home.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_carinformation);
        intent = getIntent();
        company = intent.getStringExtra("company");
        code = intent.getStringExtra("code");
        brand = intent.getStringExtra("brand");
        model = intent.getStringExtra("model");
        color = intent.getStringExtra("color");
        branch = intent.getStringExtra("branch");
        province = intent.getStringExtra("province");
        register = intent.getStringExtra("register");
        registerno = intent.getStringExtra("registerno");

        txtregisterno = findViewById(R.id.txtregisterno);
        // A missing extra becomes the text "null" through string concatenation; for example,
        // register absent and registerno "1234" shows "null 1234".
        txtregisterno.setText(register + " " + registerno);

        txtprovince = findViewById(R.id.txtprovince);
        txtprovince.setText(province);

        txtcompany = findViewById(R.id.txtcompany);
        txtcompany.setText(company);

        txtcode = findViewById(R.id.txtcode);
        txtcode.setText(code);

        txtbrand = findViewById(R.id.txtbrand);
        txtbrand.setText(brand);

        txtmodel = findViewById(R.id.txtmodel);
        txtmodel.setText(model);

        txtcolor = findViewById(R.id.txtcolor);
        txtcolor.setText(color);

        txtbranch = findViewById(R.id.txtbranch);
        txtbranch.setText(branch);
    }//oncreate
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The animation is set right after finish so the slide applies to this screen's
                // exit; the event then still goes on to the superclass.
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so the closing transition uses this pair instead of the
        // default.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }
}
