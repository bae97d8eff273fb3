package prototype.gradguru.org.gradguruprototype.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import prototype.gradguru.org.gradguruprototype.R;

/**
 * The app's notification channel, and the Activity that a notification opens.
 */
public class NotificationHelper {

    private static final String TAG = "NotificationHelper";

    /**
     * Creates the channel whose id is R.string.notification_channel_id; channels exist from API 26
     * on. Creating it again changes nothing.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    context.getString(R.string.notification_channel_id),
                    context.getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * The class of the package's launch Activity, or null when it can't be found.
     */
    public static Class<?> getMainActivityClass(Context context) {
        try {
            String className = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName();
            return Class.forName(className);
        } catch (Exception e) {
            Log.e(TAG, "Unable to find the main activity", e);
            return null;
        }
    }
}
