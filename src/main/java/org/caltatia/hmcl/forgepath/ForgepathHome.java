/*
 * Builds the launcher home screen as a StackPane: hero media under a readability veil, a top bar,
 * centered hero text and a bottom dock with the Play split button, pack and build lines, notices,
 * media controls and up to three cards. The constructor assembles the layout first and then
 * subscribes to shared observable state from ForgepathData, ForgepathHero, ForgepathPlayState,
 * ForgepathRoutes, ForgepathUpdater, ForgepathTestMods and the current game instance. Each change
 * calls one of the show methods, which rewrite the label text and style classes in place or
 * rebuild child lists wholesale. Card layout is recomputed from the dock's measured width whenever
 * the hero, the news or a width changes. Pack and update state come from comparing the instance's
 * server modpack manifest with the remote version and file hashes.
 */
package org.caltatia.hmcl.forgepath;

import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;

import org.caltatia.hmcl.Metadata;
import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.modpack.ModpackConfiguration;
import org.caltatia.hmcl.modpack.server.ServerModpackManifest;
import org.caltatia.hmcl.setting.Accounts;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.ui.FXUtils;
import org.caltatia.hmcl.ui.SVG;
import org.caltatia.hmcl.ui.account.AccountAdvancedListItem;
import org.caltatia.hmcl.ui.construct.MessageDialogPane;
import org.caltatia.hmcl.util.gson.JsonUtils;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

import static org.caltatia.hmcl.util.i18n.I18n.i18n;

/**
 * Forgepath launcher home.
 * <p>
 * Full-bleed hero media, a transparent top bar (brand, tabs: Overview / News / Website /
 * Community, account pill, server status), a bottom dock with the Play button and the
 * news cards above the dock.
 */
@NotNullByDefault
public final class ForgepathHome extends StackPane {

    /**
     * Holds the server status line. showStatus replaces all of its children on every call, so
     * nothing else should add nodes to it.
     */
    private final HBox statusBox = new HBox();

    /**
     * Resolved once when the class is initialised; a missing stylesheet resource makes
     * requireNonNull throw at that point rather than failing silently later.
     */
    static final String RIOT_CSS = Objects.requireNonNull(
            ForgepathHome.class.getResource("/assets/css/forgepath-riot.css")).toExternalForm();

    /**
     * Created in the constructor with a supplier that resolves the current instance's run
     * directory on demand; the pause and next buttons and the visibility of the media controls
     * read its properties.
     */
    private final ForgepathHeroMedia media;
    private final Label heroTag = new Label();
    private final Label heroTitle = new Label();
    private final Label heroSub = new Label();
    private final Button heroButton = new Button();
    private final Label heroCredit = new Label();
    /**
     * Its children are replaced on every layoutCards call. The HBox spacing is CARD_GAP, the same
     * constant the width formula subtracts, so the two must stay equal or the row overflows or
     * leaves a gap.
     */
    private final HBox cards = new HBox(CARD_GAP);
    private final VBox playColumn = new VBox();
    private final Button pauseButton = new Button();
    private final Button nextButton = new Button();
    /**
     * Stays null until the first news value arrives. showNews uses that null to detect the first
     * arrival, and cardData falls back to this list when the hero has no cards of its own.
     */
    private @Nullable List<ForgepathData.NewsEntry> latestNews;
    /** Local default backdrop — remote cards always have a picture behind them. */
    private @Nullable Image cardFallback;
    /** Card width bounds — the column count follows from the dock width, never from a fixed list. */
    static final double CARD_GAP = 12;
    /**
     * Lower bound that decides the column count. With 628 px available, floor((628 + 12) / (168 +
     * 12)) gives 3 columns.
     */
    static final double CARD_MIN = 168;
    /**
     * Upper bound on a single card's width. With one column and 328 px available, the card is
     * capped at 228 rather than stretched.
     */
    static final double CARD_MAX = 228;

    // Social: a friends list docked on the right edge and a chat panel over the stage.
    // With it on, the account pill leaves the top bar.
    private final @Nullable ForgepathSocialPanel social;
    /**
     * Built even when the social feature is off, but it only enters the scene graph in the enabled
     * branch of the constructor.
     */
    private final ForgepathChatPanel chat = new ForgepathChatPanel();
    private final Label packVersion = new Label();
    private final Label packState = new Label();
    private final Label buildInfo = new Label();
    private final Tooltip buildTip = new Tooltip();
    private final Label playTitle = new Label(i18n("forgepath.home.play"));
    private final Label playSub = new Label(i18n("forgepath.home.play_sub"));
    private final Button play = new Button();
    private final VBox notices = new VBox(6);
    /**
     * Source of the selected instance. It drives the pack version, the update diff, the notices,
     * the build line and the hero media directory.
     */
    private final ObservableValue<@Nullable HMCLGameInstance> currentGame;
    /**
     * Shared width for the Play row and the build line. The play column uses it as its minimum and
     * PLAY_WIDTH + 80 as the maximum for notices and the column, so long text can wrap past the
     * button.
     */
    static final double PLAY_WIDTH = 300;

