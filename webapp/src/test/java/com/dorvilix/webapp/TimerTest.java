/*
 * Checks the project's Timer and TimerTask with a Recorder task that logs the wall-clock start and
 * end of every run. Runs are stored in a Vector because the timer's thread adds to it while the
 * test thread reads it. One test runs two timers at once: a quick fixed-rate task, and a slow task
 * whose work outlasts its period. It then cancels both and checks that no further runs appear. The
 * other test checks that a zero period gives a single run.
 */
package com.dorvilix.webapp;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** Timer and TimerTask: runs at the period, never overlapping, once, and until cancelled. */
public class TimerTest {

    /** Records the start and end of each run; each run takes the time given. */
    static class Recorder extends TimerTask {
        final List<long[]> runs = new Vector<long[]>();
        final long m_lTakes;

        Recorder(long lTakes) {
            m_lTakes = lTakes;
        }

        public void run() {
            long lStart = System.currentTimeMillis();
            try {
                Thread.sleep(m_lTakes);
            } catch (InterruptedException e) {
            }
            // The entry is added after the sleep, so only finished runs are counted.
            runs.add(new long[] {lStart, System.currentTimeMillis()});
        }
    }

    @Test
    public void repeatingTasksKeepThePeriodWithoutOverlapUntilCancelled() throws Exception {
        Timer timer = new Timer();
        Timer other = new Timer();
        Recorder quick = new Recorder(0);
        Recorder slow = new Recorder(120);
        timer.scheduleAtFixedRate(quick, 0, 100);
        other.schedule(slow, new Date(), 50);
        Thread.sleep(1000);
        timer.cancel();
        other.cancel();
        // The first pause lets a run already under way finish; two counts taken 300 ms apart must
        // then match, showing that cancel stopped further runs.
        Thread.sleep(300);
        int nRuns = quick.runs.size() + slow.runs.size();
        Thread.sleep(300);
        assertEquals(nRuns, quick.runs.size() + slow.runs.size());

        assertTrue(quick.runs.size() >= 4);
        // On a 100 ms period, starts must be at least 95 ms apart, which allows a few milliseconds
        // of clock jitter.
        for (int i = 1; i < quick.runs.size(); i++)
            assertTrue(quick.runs.get(i)[0] - quick.runs.get(i - 1)[0] >= 95);
        // the slow task misses the runs that fall while it runs
        assertTrue(slow.runs.size() >= 3 && slow.runs.size() <= 9);
        // Each run starts no earlier than the previous one ended; with 120 ms of work on a 50 ms
        // period, the runs never overlap.
        for (int i = 1; i < slow.runs.size(); i++)
            assertTrue(slow.runs.get(i)[0] >= slow.runs.get(i - 1)[1]);
    }

    @Test
    public void taskWithoutPeriodRunsOnce() throws Exception {
        Timer timer = new Timer();
        Recorder once = new Recorder(0);
        timer.scheduleAtFixedRate(once, 50, 0);
        Thread.sleep(400);
        timer.cancel();
        assertEquals(1, once.runs.size());
    }
}
