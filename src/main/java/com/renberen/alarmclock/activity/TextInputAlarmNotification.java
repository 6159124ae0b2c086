/*
 * Dismisses an alarm only when the user types back a random 8-character code shown in the dialog.
 * Tapping the code replaces it with a new one. A wrong entry shows an error that clears itself
 * after one second.
 */
package com.renberen.alarmclock.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renberen.alarmclock.R;
import com.renberen.alarmclock.model.Alarm;

import java.util.Random;

public class TextInputAlarmNotification extends BaseAlarmNotification {
    private static final String CODE_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
    private final Random random = new Random();

    /**
     * Builds the code from 8 independent draws over the 62 letters and digits, so characters can
     * repeat.
     */
    private String generateCode() {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < 8; i++) {
            int randomIndex = random.nextInt(CODE_CHARACTERS.length());
            sb.append(CODE_CHARACTERS.charAt(randomIndex));
        }

        return sb.toString();
    }

    private void onRefreshClicked(TextView tvCode, View v) {
        tvCode.setText(generateCode());
    }

    private static void clearError(TextInputLayout textInputLayout) {
        textInputLayout.setError(null);
    }

    private void onDoneClicked(EditText etCode, TextView tvCode, AlertDialog dialog, Alarm alarm, TextInputLayout textInputLayout, View v) {
        String code = tvCode.getText().toString();
        String input = etCode.getText().toString();

        // The match is exact and case-sensitive, so "aB3" does not equal "ab3". Input is checked
        // against whatever code is shown now, including one regenerated by a tap.
        if (code.equals(input)) {
            dismissAlarm(dialog, alarm);
        } else {
            textInputLayout.setError(getString(R.string.wrong));
            // Clears the error after 1000 ms and leaves the typed text in place, so the user can
            // correct it.
            textInputLayout.postDelayed(() -> clearError(textInputLayout), 1000);
        }
    }

    @Override
    protected void bindDialog(AlertDialog dialog, Alarm alarm) {
        EditText etCode = dialog.findViewById(R.id.your_answer);
        TextInputLayout textInputLayout = dialog.findViewById(R.id.text_input_layout);
        TextView tvCode = dialog.findViewById(R.id.tv_your_text);
        tvCode.setText(generateCode());
        tvCode.setOnClickListener(v -> onRefreshClicked(tvCode, v));

        View btnDone = dialog.findViewById(R.id.btn_done);
        btnDone.setOnClickListener(v -> onDoneClicked(etCode, tvCode, dialog, alarm, textInputLayout, v));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_text_input_alarm;
    }
}
