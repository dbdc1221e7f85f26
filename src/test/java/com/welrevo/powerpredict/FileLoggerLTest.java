/*
 * Checks the shared file logger. Lines are written only between start() and stop(), and are framed
 * by fixed START and END marker lines. start() appends to an existing file while it is under the
 * given size limit and rewrites it once it is over. The logger is a single static instance, so
 * tearDown stops it after every test.
 */
package com.welrevo.powerpredict;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;

import com.welrevo.TestDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileLoggerLTest {
    /**
     * The marker lines must match the logger's output exactly, character for character.
     */
    private static final String START = "----------------------------------------- START v18 ------------------";
    private static final String END = "------------------------------------------ END ----------------------";

    @After
    public void tearDown() {
        // Stopping the shared logger after each test means a test that fails halfway cannot leave
        // logging running for the next one.
        FileLoggerL.LOGGER.stop();
    }

    private static List<String> lines(Context context) throws Exception {
        return Files.readAllLines(new File(context.getFilesDir(), "predict.log").toPath());
    }

    @Test
    public void logsBetweenStartAndEndAndPredictScreenOffWritesToIt() throws Exception {
        Context context = TestDevice.reset();
        TestDevice.battery(40, 0);
        TestDevice.stats().batteryTimeRemaining = 36_000_000_000L;
        // The brightness setting is what makes predictScreenOff write a line with a saving, and
        // its step matches the one in the prediction tests.
        Settings.System.putInt(context.getContentResolver(), "screen_brightness", 10);

        // This line is logged before start(), so it must not appear in the file; the count of 3
        // lines below depends on that.
        FileLoggerL.LOGGER.d("before start");
        FileLoggerL.LOGGER.start(context, "predict.log", 1024);
        YotaBatteryPredictManagerL.getInstance(context).predictScreenOff();
        FileLoggerL.LOGGER.stop();

        List<String> lines = lines(context);
        assertEquals(3, lines.size());
        assertEquals(START, lines.get(0));
        // The step 1506696 and the interval 60267840 are the same values predictScreenOff returns
        // for level 40 with brightness 10 (1,506,696 * 40 = 60,267,840).
        assertEquals("screenOFF savedCons=4.026666564941406 prediction: step=1506696, interval=60267840",
                lines.get(1));
        assertEquals(END, lines.get(2));
    }

    @Test
    public void startAppendsUntilTheFileIsOverTheSize() throws Exception {
        Context context = TestDevice.reset();

        FileLoggerL.LOGGER.start(context, "predict.log", 1024);
        FileLoggerL.LOGGER.d("first");
        // A second start() with no stop() in between writes only another START line, and no END
        // for the first session.
        FileLoggerL.LOGGER.start(context, "predict.log", 1024);
        FileLoggerL.LOGGER.stop();
        assertEquals(List.of(START, "first", START, END), lines(context));

        // By now the file holds two START lines, "first" and END, which is well over 100 bytes, so
        // this start() rewrites it from empty.
        FileLoggerL.LOGGER.start(context, "predict.log", 100);
        FileLoggerL.LOGGER.stop();
        assertEquals(List.of(START, END), lines(context));
    }
}
