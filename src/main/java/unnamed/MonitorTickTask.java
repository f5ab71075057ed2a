/*
 * Timer task that updates a ConnectionMonitor through its static accessors on each run. An active
 * monitor stays active only while it is not paused, the refresh delay is set back to 500, queued
 * requests are flushed when needed, and the pending request goes to MainController while connected
 * and not reconnecting. Timeouts are checked last.
 */
package unnamed;

import java.util.TimerTask;

public class MonitorTickTask extends TimerTask {
    private final ConnectionMonitor owner;

    public MonitorTickTask(ConnectionMonitor owner) {
        this.owner = owner;
    }

    public void run() {
        if (ConnectionMonitor.isActive(this.owner)) {
            boolean active;
            if (ConnectionMonitor.isPaused(this.owner)) {
                active = false;
            } else {
                active = true;
            }

            ConnectionMonitor.setActive(this.owner, active);
        }

        ConnectionMonitor.setRefreshDelay(this.owner, 500L);
        if (ConnectionMonitor.needsFlush(this.owner)) {
            ConnectionMonitor.flushRequests(this.owner);
        }

        if (ConnectionMonitor.isConnected(this.owner) && !ConnectionMonitor.isReconnecting(this.owner)) {
            MainController.getInstance().handleRequest(ConnectionMonitor.getPendingRequest(this.owner));
        }

        ConnectionMonitor.checkTimeouts(this.owner);
    }
}
