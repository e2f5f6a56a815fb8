/*
 * Bridges calls from a Cordova web view to the native analyzer. execute first makes sure internet
 * and audio-recording permissions are held, then dispatches on the action name, refusing every
 * action except initialize until initResult is 0. Initialization runs on a pool thread: it unpacks
 * a bundled zip into the cache directory if a marker file is missing, then loads the model. Audio
 * arrives as JSON arrays of samples that are queued in a shared static list. Pool threads flatten
 * the queue to shorts and either play it back or send it for analysis, then poll for the result
 * and return it through the callback.
 */
package com.lanvino;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class AudioAnalyzerPlugin extends CordovaPlugin {

  protected static final String TAG = "AudioAnalyzerPlugin";
  /**
   * Context of the most recent execute call; permission denials and handleError report through it,
   * so each new call changes where those messages go.
   */
  protected static CallbackContext C_context;
  /**
   * Set once an aaprocess request has been queued and cleared only by clearAudio. While it is
   * true, the next aaprocess empties the queue first, so samples added by appendAudio after an
   * aaprocess are discarded by the following aaprocess.
   */
  protected static boolean processed;

  /**
   * initResult starts at this value, so every action other than initialize is rejected until
   * native initialization returns 0.
   */
  protected static int NEEDSINIT = -9911;  // a number for a not initialized state
  /**
   * Held in initResult while the zip is being extracted; because it is nonzero, it also blocks
   * other actions during extraction.
   */
  protected static int WaitingForCache = -9912; // a state for being copied to cache for initialization

  protected static String rootdir; // set to cache directory
  protected static String TARGET_BASE_PATH;

    protected static boolean NEEDSPERMISSION = true;

  /**
   * performInit sets this to 22050 and each aaprocess overwrites it with the rate sent by the
   * caller; playaudio uses whichever value was set last.
   */
  protected static int SampleRate;
  /**
   * Total sample count across all arrays in jlist; it sizes the array built by
   * jsonarraylisttoshortarray, so it must be changed together with jlist while holding the class
   * lock.
   */
  protected static int listsize;
  protected static LinkedList<JSONArray> jlist;
  protected static int initResult = NEEDSINIT;
  /**
   * When non-null, aaprocess calls the debug native variant and passes this string as its extra
   * argument.
   */
  protected static String DebugString = null;
  /**
   * lastaction and lastdata are saved so that onRequestPermissionResult can replay the request
   * that triggered the permission prompt.
   */
  protected String lastaction;
  protected JSONArray lastdata;

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);

     // Zip entries are extracted relative to this directory, and the model is then loaded from the
     // com-lanvino-aa folder beneath it.
     rootdir = cordova.getActivity().getApplicationContext().getCacheDir().getAbsolutePath();
    TARGET_BASE_PATH = rootdir + "/com-lanvino-aa/";


    // These fields are static, so initializing a plugin instance resets the queue and debug state
    // for the whole process.
    jlist = new LinkedList<JSONArray>();
    listsize = 0;
    processed = false;
    DebugString = null;

  }

  /**
   * A static synchronized method locks on the class object, which is the same lock used by
   * appendaudio and by the snapshots taken on pool threads.
   */
  static synchronized public void clearCachedAudio() {
    jlist.clear();
    listsize = 0;
    processed = false;
  }

    public static final int PERMISSION_REQ_CODE = 0;

    public boolean CheckPermissions()
    {

        // Once both permissions are held, the static flag turns off the check for every later call
        // in the process.
        if ( cordova.hasPermission(android.Manifest.permission.INTERNET) && cordova.hasPermission(android.Manifest.permission.RECORD_AUDIO) )
        {
            NEEDSPERMISSION = false;
            return true;
        }
        int requestCode = PERMISSION_REQ_CODE; // arbitrary
        String[] p = new String[2];

        p[0] = android.Manifest.permission.INTERNET;
        p[1] = android.Manifest.permission.RECORD_AUDIO;
        // The prompt is asynchronous, so the caller gets no result yet; the outcome arrives in
        // onRequestPermissionResult.
        cordova.requestPermissions(this,requestCode,p);

        // you'll need to detect success from onRequestPermissionResult, listed below.
        return false;
    }
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // A single denial fails the pending request through the saved context and leaves
        // NEEDSPERMISSION true, so the next action prompts again.
        for(int r:grantResults)
        {
            if (r == PackageManager.PERMISSION_DENIED)
            {
                C_context.error("Audio Analyzer did not receive permission to run");
                return;
            }
        }
        // Cleared before the replay so that execute does not prompt a second time.
        NEEDSPERMISSION = false;
        // retry original
        execute(lastaction,lastdata,C_context);
    }


    /**
     * Copies the queued JSON chunks, in order, into one short array of listsize elements. Each
     * value goes through optInt and is then cast to short, so a non-numeric entry becomes 0 and,
     * for example, 40000 wraps to -25536. The list is cloned before it is drained, which leaves
     * the shared queue intact. Callers hold the class lock so that listsize matches the list
     * contents.
     */
    static public short [] jsonarraylisttoshortarray(LinkedList<JSONArray> l,int listsize)
  {
      LinkedList<JSONArray> lcopy = (LinkedList<JSONArray>) l.clone();

      short [] a = new short[listsize];

      int assignpos = 0;
      while (!lcopy.isEmpty())
      {
          JSONArray chunk = lcopy.remove();

          int chunkLength = chunk.length();
          for(int m=0;m<chunkLength;m++,assignpos++)
          {
              a[assignpos] = (short) chunk.optInt(m);
          }
      }
      return a;
  }
  /**
   * Returns immediately; the work runs on a Cordova pool thread, and cc is answered only when
   * extraction or native initialization finishes.
   */
  private void performInit(final int ModelVersion,final CallbackContext cc)
  {
      SampleRate=22050;

      Runnable initializer = new Runnable()
      {
          @Override
          public void run()
          {

              // check for installed files
              File checkforfile = new File(TARGET_BASE_PATH + "s2arg.proto");
              // s2arg.proto under TARGET_BASE_PATH acts as the marker of a completed extraction;
              // when it exists, the zip is not unpacked again.
              boolean needsnew = !checkforfile.exists(); // does the file exist currently?

              if (needsnew) {



                  // extract the bundled zip into the cache directory
                  initResult = WaitingForCache;
                  try {
                      Context currentcontext = cordova.getActivity().getApplicationContext();
					  // start extracting/copying
                      ZipInputStream zipStream;

                      AssetManager am = currentcontext.getAssets();
                      InputStream assetsIS = am.open("www/aa.zip");
                      zipStream = new ZipInputStream(assetsIS);

                      byte[] buffer = new byte[20 * 1024]; // 20k buffer for writing
                      ZipEntry z = null;
                      while ((z = zipStream.getNextEntry()) != null) {
                          // Each entry is written under rootdir by its stored name, so the layout
                          // inside the zip decides where files land.
                          String entryfile = rootdir + "/" + z.getName();

                          if (z.isDirectory()) {
                              File newdir = new File(entryfile);
                              newdir.mkdirs();
                          } else {
                              FileOutputStream fout = new FileOutputStream(entryfile);
                              int sz;
                              // read returns data only for the current entry and returns -1 at its
                              // end, so this inner loop copies exactly one file.
                              while ((sz = zipStream.read(buffer)) > 0) {
                                  // write to disk
                                  fout.write(buffer, 0, sz);
                              }
                              fout.close();
                          }

                      }
                      zipStream.close();
                  } catch (Exception e) {
                      // After a failed extraction initResult stays at WaitingForCache, so later
                      // actions remain refused until an initialize call succeeds.
                      e.printStackTrace();
                      cc.error("initialzation failed code " + e.toString());
                      return;
                  }
              }

              // A result of 0 means the model is ready and unlocks the other actions; any nonzero
              // value keeps them blocked.
              initResult = AudioAnalyzerJni.InitAAModel(TARGET_BASE_PATH,ModelVersion,rootdir);
              if (initResult != 0) {
                  Integer e;
                  // -222 is reported as an expiry. The value returned by InitAA is split into a
                  // quotient e and a remainder m by 100; for example 1207 gives e 12, m 7 and the
                  // text "7/12". initResult keeps that nonzero value.
                  if (initResult == -222) {
                      initResult = AudioAnalyzerJni.InitAA("EXPIRATIONDATE");
                      e = initResult / 100;

                      Integer m = initResult - (e * 100);
                      cc.error("AA expired on the last day of " + m + "/" + e);
                  } else {
                      cc.error("initialzation failed code " + initResult);
                  }
              } else {
                  cc.success("Audio anaylzer initialized");
              }
          }
      };
      cordova.getThreadPool().execute(initializer);
  }

    /**
     * Holds the class lock, as clearCachedAudio and the pool-thread snapshots do, so jlist and
     * listsize are never seen mid-update.
     */
    private static synchronized void appendaudio(JSONArray ja)
    {
        // ignore zero length appends
        if (ja.length() > 0) {
            jlist.addLast(ja);
            listsize += ja.length();
        }

    }

    /**
     * Creates a static-mode mono 16-bit track with a buffer of 2 * size bytes, which is two bytes
     * for each sample, then writes every sample and starts playback. Any exception from
     * construction, write or play yields null, and playaudio reports null as an error.
     */
    private AudioTrack playAudio(short [] a,int size,int samplerate) {
        AudioTrack p;
        try {

            p = new AudioTrack(AudioManager.STREAM_MUSIC,
                    samplerate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, 2 * size, // size needs to be bigger than a frame
                    AudioTrack.MODE_STATIC);

            p.write(a, 0, size);
            p.play();
            return p;
        }
        catch (Exception e)
        {

        }

        return null;

    }

  @Override
  public boolean execute(String action, final JSONArray data, final CallbackContext mycontext) throws JSONException {
    // Replaced on every call, so permission results and handleError messages go to the newest
    // caller.
    C_context = mycontext; // keep a bookmark to our context
    lastaction = action;
    lastdata = data; // set this here in case we need to force starting over...

      // When permission is missing, the request is deferred and execute still returns true,
      // telling Cordova the action was accepted.
      if (NEEDSPERMISSION) {
          final boolean havepermission =  CheckPermissions();

          if (!havepermission)
          {
              return true;
              // onRequestPermissionResult will retry the action
          }

      }
    boolean ret = true;

    if (action.equalsIgnoreCase("initialize")) {
      // Reads the model version from the first argument. This branch is outside the try, so a JSON
      // error here escapes execute as a JSONException.
      final int modelversion = data.getInt(0);

     performInit(modelversion,mycontext);

      return ret;

    } else {
      // Also true while extraction is in progress or after initialization has failed.
      if (initResult != 0) {
        mycontext.error("Initialization must complete before other requests are supported");
        return false;
      }
    }

    try {
        if (action.equalsIgnoreCase("appendAudio")) {
            // The first argument is an array of sample values; it is queued and the call is
            // acknowledged with 0.
            appendaudio(data.getJSONArray(0));
            mycontext.success(0);
        }
      else if (action.equalsIgnoreCase("clearAudio")) {
            clearCachedAudio();
            mycontext.success(0);
        }
      else if (action.equalsIgnoreCase("getLibraryTest")) {
        mycontext.success("Android says: " + AudioAnalyzerJni.getLibraryTest());
      }
        else if (action.equalsIgnoreCase("setDebug")) {
            // The first argument turns debug mode on or off. When enabled, the second argument
            // becomes DebugString, and an empty string is replaced by "--".
            boolean enable_debug = data.getBoolean(0);
            if (enable_debug)
            {
                DebugString = data.getString(1);
                if (DebugString.isEmpty()) DebugString = "--";
            }
            else
            {
                DebugString = null;
            }
            mycontext.success(0);
        }
        else if (action.equalsIgnoreCase("setwordstrictness")) {
            double wordStrictness = data.getDouble(0);
            // The value returned by the native setter is not used; the caller always receives 0.
            AudioAnalyzerJni.setwordstrictness(wordStrictness);
            mycontext.success(0);
        }
        else if (action.equalsIgnoreCase("playaudio")) {

            // With nothing queued, the call succeeds with the text "No Audio" and no playback
            // starts.
            if (listsize == 0)
            {
                mycontext.success("No Audio");
                return true;
            }

            Runnable PlayRunner = new Runnable()
            {

                @Override
                public void run()
                {
                    short [] a;
                    // Takes the snapshot under the class lock so that a concurrent append cannot
                    // make the list and the count disagree.
                    synchronized (AudioAnalyzerPlugin.class) {
                        a = jsonarraylisttoshortarray(jlist,listsize);
                    }
                    final AudioTrack p =  playAudio(a,a.length,SampleRate);
                    if (p != null) {

                        // Checks every 100 ms until the playback head reaches the sample count,
                        // then answers "done" and releases the track.
                        while(p.getPlaybackHeadPosition() < a.length)
                        {
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                // nothing
                            }
                        }
                        mycontext.success("done");
                        p.stop();
                        p.release();
                    }
                    else
                    {
                        mycontext.error("Could not play audio ");
                    }
                }

            };
            cordova.getThreadPool().execute(PlayRunner);
        }
     else if (action.equalsIgnoreCase("aaprocess")) {
          if (processed)
          {
              // discard audio left over from the previous request
              clearCachedAudio();
          }
          appendaudio(data.getJSONArray(0));
          // The second argument is the sample rate and the third is the request string; the rate
          // also applies to later playaudio calls.
          SampleRate = data.getInt(1);
          final String aareq = data.getString(2);
          processed = true;
          Runnable processRunner = new Runnable() {
              @Override
              public void run() {
                  short [] readData;
                  synchronized (AudioAnalyzerPlugin.class) {
                      readData = jsonarraylisttoshortarray(jlist,listsize);
                  }
                  int status;
                  if (DebugString == null){
                    status = AudioAnalyzerJni.requestprocessints(readData, SampleRate, aareq);
                  }
                  else
                  {
                      status = AudioAnalyzerJni.requestdebugprocessints(readData, SampleRate, aareq,DebugString);
                  }
                  // A nonzero status from the native request call is sent back as the error value,
                  // and no polling takes place.
                  if (status != 0) {
                      mycontext.error(status);
                  } else {
                      int resstate = 0;
                      // Result states below AA_SUCCESS mean still running. This poll has no
                      // timeout, so it loops until the native side reports AA_SUCCESS or higher.
                      while (resstate < AA_SUCCESS) {
                          try {
                              Thread.sleep(200);
                          } catch (Exception e) {
                          }
                          resstate = AudioAnalyzerJni.resultState();
                      }
                      // Any final state above AA_SUCCESS is reported as the error code.
                      if (resstate == AA_SUCCESS) {
                          // The native result text is returned to the caller as the success
                          // payload.
                          String measure = AudioAnalyzerJni.getRequestResults();

                          mycontext.success(measure);
                      } else {
                          mycontext.error(resstate);
                      }

                  }
              }
          };
          cordova.getThreadPool().execute(processRunner);
      }
        else
        {
            // An unknown action is reported through C_context, and returning false tells Cordova
            // the action was not handled.
            handleError("Invalid action: " +  action);
            ret = false;
        }

    } catch (Exception e) {
       // Exceptions raised during dispatch, such as a bad JSON argument, are logged and then sent
       // back as error text.
       handleException(e);
       ret = false;
    }
    return ret;
  }


  /**
   * Threshold for the result poll in aaprocess: lower states keep the loop waiting, and this exact
   * value means the results are ready.
   */
  static final int AA_SUCCESS = 3;


  // *** exception / error handling

  private void handleError(String message) {
    // Guarded so that a failing callback does not propagate out of execute; in that case only the
    // log entry remains.
    try {
      Log.e(TAG, message);
      C_context.error(message);
    }
    catch (Exception e) {
      Log.e(TAG, e.toString());
    }
  }


  private void handleException(Exception e) {
    String message = e.toString();
    handleError(message);
  }

}
