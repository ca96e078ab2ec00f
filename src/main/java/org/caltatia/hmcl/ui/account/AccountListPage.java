/*
 * Builds the account page from three cards: the list of stored accounts, a form for an offline
 * account and a form for a Microsoft account. showAccounts rebuilds the list from scratch whenever
 * the shared account list or the selected account changes, so adding, removing or selecting
 * anywhere redraws it. The offline form creates and selects its account at once on the FX thread.
 * Microsoft sign-in runs on a background daemon thread and passes its results back through
 * Platform.runLater.
 */
package org.caltatia.hmcl.ui.account;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import org.caltatia.hmcl.auth.Account;
import org.caltatia.hmcl.auth.AuthenticationException;
import org.caltatia.hmcl.auth.offline.OfflineAccount;
import org.caltatia.hmcl.forgepath.ForgepathPage;
import org.caltatia.hmcl.forgepath.ForgepathRail;
import org.caltatia.hmcl.forgepath.ForgepathSettingsPage;
import org.caltatia.hmcl.setting.Accounts;
import org.caltatia.hmcl.util.i18n.I18n;
import org.caltatia.hmcl.util.logging.Logger;

/** The account page: list the accounts, add an offline or Microsoft account, select one, remove one. */
public class AccountListPage extends ForgepathPage {
    /**
     * Holds one row per account, or the single "empty" label. showAccounts clears and refills it.
     */
    private final VBox list = new VBox(8);

    public AccountListPage() {
        super(I18n.i18n("forgepath.rail.account"), ForgepathRail.Tab.ACCOUNT);

        Label title = new Label(I18n.i18n("forgepath.rail.account"));
        title.getStyleClass().add("fp-page-title");

        VBox content = new VBox(14, title,
                ForgepathSettingsPage.card(I18n.i18n("account.list"), list),
                offlineCard(),
                microsoftCard());
        content.setPadding(new Insets(22, 28, 22, 28));
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        setBody(scroll);

        // A single listener serves both sources, so any change to the list or to the selection
        // triggers a full rebuild.
        InvalidationListener refresh = o -> showAccounts();
        Accounts.getAccounts().addListener(refresh);
        Accounts.selectedAccountProperty().addListener(refresh);
        // Fills the list once at start, because the listeners fire only after a change.
        showAccounts();
    }

    private void showAccounts() {
        // Old rows and their handlers are dropped and rebuilt each time, so no row needs updating
        // in place.
        list.getChildren().clear();
        if (Accounts.getAccounts().isEmpty()) {
            Label empty = new Label(I18n.i18n("account.empty"));
            empty.getStyleClass().add("fp-muted");
            list.getChildren().add(empty);
        }
        for (Account account : Accounts.getAccounts()) {
            AccountAdvancedListItem item = new AccountAdvancedListItem();
            item.accountProperty().set(account);
            // Selecting changes the selected-account property, which triggers showAccounts and
            // moves the "selected" mark to this row.
            item.setOnAction(e -> Accounts.selectedAccountProperty().set(account));
            HBox.setHgrow(item, Priority.ALWAYS);
            // Compares by identity, so only the very object held as selected gets the mark.
            boolean selected = account == Accounts.selectedAccountProperty().get();
            Label mark = new Label(selected ? I18n.i18n("account.selected") : "");
            mark.getStyleClass().add("fp-muted");
            // Removing changes the account list, which triggers a rebuild without this row.
            Button remove = ForgepathSettingsPage.button(I18n.i18n("account.remove"), () -> Accounts.getAccounts().remove(account));
            HBox row = new HBox(10, item, mark, remove);
            row.setAlignment(Pos.CENTER_LEFT);
            row.getStyleClass().add("fp-row");
            list.getChildren().add(row);
        }
    }

    private VBox offlineCard() {
        TextField name = field(I18n.i18n("account.username"));
        Label message = message();
        Runnable add = () -> {
            // Surrounding spaces are trimmed before the name goes to the factory. If the factory
            // rejects the name with IllegalArgumentException, the field keeps the text so the user
            // can correct it.
            String text = name.getText().trim();
            try {
                Account account = Accounts.FACTORY_OFFLINE.create(text, OfflineAccount.uuidFor(text));
                // The account is added before it is selected, so the rebuild triggered by
                // selecting finds it in the list and marks it.
                Accounts.getAccounts().add(account);
                Accounts.selectedAccountProperty().set(account);
                name.clear();
                message.setText("");
            } catch (IllegalArgumentException e) {
                message.setText(I18n.i18n("account.create.offline.invalid_name"));
            }
        };
        name.setOnAction(e -> add.run());
        return ForgepathSettingsPage.card(I18n.i18n("account.create.offline"),
                new HBox(10, name, ForgepathSettingsPage.button(I18n.i18n("account.create"), add)), message);
    }

    private VBox microsoftCard() {
        TextField name = field(I18n.i18n("account.create.microsoft.username"));
        Label message = message();
        // The button starts with an empty action. start needs the button itself to disable it, so
        // the real handler is attached after start is built.
        Button signIn = ForgepathSettingsPage.button(I18n.i18n("account.create.microsoft.sign_in"), () -> { });
        Runnable start = () -> {
            String text = name.getText().trim();
            if (text.isEmpty()) {
                message.setText(I18n.i18n("account.create.microsoft.no_username"));
                return;
            }
            // Disabling the button blocks a second sign-in from it while one is in flight. The
            // final runLater re-enables it.
            signIn.setDisable(true);
            message.setText(I18n.i18n("account.create.microsoft.signing_in"));
            Thread thread = new Thread(() -> {
                String result;
                try {
                    // The blocking sign-in runs off the FX thread. Each change to the account list
                    // and to the controls is posted back with runLater.
                    Account account = Accounts.FACTORY_MICROSOFT.create(text);
                    Platform.runLater(() -> {
                        Accounts.getAccounts().add(account);
                        Accounts.selectedAccountProperty().set(account);
                        name.clear();
                    });
                    // An empty result clears the message once sign-in succeeds.
                    result = "";
                } catch (AuthenticationException e) {
                    Logger.LOG.warning("Microsoft sign-in failed", e);
                    result = I18n.i18n("account.failed", e.getMessage());
                }
                // Copied to a variable assigned once, so the lambda can capture it. result itself
                // is assigned in two branches.
                String shown = result;
                // Posted after the runLater that adds the account, so the account is added before
                // the message clears and the button comes back.
                Platform.runLater(() -> {
                    message.setText(shown);
                    signIn.setDisable(false);
                });
            }, "microsoft-sign-in");
            // A daemon thread does not keep the application running if the window closes mid
            // sign-in.
            thread.setDaemon(true);
            thread.start();
        };
        signIn.setOnAction(e -> start.run());
        name.setOnAction(e -> start.run());
        return ForgepathSettingsPage.card(I18n.i18n("account.create.microsoft"), new HBox(10, name, signIn), message);
    }

    /**
     * The field grows to take the row's free width, pushing the button to the right.
     */
    private static TextField field(String prompt) {
        TextField field = new TextField();
        field.setPromptText(prompt);
        field.getStyleClass().add("fp-field");
        HBox.setHgrow(field, Priority.ALWAYS);
        return field;
    }

    /**
     * Wrapping lets long error texts span several lines instead of widening the card.
     */
    private static Label message() {
        Label message = new Label();
        message.getStyleClass().add("fp-muted");
        message.setWrapText(true);
        return message;
    }
}
