/*
 * Builds a fixed-width side panel that shows one direct conversation at a time. The panel has a
 * header with the friend's avatar, status dot and status line, a scrolling column of message
 * bubbles, and an input row with a length counter. open loads the friend's list from
 * ForgepathSocial.conversation, renders each item as a bubble and attaches itemsListener, so that
 * later additions are appended with an animation. close detaches that listener and sets items to
 * null, so a list is observed only while its page is shown. The pinned flag is shared by the
 * scroll filters, the height listener and scrollToEnd, and it decides whether growing content
 * pulls the view to the bottom.
 */
package org.caltatia.hmcl.forgepath;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.caltatia.hmcl.ui.FXUtils;
import org.caltatia.hmcl.ui.SVG;
import org.caltatia.hmcl.util.i18n.I18n;
import org.jetbrains.annotations.Nullable;

/**
 * The slide-out DM conversation panel on the right side of the launch page.
 *
 * New content only keeps the view at the end while the reader is pinned there; when a message
 * is added to the open conversation, the view scrolls to the end.
 *
 * Composing is limited to 200 characters, with a counter below the input.
 */
public final class ForgepathChatPanel extends VBox {

    /**
     * Used as the minimum, preferred and maximum width, so the parent layout can neither stretch
     * nor squeeze the panel.
     */
    public static final double WIDTH = 300;

    private final Canvas avatar = new Canvas(30, 30);
    private final Region dot = new Region();
    private final Label name = new Label();
    private final Label status = new Label();
    /**
     * Children are bubble columns built by bubble, plus at most one empty-state label that carries
     * the "empty" property key.
     */
    private final VBox bubbles = new VBox(6);
    private final ScrollPane scroll = new ScrollPane(bubbles);
    private final TextField input = new TextField();
    private final Label counter = new Label();
    private final Button send = new Button();
    private final Label hint = new Label();

    /**
     * Not cleared by close, so it still holds the last friend after hiding; friend() checks
     * visibility to report null instead.
     */
    private @Nullable ForgepathSocial.Friend friend;
    /**
     * Null while the panel is closed, and open reads that to tell a panel that is fading out from
     * one that is really shown.
     */
    private @Nullable ObservableList<ForgepathSocial.ChatItem> items;

    /**
     * Only additions are mirrored, and removed or reordered items leave the bubbles as they are.
     * Every change step is walked, and once any step added items, the empty label is dropped and
     * the view jumps to the end whether or not the reader was pinned.
     */
    private final ListChangeListener<ForgepathSocial.ChatItem> itemsListener = change -> {
        boolean added = false;
        while (change.next()) {
            if (change.wasAdded()) {
                for (ForgepathSocial.ChatItem item : change.getAddedSubList())
                    bubbles.getChildren().add(bubble(item, true));
                added = true;
            }
        }
        if (added) {
            removeEmpty();
            scrollToEnd();
        }
    };

    /**
     * Holds the single running arrive or leave transition; each new one stops the old so two never
     * fight over opacity and translateX.
     */
    private @Nullable ParallelTransition motion;
    /**
     * Starts true so a freshly opened conversation follows its end until the reader scrolls away.
     */
    private boolean pinned = true;

