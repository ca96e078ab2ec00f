/*
 * Builds the home page's right-hand friends panel and keeps it in step with ForgepathSocial. The
 * constructor starts the social service and subscribes to its friend list, unread revision, state,
 * problem and own-identity properties. Every change goes to showState, showFriends or showMe, each
 * of which rebuilds its part from the current values instead of patching it. showState also runs
 * the other two, so setCompact and state changes redraw everything. Rows pass the clicked friend
 * to the openChat consumer given to the constructor.
 */
package org.caltatia.hmcl.forgepath;

import java.util.Locale;
import java.util.function.Consumer;

import javafx.collections.ListChangeListener;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

import org.caltatia.hmcl.setting.Accounts;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.ui.FXUtils;
import org.caltatia.hmcl.ui.account.AccountAdvancedListItem;
import org.jetbrains.annotations.Nullable;

import static org.caltatia.hmcl.util.i18n.I18n.i18n;

/**
 * The friends list docked on the right of the home page: the account pill, the connection state,
 * and one row per friend with its status dot, sub line and unread badge. A click opens the chat.
 */
public final class ForgepathSocialPanel extends VBox {

    /**
     * Width limit in normal mode; setCompact switches between this and COMPACT_WIDTH.
     */
    static final double WIDTH = 232;
    static final double COMPACT_WIDTH = 184;

    /**
     * Callback that each friend row runs on click, with that row's friend.
     */
    private final Consumer<ForgepathSocial.Friend> openChat;
    private final Label me = new Label();
    private final Label totalUnread = new Label();
    private final VBox stateBox = new VBox(6);
    private final VBox list = new VBox(2);
    /**
     * Read by showMe and row only when they rebuild, so a change takes effect through setCompact's
     * call to showState.
     */
    private boolean compact;

    public ForgepathSocialPanel(Consumer<ForgepathSocial.Friend> openChat) {
        this.openChat = openChat;
        getStyleClass().add("fp-social");
        FXUtils.setLimitWidth(this, WIDTH);

        // With social on, the account pill lives here instead of the top bar.
        var account = new AccountAdvancedListItem();
        account.accountProperty().bind(Accounts.selectedAccountProperty());
        account.setOnAction(e -> Controllers.navigate(Controllers.getAccountListPage()));
        var accountBox = new StackPane(account);
        accountBox.getStyleClass().add("fp-account");

        var title = new Label(i18n("forgepath.social.title"));
        title.getStyleClass().add("fp-card-title");
        totalUnread.getStyleClass().add("fp-friend-unread");
        var gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        var header = new HBox(6, title, gap, totalUnread);
        header.setAlignment(Pos.CENTER_LEFT);
        me.getStyleClass().add("fp-muted");

        var scroll = new ScrollPane(list);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.getStyleClass().add("fp-social-scroll");
        VBox.setVgrow(scroll, Priority.ALWAYS);

        // Top to bottom: account pill, header with the total unread count, own identity, state
        // line, then the scrolling friend list, which takes the spare height.
        getChildren().setAll(accountBox, header, me, stateBox, scroll);

        ForgepathSocial.start();
        // The listener ignores what changed and rebuilds every row.
        ForgepathSocial.friends().addListener((ListChangeListener<ForgepathSocial.Friend>) c -> showFriends());
        FXUtils.onChange(ForgepathSocial.unreadRevisionProperty(), r -> showFriends());
        FXUtils.onChange(ForgepathSocial.stateProperty(), s -> showState());
        FXUtils.onChange(ForgepathSocial.problemProperty(), p -> showState());
        FXUtils.onChange(ForgepathSocial.meProperty(), m -> showMe());
        // Fills all parts from the current values once; showState also runs showMe and
        // showFriends.
        showState();
    }

    /** Narrower variant: rows keep the avatar and name, the sub lines and the own-identity line go. */
    public void setCompact(boolean compact) {
        this.compact = compact;
        FXUtils.setLimitWidth(this, compact ? COMPACT_WIDTH : WIDTH);
        // A rebuild is needed because the existing rows and the identity line were laid out for
        // the old mode.
        showState();
    }

