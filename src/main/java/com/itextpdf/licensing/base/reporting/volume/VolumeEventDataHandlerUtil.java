/*
 * Keeps, per handler, at most one shutdown hook and one daemon timer in concurrent maps, so a
 * second registration does nothing. The timer is not periodic: each run processes the handler's
 * data and then schedules itself again after the handler's current wait time, which a successful
 * write resets and a failed one doubles up to the maximum. Disabling removes the timer from the
 * map, which ends the chain.
 */
package com.itextpdf.licensing.base.reporting.volume;

import java.util.Comparator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts and stops the timed processing and the shutdown hooks of volume handlers.
 */
public final class VolumeEventDataHandlerUtil {
    private static final Map<VolumeEventDataHandler, Thread> SHUTDOWN_HOOKS = new ConcurrentHashMap<>();
    private static final Map<VolumeEventDataHandler, Timer> TIMERS = new ConcurrentHashMap<>();

    private VolumeEventDataHandlerUtil() {
    }

    public static void registerProcessAllShutdownHook(VolumeEventDataHandler handler) {
        SHUTDOWN_HOOKS.computeIfAbsent(handler, h -> {
            Thread hook = new Thread(h::tryProcessRest);
            Runtime.getRuntime().addShutdownHook(hook);
            return hook;
        });
    }

    public static void disableShutdownHooks(VolumeEventDataHandler handler) {
        Thread hook = SHUTDOWN_HOOKS.remove(handler);
        if (hook != null) {
            try {
                Runtime.getRuntime().removeShutdownHook(hook);
            } catch (IllegalStateException e) {
                // Shutdown has begun, the hook runs anyway.
            }
        }
    }

    /**
     * Processes the handler's data repeatedly, each time after the handler's current wait time.
     */
    public static void registerTimedProcessing(VolumeEventDataHandler handler) {
        TIMERS.computeIfAbsent(handler, h -> {
            // The argument true makes the timer thread a daemon, so it does not keep the JVM
            // alive.
            Timer timer = new Timer(true);
            schedule(timer, h);
            return timer;
        });
    }

    public static void disableTimedProcessing(VolumeEventDataHandler handler) {
        Timer timer = TIMERS.remove(handler);
        if (timer != null) {
            timer.cancel();
        }
    }

    private static void schedule(Timer timer, VolumeEventDataHandler handler) {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.tryProcessRest();
                // Reschedules only while this timer is still the registered one; scheduling on a
                // cancelled timer would throw IllegalStateException.
                if (TIMERS.get(handler) == timer) {
                    schedule(timer, handler);
                }
            }
        }, handler.getWaitTime());
    }

    /**
     * Orders volume data by count, bigger counts first.
     */
    public static class BiggerCountComparator implements Comparator<VolumeData> {
        @Override
        public int compare(VolumeData first, VolumeData second) {
            // The arguments are swapped, so counts 7 and 3 order 7 first; Long.compare avoids the
            // overflow that subtraction could cause.
            return Long.compare(second.getCount(), first.getCount());
        }
    }
}
