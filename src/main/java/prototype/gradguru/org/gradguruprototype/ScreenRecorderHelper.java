/*
 * Records the device screen into an MP4 file through MediaProjection and MediaRecorder, kept in
 * one process-wide instance. Calls must follow a set order. First comes initialize with an
 * Activity context, then askScreenCapturePermission, then onActivityResult with the user's answer,
 * which creates the projection. initRecorder then prepares the recorder and mirrors the screen
 * onto its surface through a virtual display. stopScreenRecording finishes the file and drops the
 * projection and its manager, so the next cycle starts again at initialize. The context is cast to
 * Activity in several places, so initialize must receive an Activity.
 */
package prototype.gradguru.org.gradguruprototype;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

public class ScreenRecorderHelper {

    private static ScreenRecorderHelper instance;

    private final String TAG = "Flutter Recorder";
    private final int PERMISSION_CODE = 3;
    private MediaProjectionManager mProjectionManager;
    private MediaProjection mMediaProjection;
    private MediaProjectionCallback mMediaProjectionCallback;
    private VirtualDisplay mVirtualDisplay;
    private Context ctx;


    /**
     * Unlike the other fields this flag is static; it is true from a successful start until stop,
     * and it controls pause, resume and destroy.
     */
    private static boolean isRecordingRunning;

    public MediaProjection getMediaProjection() {
        return mMediaProjection;
    }

    public boolean isRecordingRunning() {
        return isRecordingRunning;
    }

    private int mScreenDensity;
    private MediaRecorder mMediaRecorder;
    /**
     * These are only starting values; startRecorder replaces both with the default display's size
     * before they are used.
     */
    private int DISPLAY_WIDTH = 480;
    private int DISPLAY_HEIGHT = 640;

    private String recordingFilePath;

    public String getRecordingFilePath() {
        return recordingFilePath;
    }

    public static void initialize(Context context) {
        ScreenRecorderHelper.getInstance().ctx = context;
        ScreenRecorderHelper.getInstance().initializeRecorder();
    }

    private PermissionCallback screenRecordPermissionCallback;

    public void setScreenRecordPermissionCallback(PermissionCallback screenRecordPermissionCallback) {
        this.screenRecordPermissionCallback = screenRecordPermissionCallback;
    }

    /**
     * Finishes the request made by askScreenCapturePermission. Other request codes are ignored,
     * and a refusal shows a toast and calls denied. On approval, the returned data becomes the
     * projection before granted is called.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PERMISSION_CODE) {
            Log.e(TAG, "Unknown request code: " + requestCode);
            return;
        }
        Activity activity = (Activity) ctx;
        if (resultCode != activity.RESULT_OK) {
            Toast.makeText(ctx,
                    "Screen Cast Permission Denied", Toast.LENGTH_SHORT).show();

            screenRecordPermissionCallback.denied();
            return;
        }


        // mProjectionManager was set by initializeRecorder; resultCode and data must be the values
        // the system returned for the capture intent.
        mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
        mMediaProjection.registerCallback(mMediaProjectionCallback, null);
        screenRecordPermissionCallback.granted();
        Log.i(TAG, "mMediaProjection initialized ");
    }

    private boolean isInitialized = false;

    /**
     * Reads the screen density for the virtual display, fetches the projection manager, makes a
     * fresh projection callback and clears the running flag.
     */
    private void initializeRecorder() {

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mScreenDensity = metrics.densityDpi;


        mProjectionManager = (MediaProjectionManager) ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        mMediaProjectionCallback = new MediaProjectionCallback();

        Log.i(TAG, "onCreate");
        isRecordingRunning = false;

        // Checks the overlay permission; the result is not used
        canDrawOverlayViews(ctx);

        isInitialized = true;
    }

