/*
 * Keeps one ZXing BeepManager for an activity with vibration switched on, so each trigger both
 * beeps and vibrates.
 */
package feedback;

import android.app.Activity;

import com.google.zxing.client.android.BeepManager;

/**
 * Beeps and vibrates once after a scan.
 */
public class ScanFeedback {
    private final BeepManager beepManager;

    public ScanFeedback(Activity activity) {
        beepManager = new BeepManager(activity);
        beepManager.setVibrateEnabled(true);
    }

    public void trigger() {
        beepManager.playBeepSoundAndVibrate();
    }
}
