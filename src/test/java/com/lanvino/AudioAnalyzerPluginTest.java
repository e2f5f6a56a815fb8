/*
 * Boots MainActivity under Robolectric so that Cordova builds its plugins, then takes the
 * AudioAnalyzerPlugin instance from the web view's plugin manager and calls execute on it with
 * JSON argument strings, as the page would. Every answer reaches the shared results queue through
 * the overriding CallbackContext, and the tests read it back with call or answer. Several tests
 * write the plugin's static fields initResult and NEEDSPERMISSION before acting and never restore
 * them, so the plugin's behaviour depends on that static state.
 */
package com.lanvino;

import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import education.cats.catsprimary.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Starts the app, then drives the plugin that Cordova created for it, as the web page would. */
@RunWith(RobolectricTestRunner.class)
public class AudioAnalyzerPluginTest {

  private MainActivity activity;
  private CordovaPlugin plugin;
  private CallbackContext callback;
  /**
   * Results are only ever added here and taken by answer, so each execute needs exactly one read;
   * an unread result would be returned by a later read instead of its own answer.
   */
  private final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

  @Before
  public void startApp() throws Exception {
    // Granted before the activity starts, so most tests pass the plugin's permission check; the
    // permission test denies them again afterwards.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(INTERNET, RECORD_AUDIO);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // getDeclaredField does not search superclasses, so the field is looked up on CordovaActivity
    // rather than MainActivity.
    Field appView = CordovaActivity.class.getDeclaredField("appView");
    appView.setAccessible(true);
    CordovaWebView webView = (CordovaWebView) appView.get(activity);
    plugin = webView.getPluginManager().getPlugin("AudioAnalyzerPlugin");
    // Overriding sendPluginResult captures every result, including ones sent later from other
    // threads, instead of passing them to the web view.
    callback = new CallbackContext("page", webView) {
      @Override
      public void sendPluginResult(PluginResult result) {
        results.add(result);
      }
    };
  }

  /** Sends an action with its JSON arguments and gives the answer. */
  private String call(String action, String args) throws Exception {
    plugin.execute(action, args, callback);
    return answer(5000);
  }

  /** The next answer within the time given, errors prefixed with "error ", or null. */
  private String answer(long millis) throws Exception {
    // poll gives null on timeout, so null means no answer arrived in time.
    PluginResult r = results.poll(millis, TimeUnit.MILLISECONDS);
    if (r == null) return null;
    // Text results carry their words in getStrMessage; others such as numbers come from
    // getMessage, so an OK result of 0 reads "0" and an error of -2 reads "error -2".
    String message = r.getStrMessage() != null ? r.getStrMessage() : r.getMessage();
    return (r.getStatus() == PluginResult.Status.OK.ordinal() ? "" : "error ") + message;
  }

  @Test
  public void startCreatesAndInitializesThePlugin() {
    assertTrue(plugin instanceof AudioAnalyzerPlugin);
    // initialize stores the cache directory plus the com-lanvino-aa folder, with a trailing slash,
    // in this static field.
    assertEquals(activity.getCacheDir().getAbsolutePath() + "/com-lanvino-aa/", AudioAnalyzerPlugin.TARGET_BASE_PATH);
  }

  @Test
  public void permissionsAreAskedForThenDenialAnswersAndGrantReplays() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(INTERNET, RECORD_AUDIO);
    // Forces the plugin to ask for permissions even though the app was started with them granted.
    AudioAnalyzerPlugin.NEEDSPERMISSION = true;

