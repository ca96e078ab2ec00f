package org.caltatia.hmcl.forgepath;

import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.ui.FXUtils;
import org.caltatia.hmcl.ui.SVG;
import org.caltatia.hmcl.ui.animation.ContainerAnimations;
import org.caltatia.hmcl.ui.animation.Motion;
import org.caltatia.hmcl.ui.animation.TransitionPane;
import org.caltatia.hmcl.ui.decorator.DecoratorAnimatedPage;
import org.caltatia.hmcl.util.i18n.I18n;
import org.jetbrains.annotations.NotNullByDefault;

/**
 * The Forgepath navigation rail on the left of the launcher: entries for the
 * home, account, mods, news, settings and help pages, followed by links to the
 * website and Discord.
 */
@NotNullByDefault
public final class ForgepathRail {

    public static final String DISCORD_URL = "https://discord.gg/example";
    public static final String WEBSITE_URL = "https://launcher-site.example";
    public static final String FAQ_URL = "https://launcher-site.example/faq.html";

    /// Label of the mods entry, from the i18n bundle.
    public static String modsTitle() {
        return I18n.i18n("forgepath.rail.mods");
    }

    public static final double WIDTH = 76;

    /// The rail entries; {@link #HOME} goes back to the home page.
    public enum Tab {
        HOME, ACCOUNT, MODS, NEWS, SETTINGS, HELP
    }

    private ForgepathRail() {
    }

    /**
     * The rail as a styled vbox ({@code .fp-rail}); {@code selected} highlights the
     * tab owning the current page.
     */
    public static VBox create(Tab selected) {
        VBox rail = new VBox();
        rail.getStyleClass().add("fp-rail");
        FXUtils.setLimitWidth(rail, WIDTH);
        // The rail sits in a vertical frame and would otherwise shrink to its buttons' height.
        VBox.setVgrow(rail, Priority.ALWAYS); // fill the frame's full height next to the page region
        Region spacer = new Region();
        // The spacer takes all spare height, pushing the website and Discord links to the bottom
        // of the rail.
        VBox.setVgrow(spacer, Priority.ALWAYS);
        rail.getChildren().setAll(
                item(SVG.HOME, I18n.i18n("forgepath.rail.home"), selected == Tab.HOME,
                        b -> Controllers.getDecorator().goHome()),
                item(SVG.PERSON, I18n.i18n("forgepath.rail.account"), selected == Tab.ACCOUNT,
                        b -> open(selected, Tab.ACCOUNT, b)),
                item(SVG.EXTENSION, modsTitle(), selected == Tab.MODS,
                        b -> open(selected, Tab.MODS, b)),
                item(SVG.SCRIPT, I18n.i18n("forgepath.rail.news"), selected == Tab.NEWS,
                        b -> open(selected, Tab.NEWS, b)),
                item(SVG.SETTINGS, I18n.i18n("forgepath.rail.settings"), selected == Tab.SETTINGS,
                        b -> open(selected, Tab.SETTINGS, b)),
                item(SVG.HELP, I18n.i18n("forgepath.rail.help"), selected == Tab.HELP,
                        b -> open(selected, Tab.HELP, b)),
                spacer,
                item(SVG.PUBLIC, I18n.i18n("forgepath.rail.website"), false,
                        b -> FXUtils.openLink(WEBSITE_URL)),
                item(SVG.CHAT, "Discord", false,
                        b -> FXUtils.openLink(DISCORD_URL)));
        return rail;
    }

    /**
     * Opens the page of {@code target}: goes home first, then navigates to the
     * page. Coming from another rail page, the transition shifts in the
     * direction of the rail; from home it cross-fades. Re-selecting the current
     * entry is a no-op.
     */
    private static void open(Tab current, Tab target, Node from) {
        if (current == target) return;
        Node leaving = from;
        // Walks up from the clicked button to the page that contains it; it stays null when the
        // rail is not inside such a page.
        while (leaving != null && !(leaving instanceof DecoratorAnimatedPage))
            leaving = leaving.getParent();
        Node next = switch (target) {
            case ACCOUNT -> Controllers.getAccountListPage();
            // A new page is built on every visit, whereas the account page is the shared one from
            // Controllers.
            case MODS -> new ForgepathModsPage();
            case NEWS -> new ForgepathNewsPage();
            case HELP -> new ForgepathHelpPage();
            // Only SETTINGS reaches here, since HOME never calls open.
            default -> new ForgepathSettingsPage();
        };
        TransitionPane.AnimationProducer producer;
        if (current != Tab.HOME && leaving != null) {
            // The leaving page gets no exit animation of its own; the rail shift moves it instead.
            leaving.getProperties().put("hmcl.navigator.animation", ContainerAnimations.NONE);
            // The direction follows the Tab order: a target lower down the rail shifts by 1, one
            // higher up by -1.
            producer = ForgepathMotion.railShift(leaving, target.ordinal() > current.ordinal() ? 1 : -1);
        } else {
            producer = ForgepathMotion.crossFade();
        }
        // Back to home first, so the new page replaces the current one.
        Controllers.getDecorator().goHome();
        Controllers.getDecorator().navigate(next, producer, Motion.SHORT4, Motion.EASE);
    }

    private static Button item(SVG icon, String text, boolean selected, Consumer<Button> action) {
        Label label = new Label(text);
        VBox content = new VBox(3, icon.createIcon(18), label);
        content.setAlignment(Pos.CENTER);
        Button button = new Button();
        button.setGraphic(content);
        button.getStyleClass().setAll("fp-rail-item");
        if (selected) button.getStyleClass().add("selected");
        // The button itself is passed on so open can find the page it sits in.
        button.setOnAction(e -> action.accept(button));
        ForgepathMotion.spring(button);
        ForgepathSounds.attach(button, true);
        return button;
    }
}
