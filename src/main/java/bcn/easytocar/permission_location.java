/*
 * Asks the user for location access from a screen whose only button shows while location is not
 * yet granted. The button sends one system request for fine and coarse location.
 * onRequestPermissionsResult hides the button, then returns RESULT_OK to the caller once both are
 * granted and UtilPermissions.isPermissionGranted reports true. It closes without a result
 * otherwise, and the up arrow and back key close the screen with the same slide-out.
 */
package bcn.easytocar;

import android.Manifest;
import android.app.Activity;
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

public class permission_location extends AppCompatActivity {

    Intent intent;
    TextView txtpermission;
    Button btnlocation;
    String parrent;
    UtilPermissions per=new UtilPermissions();

    /**
     * Request codes matched in onRequestPermissionsResult; only the location code 701 is sent from
     * this screen.
     */
    private static int CAMERA_PERMISSION_CODE = 700;
    private static int LOCATION_PERMISSION_CODE = 701;
    private static int STORAGE_PERMISSION_CODE = 702;
    private static int PHONE_PERMISSION_CODE = 703;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_permission_location);

        intent = getIntent();
        parrent = intent.getStringExtra("parrent");

        boolean p2=per.isLOCATIONGranted(this.getApplicationContext());

        txtpermission = findViewById(R.id.txtpermission);
        // The heading shows the done text when location is already granted and the request text
        // otherwise; the button is hidden in the first case.
        if (p2 ){
            txtpermission.setText("การอนุญาตเรียบร้อยแล้ว");
        } else {
            txtpermission.setText("การอนุญาต");
        }

        btnlocation = findViewById(R.id.btnlocation);
        btnlocation.setVisibility(p2?View.GONE:View.VISIBLE);
        btnlocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requests only when neither fine nor coarse location is granted; if either is
                // already granted, a tap does nothing.
                if ((ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                        (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(permission_location.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_CODE);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == LOCATION_PERMISSION_CODE) {
            // Fine at index 0 and coarse at index 1 must both be granted; an empty reply fails the
            // length check and counts as denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Location Permission Granted", Toast.LENGTH_SHORT).show();
                btnlocation.setVisibility(View.GONE);
                if (parrent.equals(parrent)){
                    // RESULT_OK is set only when the helper's overall check passes; otherwise the
                    // screen stays open.
                    if (per.isPermissionGranted(this.getApplicationContext())) {
                        gotohome();
                    }
                }
            } else{
                Toast.makeText(this, "Location Permission Denied", Toast.LENGTH_SHORT).show();
                if (parrent.equals(parrent)){
                    // Closes without setResult, so the caller receives RESULT_CANCELED.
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
                this.finish();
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

    /**
     * Returns RESULT_OK with an empty intent before closing; close() below skips the result.
     */
    private void gotohome() {
        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    private void close() {
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }
}
