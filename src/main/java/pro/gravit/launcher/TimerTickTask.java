/*
 * Adapts a Ticker to java.util.Timer by calling tick on each run.
 */
package pro.gravit.launcher;

import java.util.TimerTask;

class TimerTickTask extends TimerTask {
    final Ticker ticker;

    TimerTickTask(Ticker ticker) {
        this.ticker = ticker;
    }

    @Override
    public void run() {
        ticker.tick();
    }
}
