package app.playback;

import kotlin.jvm.functions.Function0;

/** Makes the value PlaybackShared keeps: mode 0, the only one used, gives the default settings. */
public final class SharedInitializer implements Function0<Object> {
    public final int mode;

    public SharedInitializer(int mode) {
        this.mode = mode;
    }

    @Override
    public Object invoke() {
        return PlayerDefaults.DEFAULT;
    }
}
