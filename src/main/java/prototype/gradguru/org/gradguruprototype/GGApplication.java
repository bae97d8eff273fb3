/*
 * Sets up the process before any activity: it makes this object the plugin registrant for Firebase
 * messaging's background work, then prepares the notification channel; registerWith attaches the
 * generated plugins to whatever registry it is handed.
 */
package prototype.gradguru.org.gradguruprototype;

import io.flutter.app.FlutterApplication;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugins.GeneratedPluginRegistrant;
import io.flutter.plugins.firebasemessaging.FlutterFirebaseMessagingService;

import prototype.gradguru.org.gradguruprototype.notification.NotificationHelper;

public class GGApplication extends FlutterApplication implements PluginRegistry.PluginRegistrantCallback {

    public void onCreate() {
        super.onCreate();
        // Firebase messaging calls registerWith above when it needs plugins outside the Activity.
        FlutterFirebaseMessagingService.setPluginRegistrant(this);
        NotificationHelper.createNotificationChannel(this);
    }

    @Override
    public void registerWith(PluginRegistry registry) {
        GeneratedPluginRegistrant.registerWith(registry);
    }
}
