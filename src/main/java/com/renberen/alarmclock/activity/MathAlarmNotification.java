/*
 * Makes the user solve a random arithmetic expression before the alarm can be dismissed.
 * bindDialog shows an expression from generateExpression, keeps its result in answer, and routes
 * all twelve keypad buttons through one listener to onKeypadClick. Digit buttons and backspace
 * edit the answer field through key events. The done button compares the field with answer: on a
 * match it calls dismissAlarm, otherwise it shows an error for one second. Tapping the expression
 * draws a new one and replaces answer, so answer always belongs to the expression on screen.
 */
package com.renberen.alarmclock.activity;

import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renberen.alarmclock.R;
import com.renberen.alarmclock.model.Alarm;

import java.util.Random;

public class MathAlarmNotification extends BaseAlarmNotification {

    /**
     * Shared by the operator choice and every operand draw.
     */
    private final Random random = new Random();

    /**
     * The expected result as a decimal string with no leading zeros. It is set by each
     * generateExpression call in bindDialog and read when done is pressed.
     */
    private String answer;

    /**
     * One handler for every keypad button, chosen by the clicked view's id. The other arguments
     * are captured by the listener that bindDialog builds.
     */
    private void onKeypadClick(EditText editText, AlertDialog alertDialog, Alarm alarm, TextInputLayout textInputLayout, View view) {
        switch (view.getId()) {
            case R.id.btn_backspace:
                // Sends a press of the delete key, which erases the character before the cursor.
                editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                break;
            case R.id.btn_done:
                // Leading zeros of the typed answer are ignored
                if (editText.getText().toString().replaceFirst("^0+(?!$)", "").equals(this.answer)) {
                    // The lookahead keeps one zero when the input is all zeros, so "0165" becomes
                    // "165" and "00" becomes "0". The result is compared as text with answer.
                    dismissAlarm(alertDialog, alarm);
                } else {
                    textInputLayout.setError(getString(R.string.wrong));
                    // The error is cleared after 1000 ms. The typed text stays, so the user can
                    // fix it with backspace.
                    textInputLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            textInputLayout.setError(null);
                        }
                    }, 1000L);
                }
                break;
            case R.id.btn_number_0:
            case R.id.btn_number_1:
            case R.id.btn_number_2:
            case R.id.btn_number_3:
            case R.id.btn_number_4:
            case R.id.btn_number_5:
            case R.id.btn_number_6:
            case R.id.btn_number_7:
            case R.id.btn_number_8:
            case R.id.btn_number_9:
                // Inserts the pressed button's label text at the cursor as a characters key event,
                // so each digit button types its own label.
                editText.dispatchKeyEvent(new KeyEvent(0L, ((TextView) view).getText().toString(), 0, 0));
                break;
        }
    }

    // Shows a random expression for the given level and returns its result
    private String generateExpression(TextView textView, int level) {
        // Operand sizes depend on level and on which operator comes first. The two operands around
        // × are multiplied and the remaining one is added, reading × as binding tighter than +.
        int first;
        int second;
        int third;
        // operator goes between first and second, and otherOperator between second and third, so
        // each of + and × appears once.
        String operator = this.random.nextInt(2) == 0 ? "+" : "×";
        String otherOperator = operator.equals("+") ? "×" : "+";
        // Level 0 uses three single-digit operands from 1 to 9.
        if (level == 0) {
            first = this.random.nextInt(9) + 1;
            second = this.random.nextInt(9) + 1;
            third = this.random.nextInt(9) + 1;
        } else if (level == 1) {
            if (operator.equals("+")) {
                first = this.random.nextInt(9) + 1;
                if (this.random.nextInt(2) == 0) {
                    second = this.random.nextInt(9) + 1;
                    third = this.random.nextInt(90) + 10;
                } else {
                    third = this.random.nextInt(9) + 1;
                    second = this.random.nextInt(90) + 10;
                }
            } else {
                third = this.random.nextInt(9) + 1;
                if (this.random.nextInt(2) == 0) {
                    first = this.random.nextInt(9) + 1;
                    second = this.random.nextInt(90) + 10;
                } else {
                    second = this.random.nextInt(9) + 1;
                    first = this.random.nextInt(90) + 10;
                }
            }
        } else {
            // Any level other than 0 to 3, including negative ones, uses three three-digit
            // operands. The largest result, 999 × 999 + 999 = 999000, still fits in an int.
            if (level != 2) {
                if (level != 3) {
                    first = this.random.nextInt(900) + 100;
                    second = this.random.nextInt(900) + 100;
                    third = this.random.nextInt(900) + 100;
                } else if (operator.equals("+")) {
                    first = this.random.nextInt(900) + 100;
                    second = this.random.nextInt(90) + 10;
                    third = this.random.nextInt(90) + 10;
                } else {
                    third = this.random.nextInt(900) + 100;
                    first = this.random.nextInt(90) + 10;
                    second = this.random.nextInt(90) + 10;
                }
            } else if (operator.equals("+")) {
                first = this.random.nextInt(90) + 10;
                if (this.random.nextInt(2) == 0) {
                    second = this.random.nextInt(9) + 1;
                    third = this.random.nextInt(90) + 10;
                } else {
                    third = this.random.nextInt(9) + 1;
                    second = this.random.nextInt(90) + 10;
                }
            } else if (operator.equals("×")) {
                third = this.random.nextInt(90) + 10;
                if (this.random.nextInt(2) == 0) {
                    first = this.random.nextInt(9) + 1;
                    second = this.random.nextInt(90) + 10;
                } else {
                    second = this.random.nextInt(9) + 1;
                    first = this.random.nextInt(90) + 10;
                }
            } else {
                first = this.random.nextInt(90) + 10;
                second = this.random.nextInt(90) + 10;
                third = this.random.nextInt(90) + 10;
            }
        }
        // With "+" the display is first + second × third; with "×" it is first × second + third.
        // Example: "×" with 12, 3 and 45 shows "12 × 3 + 45" and returns 81.
        String result = operator.equals("+") ? String.valueOf((second * third) + first) : operator.equals("×") ? String.valueOf((first * second) + third) : "";
        textView.setText(first + " " + operator + " " + second + " " + otherOperator + " " + third);
        return result;
    }

    @Override
    protected void bindDialog(final AlertDialog alertDialog, final Alarm alarm) {
        final EditText editText = alertDialog.findViewById(R.id.your_answer);
        final TextInputLayout textInputLayout = alertDialog.findViewById(R.id.text_input_layout);
        TextView textView = alertDialog.findViewById(R.id.tv_expression);
        // Tapping the expression draws a fresh one at the same level and replaces answer. Text
        // already typed is kept.
        textView.setOnClickListener(view -> this.answer = generateExpression(textView, alarm.getSolveMathLevel()));
        // From API 21 on, focus does not open the soft keyboard, which leaves the dialog's keypad
        // as the input. Older versions instead make the field's text selectable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText.setShowSoftInputOnFocus(false);
        } else {
            editText.setTextIsSelectable(true);
        }
        // The first expression has to be set here, before any done press reads answer.
        this.answer = generateExpression(textView, alarm.getSolveMathLevel());
        // One listener serves the digits, backspace and done; onKeypadClick tells them apart by
        // view id.
        View.OnClickListener onClickListener = view -> onKeypadClick(editText, alertDialog, alarm, textInputLayout, view);
        alertDialog.findViewById(R.id.btn_number_0).setOnClickListener(onClickListener);
        alertDialog.findViewById(R.id.btn_number_1).setOnClickListener(onClickListener);
        alertDialog.findViewById(R.id.btn_number_2).setOnClickListener(onClickListener);
        alertDialog.findViewById(R.id.btn_number_3).setOnClickListener(onClickListener);
        alertDialog.findViewById(R.id.btn_number_4).setOnClickListener(onClickListener);
        alertDialog.findViewById(R.id.btn_number_5).setOnClickListener(onClickListener);
        alertDialog.findViewById(R.id.btn_number_6).setOnClickListener(onClickListener);
        alertDialog.findViewById(R.id.btn_number_7).setOnClickListener(onClickListener);
        alertDialog.findViewById(R.id.btn_number_8).setOnClickListener(onClickListener);
        alertDialog.findViewById(R.id.btn_number_9).setOnClickListener(onClickListener);
        alertDialog.findViewById(R.id.btn_backspace).setOnClickListener(onClickListener);
        alertDialog.findViewById(R.id.btn_done).setOnClickListener(onClickListener);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_math_alarm;
    }
}