    private void showMe() {
        var m = ForgepathSocial.meProperty().get();
        me.setText(m == null ? "" : i18n("forgepath.social.me", m.name()));
        // Hidden and unmanaged when there is no identity or in compact mode, so it takes no space
        // in either case.
        boolean shown = m != null && !compact;
        me.setVisible(shown);
        me.setManaged(shown);
    }

    /** The state line (with detail and retry) for everything but a healthy connection, then the list. */
    private void showState() {
        var state = ForgepathSocial.stateProperty().get();
        String problem = ForgepathSocial.problemProperty().get();
        // The box is emptied and refilled on each call, so repeated calls never stack labels.
        stateBox.getChildren().clear();
        // Entered when the state is not ONLINE, or when it is ONLINE but a problem text is set; in
        // the second case no head line appears, only the problem and a retry button.
        if (state != ForgepathSocial.State.ONLINE || !problem.isBlank()) {
            if (state != ForgepathSocial.State.ONLINE) {
                var head = new Label(i18n("forgepath.social.state." + state.name().toLowerCase(Locale.ROOT)));
                head.getStyleClass().add("fp-friend-name");
                head.setWrapText(true);
                stateBox.getChildren().add(head);
            }
            // A non-blank problem text wins over the state's default detail; states without a
            // default detail give "" and add no label.
            String detail = problem.isBlank() ? defaultDetail(state) : problem;
            if (!detail.isEmpty()) {
                var text = new Label(detail);
                text.getStyleClass().add("fp-friend-sub");
                text.setWrapText(true);
                stateBox.getChildren().add(text);
            }
            // Retry is offered for UNREACHABLE, AUTH_FAILED and an ONLINE session with a problem;
            // other states, NO_ACCOUNT among them, get no button.
            if (state == ForgepathSocial.State.UNREACHABLE || state == ForgepathSocial.State.AUTH_FAILED
                    || state == ForgepathSocial.State.ONLINE) {
                var retry = new Button(i18n("forgepath.social.retry"));
                retry.getStyleClass().setAll("fp-btn");
                retry.setOnAction(e -> ForgepathSocial.retry());
                stateBox.getChildren().add(retry);
            }
        }
        // An empty box is hidden and unmanaged so it leaves no gap above the list.
        stateBox.setVisible(!stateBox.getChildren().isEmpty());
        stateBox.setManaged(!stateBox.getChildren().isEmpty());
        showMe();
        showFriends();
    }

    private static String defaultDetail(ForgepathSocial.State state) {
        return switch (state) {
            case UNREACHABLE -> i18n("forgepath.social.unreachable_detail");
            case AUTH_FAILED -> i18n("forgepath.social.auth_refused");
            case NO_ACCOUNT -> i18n("forgepath.social.no_account_detail");
            // Any other state has no detail text.
            default -> "";
        };
    }

    private void showFriends() {
        int total = ForgepathSocial.totalUnread();
        totalUnread.setText(String.valueOf(total));
        // Only visibility changes, so a zero count keeps its place in the header.
        totalUnread.setVisible(total > 0);
        list.getChildren().clear();
        var state = ForgepathSocial.stateProperty().get();
        // Cached friends stay listed while an online session has a passing problem.
        if (state != ForgepathSocial.State.ONLINE) return;
        if (ForgepathSocial.friends().isEmpty()) {
            var empty = new Label(i18n("forgepath.social.empty"));
            empty.getStyleClass().add("fp-friend-sub");
            empty.setWrapText(true);
            list.getChildren().add(empty);
            return;
        }
        // Each row reads its unread count and the compact flag at the moment it is built.
        for (var friend : ForgepathSocial.friends()) list.getChildren().add(row(friend));
    }

