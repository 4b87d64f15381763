/*
 * Runs a camera preview on a SurfaceView behind a ViewPager of filter images. On save or share it
 * takes a JPEG, rotates and mirrors it into a bitmap, draws the current filter over it and inserts
 * it into MediaStore. The preview needs both the camera, opened in onResume and released in
 * onPause, and the surface, from the SurfaceHolder callbacks; startPreview is tried from both
 * sides, and whichever arrives second starts it. The filter list fills either at once from an
 * inline JSON array or later from an HTTP fetch on a worker thread, posted back to the UI thread.
 */
package co.evrato.mercury.selfie;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import co.evrato.mercury.MLog;
import co.evrato.mercury.R;
import co.evrato.mercury.tools.HttpTools;
import co.evrato.mercury.tools.ThreadTools;

/**
 * Selfie filters: the front camera's preview with the filter images swiped over it. Save frames
 * a picture with the filter shown and writes it to the gallery; share does the same and sends it
 * with the share text. Extras: SELFIE_URLS (optional) is a JSON array of the filter image URLs,
 * or the address of one; SELFIE_SHARE_TEXT, SWIPE_HINT_TEXT, SAVE_LABEL_TEXT, SHARE_LABEL_TEXT.
 */
public class SelfieActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    private static final String logTag = "SelfieActivity";

    /**
     * Filled on the UI thread by showFilters and read by FilterAdapter for both its page count and
     * its image URLs.
     */
    private final List<String> filterUrls = new ArrayList<>();
    /**
     * One CameraInfo is reused: openCamera leaves it describing the opened camera, and frame later
     * reads its orientation and facing to turn the picture.
     */
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    private ViewPager filterPager;
    private SurfaceHolder surfaceHolder;
    /**
     * Null before permission is granted, while paused, or when opening failed; takeFramedPicture
     * checks it.
     */
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selfie);
        ((SurfaceView) findViewById(R.id.selfie_preview)).getHolder().addCallback(this);
        filterPager = findViewById(R.id.selfie_filters);
        // The adapter starts with no pages; showFilters refreshes it once URLs arrive.
        filterPager.setAdapter(new FilterAdapter());
        // Each label keeps its layout text unless the matching extra is non-empty.
        setTextIfAny(R.id.selfie_hint, "SWIPE_HINT_TEXT");
        setTextIfAny(R.id.selfie_save, "SAVE_LABEL_TEXT");
        setTextIfAny(R.id.selfie_share, "SHARE_LABEL_TEXT");
        findViewById(R.id.selfie_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeFramedPicture(false);
            }
        });
        findViewById(R.id.selfie_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeFramedPicture(true);
            }
        });
        // When the extra is an address, this returns before the filters are known.
        loadFilters(getIntent().getStringExtra("SELFIE_URLS"));

        // Writing to the gallery needs the storage permission up to Android 9 only.
        String[] permissions = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                ? new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}
                : new String[]{Manifest.permission.CAMERA};
        // The loop stops at the first permission not granted and then asks for the whole set in a
        // single request.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // The answer comes before onResume, which opens the camera once it is granted.
                ActivityCompat.requestPermissions(this, permissions, 1);
                break;
            }
        }
    }

    private void setTextIfAny(int viewId, String extra) {
        String text = getIntent().getStringExtra(extra);
        if (!TextUtils.isEmpty(text)) {
            ((TextView) findViewById(viewId)).setText(text);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the permission dialog or from another app
        // reopens the camera that onPause released.
        openCamera();
    }

    @Override
    protected void onPause() {
        // Releasing here frees the camera for other apps, and setting the field to null lets
        // openCamera open it again on the next resume.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    /** Opens the front camera, or the first one when there is none facing the user. */
    private void openCamera() {
        int cameras = Camera.getNumberOfCameras();
        // Returns early when a camera is already open, the device has none or CAMERA is not
        // granted, which lets onResume call it every time.
        if (camera != null || cameras == 0 || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Stays 0 when no front camera is found, so the first camera is used.
        int cameraId = 0;
        // Scanning from the last id down and stopping at the first match picks the
        // highest-numbered front camera when there are several.
        for (int id = cameras - 1; id >= 0; id--) {
            Camera.getCameraInfo(id, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = id;
                break;
            }
        }
        // Fills cameraInfo for the chosen camera, which the display orientation below and frame
        // both read.
        Camera.getCameraInfo(cameraId, cameraInfo);
        try {
            // Camera.open throws a RuntimeException when the camera is busy or fails. camera then
            // stays null, and save and share show the not-saved toast.
            camera = Camera.open(cameraId);
        } catch (RuntimeException exception) {
            MLog.d(logTag, "can't open the camera: " + exception);
            return;
        }
        // The screen stays in portrait; a front camera's preview is mirrored, so it turns the
        // other way.
        boolean front = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Example: a front sensor at orientation 270 gives (360 - 270) % 360 = 90, while a back
        // sensor at 90 uses 90 as is. The % 360 turns orientation 0 into 0 rather than 360.
        camera.setDisplayOrientation(front ? (360 - cameraInfo.orientation) % 360 : cameraInfo.orientation);
        startPreview();
    }

    private void startPreview() {
        // Needs both the camera and the surface, so whichever of openCamera or surfaceCreated
        // comes second starts the preview.
        if (camera == null || surfaceHolder == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception exception) {
            MLog.d(logTag, "can't start the preview: " + exception);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stopping the preview keeps the camera from drawing to a surface that is going away; the
        // camera itself stays open until onPause.
        surfaceHolder = null;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    private void takeFramedPicture(final boolean share) {
        // With no camera, for example before permission is granted, it reports not-saved instead
        // of taking a picture.
        if (camera == null) {
            Toast.makeText(this, R.string.mercury_selfie_not_saved, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Only the JPEG callback is given; the shutter and raw stages get null.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera takenBy) {
                    // Taking a picture stops the preview, so it is restarted first to keep the
                    // screen live while the picture is processed.
                    takenBy.startPreview();
                    Bitmap framed = frame(data);
                    // A null bitmap skips the insert, and insertImage returns null when it fails,
                    // so both cases fall through to the not-saved toast.
                    String uri = framed == null ? null : MediaStore.Images.Media.insertImage(getContentResolver(), framed, "selfie", null);
                    if (uri == null) {
                        Toast.makeText(SelfieActivity.this, R.string.mercury_selfie_not_saved, Toast.LENGTH_SHORT).show();
                    } else if (share) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/jpeg");
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
                        intent.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("SELFIE_SHARE_TEXT"));
                        // Lets the receiving app read the MediaStore image.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The chooser title is the share button's current label, which
                        // SHARE_LABEL_TEXT may have replaced.
                        startActivity(Intent.createChooser(intent, ((TextView) findViewById(R.id.selfie_share)).getText()));
                    } else {
                        Toast.makeText(SelfieActivity.this, R.string.mercury_selfie_saved, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (RuntimeException exception) {
            // The camera is still busy with the last picture.
            MLog.d(logTag, "can't take a picture: " + exception);
            Toast.makeText(this, R.string.mercury_selfie_not_saved, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns the picture upright and mirrors a front camera's, as the preview showed it, then
     * draws the filter shown over the whole of it. Null when the picture can't be read.
     */
    private Bitmap frame(byte[] jpeg) {
        // A null or undecodable JPEG gives null here, and frame then returns null.
        Bitmap picture = jpeg == null ? null : BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (picture == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // Rotating by the sensor orientation turns the picture upright for the portrait screen.
        // For a front camera, the horizontal flip makes it match the mirrored preview.
        matrix.postRotate(cameraInfo.orientation);
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            matrix.postScale(-1, 1);
        }
        RectF bounds = new RectF(0, 0, picture.getWidth(), picture.getHeight());
        // Rotating about the origin moves the image into negative coordinates. Mapping the bounds
        // finds where it went, and translating by minus their top-left moves it back to 0,0.
        // Example: a 4000x3000 picture rotated 90 maps to left -3000, top 0, so it shifts right by
        // 3000 into a 3000x4000 bitmap.
        matrix.mapRect(bounds);
        matrix.postTranslate(-bounds.left, -bounds.top);
        // The output takes the rotated size, so width and height swap for 90 and 270.
        Bitmap framed = Bitmap.createBitmap(Math.round(bounds.width()), Math.round(bounds.height()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(framed);
        // FILTER_BITMAP_FLAG smooths both the transformed picture and the stretched filter.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(picture, matrix, paint);
        // FilterAdapter tags each page view with its position, so the page being shown is found by
        // that tag. A page that is not currently held gives null, and no filter is drawn.
        View filterView = filterPager.findViewWithTag(filterPager.getCurrentItem());
        Drawable filter = filterView == null ? null : ((ImageView) filterView).getDrawable();
        // When the ImageView has no drawable yet, or one that is not a BitmapDrawable, the picture
        // is saved without a filter.
        if (filter instanceof BitmapDrawable) {
            // A null source rect stretches the whole filter over the whole picture, as FIT_XY
            // stretches it on screen.
            canvas.drawBitmap(((BitmapDrawable) filter).getBitmap(), null, new Rect(0, 0, framed.getWidth(), framed.getHeight()), paint);
        }
        return framed;
    }

    /** Reads the filter URLs from the JSON array given, or from the one at the address given. */
    private void loadFilters(final String urls) {
        // A missing or empty extra leaves the pager with no pages.
        if (TextUtils.isEmpty(urls)) {
            return;
        }
        // A leading '[' after trimming marks an inline JSON array; anything else is fetched as an
        // address.
        if (urls.trim().startsWith("[")) {
            showFilters(urls);
            return;
        }
        // The fetch runs on ThreadTools' worker because Android does not allow network calls on
        // the UI thread. The result is posted back, since filterUrls and the adapter are only
        // touched there.
        ThreadTools.getWorker().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String body = HttpTools.httpGet(urls);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFilters(body);
                        }
                    });
                } catch (Exception exception) {
                    // A failed fetch is only logged, and the pager stays empty.
                    MLog.d(logTag, "can't load the filters from " + urls + ": " + exception);
                }
            }
        });
    }

    private void showFilters(String json) {
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                filterUrls.add(array.getString(i));
            }
        } catch (JSONException exception) {
            MLog.d(logTag, "the filters are not a list of URLs: " + exception);
        }
        // The adapter is refreshed even after a parse error, so any URLs added before the error
        // still show.
        filterPager.getAdapter().notifyDataSetChanged();
    }

    private class FilterAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return filterUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own ImageView, so a view matches only itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView filterView = new ImageView(SelfieActivity.this);
            filterView.setScaleType(ImageView.ScaleType.FIT_XY);
            // The position tag is how frame finds the page being shown.
            filterView.setTag(position);
            // noFade sets the image at once, without Picasso's fade-in.
            Picasso.with(SelfieActivity.this).load(filterUrls.get(position)).noFade().into(filterView);
            container.addView(filterView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return filterView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages the pager drops are removed, so frame's lookup by tag finds only pages that
            // are still held.
            container.removeView((View) object);
        }
    }
}
