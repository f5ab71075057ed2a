/*
 * Background thread that sends the strings queued on MainController one at a time over its stream
 * and reports progress in 4096-byte blocks. The queue Vector is both the data and the lock: the
 * thread waits on it until the stream and connection are ready, and again after every pass, so
 * producers must notify it for each item to go out. The first pass sizes the progress scale and
 * starts the send. When the controller is closing and the queue is empty, the thread sends a close
 * and resets the session. halt stops the loop only once the thread wakes from its wait.
 */
package unnamed;

import java.util.Vector;

public class QueueSender extends Thread {
    private final MainController host;
    private int percentScale;
    private boolean started;
    private boolean byCount;
    private int stepFactor;
    private boolean running;
    private int sentCount;

    public QueueSender(MainController app) {
        this.host = app;
        this.started = false;
        this.byCount = false;
        this.percentScale = 0;
        this.stepFactor = 0;
        this.sentCount = 0;
    }

    public void halt() {
        this.running = false;
    }

    public void run() {
        try {
            this.running = true;

            while (this.running) {
                String queued;
                if (MainController.getQueue(this.host) == null) {
                    MainController.setQueue(this.host, new Vector());
                }

                if (!this.started) {
                    // number of 4096-byte blocks to send, used for progress reporting
                    this.host.blockCount = (int) (this.host.byteTotal / 4096L);
                    // Rounds up and gives at least one block: 10000 bytes give 2 full blocks plus
                    // 1, and 0 bytes give 1.
                    if (this.host.blockCount == 0 || this.host.byteTotal % 4096L != 0L) {
                        ++this.host.blockCount;
                    }

                    // With more blocks than progress steps, progress is sentCount*10/percentScale:
                    // for a total of 100 and 250 blocks the scale is 25, so 50 sent shows 20.
                    // Otherwise progress is sentCount*stepFactor/10: with 3 blocks the factor is
                    // 333, so 1 sent shows 33.
                    if (this.host.blockCount > MainController.progressListener.getTotal()) {
                        this.byCount = true;
                    }

                    if (this.byCount) {
                        this.percentScale = this.host.blockCount * 10 / MainController.progressListener.getTotal();
                    } else {
                        this.stepFactor = MainController.progressListener.getTotal() * 10 / this.host.blockCount;
                    }

                    MainController.getStream().beginSend(MainController.currentUploadId());
                    this.started = true;
                }

                synchronized (MainController.getQueue(this.host)) {
                    // Waits in 2-second slices, releasing the lock, until both the stream and the
                    // connection report ready.
                    while (!MainController.getStream().isReady() || !MainController.isConnectionReady()) {
                        try {
                            MainController.getQueue(this.host).wait(2000L);
                        } catch (InterruptedException e) {
                        }
                    }

                    if (MainController.getQueue(this.host) != null && MainController.getQueue(this.host).size() > 0) {
                        queued = (String) MainController.getQueue(this.host).firstElement();
                        // The head item is sent only while an active request exists, and it is
                        // removed only after sendLine returns; otherwise it stays queued.
                        if (MainController.getActiveRequest(this.host) != null) {
                            MainController.getStream().beginSend(MainController.currentUploadId());
                            MainController.getStream().sendLine(queued, MainController.getServerHost(this.host), MainController.uploadIdOf(this.host));
                            MainController.getQueue(this.host).removeElementAt(0);
                            MainController.onItemSent(this.host);
                            ++this.sentCount;
                            if (MainController.progressListener != null) {
                                // The last block calls complete instead of setting a progress
                                // value.
                                if (this.sentCount == this.host.blockCount) {
                                    MainController.progressListener.complete();
                                } else {
                                    int progress;
                                    if (this.byCount) {
                                        progress = this.sentCount * 10 / this.percentScale;
                                        MainController.progressListener.setProgress(progress);
                                    } else {
                                        progress = this.sentCount * this.stepFactor / 10;
                                        MainController.progressListener.setProgress(progress);
                                    }
                                }
                            }
                        }
                    }

                    try {
                        MainController.getQueue(this.host).wait();
                    } catch (InterruptedException e) {
                    }

                    if (MainController.isClosing(this.host) && (MainController.getQueue(this.host) == null || MainController.getQueue(this.host).size() == 0)) {
                        MainController.getStream().beginSend(MainController.currentUploadId());
                        MainController.getStream().sendClose(MainController.uploadIdOf(this.host));
                        this.host.resetSession();
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            MainController.runGarbageCollection();
        }

    }
}
