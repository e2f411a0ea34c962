/*
 * Shows whether the phone-state permission (READ_PHONE_STATE) is held and lets the user request it
 * with a button. The label and the button's visibility are set once in onCreate, from the
 * UtilPermissions helper. The system's answer arrives in onRequestPermissionsResult. When the
 * "parrent" extra is "MainActivity", a grant finishes the screen with RESULT_OK and a denial
 * finishes it with no result. Every exit path plays the same slide-out animation.
 */
package bcn.easytocar;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class permission_phone extends AppCompatActivity {

    private static int CAMERA_PERMISSION_CODE = 700;
    private static int LOCATION_PERMISSION_CODE = 701;
    private static int STORAGE_PERMISSION_CODE = 702;
    /**
     * Request code sent with the permission request and matched in onRequestPermissionsResult to
     * recognise its answer.
     */
    private static int PHONE_PERMISSION_CODE = 703;
    Button btnphone;
    UtilPermissions per = new UtilPermissions();
    TextView txtpermission;
    Intent intent;
    /**
     * Caller name read from the "parrent" extra. Only the value "MainActivity" makes the screen
     * close itself after the user answers.
     */
    String parrent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar AB = getSupportActionBar();
        AB.setHomeButtonEnabled(true);
        AB.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_permission_phone);
        intent = getIntent();
        parrent = intent.getStringExtra("parrent");
        // Evaluated once at creation. It picks one of two labels and decides whether the request
        // button appears.
        boolean togrant = per.isPHONEGranted(getApplicationContext());
        txtpermission = findViewById(R.id.txtpermission);
        if (togrant) {
            txtpermission.setText("การอนุญาตเรียบร้อยแล้ว");
        } else {
            txtpermission.setText("การอนุญาต");
        }
        btnphone = findViewById(R.id.btnphone);
        // The button is hidden when the permission is already granted, so a request can only start
        // from a screen that showed it missing.
        btnphone.setVisibility((togrant ? View.GONE : View.VISIBLE));
        btnphone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks again at click time, so no request is made if the permission was granted
                // after onCreate.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(permission_phone.this,
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            PHONE_PERMISSION_CODE);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Answers carrying any other request code are left to the superclass.
        if (requestCode == PHONE_PERMISSION_CODE) {
            // An empty result means the request was interrupted; treat it as denied
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Phone Permission Granted", Toast.LENGTH_SHORT).show();
                btnphone.setVisibility(View.GONE);
                // Only a caller named "MainActivity" gets the automatic close. Other callers keep
                // the screen open, with the button hidden.
                if (parrent.equals("MainActivity")) {
                    // Asks the helper again before reporting success, so gotohome runs only if the
                    // helper also sees the permission as granted.
                    if (per.isPHONEGranted(getApplicationContext())) {
                        gotohome();
                    }
                }
            } else {
                Toast.makeText(this, "Phone Permission Denied", Toast.LENGTH_SHORT).show();
                if (parrent.equals("MainActivity")) {
                    close();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // do what you want when up is pressed
                finish();
                // Called after finish so the screen slides out to the right instead of using the
                // default transition.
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
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Hands RESULT_OK with an empty intent back to the caller, then closes the screen with the
     * slide animation.
     */
    private void gotohome() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Finishes without setResult, so the caller receives the default RESULT_CANCELED.
     */
    private void close() {
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }
}
