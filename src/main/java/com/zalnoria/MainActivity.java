/*
 * Starts the Capacitor bridge activity and registers AndroidAudioPlayer, so the web layer can call
 * its plugin methods.
 */
package com.zalnoria;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;

import java.util.ArrayList;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Initializes the Bridge
    this.init(savedInstanceState, new ArrayList<Class<? extends Plugin>>() {{
      add(AndroidAudioPlayer.class);
    }});
  }
}