    public ForgepathChatPanel() {
        getStyleClass().add("fp-chat");
        setMinWidth(WIDTH);
        setPrefWidth(WIDTH);
        setMaxWidth(WIDTH);
        // Hidden and unmanaged, so the closed panel takes no space in its parent's layout.
        setVisible(false);
        setManaged(false);

        // ----- Header: avatar, name and status line ----
        name.getStyleClass().add("fp-chat-name");
        status.getStyleClass().add("fp-friend-sub");
        dot.getStyleClass().add("fp-status-dot");

        VBox who = new VBox(1, name, status);
        who.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(who, Priority.ALWAYS);
        // A zero minimum lets the name column shrink below its text, so a long name cannot push
        // the close button out of the header.
        who.setMinWidth(0);

        Button close = new Button();
        close.getStyleClass().setAll("fp-icon-btn");
        close.setGraphic(SVG.CLOSE.createIcon(14));
        close.setTooltip(new Tooltip(I18n.i18n("forgepath.social.close")));
        close.setOnAction(e -> close());
        ForgepathMotion.pressFeedback(close, 1.08, 0.92);
        ForgepathSounds.attach(close, false);

        HBox header = new HBox(10, ForgepathSocialPanel.avatarFrame(avatar, dot), who, close);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("fp-chat-header");

        // ----- Bubble area ----
        bubbles.getStyleClass().add("fp-chat-list");
        bubbles.setFillWidth(true);

        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.getStyleClass().add("fp-social-scroll");

        // Decide "am I at the end?" after the reader's scroll or drag has been applied, on the next pulse.
        Runnable reread = () -> Platform.runLater(() -> pinned = scroll.getVvalue() >= scroll.getVmax() - 0.02);
        scroll.addEventFilter(ScrollEvent.SCROLL, e -> reread.run());
        scroll.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> reread.run());

        // When the content grows, a reader who was at the end follows it to the new end.
        bubbles.heightProperty().addListener((obs, o, n) -> {
            // Deferred so the scroll position is set after the current layout work, not against
            // the old content height.
            if (pinned) Platform.runLater(this::followEnd);
        });

        VBox.setVgrow(scroll, Priority.ALWAYS);

        // ----- Composing area ----
        input.getStyleClass().add("fp-chat-input");
        input.setPromptText(I18n.i18n("forgepath.social.input_prompt"));
        // Edits that would make the text longer than 200 characters are rejected while typing.
        input.setTextFormatter(new TextFormatter<String>(change ->
                change.getControlNewText().length() <= ForgepathSocial.MAX_TEXT ? change : null));
        HBox.setHgrow(input, Priority.ALWAYS);

        send.getStyleClass().setAll("fp-icon-btn", "fp-chat-send");
        send.setGraphic(SVG.ARROW_FORWARD.createIcon(16));
        send.setTooltip(new Tooltip(I18n.i18n("forgepath.social.send")));
        send.setOnAction(e -> submit());
        ForgepathMotion.pressFeedback(send, 1.08, 0.92);
        ForgepathSounds.attach(send, false);

