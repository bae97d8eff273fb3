/*
 * Drives the recording channel through permission, start, stop and delete. The permission reply
 * arrives only after answerPermissionRequest delivers the system's result to the activity, so each
 * test asks first, answers second and checks the reply list last. projectionGrant builds that
 * result as an Intent holding a Binder whose local interface is a proxy of IMediaProjection. The
 * proxy records the name of each method called on it.
 */
package prototype.gradguru.org.gradguruprototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prototype.gradguru.org.gradguruprototype.DartSideExample.call;
import static prototype.gradguru.org.gradguruprototype.DartSideExample.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IInterface;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordingChannelTest {

  static final String CHANNEL = PlatformChannelHandler.RECORDING_CHANNEL;

  @Before
  public void mountExternalStorage() {
    // Runs before each test, so any check of the external storage state finds it mounted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
  }

  @Test
  public void recordsOnceGrantedThenStopsWithThePathAndDeletes() throws Exception {
    MainActivity activity = start();

    List<String> projectionCalls = new ArrayList<>();
    // The list stays empty here, since the reply waits for the activity result delivered on the
    // next line.
    List<Object> permission = call(activity, CHANNEL, "askScreenRecordingPermission", null);
    answerPermissionRequest(activity, Activity.RESULT_OK, projectionGrant(projectionCalls));
    assertEquals(List.of("granted"), permission);

    assertEquals(List.of("success"), call(activity, CHANNEL, "startRecording", null));
    File recording = new File((String) call(activity, CHANNEL, "stopRecording", null).get(0));
    // The proxy recorded stop, showing that stopRecording stopped the projection it was granted.
    assertTrue(projectionCalls.contains("stop"));
    // createNewFile returns true only if nothing existed at the returned path. Creating the file
    // gives deleteRecording something to remove.
    assertTrue(recording.createNewFile());
    assertEquals(List.of("success"), call(activity, CHANNEL, "deleteRecording", null));
    assertFalse(recording.exists());
  }

  @Test
  public void deniedOrMissingPermissionIsReported() throws Exception {
    MainActivity activity = start();

    // Before any permission was granted, startRecording replies failed.
    assertEquals(List.of("failed"), call(activity, CHANNEL, "startRecording", null));

    List<Object> permission = call(activity, CHANNEL, "askScreenRecordingPermission", null);
    answerPermissionRequest(activity, Activity.RESULT_CANCELED, new Intent());
    assertEquals(List.of("denied"), permission);
  }

  /** The system's answer to the screen capture request, delivered to the Activity. */
  private static void answerPermissionRequest(MainActivity activity, int resultCode, Intent data) {
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    // The result must come back with the request code the activity used for the capture request,
    // or the activity would not match it.
    assertEquals(3, request.requestCode);
    shadowOf(activity).receiveResult(request.intent, resultCode, data);
  }

  /** The system dialog's part: result data holding a projection that allows video, noting calls. */
  private static Intent projectionGrant(List<String> calls) throws Exception {
    String descriptor = "android.media.projection.IMediaProjection";
    Class<?> type = Class.forName(descriptor);
    Object projection = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (proxy, method, args) -> {
          calls.add(method.getName());
          switch (method.getName()) {
            // Reporting the projection as valid and able to project video lets it be used for
            // recording.
            case "canProjectVideo":
            case "isValid":
              return true;
            case "applyVirtualDisplayFlags":
              // The virtual display flags are returned unchanged.
              return args[0];
            default:
              return null;
          }
        });
    Binder binder = new Binder();
    // attachInterface makes queryLocalInterface return the proxy, so code that converts this
    // Binder to IMediaProjection gets the proxy without any IPC.
    binder.attachInterface((IInterface) projection, descriptor);
    Bundle extras = new Bundle();
    // The projection Binder goes under the extra key that the platform reads from the capture
    // result.
    extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
    return new Intent().putExtras(extras);
  }
}
