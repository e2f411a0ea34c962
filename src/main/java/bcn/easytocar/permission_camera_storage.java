/*
 * Asks the user for camera and storage access from a screen that shows one button for each access
 * not yet granted. onCreate checks both through UtilPermissions, sets the heading text and hides
 * the buttons for access already granted; each button sends a system request under its own request
 * code. onRequestPermissionsResult matches the code and hides the button on success. It returns
 * RESULT_OK to the caller once UtilPermissions.isPermissionGranted reports true, and on denial it
 * closes without a result. The up arrow and back key close the screen with the same slide-out.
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

public class permission_camera_storage extends AppCompatActivity {

    Intent intent;
    TextView txtpermission;
    Button btncamera, btnstorate;
    String parrent;
    /**
     * Permission helper whose checks set the first layout and decide whether a granted request
     * ends the screen.
     */
    UtilPermissions per=new UtilPermissions();

    /**
     * Request codes that tell replies apart in onRequestPermissionsResult; this screen sends only
     * the camera code 700 and the storage code 702.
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

        setContentView(R.layout.activity_permission_camera_storage);

        intent = getIntent();
        parrent = intent.getStringExtra("parrent");

        boolean p1=per.isCAMERAGranted(this.getApplicationContext());
        boolean p3=per.isSTORAGEGranted(this.getApplicationContext());

        txtpermission = findViewById(R.id.txtpermission);
        // The heading shows the done text only when both camera and storage are granted, and the
        // request text otherwise.
        if (p1 && p3){
            txtpermission.setText("การอนุญาตเรียบร้อยแล้ว");
        } else{
            txtpermission.setText("การอนุญาต");
        }

        btncamera = findViewById(R.id.btncamera);
        // Each button is hidden when its access is already granted, so only missing access can be
        // asked for.
        btncamera.setVisibility(p1?View.GONE:View.VISIBLE);
        btncamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requests only while camera access is still missing; the answer arrives in
                // onRequestPermissionsResult under code 700.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(permission_camera_storage.this, new String[] {Manifest.permission.CAMERA}, CAMERA_PERMISSION_CODE);
                }
            }
        });

        btnstorate = findViewById(R.id.btnstorate);
        btnstorate.setVisibility(p3?View.GONE:View.VISIBLE);
        btnstorate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends one request for read, write and manage storage when none of the three is
                // granted; the reply comes back under code 702.
                if ((ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) &&
                    (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) &&
                    (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.MANAGE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(permission_camera_storage.this, new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MANAGE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == CAMERA_PERMISSION_CODE) {
            // An empty grantResults counts as denial, so index 0 is read only after the length
            // check.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Camera Permission Granted", Toast.LENGTH_SHORT).show();
                btncamera.setVisibility(View.GONE);
                if (parrent.equals(parrent)){
                    // RESULT_OK is set only when the helper's overall check passes; otherwise the
                    // screen stays open for the other button.
                    if (per.isPermissionGranted(this.getApplicationContext())) {
                        gotohome();
                    }
                }
            } else{
                Toast.makeText(this, "Camera Permission Denied", Toast.LENGTH_SHORT).show();
                if (parrent.equals(parrent)){
                    // Closes without setResult, so the caller receives RESULT_CANCELED.
                    close();
                }
            }
        } else if (requestCode == STORAGE_PERMISSION_CODE) {
            // Success needs the first two answers, read and write, both granted; the manage answer
            // at index 2 is not checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Storage Permission Granted", Toast.LENGTH_SHORT).show();
                btnstorate.setVisibility(View.GONE);
                if (parrent.equals(parrent)){
                    if (per.isPermissionGranted(this.getApplicationContext())) {
                        gotohome();
                    }
                }
            } else{
                Toast.makeText(this, "Storage Permission Denied", Toast.LENGTH_SHORT).show();
                if (parrent.equals(parrent)){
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
        // The slide-out is set after the default back handling has finished the activity.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Ends with RESULT_OK so the caller can go on; close() below ends without setting a result.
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
