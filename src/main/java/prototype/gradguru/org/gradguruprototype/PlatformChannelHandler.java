/*
 * Answers the Dart side's method-channel calls for sharing, screen recording, upgrade data,
 * notifications, opening URLs and listing installed packages. A process-wide singleton owns one
 * handler per channel, and each handler uses the Context it was built with to start activities,
 * post notifications or read packages. Replies go through result.success with a string: a status
 * word such as "success" or "failed", a JSON document, or a file path. Failures therefore reach
 * Dart as values rather than errors. A handler given a method name it does not know sends no
 * reply.
 */
package prototype.gradguru.org.gradguruprototype;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;

import prototype.gradguru.org.gradguruprototype.notification.NotificationHelper;

/**
 * Holds one MethodCallHandler per platform channel. Each getter creates its handler on first use
 * and again when given another Context, so handlers use the current one. Creation uses no locking.
 */
class PlatformChannelHandler {
  /**
   * MainActivity passes each name to a MethodChannel, and calls on that channel reach the matching
   * handler below.
   */
  public static String SHARING_CHANNEL = "app.channel.gg.sharing";
  public static String RECORDING_CHANNEL = "app.channel.gg.recording.control";
  public static String UPGRADE_CHANNEL = "app.channel.gg.upgrade";
  public static String NOTIFICATION_CHANNEL = "app.channel.gg.notification";
  public static String OPEN_URL_CHANNEL = "app.channel.gg.open_url";
  public static String PACKAGE_COLLECTOR_CHANNEL = "app.channel.gg.package_collector";

  private SharingHandler sharingHandler;
  private RecordingControlHandler recordingControlHandler;
  private UpgradeHandler upgradeHandler;
  private NotificationHandler notificationHandler;
  private OpenURLHandler openURLHandler;
  private PackageCollectorHandler packageCollectorHandler;

  public NotificationHandler getNotificationHandler(Context context) {
    // The comparison is by reference, so a new Activity instance gets a new handler, while
    // repeated calls with the same Context return the cached one; the other getters follow the
    // same rule.
    if (notificationHandler == null || notificationHandler.ctx != context) {
      notificationHandler = new NotificationHandler(context);
    }
    return notificationHandler;
  }

  public SharingHandler getSharingHandler(Context context) {
    if (sharingHandler == null || sharingHandler.ctx != context) {
      sharingHandler = new SharingHandler(context);
    }
    return sharingHandler;
  }

  public RecordingControlHandler getRecordingControlHandler(Context context) {
    if (recordingControlHandler == null || recordingControlHandler.ctx != context) {
      recordingControlHandler = new RecordingControlHandler(context);
    }
    return recordingControlHandler;
  }

  public UpgradeHandler getUpgradeHandler(Context context) {
    if (upgradeHandler == null || upgradeHandler.ctx != context) {
      upgradeHandler = new UpgradeHandler(context);
    }
    return upgradeHandler;
  }

  public OpenURLHandler getOpenURLHandler(Context context) {
    if (openURLHandler == null || openURLHandler.ctx != context) {
      openURLHandler = new OpenURLHandler(context);
    }
    return openURLHandler;
  }

  public PackageCollectorHandler getPackageCollectorHandler(Context context) {
    if (packageCollectorHandler == null || packageCollectorHandler.ctx != context) {
      packageCollectorHandler = new PackageCollectorHandler(context);
    }
    return packageCollectorHandler;
  }

  private static PlatformChannelHandler instance;

  /**
   * Creates the single instance lazily on the first call; it outlives any one Activity, so only
   * the handlers are rebuilt.
   */
  public static PlatformChannelHandler getInstance() {
    if (instance == null) {
      instance = new PlatformChannelHandler();
    }
    return instance;
  }

  // Handles package collection
  class PackageCollectorHandler implements MethodChannel.MethodCallHandler {
    Context ctx;
    final String TAG = "PACKAGE_COLLECTOR";

    PackageCollectorHandler(Context ctx) {
      this.ctx = ctx;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
      // Only "collect" is answered. The names go back as a JSON array string, e.g.
      // ["com.a","com.b"], and an empty list gives "[]". The reply is "failed" only if the
      // collector or Gson throws.
      if (methodCall.method.equals("collect")) {
        try {
          List<String> packageNames = new PackageNamesCollector(ctx).collect();
          result.success(new Gson().toJson(packageNames));
        } catch (Exception e) {
          Log.e(TAG, "Unable to collect package names!", e);
          result.success("failed");
        }

      }
    }
  }

  // Handles open URL events
  class OpenURLHandler implements MethodChannel.MethodCallHandler {
    Context ctx;
    final String TAG = "FLUTTER_OPEN_URL";