    /**
     * The order matters. The top bar, hero text and dock must exist before the listeners below
     * fire, because the show methods write into statusBox, playTitle, packState and cards.
     * layoutCards also needs cards already placed inside the dock to find its width.
     */
    public ForgepathHome(ObservableValue<@Nullable HMCLGameInstance> currentGame, Runnable launch) {
        this.currentGame = currentGame;
        getStylesheets().add(RIOT_CSS);
        getStyleClass().add("fp-rhome");

        // The supplier returns null when no instance is selected; it is evaluated inside the media
        // component rather than captured here, so it follows later selections.
        media = new ForgepathHeroMedia(() -> {
            var g = currentGame.getValue();
            return g == null ? null : g.getRunDirectory();
        });
        // Readability veil — visual only.
        var shade = new Region();
        // Mouse-transparent so clicks pass through to the media and the text below.
        shade.getStyleClass().add("fp-r-shade");
        shade.setMouseTransparent(true);

        var main = new BorderPane();
        main.setTop(buildTopBar());
        main.setCenter(buildHeroText());
        main.setBottom(buildDock(launch));
        // Re-lay the cards when the window width changes (the full-bleed stage is the width source).
        var stageArea = new StackPane(media, shade, main);
        stageArea.getStyleClass().add("fp-r-stage");
        // The dock is stretched to the stage width, so a stage resize changes the width that
        // layoutCards reads. Re-laying here catches resizes even before the dock's own listener
        // fires.
        stageArea.widthProperty().addListener((o, a, w) -> layoutCards());
        var layout = new BorderPane(stageArea);
        // With the social feature off the whole layer stays out.
        if (ForgepathSocial.enabled()) {
            // Clicking a friend hands off to the chat panel's open method, linking the two panels
            // without either holding the other.
            social = new ForgepathSocialPanel(chat::open);
            layout.setRight(social);
            StackPane.setAlignment(chat, Pos.TOP_RIGHT);
            // Keeps the chat panel 8 px left of the friends list, whatever width the list settles
            // at.
            social.widthProperty().addListener((o, a, w) ->
                    StackPane.setMargin(chat, new Insets(10, w.doubleValue() + 8, 12, 0)));
            // Initial right margin used until the friends list reports its first width.
            StackPane.setMargin(chat, new Insets(10, 240, 12, 0));
            // The chat panel is a later child of this StackPane, so it paints over the stage and
            // the friends list instead of taking layout space.
            getChildren().setAll(layout, chat);
        } else {
            social = null;
            getChildren().setAll(layout);
        }

        // Data and hero feeds are started before subscribing, so the first values the listeners
        // see come from these feeds.
        ForgepathData.start();
        ForgepathHero.start();
        // A hero change updates the text, reloads the media and re-lays the cards, because hero
        // cards take priority over news cards.
        FXUtils.onChangeAndOperate(ForgepathHero.heroProperty(), this::showHero);
        // The pack line is refreshed together with the status so the server version and the pack
        // state never show different updates.
        FXUtils.onChangeAndOperate(ForgepathData.statusProperty(), status -> {
            showStatus(status);
            showPack(); // "server version" and the pack update state travel together
        });
        // Maintenance affects both the Play button and the status line, which defers to the
        // maintenance text while it is set.
        FXUtils.onChangeAndOperate(ForgepathData.maintenanceProperty(), maintenance -> {
            showPlayButton();
            // The status bar yields to the maintenance banner while it is live and shows again
            // when maintenance clears, so re-resolve it through its own maintenance guard.
            showStatus(ForgepathData.statusProperty().get());
        });
        // A beta gate only changes what Play shows and does on click; the status line ignores it.
        FXUtils.onChangeAndOperate(ForgepathData.betaGateProperty(), gate -> showPlayButton());
        // Account status changes can affect the Play button.
        FXUtils.onChange(ForgepathAccountStatus.statusProperty(), status -> showPlayButton());
        // A different route was chosen -> the status bar follows its label.
        ForgepathRoutes.lastChoiceProperty().addListener((o, a, b) -> showStatus(ForgepathData.statusProperty().get()));

        // News only reaches the screen through the card fallback, so this listener ends in a card
        // relayout.
        FXUtils.onChangeAndOperate(ForgepathData.newsProperty(), this::showNews);
        // pendingUpdate depends on the remote version, so the Play subtitle is recomputed along
        // with the pack line.
        FXUtils.onChangeAndOperate(ForgepathData.remotePackVersionProperty(), v -> {
            showPack();
            showPlayButton();
        });
        // A downloaded launcher update or a test-mod change only touches the build line, not the
        // pack state.
        FXUtils.onChange(ForgepathUpdater.readyVersionProperty(), v -> showBuild());
        FXUtils.onChange(ForgepathTestMods.listChangesProperty(), v -> showBuild());

        // The media directory comes from the selected instance, so switching instances reloads the
        // current hero against the new directory.
        FXUtils.onChange(currentGame, ignore -> media.load(ForgepathHero.heroProperty().get()));
        // Pack version, update diff and guard notices are all per instance, so all three are
        // rebuilt on every selection change.
        FXUtils.onChangeAndOperate(currentGame, ignore -> {
            showPack();
            showPlayButton();
            showNotices();
        });
        // The button reflects every phase. Pack and notices are rebuilt only on the return to
        // IDLE, since a finished session or install can change the installed version, the session
        // record and the guard's disabled list.
        FXUtils.onChange(ForgepathPlayState.phaseProperty(), phase -> {
            showPlayButton();
            if (phase == ForgepathPlayState.Phase.IDLE) {
                showPack();
                showNotices();
            }
        });
        // Setting or clearing the last session adds or removes the session row; the close label on
        // that row relies on this listener.
        FXUtils.onChange(ForgepathPlayState.lastSessionProperty(), session -> showNotices());
    }

    /** The chat panel. */
    ForgepathChatPanel chatPanel() {
        return chat;
    }

    /** The friends list, when the social feature is on. */
    @Nullable
    ForgepathSocialPanel socialPanel() {
        return social;
    }

    /** Demo hook; only re-lays the cards. */
    void bannerForDemo(int index) {
        // The index argument is not read; only the card layout is recomputed.
        layoutCards();
    }

    // ---------- Top bar ----------

    private HBox buildTopBar() {
        // Style and size are set here once. The children are supplied later by showStatus.
        statusBox.getStyleClass().add("fp-status");
        // A status line is text, not a flexible panel. In a half-width HMCL window the top row
        // must keep its tab and account geometry intact.
        statusBox.setMaxWidth(Region.USE_PREF_SIZE);
        statusBox.setMinWidth(Region.USE_PREF_SIZE);

        // Localised brand name above a fixed Latin wordmark; the two stack as one block that the
        // width listener hides as a unit.
        var brand = new Label(i18n("forgepath.brand"));
        brand.getStyleClass().add("fp-r-brand");
        var brandEn = new Label("FORGEPATH");
        brandEn.getStyleClass().add("fp-r-brand-en");
        // Negative spacing pulls the two brand lines tighter than their natural line boxes.
        var brandBox = new VBox(-2, brand, brandEn);
        brandBox.setAlignment(Pos.CENTER_LEFT);
        // A pref-size minimum stops the brand from shrinking and clipping; below the width
        // threshold it is removed instead.
        brandBox.setMinWidth(Region.USE_PREF_SIZE);

        // Overview / News / Website / Community.
        var tabs = new HBox(2,
                tab(i18n("forgepath.hero.tab_overview"), true, null),
                tab(i18n("forgepath.hero.tab_news"), false, () -> Controllers.navigate(new ForgepathNewsPage())),
                tab(i18n("forgepath.hero.tab_site"), false, () -> FXUtils.openLink("https://launcher-home.example")),
                tab(i18n("forgepath.hero.tab_community"), false, () -> FXUtils.openLink("https://discord.gg/example")));
        // The tab order is significant: the width listener treats index 2 onward as the secondary
        // tabs it may hide.
        tabs.getStyleClass().add("fp-r-tabs");
        tabs.setAlignment(Pos.CENTER);
        // Pinning min width and max height to pref keeps the tab row from compressing or
        // stretching vertically inside the TOP_CENTER bar.
        tabs.setMinWidth(Region.USE_PREF_SIZE);
        tabs.setMaxHeight(Region.USE_PREF_SIZE);

        // Account pill; clicking it opens the account manager directly.
        var account = new AccountAdvancedListItem();
        // Bound rather than set, so the pill follows account switches made anywhere in the
        // launcher.
        account.accountProperty().bind(Accounts.selectedAccountProperty());
        account.setOnAction(e -> Controllers.navigate(Controllers.getAccountListPage()));
        var accountBox = new StackPane(account);
        accountBox.getStyleClass().add("fp-account");
        // Caps the pill at 210 px so a long account name cannot push the tabs aside.
        FXUtils.setLimitWidth(accountBox, 210);

        // Account status badges.
        var badges = ForgepathAccountStatus.createBadges();

        // Status sits above the badges; the account pill, when shown, is inserted at index 0 above
        // both.
        var right = new VBox(6, statusBox, badges);
        right.setAlignment(Pos.TOP_RIGHT);
        // With the social layer on, the account pill is not shown here.
        if (!ForgepathSocial.enabled())
            right.getChildren().add(0, accountBox);

        // Narrow windows hide the brand and the secondary tabs; status and account always stay.
        var gapL = new Region();
        var gapR = new Region();
        // The two growing spacers split the free width evenly, which keeps the tabs centred
        // between the brand and the right column.
        HBox.setHgrow(gapL, Priority.ALWAYS);
        HBox.setHgrow(gapR, Priority.ALWAYS);

        // Children run brand, spacer, tabs, spacer, right column. The right column is never hidden
        // by the width listener.
        var bar = new HBox(12, brandBox, gapL, tabs, gapR, right);
        bar.setAlignment(Pos.TOP_CENTER);
        bar.setPadding(new Insets(14, 18, 0, 26));
        bar.getStyleClass().add("fp-r-top");
        // Hidden nodes are also unmanaged so they release their space. At 750 px the brand is
        // hidden and all four tabs stay; at 700 px the brand and the tabs from index 2 (Website
        // and Community) are hidden, leaving Overview and News.
        bar.widthProperty().addListener((o, a, w) -> {
            double width = w.doubleValue();
            boolean showBrand = width >= 780;
            brandBox.setVisible(showBrand);
            brandBox.setManaged(showBrand);
            boolean allTabs = width >= 720;
            for (int i = 2; i < tabs.getChildren().size(); i++) {
                tabs.getChildren().get(i).setVisible(allTabs);
                tabs.getChildren().get(i).setManaged(allTabs);
            }
        });
        return bar;
    }

