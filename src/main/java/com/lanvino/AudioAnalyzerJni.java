/*
 * Static native entry points into a library loaded once when the class initializes. The setup
 * calls take directories, a version or a token. The processing calls take 16-bit or float sample
 * arrays with a request string, and their debug variants also take an upload string. After a
 * request, callers poll resultState and then read getRequestResults.
 */
package com.lanvino;

/*
  Meant to be used internally by the audio analysis plugin.
  Native bindings for the audio analyzer library.
 */
public class AudioAnalyzerJni {

  static{
    // Runs on first use of the class; if the library cannot be loaded, loadLibrary throws
    // UnsatisfiedLinkError and none of the native methods here can be called.
    System.loadLibrary("com-lanvino-AA-AudioAnalyze2");
  }

  public static native int InitAA(String token);
  public static native int InitAARO(String libaapath,String curlpath);
  public static native int InitAAModel(String modeldir,int modelVer,String curlpath);
  public static native int SetLogFile(String logFileDir,String logFileName);
  public static native String getLibraryTest();

  public static native int requestprocessints(short[] samples,int numsamples, String aareq);
  public static native int requestprocessfloats(float[] samples,int numsamples, String aareq);
 public static native int requestdebugprocessints(short[] samples,int numsamples, String aareq,String uploadstring);
 public static native int requestdebugprocessfloats(float[] samples,int numsamples, String aareq,String uploadstring);
 public static native int resultState();
 public static native String getRequestResults();

 // set/get word strictness
    public static native double setwordstrictness(double wordstrictness);
    public static native double getwordstrictness();
}
