/*
 * Decides what a task executor dialog does on cancel: accept runs with the dialog when cancelling,
 * and isEnabled, true by default, says whether cancelling is offered. NO_CANCEL disables
 * cancelling, while NORMAL allows it with no extra work.
 */
package org.caltatia.hmcl.util;

import java.util.function.Consumer;

import org.caltatia.hmcl.ui.construct.TaskExecutorDialogPane;
import org.jetbrains.annotations.NotNullByDefault;

@FunctionalInterface
@NotNullByDefault
public interface TaskCancellationAction extends Consumer<TaskExecutorDialogPane> {
    TaskCancellationAction NO_CANCEL = new TaskCancellationAction() {
        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public void accept(TaskExecutorDialogPane taskExecutorDialogPane) {
        }
    };
    TaskCancellationAction NORMAL = ignored -> {
    };

    default boolean isEnabled() {
        return true;
    }
}
