package education.cats.catsprimary;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's launcher: starts Cordova, which reads res/xml/config.xml and creates its plugins.
 */
public class MainActivity extends CordovaActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // launchUrl is read from config.xml inside super.onCreate, so this must follow it.
    loadUrl(launchUrl);
  }
}
