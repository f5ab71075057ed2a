/*
 * Thread that moves a progress meter once per second while its DialogBody owner runs, so that it
 * fills over the owner's duration in seconds. On the first pass it picks a direction: if the
 * duration is longer than the reverse-limit meter's total, the reverse scale is used, and
 * otherwise the forward scale. Both scales are fixed-point values multiplied by ten. When the
 * elapsed count equals the duration, the finish bar's meter is completed.
 */
package unnamed;

public class ProgressTimer extends Thread {

    final private DialogBody owner;
    private int elapsed;
    private int forwardScale;
    private int reverseScale;
    private boolean reverse;
    private boolean scalesReady;

    public ProgressTimer(DialogBody owner) {
        this.owner = owner;
        scalesReady = false;
        reverse = false;
        reverseScale = 0;
        forwardScale = 0;
        elapsed = 0;
    }

    public void run() {

        while (DialogBody.isRunning(owner)) {
            // The scales are computed once, on the first pass, from the owner's current values.
            if (!scalesReady) {
                if (DialogBody.getDuration(owner) > DialogBody.getReverseLimit(owner).getMeter().getTotal()) {
                    reverse = true;
                }
                if (reverse) {
                    // Seconds per meter step, times ten. Example: a duration of 300 and a total of
                    // 100 give 30, and at 60 seconds the position is 600 / 30 = 20.
                    reverseScale = DialogBody.getDuration(owner) * 10 / DialogBody.getReverseTarget(owner).getMeter().getTotal();
                }
                else {
                    // Meter steps per second, times ten. Example: a total of 100 and a duration of
                    // 50 give 20, and at 10 seconds the position is 10 * 20 / 10 = 20.
                    forwardScale = DialogBody.getForwardTarget(owner).getMeter().getTotal() * 10 / DialogBody.getDuration(owner);
                }
                scalesReady = true;
            }

            try {
                sleep(1000);
            }
            catch (InterruptedException e) {

            }
            // An interrupted sleep still counts as a full second.
            elapsed++;
            if (DialogBody.getProgressBar(owner).getMeter() != null) {
                // Completion happens only on the exact second; the loop keeps running as long as
                // the owner does.
                if (elapsed == DialogBody.getDuration(owner)) {
                    DialogBody.getFinishBar(owner).getMeter().complete();
                }
                else {
                    if (!reverse) {
                        int position = elapsed * forwardScale / 10;
                        DialogBody.getForwardBar(owner).getMeter().setProgress(position);
                    }
                    else {
                        int position = elapsed * 10 / reverseScale;
                        DialogBody.getReverseBar(owner).getMeter().setProgress(position);
                    }
                }
            }
        }
    }
}
