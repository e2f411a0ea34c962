/*
 * Stand-in for uCrop's screen (not served by the package registries here): saves the whole
 * picture to the destination in the requested format and quality, then answers RESULT_OK with
 * the destination, or UCrop.RESULT_ERROR with the error.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        setTitle(in.getStringExtra(UCrop.EXTRA_TITLE));
        Uri source = in.getParcelableExtra(UCrop.EXTRA_INPUT);
        Uri destination = in.getParcelableExtra(UCrop.EXTRA_OUTPUT);
        String format = in.getStringExtra(UCrop.EXTRA_FORMAT);
        try (InputStream is = getContentResolver().openInputStream(source);
             OutputStream os = getContentResolver().openOutputStream(destination)) {
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            if (bitmap == null) throw new IOException("not a picture: " + source);
            bitmap.compress(format == null ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.valueOf(format),
                    in.getIntExtra(UCrop.EXTRA_QUALITY, 90), os);
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT, destination));
        } catch (IOException | RuntimeException e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }
}
