package unnamed;

import java.util.TimerTask;

public class ProgressTimerTask extends TimerTask {
    private final Connection owner;

    public ProgressTimerTask(Connection owner) {
        this.owner = owner;
    }

    public void run() {
        // While active, the flag is set to the inverse of paused, so a pause takes effect on the
        // next tick.
        if (Connection.isActive(this.owner)) {
            Connection connection = this.owner;
            boolean active;
            if (Connection.isPaused(this.owner)) {
                active = false;
            } else {
                active = true;
            }

            Connection.setActive(connection, active);
        }

        // Every tick resets the delay to 500 ms. Pending requests are handed on only while
        // connected and not reconnecting. Timeouts are checked last.
        Connection.setRefreshDelay(this.owner, 500L);
        if (Connection.needsFlush(this.owner)) {
            Connection.flushRequests(this.owner);
        }

        if (Connection.isConnected(this.owner) && !Connection.isReconnecting(this.owner)) {
            MainController.getInstance().handleRequest(Connection.getPendingRequest(this.owner));
        }

        Connection.checkTimeouts(this.owner);
    }
}