    OpenURLHandler(Context ctx) {
      this.ctx = ctx;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
      if (methodCall.method.equals("openUrl")) {
        boolean opened = false;
        Map<String, Object> arguments = methodCall.arguments();
        try {
          // A URL is launched only when the arguments map is non-empty with a non-null "url"
          // entry; that value is cast to String, so a value of another type throws and is caught.
          if (arguments != null && arguments.size() > 0 && arguments.containsKey("url") && arguments.get("url") != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse((String) arguments.get("url")));
            // ACTION_VIEW lets the system choose the app for the URI; if no activity can handle
            // it, startActivity throws and the reply becomes "failed".
            ctx.startActivity(intent);
            opened = true;
          } else {
            Log.e(TAG, "URL is empty!");
          }
        } catch (Exception e) {
          Log.e(TAG, "Failed to open URL!", e);
        }

        // opened turns true only after startActivity returns, so a failed validation or any
        // exception ends in "failed".
        if (opened) {
          result.success("success");
        } else {
          result.success("failed");
        }
      }
    }
  }

  // Handles showing and managing notifications
  class NotificationHandler implements MethodChannel.MethodCallHandler {
    Context ctx;
    final String TAG = "FLUTTER_NOTIFICATION";
    final String NOTIFICATION = "notification";
    final String DATA = "data";

    NotificationHandler(Context ctx) {
      this.ctx = ctx;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
      // showNotification expects two non-empty maps: "notification" with "title" and "body", and
      // "data" with an "id" that parses as an int.
      if (methodCall.method.equals("showNotification")) {
        Map<String, Object> arguments = methodCall.arguments();
        // This check only confirms that both maps are present and non-empty. A missing "title",
        // "body" or "id" is found later inside the try, and the reply is "failed" rather than
        // "invalid_notification_data".
        if (arguments != null && arguments.size() > 0 && arguments.containsKey(NOTIFICATION) && ((Map<String, String>) arguments.get(NOTIFICATION)).keySet() != null && ((Map<String, String>) arguments.get(NOTIFICATION)).keySet().size() > 0 && arguments.containsKey(DATA) && ((Map<String, Object>) arguments.get(DATA)).keySet() != null && ((Map<String, Object>) arguments.get(DATA)).keySet().size() > 0) {
          try {
            // The id serves as both the notification id and the PendingIntent request code, so
            // "42" gives notification 42; an id such as "abc" makes parseInt throw, and the reply
            // is "failed".
            String notificationId = ((Map<String, String>) arguments.get(DATA)).get("id").toString();

            NotificationHelper.createNotificationChannel(ctx);
            Intent intent = new Intent(ctx, NotificationHelper.getMainActivityClass(ctx));

            // Each non-null key/value pair becomes a String extra via toString, e.g. {id: 42,
            // type: quiz} gives extras "id"="42" and "type"="quiz"; null keys or values are
            // skipped.
            for (Object key : ((Map<String, Object>) arguments.get(DATA)).keySet()) {
              if (key != null && ((Map<String, Object>) arguments.get(DATA)).get(key) != null) {
                intent.putExtra(key.toString(), ((Map<String, Object>) arguments.get(DATA)).get(key).toString());
              }
            }

            String title = ((Map<String, String>) arguments.get(NOTIFICATION)).get("title").toString();
            String body = ((Map<String, String>) arguments.get(NOTIFICATION)).get("body").toString();

            // The id is also the PendingIntent request code. Intents that differ only in extras
            // count as equal, so distinct ids keep the payloads apart, and FLAG_UPDATE_CURRENT
            // gives a reused id this call's extras.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(ctx, ctx.getString(R.string.notification_channel_id))
                            .setSmallIcon(R.mipmap.ic_stat_notify_notification)
                            .setContentTitle(title)
                            .setContentText(body)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setContentIntent(PendingIntent.getActivity(ctx, Integer.parseInt(notificationId), intent, PendingIntent.FLAG_UPDATE_CURRENT))
                            .setAutoCancel(true);

            // The device's default notification sound is attached when one exists; without one,
            // the notification is still posted and only a log line is written.
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            if (defaultSoundUri != null) {
              mBuilder.setSound(defaultSoundUri);
            } else {
              Log.e("Notifications", "Default ring tone not available!");
            }

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);

            // Posting with an id already in use replaces that notification instead of adding
            // another.
            notificationManager.notify(Integer.parseInt(notificationId), mBuilder.build());
            result.success("success");
          } catch (Exception e) {
            Log.e(TAG, "Showing notification throws an exception", e);
            result.success("failed");
          }
        } else {
          result.success("invalid_notification_data");
        }
      } else if (methodCall.method.equals("removeNotifications")) {
        try {
          NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
          if (notificationManager != null) {
            // cancelAll clears every notification this app has posted, not only those from
            // showNotification.
            notificationManager.cancelAll();
          }
          result.success("success");
        } catch (Exception e) {
          Log.e(TAG, "Unable to remove notifications", e);
          result.success("failed");
        }
      }
    }
  }

  // Handles recording related events
  class RecordingControlHandler implements MethodChannel.MethodCallHandler {
    Context ctx;
    final String TAG = "FLUTTER_RECORDING";

    RecordingControlHandler(Context ctx) {
      this.ctx = ctx;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
      // All four methods share the process-wide recorder, so state left by one call, such as the
      // projection or the file path, is seen by the next.
      ScreenRecorderHelper recorder = ScreenRecorderHelper.getInstance();
      if (methodCall.method.equals("askScreenRecordingPermission")) {
        // initialize must run again before each permission request. While a projection is held
        // the request shows nothing, so the reply is "granted" at once.
        ScreenRecorderHelper.initialize(ctx);
        // The callback holds this call's result, and a later request replaces it; onActivityResult
        // calls granted or denied on it once the user answers.
        recorder.setScreenRecordPermissionCallback(new PermissionCallback() {
          @Override
          public void granted() {
            result.success("granted");
          }

          @Override
          public void denied() {
            result.success("denied");
          }
        });
        if (recorder.getMediaProjection() != null) {
          result.success("granted");
        } else {
          recorder.askScreenCapturePermission();
        }
      } else if (methodCall.method.equals("startRecording")) {
        try {
          // initRecorder starts a new recording, or resumes the existing recorder if there is one.
          // The running flag is read afterwards, so a prepare failure, which leaves the flag
          // unset, replies "failed".
          recorder.initRecorder();
          result.success(recorder.isRecordingRunning() ? "success" : "failed");
        } catch (Exception e) {
          Log.e(TAG, "Unable to start recording", e);
          result.success("failed");
        }
      } else if (methodCall.method.equals("stopRecording")) {
        // Replies with the recording's path so the Dart side can find the file.
        try {
          recorder.stopScreenRecording();
          // The path is the last one getFilePath stored, and it can be null if storage was
          // unavailable; an exception while stopping replies "failed".
          result.success(recorder.getRecordingFilePath());
        } catch (Exception e) {
          Log.e(TAG, "Unable to stop recording", e);
          result.success("failed");
        }
      } else if (methodCall.method.equals("deleteRecording")) {
        try {
          // deleteRecording reports its outcome only in the log, so the reply is "success" even
          // when no file was removed.
          recorder.deleteRecording();
          result.success("success");
        } catch (Exception e) {
          Log.e(TAG, "Unable to delete recording", e);
          result.success("failed");
        }
      }
    }
  }

  // Handles sharing related events
  class SharingHandler implements MethodChannel.MethodCallHandler {
    Context ctx;

    SharingHandler(Context ctx) {
      this.ctx = ctx;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
      // There is no try block here, so a missing "to", "subject" or "body", or a failing
      // startActivity, throws out of onMethodCall instead of producing a status string.
      if (methodCall.method.equals("shareViaEmail")) {
        Map<String, String> arguments = methodCall.arguments();
        // ACTION_SENDTO with a mailto URI limits the chooser to email apps; the recipient travels
        // in the URI itself, while the subject and body go as extras.
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", arguments.get("to").toString(), null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, arguments.get("subject").toString());
        emailIntent.putExtra(Intent.EXTRA_TEXT, arguments.get("body").toString());
        ctx.startActivity(Intent.createChooser(emailIntent, "Send email..."));
        result.success("success");
      }
    }
  }

  // Handles upgrade related events
  class UpgradeHandler implements MethodChannel.MethodCallHandler {
    Context ctx;

    final String TAG = "FLUTTER_UPGRADE";


    UpgradeHandler(Context ctx) {
      this.ctx = ctx;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
      // Replies with the upgrade map as JSON, with "no_legacy_data" when the helper returns null
      // or an empty map, and with "upgrade_failed" when building or serializing throws.
      if (methodCall.method.equals("upgrade")) {
        try {
          UpgradeHelper upgradeHelper = new UpgradeHelper(ctx);
          Map<String, Object> upgradeData = upgradeHelper.generateUpgradeMap();
          if (upgradeData == null || upgradeData.size() <= 0) {
            Log.e(TAG, "Failed to get upgrade data");
            result.success("no_legacy_data");
          } else {
            String upgradeJson = new Gson().toJson(upgradeData);
            // Gson reports serialization problems by throwing, and the catch below turns that into
            // "upgrade_failed".
            if (upgradeJson != null) {
              result.success(upgradeJson);
            } else {
              Log.e(TAG, "Failed to get parse upgrade map");
              result.success("upgrade_failed");
            }
          }
        } catch (Exception e) {
          Log.e(TAG, "Upgrade throws an exception", e);
          result.success("upgrade_failed");
        }
      }
    }
  }
}