        // Consuming the event keeps the panel-level Esc handler from also calling close for the
        // same key press.
        input.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                submit();
                e.consume();
            } else if (e.getCode() == KeyCode.ESCAPE) {
                close();
                e.consume();
            }
        });

        HBox inputRow = new HBox(6, input, send);
        inputRow.setAlignment(Pos.CENTER);

        counter.getStyleClass().add("fp-chat-counter");
        hint.getStyleClass().add("fp-chat-hint");
        hint.setText(I18n.i18n("forgepath.social.enter_hint"));
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        HBox meta = new HBox(hint, gap, counter);
        meta.setAlignment(Pos.CENTER_LEFT);

        VBox composer = new VBox(4, inputRow, meta);
        composer.getStyleClass().add("fp-chat-composer");

        input.textProperty().addListener((obs, o, n) -> showCount());
        // The first call sets the counter text and disables send for the empty field before any
        // typing happens.
        showCount();

        getChildren().setAll(header, scroll, composer);

        // Esc closes the panel wherever the focus is inside it.
        setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) close();
        });

        // Keep the header in step with the friend's latest entry in the list; when the
        // connection drops, the panel closes.
        ForgepathSocial.friends().addListener((ListChangeListener<ForgepathSocial.Friend>) change -> {
            if (friend == null) return;
            // Every change scans the whole list and matches by uuid, replacing the stored record
            // with the newest one. This also runs while the panel is hidden, because friend stays
            // set after close.
            for (ForgepathSocial.Friend f : ForgepathSocial.friends())
                if (f.uuid().equals(friend.uuid())) {
                    friend = f;
                    showHeader();
                }
        });

        FXUtils.onChange(ForgepathSocial.stateProperty(), s -> {
            // Any state other than ONLINE closes a visible panel, which also clears the open-chat
            // property.
            if (s != ForgepathSocial.State.ONLINE && isVisible()) close();
        });
    }

    /// The friend whose DM page is currently open, or null when the panel is hidden.
    public @Nullable ForgepathSocial.Friend friend() {
        // While the leave animation runs, the panel is still visible, so the friend is still
        // reported until the animation finishes.
        return isVisible() ? friend : null;
    }

    /// Open a friend's DM page. Opening the friend that is already shown closes the panel instead.
    public void open(ForgepathSocial.Friend f) {
        // Same friend while visible acts as a toggle; a different friend while visible switches in
        // place without the arrival animation. A panel still fading out after close (items is
        // null then) counts as hidden: it arrives again, which also stops the leave animation.
        boolean wasVisible = isVisible() && items != null;
        // Example: with A shown, open(A) closes the panel and open(B) swaps the page in place;
        // after close, items is null, so open(A) counts as a fresh arrival.
        if (wasVisible && friend != null && friend.uuid().equals(f.uuid())) {
            close();
            return;
        }

        // Detaching from the old list first keeps its later messages from being added to the new
        // friend's bubbles.
        if (items != null) items.removeListener(itemsListener);
        friend = f;
        ForgepathSocialPanel.bindFriendAvatar(avatar, f.uuid());
        showHeader();

        items = ForgepathSocial.conversation(f.uuid());
        bubbles.getChildren().clear();
        // Existing history is built without the per-bubble animation; only items that arrive later
        // animate.
        for (ForgepathSocial.ChatItem item : items) bubbles.getChildren().add(bubble(item, false));
        if (items.isEmpty()) bubbles.getChildren().add(emptyLine());
        items.addListener(itemsListener);

        ForgepathSocial.openChatProperty().set(f.uuid());
        input.clear();

        setVisible(true);
        setManaged(true);

        // A switch between friends skips arrive, while a fresh open or a reopen during fade-out
        // runs it, which also stops the leave motion.
        if (!wasVisible) arrive();
        scrollToEnd();
        // Focus is requested on a later pulse, after the panel has become visible and managed.
        Platform.runLater(input::requestFocus);
    }

    /// Close the panel and stop listening to the loaded conversation.
    public void close() {
        // A hidden panel returns at once. During the fade-out the panel is still visible, so a
        // second call stops the running motion and starts a new leave from the current opacity.
        if (!isVisible()) return;
        ForgepathSocial.openChatProperty().set(null);
        if (items != null) items.removeListener(itemsListener);
        items = null;

        if (motion != null) motion.stop();
        // With motion turned off, the panel hides at once and no transition is created.
        if (!ForgepathMotion.enabled()) {
            setVisible(false);
            setManaged(false);
            return;
        }

        // Fades to 0 and slides 12 px right over 140 ms; on finish the opacity and offset are
        // reset so the next show starts from a neutral state.
        FadeTransition fade = new FadeTransition(Duration.millis(140), this);
        fade.setToValue(0);
        fade.setInterpolator(ForgepathMotion.LEAVE);
        TranslateTransition slide = new TranslateTransition(Duration.millis(140), this);
        slide.setToX(12);
        slide.setInterpolator(ForgepathMotion.LEAVE);
        motion = new ParallelTransition(fade, slide);
        motion.setOnFinished(e -> {
            setVisible(false);
            setManaged(false);
            setOpacity(1);
            setTranslateX(0);
        });
        motion.play();
    }

    /**
     * Starts from opacity 0 and 16 px to the right, then moves to full opacity at 0 px over 220
     * ms. With motion off, it only resets the values that a stopped leave animation may have left
     * part way.
     */
    private void arrive() {
        if (motion != null) motion.stop();
        if (!ForgepathMotion.enabled()) {
            setOpacity(1);
            setTranslateX(0);
            return;
        }
        setOpacity(0);
        setTranslateX(16);
        FadeTransition fade = new FadeTransition(Duration.millis(220), this);
        fade.setToValue(1);
        fade.setInterpolator(ForgepathMotion.ARRIVE);
        TranslateTransition slide = new TranslateTransition(Duration.millis(220), this);
        slide.setToX(0);
        slide.setInterpolator(ForgepathMotion.ARRIVE);
        motion = new ParallelTransition(fade, slide);
        motion.setOnFinished(e -> {
            setOpacity(1);
            setTranslateX(0);
        });
        motion.play();
    }

    private void showHeader() {
        if (friend == null) return;
        name.setText(friend.name());
        // All three possible status classes are removed before the current one is added, so
        // classes from earlier states do not pile up.
        dot.getStyleClass().removeAll("game", "launcher", "offline");
        dot.getStyleClass().add(friend.status());

        status.getStyleClass().removeAll("game", "launcher");
        // The status line never gets an "offline" class; only the dot does.
        if (!"offline".equals(friend.status())) status.getStyleClass().add(friend.status());
        // In game with a server gives the text naming the server, in game without one gives the
        // plain game text, otherwise in launcher gives the launcher text, and anything else gives
        // the offline-DM text.
        status.setText(friend.inGame()
                ? (friend.server() != null ? I18n.i18n("forgepath.social.status_game_at", friend.server()) : I18n.i18n("forgepath.social.status_game"))
                : (friend.inLauncher() ? I18n.i18n("forgepath.social.status_launcher") : I18n.i18n("forgepath.social.status_offline_dm")));
    }

    private void submit() {
        if (friend == null) return;
        // Whitespace-only input strips to empty and is dropped without clearing the field.
        String text = input.getText().strip();
        if (text.isEmpty()) return;
        ForgepathSounds.play(ForgepathSounds.Cue.CLICK);
        ForgepathSocial.send(friend.uuid(), text);
        input.clear();
    }

    private void showCount() {
        // The count uses the raw text, spaces included, while submit sends the stripped text.
        int n = input.getText().length();
        counter.setText(n + " / " + ForgepathSocial.MAX_TEXT);
        counter.getStyleClass().removeAll("warn", "full");
        // Reaching MAX_TEXT marks the counter full, and from 180 below that it is marked warn; for
        // example, 185 characters out of 200 gives warn.
        if (n >= ForgepathSocial.MAX_TEXT) counter.getStyleClass().add("full");
        else if (n >= 180) counter.getStyleClass().add("warn");
        // Uses the same blank test that submit applies after stripping, so the button is enabled
        // only when there is text to send.
        send.setDisable(input.getText().isBlank());
    }

    private Node emptyLine() {
        Label l = new Label(I18n.i18n("forgepath.social.chat_empty"));
        l.getStyleClass().add("fp-chat-empty");
        l.setWrapText(true);
        l.setMaxWidth(Double.MAX_VALUE);
        l.setAlignment(Pos.CENTER);
        // The property key is what removeEmpty looks for, so any node carrying it is treated as
        // the empty-state line.
        l.getProperties().put("empty", Boolean.TRUE);
        return l;
    }

    private void removeEmpty() {
        bubbles.getChildren().removeIf(n -> n.getProperties().containsKey("empty"));
    }

    private void scrollToEnd() {
        // Setting pinned first lets the height listener also follow the end while the new content
        // is laid out.
        pinned = true;
        Platform.runLater(this::followEnd);
    }

    private void followEnd() {
        // Uses vmax rather than 1.0 so the bottom is reached whatever range the ScrollPane has.
        scroll.setVvalue(scroll.getVmax());
    }

    /// One bubble. The sender side and delivery state are shown together, refreshed by a listener that lives as long as the bubble.
    private Node bubble(ForgepathSocial.ChatItem item, boolean animate) {
        Label text = new Label(item.text());
        text.setWrapText(true);
        text.getStyleClass().add("fp-bubble-text");

        VBox box = new VBox(text);
        box.getStyleClass().addAll("fp-bubble", item.mine() ? "mine" : "theirs");
        // Caps the bubble at 222 px inside the 300 px panel, so long text wraps.
        box.setMaxWidth(222);

        Label time = new Label(formatTime(item.at()));
        time.getStyleClass().add("fp-bubble-time");

        Label state = new Label();
        state.getStyleClass().add("fp-bubble-state");

        HBox meta = new HBox(6);
        meta.setAlignment(item.mine() ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT);

        VBox column = new VBox(3, box, meta);
        column.setAlignment(item.mine() ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT);
        column.setMaxWidth(Double.MAX_VALUE);
        // Without fill, the box keeps its own width and the column's alignment can push mine right
        // and theirs left.
        column.setFillWidth(false);

        // Each run first clears the classes and click handler that an earlier run may have added,
        // then rebuilds meta. SENDING shows a sending note, FAILED shows the reason (or default
        // text) with a resend link, and any other state shows the time.
        Runnable showState = () -> {
            box.getStyleClass().removeAll("sending", "failed");
            state.getStyleClass().removeAll("failed");
            state.setOnMouseClicked(null);

            switch (item.deliveryProperty().get()) {
                case SENDING -> {
                    box.getStyleClass().add("sending");
                    state.setText(I18n.i18n("forgepath.social.sending"));
                    meta.getChildren().setAll(state);
                }
                case FAILED -> {
                    box.getStyleClass().add("failed");
                    state.getStyleClass().add("failed");
                    String why = item.errorProperty().get();
                    state.setText(why.isBlank() ? I18n.i18n("forgepath.social.send_failed") : why);
                    // Show the reason next to a link that resends the message.
                    state.setWrapText(true);
                    state.setMaxWidth(222);
                    Label resend = new Label(I18n.i18n("forgepath.social.resend"));
                    resend.getStyleClass().add("fp-link");
                    // Keeps the link at its preferred width so a long wrapping reason cannot
                    // squeeze it.
                    resend.setMinWidth(Region.USE_PREF_SIZE);
                    FXUtils.onClicked(resend, () -> ForgepathSocial.resend(item));
                    meta.getChildren().setAll(state, resend);
                }
                default -> meta.getChildren().setAll(time);
            }
        };
        showState.run();

        // Weak: bubbles can be thrown away independently of item — switching conversations clears the old bubbles, while item belongs to the store.
        InvalidationListener refresh = o -> showState.run();
        // Stored on the column so the listener stays reachable as long as the column does; the
        // weak wrappers below hold it only weakly.
        column.getProperties().put("delivery-listener", refresh);
        item.deliveryProperty().addListener(new WeakInvalidationListener(refresh));
        item.errorProperty().addListener(new WeakInvalidationListener(refresh));

        // Only live additions animate, fading in and rising 8 px over 200 ms; the finish handler
        // pins the final values.
        if (animate && ForgepathMotion.enabled()) {
            column.setOpacity(0);
            column.setTranslateY(8);
            FadeTransition fade = new FadeTransition(Duration.millis(200), column);
            fade.setToValue(1);
            fade.setInterpolator(ForgepathMotion.ARRIVE);
            TranslateTransition rise = new TranslateTransition(Duration.millis(200), column);
            rise.setToY(0);
            rise.setInterpolator(ForgepathMotion.ARRIVE);
            ParallelTransition p = new ParallelTransition(fade, rise);
            p.setOnFinished(e -> {
                column.setOpacity(1);
                column.setTranslateY(0);
            });
            p.play();
        }
        return column;
    }

    /**
     * Uses the system default zone. A time from today shows as "HH:mm", and any other day adds
     * month and day without zero padding, still with no year.
     */
    static String formatTime(long millis) {
        ZonedDateTime t = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault());
        String pattern = t.toLocalDate().equals(LocalDate.now()) ? "HH:mm" : "M/d HH:mm";
        return t.format(DateTimeFormatter.ofPattern(pattern));
    }

    /// Puts text into the input box, for the demo.
    void typeForDemo(String text) {
        input.setText(text);
    }

    /// Sends what is typed in the input box, for the demo.
    void submitForDemo() {
        submit();
    }
}
