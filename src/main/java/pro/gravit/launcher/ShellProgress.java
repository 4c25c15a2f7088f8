/*
 * Carries the shell bootstrap's status text and progress counts; create opens an UpdateWindow and
 * returns an adapter that passes status, onProgress and close straight to that window.
 */
package pro.gravit.launcher;

/** What the shell bootstrap reports while it works; shown in the {@link UpdateWindow}. */
interface ShellProgress {
    static ShellProgress create() {
        UpdateWindow window = UpdateWindow.create();
        return new ShellProgress() {
            @Override
            public void status(String text) {
                window.setStatus(text);
            }

            @Override
            public void onProgress(long done, long total) {
                window.setProgress(done, total);
            }

            @Override
            public void close() {
                window.close();
            }
        };
    }

    void status(String text);

    void onProgress(long done, long total);

    void close();
}
