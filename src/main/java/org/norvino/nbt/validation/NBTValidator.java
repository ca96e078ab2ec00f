package org.norvino.nbt.validation;

import java.util.function.Predicate;

import org.norvino.nbt.NBTElement;

/// Validates an [NBTElement] against specific rules.
///
/// @param <E> The type of NBT elements validated by the validator
public @FunctionalInterface interface NBTValidator<E extends NBTElement> extends Predicate<E> {

    /// Returns whether the given element is valid.
    ///
    /// @param element The element to validate
    /// @return Whether the element is valid
    @Override
    boolean test(E element);

    /// Validates the given element.
    ///
    /// @param element The element to validate
    /// @throws NBTValidationException If the element is invalid
    default void validate(E element) throws NBTValidationException {
        // Any false result from test, for whatever reason, becomes an exception here; the message
        // embeds the element's string form, so a large element yields a long message.
        if (!this.test(element)) {
            throw new NBTValidationException("Invalid NBT element: " + element);
        }
    }
}
