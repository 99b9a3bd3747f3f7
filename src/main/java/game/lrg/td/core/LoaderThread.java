package game.lrg.td.core;

/**
 * Runs a Loader's steps 0 to 100 in ascending order, then clears GameCanvas.loading so the
 * screen is drawn and updated again.
 */
final class LoaderThread implements Runnable {
    /**
     * The screen whose steps are run; fixed at construction.
     */
    final Loader loader;

    LoaderThread(Loader l) {
        loader = l;
    }

    @Override
    public final void run() {
        // Each step is published in GameCanvas.loadingStep before it runs, so a progress display
        // sees the step in progress; 101 calls in all.
        for (int step = 0; step <= 100; step++) {
            GameCanvas.loadingStep = step;
            loader.loadStep(step);
        }
        // Reset before loading is cleared, so the next load starts its progress at zero.
        GameCanvas.loadingStep = 0;
        GameCanvas.loading = false;
    }
}
