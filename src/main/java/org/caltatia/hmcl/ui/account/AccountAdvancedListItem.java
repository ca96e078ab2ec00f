/*
 * Shows one account as a clickable row: a one-letter avatar, the profile name and a label for the
 * kind of account. The row redraws itself whenever the account property changes. With no account
 * set, it shows placeholder text asking the user to add one. A mouse click anywhere on the row
 * becomes an ActionEvent for the single handler given to setOnAction.
 */
package org.caltatia.hmcl.ui.account;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import org.caltatia.hmcl.auth.Account;
import org.caltatia.hmcl.auth.microsoft.MicrosoftAccount;
import org.caltatia.hmcl.util.i18n.I18n;
import org.jetbrains.annotations.Nullable;

/** A clickable row showing an account: avatar initial, name and account type. */
public class AccountAdvancedListItem extends HBox {
    /**
     * Null means no account, and show then draws the placeholder.
     */
    private final ObjectProperty<@Nullable Account> account = new SimpleObjectProperty<>();
    private final Label avatar = new Label();
    private final Label name = new Label();
    private final Label type = new Label();
    /**
     * Holds one handler; calling setOnAction again replaces it.
     */
    private @Nullable EventHandler<ActionEvent> onAction;

    public AccountAdvancedListItem() {
        avatar.getStyleClass().add("fp-avatar");
        avatar.setMinSize(32, 32);
        avatar.setAlignment(Pos.CENTER);
        name.getStyleClass().add("fp-account-name");
        type.getStyleClass().add("fp-account-type");

        getStyleClass().add("fp-account-item");
        setSpacing(10);
        setAlignment(Pos.CENTER_LEFT);
        getChildren().setAll(avatar, new VBox(2, name, type));

        // The listener runs only on a change, so the explicit show(null) below is what draws the
        // empty state at first.
        account.addListener((o, old, value) -> show(value));
        show(null);

        // Any mouse button and any click count fire the action. The handler is read at click time,
        // so one set later still applies.
        setOnMouseClicked(e -> {
            if (onAction != null) {
                onAction.handle(new ActionEvent(this, this));
            }
        });
    }

    private void show(@Nullable Account value) {
        if (value == null) {
            avatar.setText("?");
            name.setText(I18n.i18n("account.missing"));
            type.setText(I18n.i18n("account.missing.add"));
        } else {
            String profileName = value.getProfileName();
            // Takes the first character, upper-cased, so "steve" becomes "S". An empty name gets
            // "?" instead, because substring(0, 1) would throw on it.
            avatar.setText(profileName.isEmpty() ? "?" : profileName.substring(0, 1).toUpperCase());
            name.setText(profileName);
            // Any account that is not a MicrosoftAccount is labelled as offline.
            type.setText(I18n.i18n(value instanceof MicrosoftAccount ? "account.methods.microsoft" : "account.methods.offline"));
        }
    }

    public ObjectProperty<@Nullable Account> accountProperty() {
        return account;
    }

    public void setOnAction(EventHandler<ActionEvent> handler) {
        this.onAction = handler;
    }
}
