/*
 * Checks two display rules on Robolectric: TimeFormat turning milliseconds into a clock string,
 * and BlinkController running its callback on the main looper, whose clock only moves when the
 * test idles it.
 */
package com.mivorio.dev686881.app884088;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenPartsRulesTest {
    private int ticks;

    @Test
    public void timesShowMinutesAndHoursOnlyFromAnHour() {
        // Part seconds are dropped, so 999 ms is 0:00; the hour field appears only from 3600000
        // ms.
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:00:00", TimeFormat.format(3600000));
        assertEquals("10:02:03", TimeFormat.format(36123000));
    }

    @Test
    public void blinkingTicksEveryHalfSecondOnceHoweverOftenStarted() {
        BlinkController blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                ticks++;
            }
        });
        blinker.start();
        blinker.start();
        // Two ticks in 1000 ms means the first fires at 500 ms, not on start, and the second start
        // added nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks);
        blinker.stop();
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(3, ticks);
        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, ticks);
    }
}
