package org.netbeans.microedition.lcdui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import unnamed.AbstractScreen;

/**
 * Splash canvas that dismisses itself after duration milliseconds, or on any key or pointer press
 * while dismissEnabled is true.
 */
public class SplashScreen extends AbstractScreen  {

    public static final Command dismissCommand = new Command("Dismiss", Command.OK, 0);

    /** Duration in milliseconds for splash screen image to be visible */
    public int duration = 5000;

    /** Defines if a key or pointer press dismisses the splash screen */
    private boolean dismissEnabled = true;

    private volatile long shownTime;
    
    public SplashScreen(Display display) throws IllegalArgumentException {
        super(display);
    }

    public void keyPressed(int keyCode) {
        if (dismissEnabled) {
            dismiss();
        }
    }
    
    public void pointerPressed(int x, int y) {
        if (dismissEnabled) {
            dismiss();
        }
    }
    
    public void showNotify() {
        super.showNotify();
        // The timer keeps this stamp and compares it when it fires, so a timer from an earlier
        // showing skips the dismiss once the screen is shown or hidden again. The stamp always
        // grows, even within one clock tick.
        shownTime = Math.max(System.currentTimeMillis(), shownTime + 1);
        // A duration of zero or less starts no timer; the screen then stays until a key or pointer
        // press.
        if (duration > 0)
        {
            Thread thread = new DismissTimer(this, duration, shownTime);
            thread.start();
        }
    }

    public void hideNotify() {
        super.hideNotify();
        // Restamping on hide makes any pending timer see a changed time and do nothing.
        shownTime = Math.max(System.currentTimeMillis(), shownTime + 1);
    }

    private void dismiss() {
        // With no listener the screen returns to the previously current displayable; otherwise the
        // listener decides, receiving dismissCommand.
        if (super.commandListener == null) {
            goBack();
        } else {
            super.commandListener.commandAction(dismissCommand, this);
        }
    }

    /**
     * One-shot timer tied to a single showing of the splash screen, identified by startedAt.
     */
    private static final class DismissTimer extends Thread {
        private int delay;
        private long startedAt;
        private final SplashScreen owner;

        DismissTimer(SplashScreen owner, int delay, long startedAt) {
            this.owner = owner;
            this.delay = delay;
            this.startedAt = startedAt;
        }

        public final void run() {
            try {
                // An interrupt only shortens the wait; the stamp check below still decides whether
                // to dismiss.
                Thread.sleep(this.delay);
            } catch (InterruptedException error) {
            }
            // dismiss only if the screen was not shown or hidden again meanwhile
            if (this.startedAt == this.owner.shownTime) {
                this.owner.dismiss();
            }
        }
    }

}