    /**
     * Serves both to start and to resume. With no recorder it starts one; with an existing
     * recorder it resumes it on API 24 (N) and later, and does nothing on older versions.
     */
    public void initRecorder() {
        if (mMediaRecorder == null) {
            startRecorder();
            Log.i(TAG, "initRecorder");
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                mMediaRecorder.resume();
            }
        }
    }

    /**
     * The setup follows MediaRecorder's required order: sources, output format, encoders and video
     * settings, output file, then prepare. The audio source and encoder are set only when
     * RECORD_AUDIO is granted, so otherwise the file is video-only.
     */
    public void startRecorder() {
        if (mMediaRecorder == null) {
            Display mDisplay = ((Activity) ctx).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            mDisplay.getSize(size);
            // The recording takes the default display's size in pixels, e.g. 1080 x 1920, and the
            // virtual display uses the same size.
            DISPLAY_WIDTH = size.x;
            DISPLAY_HEIGHT = size.y;

            mMediaRecorder = new MediaRecorder();

            if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // 1024 * 1000 = 1,024,000 bits per second, at only 5 frames per second.
            mMediaRecorder.setVideoEncodingBitRate(1024 * 1000);
            mMediaRecorder.setVideoFrameRate(5);
            mMediaRecorder.setVideoSize(DISPLAY_WIDTH, DISPLAY_HEIGHT);
            // getFilePath also stores the path that stopRecording later reports to Dart.
            mMediaRecorder.setOutputFile(getFilePath());
            try {
                // If prepare fails, the recorder is released and cleared, so the next initRecorder
                // starts over and the running flag is left unchanged.
                mMediaRecorder.prepare();
            } catch (IOException e) {
                Log.e(TAG, "Unable to prepare media recorder", e);
                mMediaRecorder.release();
                mMediaRecorder = null;
                return;
            }

            // The virtual display needs the prepared recorder's surface, so it is created after
            // prepare and before start.
            mVirtualDisplay = createVirtualDisplay();
            mMediaRecorder.start();
            Toast.makeText(ctx, "Recording Started",
                    Toast.LENGTH_LONG).show();
            isRecordingRunning = true;
            Log.i(TAG, "Recording started");
        } else {
            Log.i(TAG, "Already recording");
        }
    }

    /**
     * AUTO_MIRROR puts the default display's content onto the recorder's surface; mMediaProjection
     * must already have been set by onActivityResult.
     */
    private VirtualDisplay createVirtualDisplay() {
        return mMediaProjection.createVirtualDisplay("Flutter",
                DISPLAY_WIDTH, DISPLAY_HEIGHT, mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mMediaRecorder.getSurface(), null /*Callbacks*/, null
                /*Handler*/);
    }

    /**
     * Always uses the same file in gg_recordings on external storage, so each recording overwrites
     * the last one. Returns null after a toast when storage is not mounted or the folder cannot be
     * created.
     */
    public String getFilePath() {
        final String directory = "gg_recordings";
        final String filename = "capture_last_recording.mp4";
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(ctx, "Failed to get External Storage", Toast.LENGTH_SHORT).show();
            return null;
        }
        final File folder = new File(Environment.getExternalStorageDirectory(), directory);
        boolean success = true;
        if (!folder.exists()) {
            success = folder.mkdirs();
        }
        if (!success) {
            Toast.makeText(ctx, "Failed to create Recordings directory " + folder.toString(), Toast.LENGTH_LONG).show();
            return null;
        }
        String filePath = folder.toString() + File.separator + filename;
        Log.i(TAG, "path: " + filePath);
        recordingFilePath = filePath;
        return filePath;
    }

    /**
     * Does nothing if a projection already exists; otherwise it shows the system capture dialog,
     * whose answer comes back through MainActivity.onActivityResult.
     */
    public void askScreenCapturePermission() {
        if (mMediaProjection == null) {
            Activity activity = (Activity) ctx;
            activity.startActivityForResult(mProjectionManager.createScreenCaptureIntent(), PERMISSION_CODE);
        }
    }

    /**
     * Reports true before Lollipop. From M on it uses Settings.canDrawOverlays and falls back to
     * the app-ops check if that method is missing; in between it uses app-ops directly.
     */
    public boolean canDrawOverlayViews(Context context) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            try {
                return Settings.canDrawOverlays(context);
            } catch (NoSuchMethodError e) {
                return canDrawOverlaysUsingReflection();
            }
        } else {
            return canDrawOverlaysUsingReflection();
        }
    }

    /**
     * Stopping and resetting the recorder finalizes the MP4 before the projection is stopped and
     * the virtual display is released. The projection manager and callback are nulled too, so
     * initialize must run again before the next permission request.
     */
    public void stopScreenRecording() {
        if (mMediaRecorder != null) {
            mMediaRecorder.stop();
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;

            Log.e("Flutter", "mMediaRecorder Stopped");
        }

        if (mMediaProjection != null) {
            Log.e("Flutter", "mMediaProjection nulled");
            mMediaProjection.unregisterCallback(mMediaProjectionCallback);
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mProjectionManager != null) {
            mProjectionManager = null;
        }
        if (mMediaProjectionCallback != null) {
            mMediaProjectionCallback = null;
        }
        isRecordingRunning = false;
    }

    /**
     * Pausing needs API 24 (N); on older versions the recorder keeps capturing while the Activity
     * is paused.
     */
    public void pauseScreenRecording() {
        Log.e(TAG, "Pause Recording");
        if (isRecordingRunning && mMediaRecorder != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                mMediaRecorder.pause();
            }
        }
    }

    /**
     * Resuming goes through initRecorder, which resumes the existing recorder instead of starting
     * a new one.
     */
    public void resumeScreenRecording() {
        Log.e(TAG, "Resume Recording");
        if (isRecordingRunning) {
            initRecorder();
        }
    }

    public void destroyScreenRecording() {
        Log.e(TAG, "Destroy Recording");
        if (isRecordingRunning) {
            stopScreenRecording();
            deleteRecording();
        }
    }

    /**
     * With no stored path it computes the default one, so the fixed recording file is targeted
     * even if nothing was recorded in this process; a failed delete is only logged.
     */
    public void deleteRecording() {
        File file = null;
        boolean deleted = false;
        if (recordingFilePath == null) {
            recordingFilePath = getFilePath();
        }
        if (recordingFilePath != null) {
            file = new File(recordingFilePath);
            try {
                deleted = file.delete();
            } catch (Exception e) {
            }
        }
        if (deleted) {
            Log.e(TAG, "Recording: " + recordingFilePath + " - deleted");
        } else {
            Log.e(TAG, "Recording: " + recordingFilePath + " - NOT deleted");
        }
    }

    /**
     * Calls AppOpsManager.checkOp by reflection for the overlay operation, with the calling uid
     * and this package; any reflection or call failure returns false.
     */
    public boolean canDrawOverlaysUsingReflection() {
        try {
            AppOpsManager manager = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
            Method dispatchMethod = AppOpsManager.class.getMethod(
                    "checkOp", new Class[]{Integer.TYPE, Integer.TYPE,
                            String.class});
            // AppOpsManager.OP_SYSTEM_ALERT_WINDOW = 24
            int mode = (Integer) dispatchMethod.invoke(manager, 24,
                    Binder.getCallingUid(), ctx.getApplicationContext()
                            .getPackageName());

            return AppOpsManager.MODE_ALLOWED == mode;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A lazy singleton created without locking; MainActivity and the recording channel reach the
     * same object through it.
     */
    public static ScreenRecorderHelper getInstance() {
        if (instance == null) {
            instance = new ScreenRecorderHelper();
        }
        return instance;
    }

    /**
     * Registered on each new projection and unregistered on stop; its onStop only writes a log
     * line.
     */
    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Log.i("Flutter", "MediaProjection Stopped");

        }
    }
}
