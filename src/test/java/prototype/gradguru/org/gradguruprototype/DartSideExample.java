package prototype.gradguru.org.gradguruprototype;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the Dart side: starts the app, sends one method call through the channels that MainActivity
 * bound, and prints the reply and any Activity that the app asked the system to start.
 * mvn -B test -Dtest=DartSideExample -Dchannel=app.channel.gg.open_url -Dmethod=openUrl -Darguments='{"url":"https://example.com"}'
 * The tests start the app and call it through the same two methods.
 */
@RunWith(RobolectricTestRunner.class)
public class DartSideExample {

  /** Starts MainActivity as the launcher does, with new singletons, as in a new process. */
  static MainActivity start() throws Exception {
    for (Class<?> singleton : new Class<?>[] {PlatformChannelHandler.class, ScreenRecorderHelper.class}) {
      Field instance = singleton.getDeclaredField("instance");
      instance.setAccessible(true);
      instance.set(null, null);
    }
    Field running = ScreenRecorderHelper.class.getDeclaredField("isRecordingRunning");
    running.setAccessible(true);
    running.set(null, false);
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Sends a call on a channel; its replies, if any, are in the returned list. */
  static List<Object> call(MainActivity activity, String channel, String method, Object arguments) {
    List<Object> replies = new ArrayList<>();
    activity.getFlutterView().invokeMethod(channel, method, arguments, replies::add);
    return replies;
  }

  @Test
  public void run() throws Exception {
    MainActivity activity = start();
    Object arguments = new Gson().fromJson(System.getProperty("arguments", "null"), Object.class);
    List<Object> replies = call(activity, System.getProperty("channel"), System.getProperty("method"), arguments);
    System.out.println("reply: " + (replies.isEmpty() ? "none" : replies.get(0)));
    Intent started = shadowOf(activity).getNextStartedActivity();
    System.out.println("started: " + (started == null ? "none" : started + " " + started.getExtras()));
  }
}
