package org.caltatia.hmcl.ui;

/** Keys shared by the dialog layer. */
public final class DialogUtils {
    /** Key in the dialog container's properties that holds the topmost dialog while one shows. */
    public static final String PROPERTY_DIALOG_INSTANCE = DialogUtils.class.getName() + ".dialog";

    /**
     * Holds constants only, so it is never instantiated.
     */
    private DialogUtils() {
    }
}
