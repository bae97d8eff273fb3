/*
 * Checks MainActivity from the Dart side of its method channels. Each test launches a fresh
 * activity with DartSideExample.start and sends calls with DartSideExample.call, which collects
 * whatever the handler passes to success. Each test then asserts on those replies and on what
 * Robolectric's shadows recorded: started activities, posted notifications, the channel and the
 * plugin registry. The showNotification and write helpers build the notification payload and seed
 * private files for the upgrade call.
 */
package prototype.gradguru.org.gradguruprototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prototype.gradguru.org.gradguruprototype.DartSideExample.call;
import static prototype.gradguru.org.gradguruprototype.DartSideExample.start;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.facebook.FacebookSdk;
import com.google.gson.Gson;

import io.flutter.plugins.firebasemessaging.FlutterFirebaseMessagingService;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * GeneratedPluginRegistrant passes this key to registrarFor, and the registry keeps every key it
   * is given, so hasPlugin on it proves that registration ran.
   */
  static final String MESSAGING_PLUGIN = "io.flutter.plugins.firebasemessaging.FirebaseMessagingPlugin";

  @Test
  public void startInitializesFacebookPluginsAndNotificationChannel() throws Exception {
    MainActivity activity = start();

    assertTrue(FacebookSdk.isInitialized());
    assertEquals(activity.getString(R.string.facebook_app_id), FacebookSdk.getApplicationId());
    assertTrue(activity.hasPlugin(MESSAGING_PLUGIN));
    assertNotNull(activity.getSystemService(NotificationManager.class)
            .getNotificationChannel(activity.getString(R.string.notification_channel_id)));
  }

  @Test
  public void backgroundMessageRegistersPluginsThroughTheApplication() {
    // No activity is started, so the registrant callback must already be set when this runs. With
    // none set, onBackgroundMessage would throw a NullPointerException instead of returning the
    // new registry.
    assertTrue(FlutterFirebaseMessagingService.onBackgroundMessage().hasPlugin(MESSAGING_PLUGIN));
  }

  @Test
  public void shareViaEmailOpensAMailtoChooser() throws Exception {
    MainActivity activity = start();
    call(activity, PlatformChannelHandler.SHARING_CHANNEL, "shareViaEmail",
            Map.of("to", "ann@example.com", "subject", "Hello", "body", "Text"));

    // The handler's result is a chooser, and the email intent it offers is wrapped in the
    // chooser's EXTRA_INTENT.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SENDTO, email.getAction());
    assertEquals("mailto", email.getData().getScheme());
    // The recipient travels in the mailto URI's scheme-specific part, not in an extra, while
    // subject and body are extras.
    assertEquals("ann@example.com", email.getData().getSchemeSpecificPart());
    assertEquals("Hello", email.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("Text", email.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void upgradeRepliesWithTheLegacyData() throws Exception {
    MainActivity activity = start();
    activity.getSharedPreferences("gradguru_preferences", Context.MODE_PRIVATE).edit()
            .putString("legacy_token", "L1").putString("gg_student_id", "42")
            .putString("user_email", "ann@example.com").commit();
    activity.getSharedPreferences("fbuser_preferences", Context.MODE_PRIVATE).edit()
            .putString("FB_ID", "fb7").commit();
    // The student JSON spans two lines, yet the assertion on user expects the same map as the
    // one-line form.
    write(activity, "gradguru-student", "{\"name\":\n\"Ann\"}");
    write(activity, "gradguru-student-ledger", "[{\"amount\": 3}]");

    // The upgrade reply is a single JSON string, parsed here into a map keyed by section.
    Map<?, ?> upgrade = new Gson().fromJson(
            (String) call(activity, PlatformChannelHandler.UPGRADE_CHANNEL, "upgrade", null).get(0), Map.class);

    assertEquals(Map.of("legacy_token", "L1"), upgrade.get("tokens"));
    assertEquals(Map.of("name", "Ann"), upgrade.get("user"));
    // Gson reads every JSON number as a Double, so the stored amount 3 comes back as 3.0.
    assertEquals(List.of(Map.of("amount", 3.0)), upgrade.get("ledgers"));
    assertEquals("42", upgrade.get("user_id"));
    assertEquals("ann@example.com", upgrade.get("email"));
    assertEquals("fb7", upgrade.get("facebook_id"));
  }

  @Test
  public void showNotificationPostsOneThatOpensTheMainActivityWithTheData() throws Exception {
    MainActivity activity = start();

    assertEquals(List.of("success"), showNotification(activity, "5"));

    // The data id was the string "5" and the notification is looked up under the int 5. The "five"
    // case in handlersReplyWithTheirErrors replies failed, so the id must parse as a number.
    Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(5);
    assertEquals(activity.getString(R.string.notification_channel_id), notification.getChannelId());
    assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Body", notification.extras.getString(Notification.EXTRA_TEXT));
    // contentIntent is a PendingIntent; the shadow returns the Intent it wraps, whose extras carry
    // the data map's entries as strings.
    Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals("5", opened.getStringExtra("id"));
    assertEquals("quiz", opened.getStringExtra("screen"));
  }

  @Test
  public void removeNotificationsCancelsThemAll() throws Exception {
    MainActivity activity = start();
    showNotification(activity, "5");

    assertEquals(List.of("success"),
            call(activity, PlatformChannelHandler.NOTIFICATION_CHANNEL, "removeNotifications", null));
    assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).size());
  }

  @Test
  public void openUrlViewsTheUrl() throws Exception {
    MainActivity activity = start();

    assertEquals(List.of("success"), call(activity, PlatformChannelHandler.OPEN_URL_CHANNEL, "openUrl",
            Map.of("url", "https://example.com/a")));
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.com/a", view.getDataString());
  }

  @Test
  public void collectListsTheInstalledPackages() throws Exception {
    MainActivity activity = start();

    String json = (String) call(activity, PlatformChannelHandler.PACKAGE_COLLECTOR_CHANNEL, "collect", null).get(0);
    // The app's own package is the one package certain to be installed under Robolectric.
    assertTrue(new Gson().fromJson(json, List.class).contains(activity.getPackageName()));
  }

  @Test
  public void handlersReplyWithTheirErrors() throws Exception {
    MainActivity activity = start();

    // Errors come back through success as plain strings. No stored legacy data gives
    // no_legacy_data, and a map without notification or data gives invalid_notification_data.
    assertEquals(List.of("no_legacy_data"), call(activity, PlatformChannelHandler.UPGRADE_CHANNEL, "upgrade", null));
    assertEquals(List.of("invalid_notification_data"),
            call(activity, PlatformChannelHandler.NOTIFICATION_CHANNEL, "showNotification", new HashMap<>()));
    assertEquals(List.of("failed"), showNotification(activity, "five"));
    assertEquals(List.of("failed"), call(activity, PlatformChannelHandler.OPEN_URL_CHANNEL, "openUrl", new HashMap<>()));
  }

  /**
   * The payload nests the visible title and body under notification, and the extras for the opened
   * activity under data.
   */
  private static List<Object> showNotification(MainActivity activity, String id) {
    return call(activity, PlatformChannelHandler.NOTIFICATION_CHANNEL, "showNotification", Map.of(
            "notification", Map.of("title", "Title", "body", "Body"),
            "data", Map.of("id", id, "screen", "quiz")));
  }

  private static void write(Context context, String name, String text) throws Exception {
    // openFileOutput writes into the app's private files directory, and try-with-resources closes
    // the stream before the upgrade call reads it.
    try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
      out.write(text.getBytes("UTF-8"));
    }
  }
}
