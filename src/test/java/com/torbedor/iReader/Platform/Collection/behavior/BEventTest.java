/*
 * Checks that behavior events reach the local event log, a file of JSON lines read back from
 * BEvent.sLogPath. The lines and last helpers read the log after each step, so each assertion sees
 * what is on disk rather than what is held in memory.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import static org.junit.Assert.assertEquals;

import com.torbedor.iReader.task.ReadDuration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class BEventTest {

    /** A finished reading session is written to the local event log at once. */
    @Test
    public void readingTimeIsLoggedLocally() throws Exception {
        ReadDuration session = ReadDuration.create().setBookId("1001").setReadType(ReadDuration.READ_TYPE_COMMON);
        session.start();
        // Robolectric's clock moves 40 seconds while the session runs, so the paused session holds
        // 40 × 1000 = 40000 ms, the readtime checked below.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(40));
        session.pause();
        session.event(false);

        JSONObject line = new JSONObject(last(lines(), "reading_time"));
        assertEquals("event", line.getString("type"));
        assertEquals("1001", line.getJSONObject("data").getString("bookid"));
        assertEquals("40000", line.getJSONObject("data").getString("readtime"));
    }

    /** A delayed event waits in memory and reaches the log when the app exits. */
    @Test
    public void delayedEventIsWrittenOnExit() throws Exception {
        // This first exit writes out anything already pending, so the count taken next is a clean
        // baseline.
        BEvent.exit(0);
        int logged = lines().size();
        BEvent.event("test_delayed");
        assertEquals(logged, lines().size());
        BEvent.exit(0);
        assertEquals(logged + 1, lines().size());
        last(lines(), "test_delayed");
    }

    private static List<String> lines() throws Exception {
        File log = new File(BEvent.sLogPath, BEvent.EVENT_FILE);
        // A log that does not exist yet counts as empty, so the baseline can be zero instead of
        // failing.
        return log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList();
    }

    private static String last(List<String> lines, String id) {
        for (int i = lines.size() - 1; i >= 0; i--) {
            // The match includes the closing quote of the id value, so "test" would not match a
            // "test_delayed" line; scanning from the end picks the newest record.
            if (lines.get(i).contains("\"id\":\"" + id + "\"")) {
                return lines.get(i);
            }
        }
        // Having no record of the id fails the test, which lets callers use this as an assertion
        // alone.
        throw new AssertionError("no " + id + " in the event log");
    }
}
