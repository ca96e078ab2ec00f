package org.caltatia.hmcl.ui.decorator;

import javafx.beans.property.ReadOnlyObjectProperty;

/** A page shown in the decorator, with a title. */
public interface DecoratorPage {
    ReadOnlyObjectProperty<State> stateProperty();

    /** What the decorator shows for a page. */
    record State(String title) {
        /**
         * Same as the constructor. Records compare by their fields, so equal titles give equal
         * states.
         */
        public static State fromTitle(String title) {
            return new State(title);
        }
    }
}
