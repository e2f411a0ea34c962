/*
 * Shows one vehicle's details, looked up by the "seq" intent extra, and offers four ways to share
 * them through the messaging app whose package is PACKAGE_NAME: a location link, a screenshot, a
 * camera photo, or an editable text summary. Each share button checks a permission helper first.
 * When a permission is missing, it starts a permission screen for a result, and onActivityResult
 * then resumes the action that matches the request code. Photo capture has two routes: a
 * MediaStore URI that is only opened in a viewer, and a FileProvider file that passes through
 * UCrop and is sent by its path. photoUri and imageUri carry the capture target from the launching
 * method to onActivityResult, and both are saved across recreation.
 */
package bcn.easytocar;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import bcn.controls.ctrretc;
import bcn.util.util;
import bcn.ws.jsonwebservice;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class carinformation2  extends AppCompatActivity {

    /**
     * Refilled with the full installed-application list on every checkLineInstalled call.
     */
    private List<ApplicationInfo> m_appList;
    /**
     * Built once in onCreate by SetPackageItems. The chooser's click handler indexes it by row
     * position, so it must stay the same list that the adapter shows.
     */
    private List<PackageItem> packageItems;
    Context context;
    String seq;
    TextView txtregisterno,txtprovince,txtcompany,txtcode,txtbrand,txtmodel,txtcolor,txtbranch;
    Button btnsendLocation,btncameraImage,btnsendImage,btnsendText;
    /**
     * onActivityResult dispatches on these request codes, so each one must stay distinct from the
     * others and from REQUEST_IMAGE_CAPTURE and UCrop's crop code.
     */
    int RESULTCODE_PERMISSION_LOCATION=7777;
    int RESULTCODE_PERMISSION_TAKESCREENSHOT=7778;
    int RESULTCODE_PERMISSION_TACKCAMERA=7779;
    int RESULTCODE_TACKCAMERA=1888;

    /**
     * Every share path looks for this package through checkLineInstalled before it launches
     * anything.
     */
    public static final String PACKAGE_NAME = "jp.naver.line.android";
    public static final String CLASS_NAME = "jp.naver.line.android.activity.selectchat.SelectChatActivity";
    Intent intent;
    /**
     * Output target of openTakeamera; onActivityResult opens it in a viewer when
     * RESULTCODE_TACKCAMERA returns.
     */
    Uri photoUri;
    /**
     * FileProvider target of openCamera; onActivityResult hands it to startCrop when
     * REQUEST_IMAGE_CAPTURE returns.
     */
    private Uri imageUri;
    private static final int REQUEST_CODE_CAMERA = 2;
    private static final int REQUEST_IMAGE_CAPTURE = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carinformation);

        final View container = findViewById(R.id.container);
        // Applies the system-bar insets as top and bottom padding and keeps the existing left and
        // right padding.
        ViewCompat.setOnApplyWindowInsetsListener(container, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(v.getPaddingLeft(), systemBars.top, v.getPaddingRight(), systemBars.bottom);
            return insets; // ส่ง insets กลับโดยไม่ consume เพื่อให้ view อื่น ๆ ใน hierarchy ก็รับไปได้ด้วย
        });

        // Asks for a fresh inset pass so the listener runs even if insets were dispatched before
        // it was attached.
        ViewCompat.requestApplyInsets(container);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

        }

        // The application context is used for the permission checks and for the intents that start
        // the permission screens.
        context=getApplicationContext();

        intent = getIntent();
        seq=intent.getStringExtra("seq");
        // A capture target outlives a recreation while the camera app is open.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri");
            imageUri = savedInstanceState.getParcelable("imageUri");
        }

        txtregisterno=findViewById(R.id.txtregisterno);
        txtprovince=findViewById(R.id.txtprovince);
        txtcompany=findViewById(R.id.txtcompany);
        txtcode=findViewById(R.id.txtcode);
        txtbrand=findViewById(R.id.txtbrand);
        txtmodel=findViewById(R.id.txtmodel);
        txtcolor=findViewById(R.id.txtcolor);
        txtbranch=findViewById(R.id.txtbranch);

        // Must run before the camera button can be pressed, because the chooser dialog reads
        // packageItems.
        SetPackageItems();

        btnsendLocation=findViewById(R.id.btnsendLocation);
        btnsendLocation.setOnClickListener(view -> {
            UtilPermissions per =new UtilPermissions();
            // When permission is missing, the permission screen returns RESULT_OK and
            // onActivityResult calls ShowViewLocation, so both paths end in the same place.
            if(per.isLOCATIONGranted(this.context)) {
                ShowViewLocation();
            } else {
                Intent permiss=new Intent(this.context,permission_location.class);
                permiss.putExtra("parrent","carinformation2");
                startActivityForResult(permiss,RESULTCODE_PERMISSION_LOCATION);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }

        });

        btncameraImage=findViewById(R.id.btncameraImage);
        btncameraImage.setOnClickListener(view -> {
            UtilPermissions per =new UtilPermissions();
            if(per.isCAMERAGranted(this.context)) {
                boolean isLineInstalled=checkLineInstalled(PACKAGE_NAME);
                if(isLineInstalled) {
                    LayoutInflater factory = LayoutInflater.from(this);
                    // The chooser lists the apps that SetPackageItems collected when the activity
                    // was created; apps installed later do not appear until the activity is
                    // recreated.
                    final View DialogView = factory.inflate(R.layout.activity_carregistration2_pagkages, null);
                    final AlertDialog Dialog = new AlertDialog.Builder(this).create();

                    View titleView = factory.inflate(R.layout.activity_carregistration2_pagkages_title, null);
                    Dialog.setView(DialogView);
                    Dialog.setCustomTitle(titleView);

                    ListView listView = DialogView.findViewById(R.id.listView);
                    CustomAdapter customAdapter = new CustomAdapter(this, packageItems);
                    listView.setAdapter(customAdapter);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // รับข้อมูลที่ถูกคลิกจาก Adapter
                            PackageItem clickedItem = packageItems.get(position);
                            // An empty package name marks the fallback entry that is added only
                            // when no camera activity resolves. "CAPANDCROP" marks the fixed crop
                            // entry. Any other value is a package to launch.
                            if(clickedItem.getPackagename()=="") {
                                openTakeamera();
                            } else if(clickedItem.getPackagename()=="CAPANDCROP") {

                                openCamera();

                            } else {
                                TakeCameraApp(clickedItem.getPackagename());
                            }
                        }
                    });


                    DialogView.findViewById(R.id.btnexit).setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            Dialog.dismiss();
                        }
                    });

                    Dialog.show();
                } else {
                    Toast toast = Toast.makeText(this, "ไม่พบ Line", Toast.LENGTH_SHORT);
                    toast.show();
                }
            } else {
                // On return, onActivityResult calls openTakeamera directly, so this path goes to
                // the MediaStore capture and skips the chooser.
                Intent permiss=new Intent(this.context,permission_camera_storage.class);
                permiss.putExtra("parrent","carinformation2");
                startActivityForResult(permiss,RESULTCODE_PERMISSION_TACKCAMERA);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }

        });

        btnsendImage=findViewById(R.id.btnsendImage);
        btnsendImage.setOnClickListener(view -> {
           UtilPermissions per =new UtilPermissions();
            // The screenshot is gated on the camera and storage permission screen, not on a
            // separate permission.
            if(per.isCAMERAGranted(this.context)) {
                boolean isLineInstalled=checkLineInstalled(PACKAGE_NAME);
                if(isLineInstalled) {
                    TakeScreenshot();
                } else {
                    Toast toast = Toast.makeText(this, "ไม่พบ Line", Toast.LENGTH_SHORT);
                    toast.show();
                }
            } else {
                Intent permiss=new Intent(this.context,permission_camera_storage.class);
                permiss.putExtra("parrent","carinformation2");
                startActivityForResult(permiss,RESULTCODE_PERMISSION_TAKESCREENSHOT);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        });

        btnsendText=findViewById(R.id.btnsendText);
        btnsendText.setOnClickListener(view -> {
            LayoutInflater factory = LayoutInflater.from(this);
            final View DialogView = factory.inflate(R.layout.activity_sendinformation_dialog, null);
            final AlertDialog Dialog = new AlertDialog.Builder(this).create();

            View titleView = factory.inflate(R.layout.custom_title, null);
            Dialog.setView(DialogView);
            Dialog.setCustomTitle(titleView);

            // Day, month and year are split and re-parsed so the leading zeros drop out. For
            // example, a day part of "05" prints as "5".
            String dte= new SimpleDateFormat("dd/MM/yyyy").format(new Date());
            String[] dateparts=dte.split("/");

            int dd=Integer.parseInt(dateparts[0]);
            int mm=Integer.parseInt(dateparts[1]);
            // The year shown is the current year plus 543; for example, 2024 becomes 2567.
            int yy=Integer.parseInt(dateparts[2]) + 543;

            String ddmmyy=Integer.toString(dd)+"/"+Integer.toString(mm)+"/"+Integer.toString(yy);
            // The summary starts with the date and company, followed by a blank line and one
            // labelled line each for registration, province, brand, model and colour. The last
            // line is left for the user to fill in.
            String txt=ddmmyy+" " +txtcompany.getText().toString();
            txt=txt+"\n";
            txt=txt+"\nทะเบียน..."+txtregisterno.getText().toString();
            txt=txt+"\nจังหวัด..."+txtprovince.getText().toString();
            txt=txt+"\nยี่ห้อ..."+txtbrand.getText().toString();
            txt=txt+"\nรุ่น..."+txtmodel.getText().toString();
            txt=txt+"\nสี..."+txtcolor.getText().toString();
            txt=txt+"\nพบรถที่...ใส่ได้เลย";

            final EditText txtsendline=DialogView.findViewById(R.id.txtsendline);
            // The user can edit the text before sending, so the send button re-reads this field
            // instead of reusing txt.
            txtsendline.setText(txt);

            DialogView.findViewById(R.id.btnsendline).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    boolean isLineInstalled=checkLineInstalled(PACKAGE_NAME);
                    if(isLineInstalled) {
                        String txt=txtsendline.getText().toString();
                        // Newlines are rewritten as %0A so the line breaks survive inside the URI
                        // path.
                        txt = txt.replace("\n", "%0A");

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("line://msg/text/" + txt));
                        startActivity(intent);

                    } else {
                        Toast toast = Toast.makeText(carinformation2.this, "ไม่พบ Line", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            });


            DialogView.findViewById(R.id.btnexit).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Dialog.dismiss();
                }
            });


            Dialog.show();
        });

        // Fills the text views asynchronously; the share buttons read whatever those views hold at
        // the moment they are pressed.
        OnShowCRCInfo(seq);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match the ones read back in onCreate.
        outState.putParcelable("photoUri", photoUri);
        outState.putParcelable("imageUri", imageUri);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Finishes with the reverse slide animation. The call still falls through to super
            // afterwards.
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The animation is set after super so the closing transition mirrors the slide used to
        // open other screens.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled. A cancelled permission screen or capture leaves
        // nothing to resume.
        if (resultCode == RESULT_OK) {

            if(requestCode == RESULTCODE_PERMISSION_LOCATION) {
                ShowViewLocation();
            } else if(requestCode == RESULTCODE_PERMISSION_TAKESCREENSHOT) {
                TakeScreenshot();
            } else if(requestCode == RESULTCODE_PERMISSION_TACKCAMERA) {
                openTakeamera();
            }

            // The read grant lets the viewer open the content URI that MediaStore created.
            if (requestCode == RESULTCODE_TACKCAMERA && resultCode == RESULT_OK) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(photoUri, "image/*"); // "image/*" หมายความว่าให้เปิดโปรแกรมที่สามารถแสดงภาพได้
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
            else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
                // imageUri is still set here even if the activity was recreated while the camera
                // was open, because onCreate restores it from the saved state.
                startCrop(imageUri);
            } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
                final Uri resultUri = UCrop.getOutput(data);
                if (resultUri != null) {
                    String imagePath = uriToFilePath(this,resultUri);
                    Log.d("UCrop", "Cropped image path: " + imagePath);
                    SendPicturetoLine(imagePath);
                }
            } else if (resultCode == UCrop.RESULT_ERROR) {
                final Throwable cropError = UCrop.getError(data);
                if (cropError != null) {
                    cropError.printStackTrace();
                }
            }
        }

        // super receives every result, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void OnShowCRCInfo(String seq) {
        String[] prn=new String[]{"seq"};
        String[] val=new String[]{seq};
        // The service returns row 0 with columns in this order: company, code, brand, model,
        // colour, branch, province, a value passed to util.getXID, and the registration number.
        String[] field=new String[]{"a","b","c","d","e","f","g","h","i"};

        jsonwebservice obj=new jsonwebservice("GetCRCInfoJSONV5","iService.asmx");
        obj.fetchDataAsync(prn, val, field, new jsonwebservice.Callback() {
            @Override
            public void onSuccess(Object[][] result) {
                String company = "", code = "", brand = "", model = "", color = "", branch = "", province = "",
                        register = "", registerno = "";
                Object[][] TBDATA = result;

                // A null or empty result leaves every field blank, so the registration view then
                // shows a single space.
                if (TBDATA != null && TBDATA.length != 0) {
                    company = TBDATA[0][0].toString();
                    code = TBDATA[0][1].toString();
                    brand = TBDATA[0][2].toString();
                    model = TBDATA[0][3].toString();
                    color = TBDATA[0][4].toString();
                    branch = TBDATA[0][5].toString();
                    province = TBDATA[0][6].toString();

                    register = util.getXID(TBDATA[0][7].toString());
                    registerno = TBDATA[0][8].toString();
                }

                // The registration view joins the two parts with a space, for example "X 1234"
                // when register is "X" and registerno is "1234".
                txtregisterno.setText(register + " " + registerno);
                txtprovince.setText(province);
                txtcompany.setText(company);
                txtcode.setText(code);
                txtbrand.setText(brand);
                txtmodel.setText(model);
                txtcolor.setText(color);
                txtbranch.setText(branch);
            }

            @Override
            public void onError(String errorMessage) {
                // แสดงข้อความ error
                txtregisterno.setText("");
                txtprovince.setText("");
                txtcompany.setText("");
                txtcode.setText("");
                txtbrand.setText("");
                txtmodel.setText("");
                txtcolor.setText("");
                txtbranch.setText("");

                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
            }
        });

    }

    private Location getLastKnownLocation() {
        LocationManager mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are queried; an empty list returns null.
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;

        for (String provider : providers) {

            // The permission check runs once per provider. When neither location permission is
            // held, each provider produces a toast and is skipped, so the result is null.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Toast toast = Toast.makeText(this, "Error", Toast.LENGTH_SHORT);
                toast.show();
            } else {
                Location l = mLocationManager.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }

                // getAccuracy is a radius in metres, so the smaller value wins. For example, a 12
                // m fix replaces a 40 m fix.
                if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                    bestLocation = l;
                }
            }


        }
        return bestLocation;
    }

    /**
     * Works for any package name, not only the messaging app. SetPackageItems uses it for the
     * camera packages. It scans the full installed list on each call.
     */
    private boolean checkLineInstalled(String pagkagename) {
        m_appList = getPackageManager().getInstalledApplications(0);
        boolean lineInstallFlag=false;
        for (ApplicationInfo ai: m_appList) {
            if (ai.packageName.equals(pagkagename)) {
                lineInstallFlag = true;
                break;
            }
        }
        return lineInstallFlag;
    }

    private void ShowViewLocation() {
        boolean isLineInstalled=checkLineInstalled(PACKAGE_NAME);
        if(isLineInstalled) {
            // The location lookup runs in the task's background step; the link is sent from
            // onPostExecute.
            GetMarkerProcess taskRun = new GetMarkerProcess();
            taskRun.execute();
        } else {
            Toast toast = Toast.makeText(this, "ไม่พบ Line", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Captures the window's root view into a JPEG in the Easytocar pictures folder and sends its
     * path to LINE. Any failure while writing leaves saved false, so nothing is sent.
     */
    private void TakeScreenshot() {
        boolean saved = false;
        String mPath="";
        try {
            String filename= new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            mPath = getEasytocarImagePath();

            File f = new File(mPath);
            if(!f.exists()){
                f.mkdirs();
            }

            mPath=mPath+"Screenshots_" + filename + ".jpg";
            // create bitmap screen capture
            View v1 = getWindow().getDecorView().getRootView();
            v1.setDrawingCacheEnabled(true);
            // The drawing cache is copied before it is disabled, because disabling it releases the
            // cached bitmap.
            Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
            v1.setDrawingCacheEnabled(false);
            File imageFile = new File(mPath);
            try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                // Quality 100 gives the largest JPEG; the file name follows the pattern
                // Screenshots_<yyyyMMdd_HHmmss>.jpg.
                int quality = 100;
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                outputStream.flush();
            }
            saved = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (saved == true) {
            SendPicturetoLine(mPath);
        }
    }

    /**
     * Saves the small bitmap that a capture returns in the "data" extra as a JPEG in the Easytocar
     * folder, then opens it in a viewer. A missing extra throws, the exception is caught, and
     * nothing opens.
     */
    private void TakeCamera(Intent data) {
        String filename= new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String mPath = getEasytocarImagePath();
        File f = new File(mPath);
        if(!f.exists()){
            f.mkdirs();
        }

        mPath=mPath+"Screenshots_" + filename + ".jpg";

        boolean saved = false;
        try {
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            File imageFile = new File(mPath);
            try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                int quality = 100;
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                outputStream.flush();
            }
            saved = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (saved == true) {
            // The viewer receives a plain path parsed as a URI with no scheme, unlike the content
            // URIs used elsewhere.
            Uri uri = Uri.parse(mPath);
            openGallery(uri);
        }
    }
    /**
     * The raw file-system path is appended to the image URI.
     */
    private void SendPicturetoLine(String imageFile) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("line://msg/image/" + imageFile));
        startActivity(intent);
    }

    private void openGallery(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*"); // "image/*" หมายความว่าให้เปิดโปรแกรมที่สามารถแสดงภาพได้
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Both branches return a folder under external storage that ends with "/", so callers append
     * the file name directly.
     */
    public String getEasytocarImagePath(){
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) { // Sdcard เช็คว่ามี SDCARD หรือไม่
            return Environment.getExternalStoragePublicDirectory("Pictures/Easytocar").getAbsolutePath() + "/";
        } else {
            return Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/Pictures/Easytocar/";
        }
    }

    /**
     * Runs the same lookup as OnShowCRCInfo with a blocking call in the background step. params[0]
     * is the seq value. Any exception leaves every field empty, and onPostExecute writes them to
     * the views on the UI thread.
     */
    public class GetCRCInfo extends AsyncTask<String, Object, Object>
    {
        private ctrretc ws ;
        String company="",code="",brand="",model="",color="",branch="",province="",register="",registerno="";
        @Override
        protected void onPreExecute() {
            ws = null;
        }
        @Override
        protected void onCancelled(Object result) {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {
            txtregisterno.setText(register+" "+registerno);
            txtprovince.setText(province);
            txtcompany.setText(company);
            txtcode.setText(code);
            txtbrand.setText(brand);
            txtmodel.setText(model);
            txtcolor.setText(color);
            txtbranch.setText(branch);

            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(String... params) {
            try {
                ws = new ctrretc();
                Object[][] TBDATA = ws.GetCRCInfoJSONV5(params[0]);

                if(TBDATA!=null)
                    if(TBDATA.length!=0) {
                        company=TBDATA[0][0].toString();
                        code=TBDATA[0][1].toString();
                        brand=TBDATA[0][2].toString();
                        model=TBDATA[0][3].toString();
                        color=TBDATA[0][4].toString();
                        branch=TBDATA[0][5].toString();
                        province=TBDATA[0][6].toString();
                        register=util.getXID(TBDATA[0][7].toString());
                        registerno=TBDATA[0][8].toString();
                    }

            }
            catch(Exception ae)
            {

            }
            return null;
        }
    }

    /**
     * Looks up the last known location off the UI thread, then either opens the messaging app with
     * a maps link or shows a toast saying no position was found.
     */
    public class GetMarkerProcess extends AsyncTask<String, Object, Object>
    {
        double Lat ;
        double Lng ;
        boolean isCanGetLocation;
        Location loc;

        @Override
        protected void onPreExecute() {
            isCanGetLocation = false;
        }
        @Override
        protected void onCancelled(Object result) {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {

            if (isCanGetLocation) {
                Lat = loc.getLatitude();
                Lng = loc.getLongitude();
                // The coordinates become the query of the link. For example, latitude 1.5 and
                // longitude 2.25 give "?q=1.5,2.25".
                String uri = "https://www.google.com/maps?q=" + Double.toString(Lat) + "," + Double.toString(Lng);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("line://msg/text/" + uri));
                startActivity(intent);

            } else {
                // The coordinates are reset so no earlier fix lingers in the fields.
                Lat = 0;
                Lng = 0;
                Toast toast = Toast.makeText(carinformation2.this, "หาตำแหน่งไม่ได้", Toast.LENGTH_SHORT);
                toast.show();
            }

            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(String... params) {

            // Null means no enabled provider had a fix or no location permission was held.
            loc = getLastKnownLocation();

            if (loc != null) {
                isCanGetLocation = true;
            } else {
                isCanGetLocation = false;
            }


            return null;
        }
    }

    /**
     * Rows come from packageItems; recycled row views are reused, and only the icon and
     * name are rebound.
     */
    public class CustomAdapter extends BaseAdapter {
        private Context context;
        private List<PackageItem> itemList;

        public CustomAdapter(Context context, List<PackageItem> itemList) {
            this.context = context;
            this.itemList = itemList;
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int position) {
            return itemList.get(position);
        }

        /**
         * The position doubles as the id; the adapter does not report stable ids.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row only when no recycled view is passed in.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_package_item, parent, false);
            }

            PackageItem currentItem = itemList.get(position);

            ImageView imageView = convertView.findViewById(R.id.item_image);
            TextView textView = convertView.findViewById(R.id.item_name);

            imageView.setImageResource(currentItem.getImageResId());
            textView.setText(currentItem.getName());

            return convertView;
        }
    }

    /**
     * Starts the package's launcher activity. When it has none, only the three known camera
     * packages get an install prompt; any other package fails silently.
     */
    private void TakeCameraApp(String pagkagenames) {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pagkagenames);
        if (launchIntent != null) {
            startActivity(launchIntent);
        } else {
            String[] kagename = {"com.jeyluta.timestampcamerafree","com.intsig.camscanner","com.microsoft.office.officelens"};

            if(pagkagenames.equals(kagename[0])==true) { // jeyluta
                Toast.makeText(this, "กรุณาติดตั้ง Timestamp Camera Free", Toast.LENGTH_LONG).show();
            } else if(pagkagenames.equals(kagename[1])==true) { // Can Scanner
                Toast.makeText(this, "กรุณาติดตั้ง Can Scanner", Toast.LENGTH_LONG).show();
            } else if(pagkagenames.equals(kagename[2])==true) { // MicrosoftLens
                Toast.makeText(this, "กรุณาติดตั้ง Microsoft Lens", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void openTakeamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Assigned before the capture starts so onActivityResult can open the same URI.
        photoUri = createImageUri();
        if (photoUri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, RESULTCODE_TACKCAMERA);
        } else {
            // แจ้งเตือนผู้ใช้เพราะไม่สามารถสร้าง URI ได้
            Toast.makeText(this, "ไม่สามารถสร้าง URI สำหรับภาพได้", Toast.LENGTH_SHORT).show();
        }
    }

    // อธิบาย: เมธอดนี้จะสร้าง content:// URI สำหรับเก็บภาพ
    public Uri createImageUri() {
        // ส่วนที่ 1: กำหนดค่า ContentValues
        ContentValues values = new ContentValues();
        // The millisecond timestamp keeps the display names distinct between captures.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        // กำหนดโฟลเดอร์ Pictures เป็นที่จัดเก็บ
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

        // ส่วนที่ 2: ใช้ ContentResolver เพื่อเพิ่ม URI
        ContentResolver resolver = getContentResolver();

        // ส่วนที่ 3: คืนค่า URI ของภาพที่สร้างขึ้น
        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }


    /**
     * Does nothing when the temp file cannot be created.
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = createImageFile();

        if (photoFile != null) {
            // The authority is the app package plus ".provider"; getUriForFile throws if no
            // FileProvider is declared with that authority.
            imageUri = FileProvider.getUriForFile(this,
                    getPackageName() + ".provider",
                    photoFile);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
        }
    }

    private File createImageFile() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // App-specific external storage, so the camera writes through the granted URI rather than
        // into a shared folder.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            // createTempFile adds random characters between the prefix and the ".jpg" suffix, so
            // two captures in the same second still get distinct files.
            return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void startCrop(Uri sourceUri) {
        // Each crop writes a new timestamped file in the cache directory.
        Uri destinationUri = createCropDestinationUri();

        try {
            UCrop.Options options = new UCrop.Options();
            options.setFreeStyleCropEnabled(true);
            options.setToolbarTitle("ครอปรูปภาพ");
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            // Free-style cropping lets the user change the aspect ratio; the result is saved as a
            // JPEG at quality 90.
            options.setCompressionQuality(90);

            UCrop.of(sourceUri, destinationUri)
                    .withOptions(options)
                    .start(this);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "เกิดข้อผิดพลาดในการครอปภาพ", Toast.LENGTH_SHORT).show();
        }
    }

    private Uri createCropDestinationUri() {
        // สร้างไฟล์ใน Cache Directory
        File croppedFile = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        return Uri.fromFile(croppedFile);
    }

    /**
     * Order of rows: up to three known camera or scanner apps that are installed, the fixed crop
     * entry, then every activity that handles image capture, or a fallback entry when none does.
     */
    private void SetPackageItems() {
        packageItems=new ArrayList<PackageItem>();

        String pagkagename="com.jeyluta.timestampcamerafree";
        if(checkLineInstalled(pagkagename)==true)
            packageItems.add(new PackageItem(R.drawable.timestampcamerafree, "Timestamp Camera",pagkagename));

        pagkagename="com.intsig.camscanner";
        if(checkLineInstalled(pagkagename)==true)
            packageItems.add(new PackageItem(R.drawable.camscanner, "CamScanner- scanner, PDF maker",pagkagename));

        pagkagename="com.microsoft.office.officelens";
        if(checkLineInstalled(pagkagename)==true)
            packageItems.add(new PackageItem(R.drawable.microsoftlens, "Microsoft Lens - PDF Scanner",pagkagename));

        packageItems.add(new PackageItem(R.drawable.camera, "Cap & Crop ด่วน ( ฟรี )","CAPANDCROP"));

        boolean found=false;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager pm = getPackageManager();
        // Flags 0 returns every matching activity, so the same package can appear more than once
        // if it has several capture activities.
        List<ResolveInfo> cameraApps = pm.queryIntentActivities(intent, 0);

        for (ResolveInfo info : cameraApps) {
            String label = info.loadLabel(pm).toString();
            String packageName = info.activityInfo.packageName;
            Log.d("CAMERA_APP", label + " (" + packageName + ")");

            packageItems.add(new PackageItem(R.drawable.camera, label,packageName));
            found=true;

        }

        // The fallback row has an empty package name, which the chooser maps to openTakeamera.
        if (found==false) {
            packageItems.add(new PackageItem(R.drawable.camera, "กล้องถ่ายรูป", ""));
        }

    }

    public static String uriToFilePath(Context context, Uri uri) {
        if (uri == null) return null;

        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = { MediaStore.Images.Media.DATA };
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    if (cursor.moveToFirst()) {
                        return cursor.getString(column_index);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

}
