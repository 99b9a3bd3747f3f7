/*
 * Drives release the same way LoaderThread drives loading, publishing progress in
 * GameCanvas.threadProgress.
 */
package game.lrg.td.core;

/**
 * Runs a SceneListener's release steps 0 to 100 in ascending order, then clears
 * GameCanvas.threadRunning.
 */
final class WorkerThread implements Runnable {
    final SceneListener worker;

    WorkerThread(SceneListener w) {
        worker = w;
    }

    @Override
    public final void run() {
        // Progress is written before each step runs; 101 calls in all.
        for (int step = 0; step <= 100; step++) {
            GameCanvas.threadProgress = step;
            worker.releaseStep(step);
        }
        // Reset before threadRunning is cleared, so the next run starts its progress at zero.
        GameCanvas.threadProgress = 0;
        GameCanvas.threadRunning = false;
    }
}