    /**
     * Tabs are styled labels rather than buttons. A null action leaves the tab inert, which is how
     * the already-selected Overview tab is built.
     */
    private static Label tab(String text, boolean selected, @Nullable Runnable action) {
        Label tab = new Label(text);
        tab.getStyleClass().add("fp-r-tab");
        if (selected) tab.getStyleClass().add("selected");
        if (action != null) FXUtils.onClicked(tab, action);
        return tab;
    }

    // ---------- Hero text (center stage) ----------

    private VBox buildHeroText() {
        heroTag.getStyleClass().add("fp-r-hero-tag");
        heroTitle.getStyleClass().add("fp-r-hero-title");
        heroTitle.setWrapText(true);
        heroSub.getStyleClass().add("fp-r-hero-sub");
        heroSub.setWrapText(true);
        // setAll drops the default button style classes so only the hero's own styling applies.
        heroButton.getStyleClass().setAll("fp-r-watch");
        // The URL is read from the hero at click time, not captured at build time, so the button
        // follows hero changes. The special "launcher:news" value routes to the in-app news page
        // instead of a browser.
        heroButton.setOnAction(e -> {
            String url = ForgepathHero.heroProperty().get().buttonUrl();
            if ("launcher:news".equals(url)) {
                Controllers.navigate(new ForgepathNewsPage());
            } else {
                FXUtils.openLink(url);
            }
        });

        ForgepathMotion.pressFeedback(heroButton, 1.03, 0.97);
        var text = new VBox(10, heroTag, heroTitle, heroSub, heroButton);
        VBox.setMargin(heroButton, new Insets(8, 0, 0, 0));
        text.setAlignment(Pos.CENTER_LEFT);
        // The 500 px cap and 34 px left padding keep the text block in the left part of the stage
        // over the media.
        text.setMaxWidth(500);
        text.setPadding(new Insets(0, 0, 0, 34));
        text.getStyleClass().add("fp-r-hero");
        // Hide the subtitle when the block gets too short.
        text.heightProperty().addListener((o, a, h) -> heroSub.setVisible(h.doubleValue() >= 150));

        // The text block is centered vertically on the left; it may be clipped when the window shrinks.
        var holder = new VBox(text);
        // A zero minimum height on both the holder and the text lets the window shrink below the
        // block's preferred height, clipping it instead of forcing the window taller.
        holder.setAlignment(Pos.CENTER_LEFT);
        holder.setMinHeight(0);
        text.setMinHeight(0);
        // One-shot listener: it removes itself on the first non-null scene, so the intro animation
        // plays once even if the node is later re-parented.
        text.sceneProperty().addListener(new ChangeListener<Scene>() {
            @Override
            public void changed(ObservableValue<? extends Scene> o, Scene a, Scene scene) {
                if (scene == null) {
                    return;
                }
                text.sceneProperty().removeListener(this);
                ForgepathMotion.intro(List.of(heroTag, heroTitle, heroSub, heroButton));
            }
        });
        return holder;
    }

    /**
     * A blank tag is both hidden and unmanaged so it leaves no gap above the title. Cards are
     * re-laid because the new hero may bring its own cards or images.
     */
    private void showHero(ForgepathHero.Hero hero) {
        heroTag.setText(hero.tag());
        heroTag.setVisible(!hero.tag().isBlank());
        heroTag.setManaged(!hero.tag().isBlank());
        heroTitle.setText(hero.title());
        heroSub.setText(hero.subtitle());
        heroButton.setText(hero.buttonText());
        heroCredit.setText(hero.credit());
        media.load(hero);
        layoutCards();
    }

    // ---------- Bottom dock: Play + news cards + media controls ----------
    // The dock is a single row: play column (bottom-left), then the cards/controls column right
    // next to it. The cards take the space left over after the play column and the padding;
    // their columns are sized from that number. Cards align bottom so they sit level with the
    // play button.