    private Node row(ForgepathSocial.Friend friend) {
        var avatar = new Canvas(30, 30);
        bindFriendAvatar(avatar, friend.uuid());
        var dot = new Region();
        // The friend's status string doubles as a style class, so the dot's colour comes from the
        // stylesheet.
        dot.getStyleClass().addAll("fp-status-dot", friend.status());

        var name = new Label(friend.name());
        name.getStyleClass().add("fp-friend-name");
        var sub = new Label(subText(friend));
        sub.getStyleClass().add("fp-friend-sub");
        // The sub line gets the status class too, except for "offline", which keeps the plain sub
        // style.
        if (!"offline".equals(friend.status())) sub.getStyleClass().add(friend.status());
        sub.setVisible(!compact);
        sub.setManaged(!compact);
        var who = new VBox(1, name, sub);
        // A zero minimum lets the name column shrink in the narrow panel instead of pushing the
        // badge out.
        who.setMinWidth(0);
        HBox.setHgrow(who, Priority.ALWAYS);

        var row = new HBox(avatarFrame(avatar, dot), who);
        row.getStyleClass().add("fp-friend-row");
        int unread = ForgepathSocial.unread(friend.uuid());
        if (unread > 0) {
            var badge = new Label(String.valueOf(unread));
            badge.getStyleClass().add("fp-friend-unread");
            // Keeps the count from being cut to an ellipsis when the name column is squeezed.
            badge.setMinWidth(Region.USE_PREF_SIZE);
            row.getChildren().add(badge);
        }
        FXUtils.onClicked(row, () -> openChat.accept(friend));
        return row;
    }

    private static String subText(ForgepathSocial.Friend friend) {
        // Being in game takes priority over being in the launcher; the server name is added only
        // when it is non-null.
        if (friend.inGame()) {
            return friend.server() != null
                    ? i18n("forgepath.social.status_game_at", friend.server())
                    : i18n("forgepath.social.status_game");
        }
        return i18n(friend.inLauncher() ? "forgepath.social.status_launcher" : "forgepath.social.status_offline");
    }

    /** The avatar with its status dot on the lower right corner. */
    static Node avatarFrame(Canvas avatar, Region dot) {
        var frame = new StackPane(avatar, dot);
        StackPane.setAlignment(dot, Pos.BOTTOM_RIGHT);
        // Pinning the min and max sizes to the preferred size stops the row from stretching the
        // frame, which keeps the dot on the avatar's corner.
        frame.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        frame.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        return frame;
    }

    /**
     * Draws a friend's head into the canvas. There is no skin service, so it is a tile coloured from
     * the uuid with the friend's initial (the uuid's first character for an unknown friend). The
     * drawing is synchronous, so a canvas reused for another friend always shows the latest one.
     */
    static void bindFriendAvatar(Canvas avatar, String uuid) {
        String key = ForgepathSocial.key(uuid);
        @Nullable String name = null;
        // The last friend whose uuid equals the key supplies the name; with no match, or a blank
        // name, the key itself is the source.
        for (var f : ForgepathSocial.friends()) {
            if (f.uuid().equals(key)) name = f.name();
        }
        String source = name != null && !name.isBlank() ? name : key;
        // An empty source draws "?"; otherwise the first character is upper-cased, so "steve"
        // gives "S".
        String initial = source.isEmpty() ? "?" : source.substring(0, 1).toUpperCase(Locale.ROOT);

        double w = avatar.getWidth(), h = avatar.getHeight();
        GraphicsContext g = avatar.getGraphicsContext2D();
        g.clearRect(0, 0, w, h);
        // floorMod keeps the hue in 0..359 even for a negative hash code, so a hash of -10 gives
        // hue 350; the same key always gets the same colour.
        g.setFill(Color.hsb(Math.floorMod(key.hashCode(), 360), 0.45, 0.62));
        g.fillRoundRect(0, 0, w, h, 8, 8);
        g.setFill(Color.WHITE);
        // The text is half the canvas height, 15 for the 30-pixel row avatars, and is centred on
        // both axes.
        g.setFont(Font.font(null, FontWeight.BOLD, h * 0.5));
        g.setTextAlign(TextAlignment.CENTER);
        g.setTextBaseline(VPos.CENTER);
        g.fillText(initial, w / 2, h / 2);
    }
}
