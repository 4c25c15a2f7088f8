package pro.gravit.launcher;

/** Receives one tick on each timer run (see TimerTickTask). */
interface Ticker {
    void tick();
}
