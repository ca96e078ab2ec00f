/*
 * An IOException with a fixed message, marking a failed self verification.
 */
package org.caltatia.hmcl.upgrade;

import java.io.IOException;

public class SelfVerificationException extends IOException {
    public SelfVerificationException() {
        super("Self verification failed");
    }
}
