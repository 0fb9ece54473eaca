/*
 * Sorts a mixed list with LineInfo.LineInfoComparator to pin its order: lines whose ping answered
 * come before those whose ping failed, then lower loss ranks first, then lower average RTT, and a
 * null entry goes last.
 */
package com.melnovio.common.line;

import static org.junit.Assert.assertEquals;

import com.melnovio.common.line.entity.LineInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The order in which the ping scores rank a region's lines. */
@RunWith(RobolectricTestRunner.class)
public class LineOrderTest {

    private static LineInfo line(int id, boolean pingSuccess, float lost, int avgRttMs) {
        LineInfo line = new LineInfo(id, "line" + id);
        line.pingSuccess = pingSuccess;
        line.lost = lost;
        line.avgRttMs = avgRttMs;
        return line;
    }

    @Test
    public void answeredPingsRankFirstThenLowerLossThenLowerRtt() {
        // This line has the best RTT of all, 10, yet it sorts last but for null, so ping success
        // outranks RTT.
        LineInfo failed = line(1, false, 0f, 10);
        // Its RTT of 20 beats the 300 of slow, yet it ranks after slow, so loss is weighed before
        // RTT.
        LineInfo lossy = line(2, true, 0.2f, 20);
        LineInfo slow = line(3, true, 0f, 300);
        LineInfo fast = line(4, true, 0f, 40);
        // The null entry checks that the comparator accepts null and puts it at the end.
        List<LineInfo> lines = new ArrayList<>(Arrays.asList(failed, null, lossy, slow, fast));

        Collections.sort(lines, new LineInfo.LineInfoComparator());

        assertEquals(Arrays.asList(fast, slow, lossy, failed, null), lines);
    }
}
