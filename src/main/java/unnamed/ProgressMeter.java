package unnamed;

/**
 * A progress display with a fixed number of steps: positions run from 0 to getTotal, and complete
 * fills it once the work is done. ProgressTimer drives one over a timed dialog and QueueSender
 * over a file upload.
 */
public interface ProgressMeter {

    public int getTotal();

    public void setProgress(int position);

    public void complete();
}
