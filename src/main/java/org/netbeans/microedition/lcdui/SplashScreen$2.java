package org.netbeans.microedition.lcdui;

/**
 * One-shot timer tied to a single showing of the splash screen, identified by startedAt.
 */
public final class SplashScreen$2 extends Thread {
    private int delay;
    private long startedAt;
    private final SplashScreen owner;

    SplashScreen$2( SplashScreen owner, int delay, long startedAt) {
        this.owner = owner;
        this.delay = delay;
        this.startedAt = startedAt;
    }

    public final void run() {
        try {
            // An interrupt only shortens the wait; the stamp check below still decides whether to
            // dismiss.
            Thread.sleep(this.delay);
        } catch (InterruptedException error) {
        }
        // dismiss only if the screen was not shown or hidden again meanwhile
        if (this.startedAt == SplashScreen.getShownTime(this.owner)) {
            SplashScreen.dismissScreen(this.owner);
        }
    }
}