    private HBox buildDock(Runnable launch) {
        // Title and subtitle are fields because showPlayButton rewrites them for every phase and
        // gate.
        playTitle.getStyleClass().add("fp-play-title");
        playSub.getStyleClass().add("fp-play-sub");
        var playText = new VBox(0, playTitle, playSub);
        playText.setAlignment(Pos.CENTER_LEFT);
        var playIcon = new SVGPath();
        playIcon.setContent("M0 0 L18 11 L0 22 Z");
        playIcon.getStyleClass().add("fp-r-play-icon");
        var playContent = new HBox(14, playIcon, playText);
        playContent.setAlignment(Pos.CENTER_LEFT);
        // setAll replaces the default button styles with the Play style; showPlayButton later adds
        // and removes state classes on top of it.
        play.getStyleClass().setAll("fp-play");
        play.setGraphic(playContent);
        // As the default button, Play is also fired by the Enter key.
        play.setDefaultButton(true);
        play.setMaxWidth(Double.MAX_VALUE);
        // The decision runs on each click. BOOTING and RUNNING only explain that the game is
        // running. IDLE checks maintenance first, then the beta gate, and only then plays the
        // start cue and launches. Any other phase, such as UPDATING or PREPARING, ignores the
        // click.
        play.setOnAction(e -> {
            var phase = ForgepathPlayState.phaseProperty().get();
            if (phase == ForgepathPlayState.Phase.BOOTING || phase == ForgepathPlayState.Phase.RUNNING) {
                Controllers.dialog(i18n("forgepath.play.running_dialog"),
                        i18n("forgepath.play.running_title"), MessageDialogPane.MessageType.INFO);
            } else if (phase == ForgepathPlayState.Phase.IDLE) {
                var m = ForgepathData.maintenanceProperty().get();
                var gate = ForgepathData.betaGateProperty().get();
                if (m != null) {
                    // The announced maintenance window is explained instead of attempted.
                    showMaintenance(m, launch);
                } else if (gate != null) {
                    // Beta closed: explain the gate, still offering to launch anyway.
                    showBetaGate(gate, launch);
                } else {
                    ForgepathSounds.play(ForgepathSounds.Cue.START);
                    launch.run();
                }
            }
        });
        // The listener reacts only to the transition into hover, so leaving the button plays
        // nothing.
        play.hoverProperty().addListener((o, was, is) -> {
            if (is) {
                ForgepathSounds.play(ForgepathSounds.Cue.HOVER);
            }
        });
        ForgepathMotion.pressFeedback(play);
        // Secondary destinations live in a menu beside the Play button.
        var more = new Button();
        // setAll gives the arrow button only its own style, independent of Play's state classes.
        more.getStyleClass().setAll("fp-r-play-more");
        more.setGraphic(SVG.KEYBOARD_ARROW_DOWN.createIcon(20));
        more.setTooltip(new Tooltip(i18n("forgepath.hero.more")));
        // Secondary pages are reached through this menu rather than the top bar.
        var menu = new ContextMenu(
                menuItem(i18n("forgepath.rail.settings"), () -> Controllers.navigate(new ForgepathSettingsPage())),
                menuItem(ForgepathRail.modsTitle(), () -> Controllers.navigate(new ForgepathModsPage())),
                menuItem(i18n("forgepath.rail.help"), () -> Controllers.navigate(new ForgepathHelpPage())));
        menu.getStyleClass().add("fp-r-menu");
        // Opens the menu above the button with a 6 px lift so it does not cover the dock.
        more.setOnAction(e -> menu.show(more, Side.TOP, 0, -6));
        var playRow = new HBox(4, play, more);
        playRow.setAlignment(Pos.CENTER_LEFT);
        // Play takes all the row width the arrow leaves, and the arrow copies Play's height so the
        // pair reads as one split button.
        HBox.setHgrow(play, Priority.ALWAYS);
        more.prefHeightProperty().bind(play.heightProperty());
        // The split button stops at Play's own width.
        playRow.setMaxWidth(PLAY_WIDTH);
        // Pref and max both equal PLAY_WIDTH, so the row neither grows with the column nor shrinks
        // below it.
        playRow.setPrefWidth(PLAY_WIDTH);
        // Pack row: a state dot, the installed version and the state text. showPack updates the
        // two labels.
        var packDot = new Region();
        packDot.getStyleClass().add("fp-pack-dot");
        var pack = new HBox(8, packDot, packVersion, packState);
        pack.getStyleClass().add("fp-pack");
        // Capped at its preferred width so the row's styled background hugs the text instead of
        // filling the column.
        pack.setMaxWidth(Region.USE_PREF_SIZE);
        pack.setAlignment(Pos.CENTER_LEFT);
        buildInfo.getStyleClass().add("fp-build-info");
        // The tooltip carries the long form that showBuild writes (full file names, one mod per
        // line), while the label shows the compact form.
        buildInfo.setTooltip(buildTip);
        buildInfo.setWrapText(true);
        buildInfo.setMaxWidth(PLAY_WIDTH);
        notices.setAlignment(Pos.CENTER_LEFT);
        // Notices may run 80 px wider than the Play row, matching the column's maximum width.
        notices.setMaxWidth(PLAY_WIDTH + 80);
        // Order from top to bottom: Play row, pack, build line, notices. With BOTTOM_LEFT
        // alignment, extra height collects above the Play row.
        playColumn.getChildren().setAll(playRow, pack, buildInfo, notices);
        playColumn.setSpacing(8);
        playColumn.setAlignment(Pos.BOTTOM_LEFT);
        // Fixed floor keeps the Play column stable; the wider max lets long text wrap.
        playColumn.setMinWidth(PLAY_WIDTH);
        playColumn.setMaxWidth(PLAY_WIDTH + 80);

        // Both media buttons share one style so they render as a matched pair.
        pauseButton.getStyleClass().setAll("fp-r-media-btn");
        nextButton.getStyleClass().setAll("fp-r-media-btn");
        var pauseIcon = new SVGPath();
        pauseIcon.getStyleClass().add("fp-r-media-icon");
        pauseButton.setGraphic(pauseIcon);
        var pauseTip = new Tooltip();
        pauseButton.setTooltip(pauseTip);
        // The icon shape and the tooltip text both flip with the user-paused flag, whether the
        // flag was changed by this button or elsewhere.
        FXUtils.onChangeAndOperate(media.userPausedProperty(), paused -> {
            pauseIcon.setContent(paused ? "M0 0 L12 7 L0 14 Z" : "M0 0 H4 V14 H0 Z M8 0 H12 V14 H8 Z");
            pauseTip.setText(i18n(paused ? "forgepath.hero.resume" : "forgepath.hero.pause"));
        });
        // Toggles the user-paused flag on the media component; the listener above then updates the
        // icon.
        pauseButton.setOnAction(e -> media.userPausedProperty().set(!media.userPausedProperty().get()));
        var nextIcon = new SVGPath();
        nextIcon.setContent("M0 0 L9 7 L0 14 Z M10 0 H13 V14 H10 Z");
        nextIcon.getStyleClass().add("fp-r-media-icon");
        nextButton.setGraphic(nextIcon);
        nextButton.setTooltip(new Tooltip(i18n("forgepath.hero.next")));
        // Advancing is delegated entirely to the media component.
        nextButton.setOnAction(e -> media.next());
        ForgepathMotion.pressFeedback(pauseButton, 1.06, 0.94);
        ForgepathMotion.pressFeedback(nextButton, 1.06, 0.94);
        heroCredit.getStyleClass().add("fp-r-credit");
        var controls = new HBox(8, heroCredit, pauseButton, nextButton);
        controls.setAlignment(Pos.CENTER_RIGHT);
        // The media controls only show while the hero media has scenes.
        controls.visibleProperty().bind(media.hasScenesProperty());

        // Bottom-right alignment keeps the cards flush with the dock's right gutter and level with
        // the Play button.
        cards.setAlignment(Pos.BOTTOM_RIGHT);
        // Without minWidth 0 the cards' preferred widths win the squeeze and the row runs
        // off the right edge instead of shrinking.
        cards.setMinWidth(0);
        // Controls sit above the cards in the right column.
        var right = new VBox(10, controls, cards);
        right.setAlignment(Pos.BOTTOM_RIGHT);
        right.setMinWidth(0);
        // The right column takes all width left over after the play column, and layoutCards sizes
        // the cards from that remainder.
        HBox.setHgrow(right, Priority.ALWAYS);

        // Single row: gutter / play column / gap / cards column / gutter.
        var dock = new HBox(24, playColumn, right);
        // Cards and the Play row align to the bottom edge.
        dock.setAlignment(Pos.BOTTOM_LEFT);
        // The 22 px right and 26 px left padding, together with the 24 px spacing, are repeated as
        // literals in layoutCards; changing one side without the other breaks the card width
        // calculation.
        dock.setPadding(new Insets(0, 22, 20, 26));
        dock.getStyleClass().add("fp-r-dock");
        // Re-lays the cards when the dock width changes, for example when the friends list takes
        // or releases space.
        dock.widthProperty().addListener((o, a, w) -> layoutCards());
        // One-shot listener like the hero text's: the entrance animation and decoration run only
        // on the first attachment to a scene.
        dock.sceneProperty().addListener(new ChangeListener<Scene>() {
            @Override
            public void changed(ObservableValue<? extends Scene> o, Scene a, Scene scene) {
                if (scene == null) {
                    return;
                }
                dock.sceneProperty().removeListener(this);
                ForgepathMotion.intro(List.of(playRow, pack, buildInfo, notices, controls));
                ForgepathMotion.decorate(dock);
            }
        });
        return dock;
    }

