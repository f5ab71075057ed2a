/*
 * Runnable that, for action 1, stores the owner's attempt count back through setAttempts and shows
 * dialog 3 with the retry text when another attempt is allowed, or the failure text otherwise.
 * Other actions do nothing. The second constructor keeps only button labels and an icon, leaving
 * owner null and action 0, so run has no effect for such an instance.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class RetryTask implements Runnable {
    private ConnectAttempts owner;
    public Image icon;
    public int action;
    public String[] labels;

    public RetryTask(ConnectAttempts owner, int action) {
        this.owner = owner;
        this.action = action;
    }

    public void run() {
        switch (action) {
            case 1:
                ConnectAttempts.setAttempts(owner, ConnectAttempts.getAttempts(owner));
                if (ConnectAttempts.isRetryAllowed(owner)) {
                    ConnectAttempts.getRetryDisplay(owner).showDialog(3, null, null, ChatMessage.getText(RosterScreen.CONNECT_RETRY), ConnectAttempts.getParentScreen(), null);
                } else {
                    ConnectAttempts.getErrorDisplay(owner).showDialog(3, null, null, ChatMessage.getText(RosterScreen.CONNECT_FAILED), ConnectAttempts.getParentScreen(), null);
                }
            default:
        }
    }

    public RetryTask(Connection sendThread, String theStanza, String[] buttons, Image titleIcon) {
        this.labels = buttons;
        this.icon = titleIcon;
    }
}
