package org.norvino.nbt.validation;

/// Thrown when an NBT element breaks a validator's rules.
public class NBTValidationException extends Exception {
    /**
     * Checked, unlike WebURLParseException, so callers must catch or declare it.
     */
    public NBTValidationException(String message) {
        super(message);
    }
}
