package org.caltatia.hmcl.util;

/** Swing dialogs for the time before JavaFX is up. */
public final class SwingUtils {
    private SwingUtils() {
    }

    /**
     * Shows a modal message box with the given buttons and returns the index of the one pressed,
     * or {@code closeResult} when the box is closed another way.
     */
    public static int showOptionDialog(Object message, String title, ForgepathDialog.Kind kind,
                                       String[] buttons, int primary, int focus, int closeResult) {
        // All arguments pass through unchanged. Choose a closeResult outside the button indexes,
        // for example -1, to tell a closed box from a press.
        return ForgepathDialog.show(new ForgepathDialog.Options()
                .title(title)
                .message(message)
                .kind(kind)
                .buttons(primary, buttons)
                .focus(focus)
                .closeResult(closeResult));
    }
}
