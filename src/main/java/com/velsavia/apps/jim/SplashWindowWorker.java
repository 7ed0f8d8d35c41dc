package com.velsavia.apps.jim;

import javax.swing.SwingWorker;

/**
 * A separate worker thread that shows the splash window until the worker is cancelled, then removes it.
 */
class SplashWindowWorker extends SwingWorker<Void, Void> {

    /**
     * The window is created and shown when the worker is constructed, on the constructing thread,
     * before execute() is called.
     */
    private SplashWindow splashWindow = new SplashWindow();

    SplashWindowWorker() {
        this.splashWindow.setVisible(true);
    }

    /**
     * Loop, doing nothing in particular.
     */
    @Override
    public Void doInBackground() {
        // do nothing in particular, at the lowest thread priority
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        // The loop polls for cancellation every 100 ms, so the window can stay up to that long
        // after cancel.
        while (!this.isCancelled())
            try {
                Thread.sleep(100); // sleep for 0.1 second
            } catch (InterruptedException e) {
                // An interrupt, such as cancel(true), also ends the loop.
                break;
            }
        return null;
    }

    @Override
    public void done() {
        // done() runs on the event dispatch thread after cancellation. The reference is cleared so
        // the window can be released.
        this.splashWindow.setVisible(false);
        this.splashWindow = null;
    }
} // end of class
