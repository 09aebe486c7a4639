/*
 * Waits in slices of at most PERIOD milliseconds; an interrupted slice still counts, and waiting
 * continues.
 */
package org.sysadex.manfun.tool;

/**
 * 延迟时钟
 */
public class TimeStampDelay {
    public static long ONE_SECOND = 1000;
    private static long PERIOD = 100;

    public static void sleep(long time) {
        while (time > 0) {
            try {
                if (time > PERIOD) {
                    Thread.sleep(PERIOD);
                } else {
                    Thread.sleep(time);
                }
            } catch (InterruptedException e) {
                // 被中断时按一个周期计时，继续等待
            } finally {
                // A full period is subtracted even after a shorter last slice. For example, 250
                // sleeps 100, 100, then 50 while time goes 150, 50, -50 and the loop ends; zero or
                // negative input returns at once.
                time -= PERIOD;
            }
        }
    }
}