    /**
     * Wraps a Runnable as a menu action so the menu above can be written inline.
     */
    private static MenuItem menuItem(String text, Runnable action) {
        var item = new MenuItem(text);
        item.setOnAction(e -> action.run());
        return item;
    }

    /**
     * Number and width of the cards. The dock is reached as the cards' grandparent (right column,
     * then dock) and nothing is done before it has a positive width. With a 1000 px dock and a 300
     * px play column, available = 1000 - 22 - 26 - 24 - 300 = 628, giving 3 columns, and width =
     * min(228, (628 - 24) / 3) ≈ 201.3. A negative available width yields a negative count, which
     * is clamped to 0.
     */
    private void layoutCards() {
        var dock = cards.getParent() == null ? null : cards.getParent().getParent();
        double dockWidth = dock instanceof Region r ? r.getWidth() : 0;
        if (dockWidth <= 0) return;
        // The cards are the only elastic element: everything else keeps a fixed/minimum width.
        double available = dockWidth - 22 - 26 - 24 - playColumn.getWidth();
        // At most three cards, and never more than there is data for.
        var cardData = cardData();
        int n = (int) Math.floor((available + CARD_GAP) / (CARD_MIN + CARD_GAP));
        // The count is clamped to three, to the number of available cards and to zero from below.
        n = Math.max(0, Math.min(Math.min(3, cardData.size()), n));
        double width = n == 0 ? 0 : Math.min(CARD_MAX, (available - CARD_GAP * (n - 1)) / n);
        List<Node> nodes = new ArrayList<>();
        // Cards are rebuilt from scratch on each call, so each call also restarts their image
        // loads.
        for (int i = 0; i < n; i++) nodes.add(card(cardData.get(i), width));
        cards.getChildren().setAll(nodes);
    }

    /**
     * Hero cards come first and suppress the news fallback entirely. News cards are used only when
     * the hero has none: at most three, the first tagged as new, and the rest with the generic
     * news tag.
     */
    private List<CardData> cardData() {
        var hero = ForgepathHero.heroProperty().get();
        List<CardData> out = new ArrayList<>();
        for (var c : hero.cards()) out.add(new CardData(c.tag(), c.title(), c.image(), c.url()));
        // Fall back to the latest news when the hero has no cards.
        var news = latestNews;
        if (out.isEmpty() && news != null) {
            for (int i = 0; i < Math.min(3, news.size()); i++) {
                var e = news.get(i);
                // Hero images are reused in turn: with two images, news items 0, 1, 2 get images
                // 0, 1, 0. With no hero images the card gets an empty reference and keeps only the
                // bundled fallback.
                String image = hero.images().isEmpty() ? "" :
                        hero.images().get(i % hero.images().size());
                out.add(new CardData(i == 0 ? i18n("forgepath.home.new_tag") : i18n("forgepath.hero.card_news"),
                        e.title(), image, e.url()));
            }
        }
        return out;
    }

    /**
     * Builds one fixed-width card. The image height follows a 16:9 ratio scaled to 78%: a 200 px
     * card gives round(200 × 9 / 16 × 0.78) = round(87.75) = 88 px.
     */
    private VBox card(CardData data, double width) {
        double imageHeight = Math.round(width * 9 / 16 * 0.78); // 16:9, scaled to 78%
        var view = new ImageView();
        // The aspect ratio is not preserved here because cover sets a viewport that already
        // matches the frame ratio, so stretching the viewport to the fit size does not distort it.
        view.setPreserveRatio(false);
        view.setFitWidth(width);
        view.setFitHeight(imageHeight);
        view.setSmooth(true);
        // The rectangle clip rounds the image corners with 16 px arcs; its size matches the fit
        // size.
        var clip = new Rectangle(width, imageHeight);
        clip.setArcWidth(16);
        clip.setArcHeight(16);
        view.setClip(clip);
        setCardImage(view, data.image(), width, imageHeight);

        var imageBox = new StackPane(view);
        imageBox.getStyleClass().add("fp-r-card-image");
        // Min and max are both fixed so the image frame cannot grow or shrink with the card's
        // other content.
        imageBox.setMinSize(width, imageHeight);
        imageBox.setMaxSize(width, imageHeight);

        var tag = new Label(data.tag());
        tag.getStyleClass().add("fp-r-card-tag");
        var title = new Label(data.title());
        title.getStyleClass().add("fp-r-card-title");
        title.setWrapText(true);
        // Bound the height to two lines so a long title cannot grow the card.
        title.setMaxWidth(width - 20);
        // Min, pref and max heights together fix the title slot; text beyond it is cut with an
        // ellipsis.
        title.setMaxHeight(38);
        title.setMinHeight(Region.USE_PREF_SIZE);
        title.setPrefHeight(38);
        title.setAlignment(Pos.TOP_LEFT);
        title.setTextOverrun(OverrunStyle.ELLIPSIS);
        var body = new VBox(5, tag, title);
        body.setPadding(new Insets(0, 10, 0, 10));

        var card = new VBox(7, imageBox, body);
        card.getStyleClass().add("fp-r-card");
        // VBox reports the widest managed child as its default width; the visual media frame is
        // this width and must remain a hard upper bound for every card.
        card.setMinWidth(width);
        card.setPrefWidth(width);
        card.setMaxWidth(width);
        // A card with a blank URL gets no click handler. The "launcher:news" value opens the
        // in-app news page, like the hero button.
        if (!data.url().isBlank()) {
            FXUtils.onClicked(card, () -> {
                if ("launcher:news".equals(data.url())) {
                    Controllers.navigate(new ForgepathNewsPage());
                } else {
                    FXUtils.openLink(data.url());
                }
            });
        }
        ForgepathMotion.pressFeedback(card, 1.02, 0.98);
        return card;
    }

    /**
     * Shows the bundled fallback first, then replaces it with the remote image when the load
     * succeeds. The fallback is decoded once at 480 px wide and cached in the field; if the
     * resource is absent the field stays null and the load is retried on the next call. A blank
     * reference stops after the fallback.
     */
    private void setCardImage(ImageView view, String ref, double width, double height) {
        // The bundled wallpaper keeps the card looking finished before the image lands.
        if (cardFallback == null) {
            try (var in = ForgepathHome.class.getResourceAsStream("/assets/img/wallpapers/forgepath.jpg")) {
                if (in != null) cardFallback = new Image(in, 480, 0, true, true);
            } catch (IOException ignored) {
            }
        }
        if (cardFallback != null) cover(view, cardFallback, width, height);
        if (ref.isBlank()) return;
        // Load the remote image off the FX thread, then crop it to fill the card.
        var t = new Thread(() -> {
            // ForgepathHero.media supplies a local path capped at MAX_IMAGE_BYTES, or null, in
            // which case the card keeps the fallback.
            var p = ForgepathHero.media(ref, ForgepathHero.MAX_IMAGE_BYTES);
            if (p == null) return;
            try (var in = Files.newInputStream(p)) {
                var img = new Image(in, width * 2, 0, true, true); // 2x for crispness
                // The ImageView belongs to the scene graph, so the result is applied through
                // runLater on the FX thread.
                if (!img.isError()) Platform.runLater(() -> cover(view, img, width, height));
            } catch (IOException ignored) {
            }
        }, "Forgepath hero card");
        t.setDaemon(true);
        t.start();
    }

