// Stand-in for Flutter's FlutterActivity (the host program, not served by any registry): it creates
// the engine from engineArguments(), lets the app configure it, then shows a plain content view.
package embedding;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import engine.Engine;

import io.flutter.embedding.engine.FlutterShellArgs;

public class EngineActivity extends Activity {
   public Engine engine;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.engine = new Engine(engineArguments(), initialRoute(), renderMode());
      configureEngine(this.engine);
      this.setContentView(new FrameLayout(this));
   }

   public void configureEngine(Engine engine) {
   }

   public FlutterShellArgs engineArguments() {
      return new FlutterShellArgs();
   }

   public String initialRoute() {
      return "/";
   }

   /** 0 is Flutter's surface render mode, 1 texture, 2 image. */
   public int renderMode() {
      return 0;
   }
}
