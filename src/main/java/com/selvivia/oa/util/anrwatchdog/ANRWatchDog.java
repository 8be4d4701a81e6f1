package com.selvivia.oa.util.anrwatchdog;

/**
 * The watchdog thread AppDroid keeps a reference to and interrupts on exit. Nothing creates or
 * starts one in the present code, so it adds nothing to Thread.
 */
public class ANRWatchDog extends Thread {
}
