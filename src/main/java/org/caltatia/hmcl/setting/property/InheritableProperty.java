package org.caltatia.hmcl.setting.property;

import java.util.function.Consumer;

import javafx.beans.property.SimpleObjectProperty;
import org.jetbrains.annotations.Nullable;

/** One game setting; every set reports to its owner, which persists it (and, for an instance, marks it overridden). */
public final class InheritableProperty<T> extends SimpleObjectProperty<T> {
    private final Class<T> type;
    private final Consumer<InheritableProperty<?>> onSet;

    public InheritableProperty(Object owner, String name, Class<T> type, @Nullable T initial,
                               Consumer<InheritableProperty<?>> onSet) {
        // The owner and name go to the JavaFX property. The name is the JSON key used by
        // GameSettings.
        super(owner, name, initial);
        this.type = type;
        this.onSet = onSet;
    }

    /** The value's class, for reading it back from JSON. */
    public Class<T> getType() {
        return type;
    }

    @Override
    public void set(@Nullable T value) {
        super.set(value);
        // Reported even when the value is unchanged, so an instance marks the property overridden
        // anyway.
        onSet.accept(this);
    }

    /** Sets the value without reporting it, for loading stored settings. */
    public void load(@Nullable T value) {
        // JavaFX listeners are still notified, but the owner is not, so nothing is saved or marked
        // overridden.
        super.set(value);
    }
}