    /** Crop to fill (CSS "cover") rather than letterbox. */
    static void cover(ImageView view, Image img, double width, double height) {
        double ar = width / height;
        double iw = img.getWidth(), ih = img.getHeight();
        double vw = iw, vh = iw / ar;
        if (vh > ih) {
            vh = ih;
            vw = ih * ar;
        }
        view.setViewport(new Rectangle2D((iw - vw) / 2, (ih - vh) / 2, vw, vh));
        view.setImage(img);
    }

    // ---------- Status, play button, news, pack ----------

    private void showStatus(ForgepathData.@Nullable ServerStatus status) {
        var dot = new Region();
        dot.getStyleClass().add("fp-dot");
        var server = new Label(i18n("forgepath.home.server"));
        var maintenance = ForgepathData.maintenanceProperty().get();
        if (maintenance != null) {
            dot.getStyleClass().add("offline");
            statusBox.getChildren().setAll(dot, server, strong(i18n("forgepath.home.maintenance")),
                    new Label(maintenanceEndText(maintenance, "forgepath.home.maintenance_end_short")));
            return;
        }
        if (status == null) {
            statusBox.getChildren().setAll(dot, server, new Label(i18n("forgepath.home.querying")));
            return;
        }
        // Show which route the status came from.
        var route = ForgepathRoutes.lastChoiceProperty().get();
        Label address = route == null ? null : new Label("· " + ForgepathRoutes.describe(route));
        if (status.online()) {
            dot.getStyleClass().add("online");
            var online = strong(i18n("forgepath.home.online"));
            // A negative player count hides the count and keeps only the online word.
            if (status.players() >= 0) {
                statusBox.getChildren().setAll(dot, server, online, new Label("·"),
                        strong(String.valueOf(status.players())), new Label(i18n("forgepath.home.players")));
            } else {
                statusBox.getChildren().setAll(dot, server, online);
            }
        } else {
            dot.getStyleClass().add("offline");
            statusBox.getChildren().setAll(dot, server, strong(i18n("forgepath.home.offline")));
        }
        if (address != null) statusBox.getChildren().add(address);
    }

    /**
     * State classes are cleared first so at most one of maintenance, update or busy applies.
     * Non-idle phases show a busy title. In IDLE the priority is maintenance, then beta gate, then
     * pending pack update, then the plain Play text. Any other phase keeps the previous text but
     * loses its state class.
     */
    private void showPlayButton() {
        play.getStyleClass().removeAll("maintenance", "update", "busy");
        var phase = ForgepathPlayState.phaseProperty().get();
        var maintenance = ForgepathData.maintenanceProperty().get();
        switch (phase) {
            // The running subtitle is computed by ForgepathAlts from the current account and the
            // running games.
            case RUNNING -> busy("forgepath.play.running_title",
                    ForgepathAlts.remainingText(ForgepathAlts.current(), ForgepathAlts.runningGames()));
            case BOOTING -> busy("forgepath.play.booting_title", i18n("forgepath.play.booting_sub"));
            case UPDATING -> busy("forgepath.play.updating_title", i18n("forgepath.play.updating_sub"));
            case PREPARING -> busy("forgepath.play.preparing_title", i18n("forgepath.play.preparing_sub"));
            case IDLE -> {
                if (maintenance != null) {
                    play.getStyleClass().add("maintenance");
                    playTitle.setText(i18n("forgepath.home.maintenance_title"));
                    // The host's message leads; the end time follows when it is known.
                    String end = maintenanceEndText(maintenance, "forgepath.home.maintenance_end");
                    // The message leads, cut to its first line and at most 22 characters, and the
                    // end time is appended after a separator when known. With no message, the end
                    // time alone is shown, or the tap-for-details text when neither exists.
                    String message = maintenance.message().strip();
                    if (!message.isEmpty()) {
                        playSub.setText(shorten(message, 22) + (end.isEmpty() ? "" : " · " + end));
                    } else {
                        playSub.setText(end.isEmpty() ? i18n("forgepath.home.maintenance_tap") : end);
                    }
                } else if (ForgepathData.betaGateProperty().get() != null) {
                    var gate = ForgepathData.betaGateProperty().get();
                    // A beta gate reuses the maintenance style; the title distinguishes an ended
                    // beta from a closed one.
                    play.getStyleClass().add("maintenance");
                    playTitle.setText(i18n(gate.ended() ? "forgepath.beta.ended_title" : "forgepath.beta.closed_title"));
                    playSub.setText(betaSubText(gate));
                } else {
                    var update = pendingUpdate();
                    if (update != null) {
                        play.getStyleClass().add("update");
                        playTitle.setText(i18n(update.install() ? "forgepath.play.install_title" : "forgepath.play.update_title"));
                        // The size text is shown when the byte total is known. diff returns -1
                        // when any size is unknown or no file differs, and the file count is shown
                        // instead.
                        playSub.setText(update.bytes() >= 0
                                ? i18n("forgepath.play.update_size", formatSize(update.bytes()))
                                : i18n("forgepath.play.update_files", update.files()));
                    } else {
                        playTitle.setText(i18n("forgepath.home.play"));
                        playSub.setText(i18n("forgepath.home.play_sub"));
                    }
                }
            }
            default -> {
            }
        }

    }

    /**
     * Marks Play as busy; the title comes from an i18n key, and the subtitle is passed in already
     * resolved.
     */
    private void busy(String titleKey, String sub) {
        play.getStyleClass().add("busy");
        playTitle.setText(i18n(titleKey));
        playSub.setText(sub);
    }

    /** Truncate to the first line, at most {@code max} chars — dense notes fit, paragraphs don't. */
    static String shorten(String text, int max) {
        String line = text.lines().findFirst().orElse("").strip();
        return line.length() <= max ? line : line.substring(0, max) + "…";
    }

    /**
     * install is true when no local manifest exists. bytes is -1 when the total is unknown or no
     * file differs.
     */
    record PackUpdate(boolean install, int files, long bytes) {}

    /**
     * Returns null while the remote version or file list is missing, or when the local manifest
     * version equals the remote one. Otherwise it diffs by hash. If the versions differ but every
     * hash matches, the result still exists with 0 files and bytes -1.
     */
    private @Nullable PackUpdate pendingUpdate() {
        var remote = ForgepathData.remotePackVersionProperty().get();
        var remoteFiles = ForgepathData.remotePackFilesProperty().get();
        if (remote == null || remoteFiles == null) return null;
        var instance = currentGame.getValue();
        var local = localManifest(instance);
        // A matching version means there is nothing to update.
        if (local != null && remote.equals(local.getVersion())) return null;
        Map<String, String> localHashes = new HashMap<>();
        if (local != null && local.getFiles() != null)
            for (var f : local.getFiles()) localHashes.put(f.getPath(), f.getHash());
        // A missing manifest gives an empty hash map, so every remote file counts as changed and
        // install is set.
        return diff(local == null, localHashes, remoteFiles);
    }

