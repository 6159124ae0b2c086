package colorpicker;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

/**
 * Replacement for the colour picker library: a dialog with a swatch and red, green and blue bars,
 * starting at the given colour.
 */
public class ColorPickerBuilder {
    private final Activity activity;
    private int color;

    public ColorPickerBuilder(Activity activity) {
        this.activity = activity;
    }

    public ColorPickerBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    /**
     * Returns false when the activity is finishing and no dialog can show.
     */
    public boolean show() {
        if (activity.isFinishing()) {
            return false;
        }
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        View swatch = new View(activity);
        swatch.setBackgroundColor(color);
        layout.addView(swatch, LinearLayout.LayoutParams.MATCH_PARENT, 120);
        SeekBar[] bars = new SeekBar[3];
        int[] channels = {Color.red(color), Color.green(color), Color.blue(color)};
        for (int i = 0; i < bars.length; i++) {
            bars[i] = new SeekBar(activity);
            bars[i].setMax(255);
            bars[i].setProgress(channels[i]);
            bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    color = Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
                    swatch.setBackgroundColor(color);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(bars[i]);
        }
        new AlertDialog.Builder(activity)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }
}
