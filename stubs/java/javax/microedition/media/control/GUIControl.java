package javax.microedition.media.control;

import javax.microedition.media.Control;

/** Stand-in for the JSR-135 interface that VideoControl extends (see VideoControl). */
public interface GUIControl extends Control {
}
