/*
 * Accumulates wall-clock timings by label. start(name) opens a single current TimeStructure, end()
 * stamps it and moves it into the completed list, and toString sums durations per label.
 * appendTimer adds timers built elsewhere to the same list. Calling start twice replaces the open
 * timer, so the first one is lost.
 */
package com.samsung.multidevicecloud.contactssync.platform;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class Calculagraph {
    private static final String ERROR = "Error";

    TimeStructure mTimer;
    private List<TimeStructure> mTimerList = new LinkedList<>();

    @Override
    public String toString() {
        HashMap<String, Long> map = new HashMap<>();
        for (TimeStructure timer: mTimerList) {
            // Labels can repeat, so durations are summed: timers "query" of 30 ms and 20 ms give
            // {query=50}.
            if (!map.containsKey(timer.descripe)) {
                map.put(timer.descripe, 0L);
            }

            long oldValue = map.get(timer.descripe);
            oldValue += timer.getDuration();
            map.put(timer.descripe, oldValue);
        }
        return map.toString();
    }

    public void clear() {
        mTimerList.clear();
        mTimer = null;
    }

    public void appendTimer(TimeStructure timer) {
        mTimerList.add(timer);
    }

    public void start(String name) {
        mTimer = new TimeStructure(name);
        mTimer.start();
    }

    public void end() {
        // An end() with no matching start() records an "Error" timer that starts and ends at once,
        // so its duration is about 0.
        if (mTimer == null) {
            start(ERROR);
        }
        mTimer.end();
        mTimerList.add(mTimer);
        mTimer = null;
    }

    public static final class TimeStructure {
        private String descripe;
        private long start;
        private long end;

        public void start() {
            start = System.currentTimeMillis();
        }

        public void end() {
            end = System.currentTimeMillis();
        }

        public long getDuration() {
            // A timer appended without start() and end() keeps both fields at 0 and reports 0.
            return end - start;
        }

        public TimeStructure(String descripe) {
            this.descripe = descripe;
        }

        @Override
        public String toString() {
            return "\nTimeStructure{" +
                    "descripe='" + descripe + '\'' +
                    ", start=" + start +
                    ", end=" + end +
                    ", duration=" + getDuration() +
                    '}';
        }
    }


}
