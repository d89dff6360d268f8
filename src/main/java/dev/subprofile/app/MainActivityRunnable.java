/*
 * Wraps one of two static MainActivity steps as a Runnable: kind 0 calls refreshAfterTurnOn, and
 * every other kind calls runPostedTask.
 */
package dev.subprofile.app;

// MainActivity の Runnable（kind で振り分け）。
public final class MainActivityRunnable implements Runnable {
    public final int kind;
    public final MainActivity owner;
    public MainActivityRunnable(MainActivity owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
    @Override
    public void run() {
        switch (kind) {
            case 0 -> MainActivity.refreshAfterTurnOn(owner);
            default -> MainActivity.runPostedTask(owner);
        }
    }
}
