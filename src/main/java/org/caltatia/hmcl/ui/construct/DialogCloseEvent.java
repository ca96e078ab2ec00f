package org.caltatia.hmcl.ui.construct;

import javafx.event.Event;
import javafx.event.EventType;

/** Fired from inside a dialog's content to close that dialog. */
public class DialogCloseEvent extends Event {
    /**
     * Its supertype is Event.ANY, so handlers registered for ANY see it too.
     */
    public static final EventType<DialogCloseEvent> CLOSE = new EventType<>(Event.ANY, "DIALOG_CLOSE");

    public DialogCloseEvent() {
        super(CLOSE);
    }
}