    plugin.execute("initialize", "[1]", callback);
    // No answer within 300 ms shows that execute holds its reply until the permission request is
    // answered.
    assertNull(answer(300));
    assertArrayEquals(new String[] {INTERNET, RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    // The grant results follow the order of the requested names, INTERNET then RECORD_AUDIO; one
    // denial is enough to produce the error.
    answerPermissionRequest(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
    assertEquals("error Audio Analyzer did not receive permission to run", answer(5000));

    plugin.execute("initialize", "[1]", callback);
    assertNull(answer(300));
    // With both permissions granted, the held initialize runs and gives the same answer as a
    // direct call.
    answerPermissionRequest(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
    assertEquals("error AA expired on the last day of 6/2021", answer(5000));
  }

  /** Answers the pending permission request as the system does, one grant result per permission. */
  private void answerPermissionRequest(int... grantResults) {
    ShadowActivity shadow = shadowOf(activity);
    // Pairs the requested names with their grant results in the two extras read when the
    // permission answer comes back.
    Intent answer = new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, shadow.getLastRequestedPermission().requestedPermissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grantResults);
    shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
  }

  @Test
  public void initializeUnpacksTheModelAndReportsItsExpiry() throws Exception {
    assertEquals("error AA expired on the last day of 6/2021", call("initialize", "[1]"));
    // The model file is unpacked even though initialize ends in an error.
    assertTrue(new File(activity.getCacheDir(), "com-lanvino-aa/s2arg.proto").exists());
    assertEquals("error Initialization must complete before other requests are supported", call("aaprocess", "[[1],8000,\"r\"]"));
  }

  @Test
  public void libraryTestAndUnknownAction() throws Exception {
    // Setting initResult to 0 lets the other actions run without calling initialize.
    AudioAnalyzerPlugin.initResult = 0;
    assertEquals("Android says: analyzer stand-in", call("GETLIBRARYTEST", "[]"));
    assertEquals("error Invalid action: bogus", call("bogus", "[]"));
  }

  @Test
  public void queuedAudioIsProcessedAndDroppedAfterwards() throws Exception {
    AudioAnalyzerPlugin.initResult = 0;
    assertEquals("0", call("setwordstrictness", "[0.5]"));
    assertEquals("0", call("appendAudio", "[[9,9,9]]"));
    // clearAudio drops the queued [9,9,9], so it never reaches the sample count.
    assertEquals("0", call("clearAudio", "[]"));
    assertEquals("0", call("appendAudio", "[[1,2]]"));
    assertEquals("0", call("appendAudio", "[[]]"));
    // Queued [1,2], the empty append and [40000,-3] give 4 samples; 40000 does not fit in 16 bits
    // and wraps to 40000 - 65536 = -25536, hence the peak of 25536.
    assertEquals("samples=4 n=16000 peak=25536 strictness=0.5 request=first",
        call("aaprocess", "[[40000,-3],16000,\"first\"]"));
    // Only this call's single sample counts, so the earlier queue was dropped after processing.
    assertEquals("samples=1 n=8000 peak=7 strictness=0.5 request=second", call("aaprocess", "[[7],8000,\"second\"]"));
    assertEquals("error -2", call("aaprocess", "[[],8000,\"none\"]"));
  }

  @Test
  public void debugPathAndWordStrictnessShowInResults() throws Exception {
    AudioAnalyzerPlugin.initResult = 0;
    assertEquals("0", call("setwordstrictness", "[0.8]"));
    assertEquals("0", call("setDebug", "[true,\"\"]"));
    // An empty upload path is reported as "--".
    assertEquals("samples=1 n=8000 peak=1 strictness=0.8 request=a upload=--", call("aaprocess", "[[1],8000,\"a\"]"));
    assertEquals("0", call("setDebug", "[true,\"up\"]"));
    assertEquals("samples=1 n=8000 peak=2 strictness=0.8 request=b upload=up", call("aaprocess", "[[2],8000,\"b\"]"));
    assertEquals("0", call("setDebug", "[false]"));
    assertEquals("samples=1 n=8000 peak=3 strictness=0.8 request=c", call("aaprocess", "[[3],8000,\"c\"]"));
  }

  @Test
  public void playAudioPlaysTheQueuedSamples() throws Exception {
    AudioAnalyzerPlugin.initResult = 0;
    // Nothing has been queued or processed yet.
    assertEquals("No Audio", call("playaudio", "[]"));
    // The answer is read and discarded so that the queue stays aligned with the later calls.
    call("aaprocess", "[[100,-100,50],8000,\"r\"]");
    assertEquals("done", call("playaudio", "[]"));

    // Audio queued while a half-second track plays is not waited for.
    call("aaprocess", "[" + new JSONArray(new int[4000]) + ",8000,\"r\"]");
    // execute is used because playaudio answers only when playback ends: 4000 samples at 8000 per
    // second last half a second, so the appendAudio answer arrives first and answer(5000) then
    // collects "done".
    plugin.execute("playaudio", "[]", callback);
    Thread.sleep(100);
    assertEquals("0", call("appendAudio", "[[1]]"));
    assertEquals("done", answer(5000));
  }
}