    /** Counts remote files whose hash differs from the local one and sums their sizes (-1 when unknown). */
    static @Nullable PackUpdate diff(boolean install, Map<String, String> localHashes,
                                     Map<String, ForgepathData.RemoteFile> remoteFiles) {
        // Only remote entries are walked, so local files absent from the remote list do not count.
        // Hash comparison ignores case. Once any changed file has a negative size, the sum stays
        // -1: sizes 100 and -1 give -1 even if a later file has size 50.
        int files = 0;
        long bytes = 0;
        for (var e : remoteFiles.entrySet()) {
            // Files are matched by path.
            if (e.getValue().hash().equalsIgnoreCase(localHashes.getOrDefault(e.getKey(), ""))) continue;
            files++;
            bytes = bytes < 0 || e.getValue().size() < 0 ? -1 : bytes + e.getValue().size();
        }
        // A zero file count reports bytes as -1 rather than 0.
        return new PackUpdate(install, files, files == 0 ? -1 : bytes);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator. 500 bytes shows as "1 KB" because of the
     * floor of 1, 1,536,000 bytes as "1.5 MB", and anything from 1024³ up in GB with two decimals.
     */
    static String formatSize(long bytes) {
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.0f KB", Math.max(1, bytes / 1024.0));
        if (bytes < 1024 * 1024 * 1024) return String.format(Locale.ROOT, "%.1f MB", bytes / 1024.0 / 1024.0);
        return String.format(Locale.ROOT, "%.2f GB", bytes / 1024.0 / 1024.0 / 1024.0);
    }

    /** Post-play session line + notices for components the Guard switched off. Rebuilt whenever state changes. */
    private void showNotices() {
        // The notices are rebuilt from scratch, so every call reflects only the current session
        // and guard state.
        notices.getChildren().clear();
        var session = ForgepathPlayState.lastSessionProperty().get();
        // The session row reports the play time and whether the session ended normally or crashed,
        // with the reason. A crash adds the warn style.
        if (session != null) {
            var text = new Label(i18n("forgepath.session.played",
                    ForgepathPlayState.formatPlayed(session.playedMillis()))
                    + " · " + (session.normal() ? i18n("forgepath.session.normal")
                    : i18n("forgepath.session.crashed", session.reason())));
            var close = new Label("✕");
            close.getStyleClass().add("fp-notice-close");
            // Clearing the session property fires the constructor's session listener, which
            // rebuilds the notices without this row.
            FXUtils.onClicked(close, () -> ForgepathPlayState.lastSessionProperty().set(null));
            var row = new HBox(10, text, close);
            row.getStyleClass().add("fp-notice");
            if (!session.normal()) row.getStyleClass().add("warn");
            row.setAlignment(Pos.CENTER);
            row.setMaxWidth(Region.USE_PREF_SIZE);
            notices.getChildren().add(row);
        }
        var instance = currentGame.getValue();
        // Guard rows appear only for an instance that ForgepathPlayState handles; each
        // auto-disabled component gets its own warn row with a re-enable link.
        if (instance != null && ForgepathPlayState.handles(instance)) {
            for (var c : ForgepathComponentGuard.autoDisabled(instance)) {
                var text = new Label(i18n("forgepath.guard.disabled", c.displayName(), 2));
                var enable = new Label(i18n("forgepath.guard.reenable"));
                enable.getStyleClass().add("fp-link");
                // Re-enabling reports success or an IOException through a toast, then rebuilds the
                // notices in both cases so the row reflects the guard's new list.
                FXUtils.onClicked(enable, () -> {
                    try {
                        ForgepathComponentGuard.reEnable(instance, c);
                        Controllers.showToast(i18n("forgepath.guard.reenabled", c.displayName()));
                    } catch (IOException ex) {
                        Controllers.showToast(i18n("forgepath.guard.reenable_failed", c.displayName()));
                    }
                    showNotices();
                });
                var row = new HBox(10, text, enable);
                row.getStyleClass().addAll("fp-notice", "warn");
                row.setAlignment(Pos.CENTER);
                row.setMaxWidth(Region.USE_PREF_SIZE);
                notices.getChildren().add(row);
            }
        }
    }

    /**
     * Maintenance end text: to-the-minute in the user's own timezone, with a day prefix
     * ({@code M/d}) only when the window does not end today, and an "overdue" text once the
     * end has passed. Returns "" when the host did not publish an end time, so callers degrade
     * to the plain "tap Play for details" subtitle.
     */
    static String maintenanceEndText(ForgepathData.Maintenance maintenance, String key) {
        // Returns "" when there is no end time. The comparison with now uses the instant, and the
        // day check uses the local date. An end later today at 18:30 formats as "18:30"; an end on
        // another day gets the M/d prefix before the time.
        var until = maintenance.until();
        if (until == null) return "";
        ZonedDateTime local = until.atZoneSameInstant(ZoneId.systemDefault());
        if (local.isBefore(ZonedDateTime.now())) return i18n("forgepath.home.maintenance_overdue");
        String pattern = local.toLocalDate().equals(LocalDate.now()) ? "HH:mm" : "M/d HH:mm";
        return i18n(key, local.format(DateTimeFormatter.ofPattern(pattern)));
    }

    /** Opening time text for a beta gate, "" when no start time is published. */
    static String betaOpensText(ForgepathData.BetaGate gate, String key) {
        // Same rules as the maintenance end text, but a start time already passed reads as opening
        // soon rather than overdue.
        var at = gate.opensAt();
        if (at == null) return "";
        ZonedDateTime local = at.atZoneSameInstant(ZoneId.systemDefault());
        if (local.isBefore(ZonedDateTime.now())) return i18n("forgepath.beta.opening_soon");
        String pattern = local.toLocalDate().equals(LocalDate.now()) ? "HH:mm" : "M/d HH:mm";
        return i18n(key, local.format(DateTimeFormatter.ofPattern(pattern)));
    }

    /** Subtitle for a beta gate's Play button: start time when scheduled, else the host's message. */
    static String betaSubText(ForgepathData.BetaGate gate) {
        // A scheduled start time takes precedence over the message. A blank message falls back to
        // the tap-for-details text, and other messages are shortened to 22 characters.
        String opens = betaOpensText(gate, "forgepath.beta.opens_at");
        if (!opens.isEmpty()) return opens;
        String message = gate.message().strip();
        return message.isEmpty() ? i18n("forgepath.home.maintenance_tap") : shorten(message, 22);
    }

    /**
     * The dialog body is the host's message or a default chosen by ended, then the opening time
     * when known, then the after text. The OK action has no handler. The cancel-styled button
     * labelled launch anyway runs the launch callback, so launching past the gate is still
     * possible.
     */
    private static void showBetaGate(ForgepathData.BetaGate gate, Runnable launch) {
        var text = new StringBuilder();
        String message = gate.message().strip();
        text.append(message.isEmpty()
                ? i18n(gate.ended() ? "forgepath.beta.ended_default" : "forgepath.beta.closed_default")
                : message);
        String opens = betaOpensText(gate, "forgepath.beta.opens_at_dialog");
        if (!opens.isEmpty()) text.append("\n\n").append(opens);
        text.append("\n\n").append(i18n("forgepath.beta.after"));
        Controllers.dialog(new MessageDialogPane.Builder(text.toString(),
                i18n(gate.ended() ? "forgepath.beta.ended_title" : "forgepath.beta.closed_title"),
                MessageDialogPane.MessageType.INFO)
                .addAction(i18n("forgepath.home.maintenance_ok"), null)
                .addCancel(i18n("forgepath.beta.launch_anyway"), launch)
                .build());
    }

    /**
     * Explains the maintenance window; the second button still allows launching anyway.
     */
    private static void showMaintenance(ForgepathData.Maintenance maintenance, Runnable launch) {
        // The message is checked with isBlank but appended unstripped. The end time uses the
        // dialog-specific key, and as with the beta gate, the cancel-styled button launches
        // anyway.
        var text = new StringBuilder();
        text.append(maintenance.message().isBlank()
                ? i18n("forgepath.home.maintenance_default")
                : maintenance.message());
        String end = maintenanceEndText(maintenance, "forgepath.home.maintenance_end_dialog");
        if (!end.isEmpty()) text.append("\n\n").append(end);
        text.append("\n\n").append(i18n("forgepath.home.maintenance_after"));
        Controllers.dialog(new MessageDialogPane.Builder(text.toString(),
                i18n("forgepath.home.maintenance_title"), MessageDialogPane.MessageType.INFO)
                .addAction(i18n("forgepath.home.maintenance_ok"), null)
                .addCancel(i18n("forgepath.home.maintenance_launch_anyway"), launch)
                .build());
    }

    /**
     * Adds the strong style class for emphasised parts of the status line.
     */
    private static Label strong(String text) {
        var label = new Label(text);
        label.getStyleClass().add("strong");
        return label;
    }

    /**
     * The first arrival means the previous value was null and the new list is non-empty. Because
     * the field is assigned either way, an empty first list makes the field non-null and no later
     * list will animate.
     */
    private void showNews(@Nullable List<ForgepathData.NewsEntry> news) {
        boolean first = latestNews == null && news != null && !news.isEmpty();
        latestNews = news;
        layoutCards();
        // Animate the cards only when the first news arrives; later replacements are silent.
        if (first) ForgepathMotion.stagger(cards.getChildren());
    }

    /**
     * Builds a standalone news card whose latest flag adds the new tag in front of the date and
     * the latest style. A click opens the entry URL directly, with no in-app route.
     */
    static VBox newsCard(ForgepathData.NewsEntry entry, boolean latest) {
        var date = new Label(entry.date());
        date.getStyleClass().add("fp-news-date");
        var meta = new HBox(8, date);
        meta.setAlignment(Pos.CENTER_LEFT);
        if (latest) {
            var tag = new Label(i18n("forgepath.home.new_tag"));
            tag.getStyleClass().add("fp-tag");
            meta.getChildren().add(0, tag);
        }
        var title = new Label(entry.title());
        title.getStyleClass().add("fp-news-title");
        title.setWrapText(true);
        var card = new VBox(meta, title);
        card.getStyleClass().add("fp-news-card");
        if (latest) card.getStyleClass().add("latest");
        FXUtils.onClicked(card, () -> FXUtils.openLink(entry.url()));
        return card;
    }

    /**
     * Four states: no installed pack (auto-install, warn), no remote version yet (auto-check),
     * equal versions (latest, ok), or different versions (update, warn). Ends with showBuild, so
     * the build line also refreshes on every pack refresh.
     */
    private void showPack() {
        String local = localPackVersion(currentGame.getValue());
        String remote = ForgepathData.remotePackVersionProperty().get();
        packVersion.setText(local != null
                ? i18n("forgepath.home.pack_version", local)
                : i18n("forgepath.home.pack_none"));
        packState.getStyleClass().removeAll("ok", "warn");
        if (local == null) {
            packState.setText(i18n("forgepath.home.pack_auto_install"));
            packState.getStyleClass().add("warn");
        } else if (remote == null) {
            packState.setText(i18n("forgepath.home.pack_auto_check"));
        } else if (remote.equals(local)) {
            packState.setText(i18n("forgepath.home.pack_latest"));
            packState.getStyleClass().add("ok");
        } else {
            packState.setText(i18n("forgepath.home.pack_update", remote));
            packState.getStyleClass().add("warn");
        }
        showBuild();
    }

    /**
     * Builds two strings. The label gets a compact line with the test marker and short mod
     * versions joined by the list separator. The tooltip gets full file names with one mod per
     * line. A ready launcher version is added only when it differs from the running one.
     */
    private void showBuild() {
        String running = Metadata.VERSION;
        var text = new StringBuilder(i18n("forgepath.home.build_launcher", running));
        var tip = new StringBuilder(i18n("forgepath.home.build_launcher", running));

        if (ForgepathTestMods.enabled()) {
            text.append(i18n("forgepath.home.build_test"));
        }
        String launcherNext = ForgepathUpdater.readyVersionProperty().get();
        if (launcherNext != null && !launcherNext.equals(running)) {
            text.append(i18n("forgepath.home.build_launcher_next", launcherNext));
            tip.append(i18n("forgepath.home.build_launcher_next", launcherNext));
        }
        var game = currentGame.getValue();
        // A null run directory is passed through when no instance is selected; ForgepathTestMods
        // decides what states that yields.
        for (var mod : ForgepathTestMods.modStates(game == null ? null : game.getRunDirectory())) {
            text.append(" · ").append(mod.id()).append(" ");
            tip.append("\n");
            // A mod with no current files shows the none text in both the label and the tooltip.
            if (mod.current().isEmpty()) {
                text.append(i18n("forgepath.home.build_mod_none"));
                tip.append(mod.id()).append(" ").append(i18n("forgepath.home.build_mod_none"));
            } else {
                text.append(mod.current().stream()
                        .map(fileName -> ForgepathTestMods.shortVersion(mod.id(), fileName))
                        .collect(Collectors.joining(i18n("forgepath.list_separator"))));
                tip.append(String.join(i18n("forgepath.list_separator"), mod.current()));
            }
            // A pending next version is shortened in the label but kept as the full file name in
            // the tooltip.
            if (mod.next() != null) {
                text.append(i18n("forgepath.home.build_mod_next",
                        ForgepathTestMods.shortVersion(mod.id(), mod.next())));
                tip.append(i18n("forgepath.home.build_mod_next", mod.next()));
            }
        }

        buildInfo.setText(text.toString());
        buildTip.setText(tip.toString());
    }

    /** The installed pack version of an instance, or null when the modpack is missing. */
    public static @Nullable String localPackVersion(@Nullable HMCLGameInstance instance) {
        if (instance == null) return null;
        try {
            var configuration = instance.readModpackConfiguration();
            if (configuration == null) return null;
            var manifest = localManifest(instance);
            if (manifest != null && manifest.getVersion() != null) return manifest.getVersion();
            return configuration.getVersion();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads the server modpack manifest of an instance, or null when the instance has no
     * server modpack or the record cannot be read.
     */
    static @Nullable ServerModpackManifest localManifest(@Nullable HMCLGameInstance instance) {
        if (instance == null) return null;
        try {
            var configuration = instance.readModpackConfiguration();
            if (configuration == null || !"Server".equals(configuration.getType())) return null;
            var record = JsonUtils.fromJsonFile(
                    instance.getModpackConfigurationFile(),
                    ModpackConfiguration.typeOf(ServerModpackManifest.class));
            return record == null ? null : record.getManifest();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Shared shape for hero cards and news fallback cards. An empty image keeps the bundled
     * backdrop, and a blank URL makes the card unclickable.
     */
    record CardData(String tag, String title, String image, String url) {}
}
