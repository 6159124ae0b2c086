/*
 * Exercises each alarm dismiss screen under Robolectric. An alarm is stored, and the screen is
 * started with the intent the service would use. The test then plays the challenge through the
 * screen's dialog with clicks, touch events, a sensor reading or a scanner callback, moving the
 * main looper's clock with idleFor to cross each screen's delays. A shared check expects the
 * dialog closed, the activity finishing, the one-shot alarm stored disabled and one command sent
 * to the service. After a wrong answer the dialog must stay up and the screen keep running.
 */
package com.renberen.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.RGBLuminanceSource;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.renberen.alarmclock.activity.ButtonHoldingAlarmNotification;
import com.renberen.alarmclock.activity.MathAlarmNotification;
import com.renberen.alarmclock.activity.NormalAlarmNotification;
import com.renberen.alarmclock.activity.PatternAlarmNotification;
import com.renberen.alarmclock.activity.PuzzleAlarmNotification;
import com.renberen.alarmclock.activity.QRScannerNotification;
import com.renberen.alarmclock.activity.ShakeAlarmNotification;
import com.renberen.alarmclock.activity.TextInputAlarmNotification;
import com.renberen.alarmclock.model.Alarm;
import com.renberen.patternlockview.PatternLockView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DismissScreensTest extends AppTestBase {

    /** Opens the screen with the intent AlarmService builds for a stored alarm. */
    private <T extends Activity> T open(Class<T> type, Alarm alarm) {
        // Writes back any change made after saveAlarm, such as a puzzle or shake level, so the
        // stored copy matches the alarm put in the intent.
        db().update(alarm);
        // The extra marks the start as coming from the alarm service.
        return start(type, alarm.putInIntent(new Intent(app, type).putExtra("from_alarm_service", true)));
    }

    private static AlertDialog dialog() {
        // Every screen shows its challenge in a dialog, and this picks up the one shown last.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void advance(long millis) {
        // Moves the main looper's clock forward, running each task that falls due along the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(View view, int action, float x, float y) {
        // The down time and event time are both 0; only the action and the position change between
        // calls.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void assertStillRinging(Activity screen, AlertDialog dialog) {
        assertTrue(dialog.isShowing());
        assertFalse(screen.isFinishing());
    }

    /** The dialog is closed, the screen finishes, the one-shot alarm is stored disabled and the service is told. */
    private void assertDismissed(Activity screen, AlertDialog dialog, Alarm alarm) {
        assertFalse(dialog.isShowing());
        assertTrue(screen.isFinishing());
        assertFalse(db().getAlarm(alarm.getId()).isEnabled());
        // The first recorded service start must carry command 3 and this alarm's id.
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(3, command.getIntExtra("extra_command", 0));
        assertEquals(alarm.getId(), command.getIntExtra("extra_alarm_id", -1));
    }

    @Test
    public void normalDismissButtonClosesTheScreenAndDisablesTheOneShotAlarm() {
        // A repeat of 0 makes the alarm one-shot, and that is why dismissing it disables it.
        Alarm alarm = saveAlarm(7, 0, 0, true);
        NormalAlarmNotification screen = open(NormalAlarmNotification.class, alarm);
        AlertDialog dialog = dialog();
        assertStillRinging(screen, dialog);

        dialog.findViewById(R.id.btn_dismiss_alarm).performClick();
        idle();
        assertDismissed(screen, dialog, alarm);
    }

    @Test
    public void holdingTheCircleTwoSecondsDismissesButAnEarlierReleaseDoesNot() {
        Alarm alarm = saveAlarm(7, 0, 0, true);
        ButtonHoldingAlarmNotification screen = open(ButtonHoldingAlarmNotification.class, alarm);
        AlertDialog dialog = dialog();
        View circle = dialog.findViewById(R.id.circle_progress);

        touch(circle, MotionEvent.ACTION_DOWN, 10, 10);
        // A 1500 ms hold, a release, and 3000 ms more of waiting must not dismiss: the hold has to
        // be unbroken.
        advance(1500);
        touch(circle, MotionEvent.ACTION_UP, 10, 10);
        advance(3000);
        assertStillRinging(screen, dialog);

        touch(circle, MotionEvent.ACTION_DOWN, 10, 10);
        // A fresh hold is still short at 1900 ms and completes at 2000 ms.
        advance(1900);
        assertStillRinging(screen, dialog);
        advance(100);
        assertDismissed(screen, dialog, alarm);
    }

    /** The value of "a op b op c", where × binds tighter than +. */
    private static int solve(String expression) {
        // The tokens are a, operator, b, operator, c. Only the first operator is read, and the
        // second is taken to be the other one. So "3 + 4 × 5" gives 3 + 20 = 23, and "3 × 4 + 5"
        // gives 12 + 5 = 17.
        String[] t = expression.split(" ");
        int a = Integer.parseInt(t[0]), b = Integer.parseInt(t[2]), c = Integer.parseInt(t[4]);
        return t[1].equals("×") ? a * b + c : a + b * c;
    }

    @Test
    public void mathTypingTheAnswerOnTheKeypadDismissesAndAWrongOneShowsWrong() {
        int[] digits = {R.id.btn_number_0, R.id.btn_number_1, R.id.btn_number_2, R.id.btn_number_3, R.id.btn_number_4,
                R.id.btn_number_5, R.id.btn_number_6, R.id.btn_number_7, R.id.btn_number_8, R.id.btn_number_9};
        Alarm alarm = saveAlarm(7, 0, 0, true);
        MathAlarmNotification screen = open(MathAlarmNotification.class, alarm);
        AlertDialog dialog = dialog();
        // Tapping the expression draws a new one; "a + b × c" is the form where precedence matters.
        while (!text(dialog, R.id.tv_expression).split(" ")[1].equals("+")) {
            dialog.findViewById(R.id.tv_expression).performClick();
        }
        String answer = String.valueOf(solve(text(dialog, R.id.tv_expression)));

        // One digit too many is wrong; Del takes it back.
        for (char c : (answer + "7").toCharArray()) {
            dialog.findViewById(digits[c - '0']).performClick();
        }
        assertEquals(answer + "7", text(dialog, R.id.your_answer));
        dialog.findViewById(R.id.btn_done).performClick();
        TextInputLayout layout = dialog.findViewById(R.id.text_input_layout);
        assertEquals("Wrong", String.valueOf(layout.getError()));
        assertStillRinging(screen, dialog);
        // After one second the error is cleared with no further input.
        advance(1000);
        assertNull(layout.getError());

        // Removing the extra 7 leaves the exact answer.
        dialog.findViewById(R.id.btn_backspace).performClick();
        dialog.findViewById(R.id.btn_done).performClick();
        idle();
        assertDismissed(screen, dialog, alarm);
    }

    /** Draws the dots on the view by touch, at the centres of their cells. */
    private static void draw(PatternLockView view, int dotCount, List<Point> dots) {
        // Each cell is the view's size split evenly. With a 400-pixel-wide view and 4 dots a cell
        // is 100 wide, so dot (2, 1) is touched at x = 250.
        float cellWidth = (float) view.getWidth() / dotCount, cellHeight = (float) view.getHeight() / dotCount;
        for (int i = 0; i < dots.size(); i++) {
            // The first dot is a press, the last a release and the ones between are moves. A list
            // of just one dot gets only a press.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.size() - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            touch(view, action, (dots.get(i).x + 0.5f) * cellWidth, (dots.get(i).y + 0.5f) * cellHeight);
        }
    }

    private PatternAlarmNotification openPattern(Alarm alarm) {
        // The tests draw on this level as a grid of 4 dots per side.
        alarm.setPatternLockLevel(2);
        return open(PatternAlarmNotification.class, alarm);
    }

    @Test
    public void patternDrawingTheSampleDismissesAfter200Ms() {
        Alarm alarm = saveAlarm(7, 0, 0, true);
        PatternAlarmNotification screen = openPattern(alarm);
        AlertDialog dialog = dialog();
        // The sample view shows the pattern to copy, and its dots are read straight from it.
        List<Point> sample = ((PatternLockView) dialog.findViewById(R.id.sample_pattern_lock_view)).getPattern();

        draw(dialog.findViewById(R.id.pattern_lock_view), 4, sample);
        idle();
        // A correct pattern does not dismiss at once; the dismissal comes only after 200 ms.
        assertStillRinging(screen, dialog);
        advance(200);
        assertDismissed(screen, dialog, alarm);
    }

    @Test
    public void patternDrawnInReverseIsAcceptedButAWrongOneIsNot() {
        Alarm alarm = saveAlarm(7, 0, 0, true);
        PatternAlarmNotification screen = openPattern(alarm);
        AlertDialog dialog = dialog();
        PatternLockView input = dialog.findViewById(R.id.pattern_lock_view);
        List<Point> sample = ((PatternLockView) dialog.findViewById(R.id.sample_pattern_lock_view)).getPattern();

        // The pattern without its last dot is rejected, and the input view is cleared within 500
        // ms.
        draw(input, 4, sample.subList(0, sample.size() - 1));
        advance(500);
        assertStillRinging(screen, dialog);
        assertTrue(input.getPattern().isEmpty());

        // The same dots in reverse order are also accepted as the pattern.
        List<Point> reversed = new ArrayList<>(sample);
        Collections.reverse(reversed);
        draw(input, 4, reversed);
        advance(200);
        assertDismissed(screen, dialog, alarm);
    }

    /** The grid's numbers in the order the description asks for. */
    private static List<TextView> puzzleOrder(AlertDialog dialog) {
        RecyclerView grid = dialog.findViewById(R.id.recycler_view);
        List<TextView> cells = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            cells.add(grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_number));
        }
        // The cells are sorted by their numeric value, not as text, so 10 would come after 9.
        cells.sort((a, b) -> Integer.compare(Integer.parseInt(a.getText().toString()), Integer.parseInt(b.getText().toString())));
        String desc = text(dialog, R.id.tv_alarm_desc);
        if (desc.contains("descending")) {
            Collections.reverse(cells);
        } else {
            // A description with neither word fails here and shows the description as the message.
            assertTrue(desc, desc.contains("ascending"));
        }
        return cells;
    }

    @Test
    public void puzzleTappingTheNumbersInEitherAskedOrderDismisses() {
        // Both orders run one after the other, each with its own stored alarm and screen.
        for (String wanted : new String[] {"in ascending", "in descending"}) {
            Alarm alarm = saveAlarm(7, 0, 0, true);
            // Level 0 gives the 4-cell grid asserted below.
            alarm.setPuzzleLevel(0);
            PuzzleAlarmNotification screen = open(PuzzleAlarmNotification.class, alarm);
            AlertDialog dialog = dialog();
            // Tapping the description draws a new puzzle in a random order.
            while (!text(dialog, R.id.tv_alarm_desc).contains(wanted)) {
                dialog.findViewById(R.id.tv_alarm_desc).performClick();
                idle();
            }

            List<TextView> order = puzzleOrder(dialog);
            assertEquals(4, order.size());
            for (TextView cell : order) {
                cell.performClick();
            }
            idle();
            assertStillRinging(screen, dialog);
            advance(200);
            assertDismissed(screen, dialog, alarm);
        }
    }

    @Test
    public void puzzleWrongTapResetsProgressAfterHalfASecond() {
        Alarm alarm = saveAlarm(7, 0, 0, true);
        alarm.setPuzzleLevel(0);
        PuzzleAlarmNotification screen = open(PuzzleAlarmNotification.class, alarm);
        AlertDialog dialog = dialog();
        List<TextView> order = puzzleOrder(dialog);

        order.get(0).performClick();
        // Tapping the last number second is out of order.
        order.get(3).performClick();
        // Once the half second has passed, the progress starts again from nothing.
        advance(500);
        // The first number is needed again, so the rest alone no longer solve the puzzle.
        for (TextView cell : order.subList(1, 4)) {
            cell.performClick();
        }
        // The screen is still ringing even after the 200 ms that the correct path takes.
        advance(200);
        assertStillRinging(screen, dialog);
    }

    /** A decoded QR code, as the scanner would hand it over. */
    private static Result scannedCode() throws Exception {
        // Encodes the text as a 200 × 200 QR matrix and paints each set module black and the rest
        // white, in ARGB at index y * 200 + x. Decoding that image yields a real zxing Result.
        BitMatrix matrix = new QRCodeWriter().encode("wake up", BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                pixels[y * 200 + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(200, 200, pixels))));
    }

    @Test
    public void qrScanningACodeBeepsVibratesAndDismissesAfter500Ms() throws Exception {
        // Every media source reports a 100 ms duration with no preparation delay, so the beep can
        // be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // The camera permission is granted up front so the screen does not stop to ask for it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Alarm alarm = saveAlarm(7, 0, 0, true);
        QRScannerNotification screen = open(QRScannerNotification.class, alarm);
        AlertDialog dialog = dialog();
        BarcodeView scanner = ((DecoratedBarcodeView) dialog.findViewById(R.id.qr_code_reader_view)).getBarcodeView();
        // The scanner's callback is private, so it is read by reflection and called directly,
        // without any camera frames.
        Field field = BarcodeView.class.getDeclaredField("callback");
        field.setAccessible(true);
        BarcodeCallback callback = (BarcodeCallback) field.get(scanner);

        callback.barcodeResult(new BarcodeResult(scannedCode(), null));
        idle();
        // The scan vibrates for 200 ms.
        assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertStillRinging(screen, dialog);
        advance(500);
        assertDismissed(screen, dialog, alarm);
    }

    /**
     * Level L needs 10 + 10·L shakes at least 500 ms apart; the description counts down what is
     * left, and a jolt sooner than 500 ms after the last one does not count. The detector reads
     * System.currentTimeMillis, which follows Robolectric's clock only in instrumented code.
     */
    @Test
    @Config(instrumentedPackages = "app.alarm")
    public void shakingTheLevelsCountDismissesAndCloserShakesAreIgnored() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        advance(1000); // a first shake counts only 500 ms after time 0
        for (int level = 0; level <= 2; level++) {
            Alarm alarm = saveAlarm(7, level, 0, true);
            alarm.setShakeLevel(level);
            ShakeAlarmNotification screen = open(ShakeAlarmNotification.class, alarm);
            AlertDialog dialog = dialog();
            // For example, level 2 needs 10 + 20 = 30 shakes.
            int needed = 10 + 10 * level;
            // Each pass sends two jolts. The second comes 400 ms after the first, too soon, and is
            // ignored. The next pass's first jolt comes 600 ms after the counted one. So the count
            // drops by exactly one per pass until one is left.
            for (int left = needed; left > 1; left--) {
                assertEquals("Shake " + left + " times", text(dialog, R.id.tv_alarm_desc));
                shake(shadowSensors);
                advance(400);
                shake(shadowSensors);
                advance(200);
            }
            assertEquals("Shake 1 times", text(dialog, R.id.tv_alarm_desc));
            assertStillRinging(screen, dialog);
            // The last counted shake dismisses at once, with no further delay.
            shake(shadowSensors);
            idle();
            assertDismissed(screen, dialog, alarm);
        }
    }

    private static void shake(ShadowSensorManager sensors) {
        // The accelerometer reading is the same every time, so only its timing decides whether a
        // jolt counts.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {30f, 0f, 9.81f}).build());
    }

    @Test
    public void textInputExactCodeDismissesAndOtherCaseIsWrong() {
        Alarm alarm = saveAlarm(7, 0, 0, true);
        TextInputAlarmNotification screen = open(TextInputAlarmNotification.class, alarm);
        AlertDialog dialog = dialog();
        // A code of digits only has no other case; tapping it draws a new one.
        while (text(dialog, R.id.tv_your_text).matches("[0-9]+")) {
            dialog.findViewById(R.id.tv_your_text).performClick();
        }
        String code = text(dialog, R.id.tv_your_text);
        StringBuilder otherCase = new StringBuilder();
        for (char c : code.toCharArray()) {
            // Letters flip case and digits stay the same, so the result differs from the code only
            // because the code has a letter.
            otherCase.append(Character.isUpperCase(c) ? Character.toLowerCase(c) : Character.toUpperCase(c));
        }
        EditText answer = dialog.findViewById(R.id.your_answer);

        // The same letters in the other case are rejected, so the match is case-sensitive.
        answer.setText(otherCase);
        dialog.findViewById(R.id.btn_done).performClick();
        assertEquals("Wrong", String.valueOf(((TextInputLayout) dialog.findViewById(R.id.text_input_layout)).getError()));
        assertStillRinging(screen, dialog);

        // Only the exact code dismisses.
        answer.setText(code);
        dialog.findViewById(R.id.btn_done).performClick();
        idle();
        assertDismissed(screen, dialog, alarm);
    }
}
