/*
 * Builds a JavaFX page for one fixed game instance, made of a header row of mutually exclusive
 * toggle buttons above a content pane. Selecting a toggle calls show, which builds that section's
 * sub-page once through create, caches it, and swaps it into the content pane. Each download page
 * installs through ForgepathAddons.install into a folder chosen by its section. A background
 * blocklist load and every tab switch end in refreshNotice, which rebuilds a warning label from
 * the instance's active mods.
 */
package org.caltatia.hmcl.forgepath;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.caltatia.hmcl.addon.mod.LocalModFile;
import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.game.HMCLGameRepository;
import org.caltatia.hmcl.setting.GameDirectoryManager;
import org.caltatia.hmcl.task.Schedulers;
import org.caltatia.hmcl.task.Task;
import org.caltatia.hmcl.ui.instances.DownloadListPage;
import org.caltatia.hmcl.ui.instances.HMCLLocalizedDownloadListPage;
import org.caltatia.hmcl.ui.instances.ModListPage;
import org.caltatia.hmcl.ui.instances.ResourcePackListPage;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

import static org.caltatia.hmcl.util.i18n.I18n.i18n;

/**
 * "Mods & resources" — the instance's content, split into sub-tabs. Browse installs to the folder
 * matching the add-on type (a mod to {@code mods/}, a resource pack to {@code resourcepacks/}, a
 * shader to {@code shaderpacks/}). Files registered in {@link ForgepathAddons} are shown locked in
 * the installed-mods list.
 *
 * <p>The notice area shows warnings for active mods whose id is on the blocklist.
 */
@NotNullByDefault
public final class ForgepathModsPage extends ForgepathPage {

    /**
     * Declaration order sets both the toggle order and the index the int constructor takes: 0
     * Browse, 1 Mine, 2 Packs, 3 Shaders. Each label is an i18n key.
     */
    private enum Section {

        BROWSE("forgepath.mods.browse"), MINE("forgepath.mods.mine"), PACKS("forgepath.mods.packs"), SHADERS("forgepath.mods.shaders");
        final String label;

        Section(String label) {
            this.label = label;
        }
    }

    private final StackPane content = new StackPane();
    /**
     * Holds one node per section, built on first visit and reused for the page's lifetime.
     */
    private final Map<Section, Node> cache = new EnumMap<>(Section.class);
    /**
     * Starts hidden and unmanaged, so it takes no layout space until refreshNotice finds text.
     */
    private final Label notice = new Label();

    public ForgepathModsPage() {
        this(0);
    }

    public ForgepathModsPage(int initialSection) {
        super(ForgepathRail.modsTitle(), ForgepathRail.Tab.MODS);

        Label header = new Label(ForgepathRail.modsTitle());
        header.getStyleClass().add("fp-page-title");

        ToggleGroup group = new ToggleGroup();
        HBox tabs = new HBox();
        tabs.getStyleClass().addAll("fp-seg", "fp-tabs");
        for (Section s : Section.values()) {
            ToggleButton b = new ToggleButton(i18n(s.label));
            b.setToggleGroup(group);
            b.setUserData(s);
            tabs.getChildren().add(b);
        }
        // Keeps one tab always selected. Clicking the selected toggle clears it (now is null), and
        // reselecting old fires this listener again with a non-null value, which re-shows that
        // section.
        group.selectedToggleProperty().addListener((obs, old, now) -> {
            if (now == null) {
                group.selectToggle(old);
                return;
            }
            show((Section) now.getUserData());
        });

        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        HBox head = new HBox(14, header, tabs, grow);
        head.setAlignment(Pos.CENTER_LEFT);

        notice.getStyleClass().add("fp-warn");
        notice.setWrapText(true);
        notice.setMinHeight(Region.USE_PREF_SIZE);
        notice.setManaged(false);
        notice.setVisible(false);

        VBox.setVgrow(content, Priority.ALWAYS);
        VBox root = new VBox(12, head, notice, content);
        root.setPadding(new Insets(18, 22, 18, 22));
        setBody(root);

        // Clamps the index into the toggle range, so 7 becomes 3 (Shaders) and -2 becomes 0.
        // Selecting the toggle fires the listener, which builds and shows the first sub-page.
        group.selectToggle(group.getToggles().get(Math.max(0, Math.min(initialSection, group.getToggles().size() - 1))));
        // Loads the blocklist off the FX thread. The notice is then rebuilt on the JavaFX thread
        // whether or not the load failed.
        Task.runAsync(() -> ForgepathAddons.loadBlocklist(false)).whenComplete(Schedulers.javafx(), e -> refreshNotice()).start();
    }

    /** Shows the (cached) sub-page for {@code s}; "My content" is re-read so installs/removals reflect. */
    private void show(Section s) {
        // The supplier is invoked at once, so the repository and target are resolved when a
        // section is first built, and the cached page keeps that target.
        Node node = cache.computeIfAbsent(s, k -> create(k).get());
        // Only the installed-mods list is re-read on each visit, so files added or removed since
        // it was cached show up.
        if (s == Section.MINE && node instanceof ModListPage ml) ml.refresh();
        content.getChildren().setAll(node);
        refreshNotice();
    }

    private Supplier<Node> create(Section s) {
        HMCLGameRepository repo = GameDirectoryManager.getSelectedRepository();
        // This Optional may hold no instance; the lambdas below check target.instance() before
        // using it.
        HMCLGameInstance.Optional target = HMCLGameInstance.Optional.of(repo, ForgepathBootstrap.INSTANCE_ID);
        return switch (s) {
            case BROWSE -> () -> browse(HMCLLocalizedDownloadListPage.ofMod(
                    (profile, r, id, addon, file) -> ForgepathAddons.install(profile, r, id, addon, file, "mods"), false), target);
            case MINE -> () -> {
                ModListPage ml = new ModListPage(new SimpleObjectProperty<>(target));
                @Nullable HMCLGameInstance inst = target.instance();
                // Locked names are set only if the instance exists when this list is first built.
                if (inst != null)
                    ml.setLockedFileNames(ForgepathAddons.managedFileNames(inst));
                return ml;
            };
            case PACKS -> () -> packs(target);
            case SHADERS -> () -> {
                VBox v = new VBox(10, hint(i18n("forgepath.mods.shader_hint")),
                        browse(HMCLLocalizedDownloadListPage.ofShaderPack(
                                (profile, r, id, addon, file) -> ForgepathAddons.install(profile, r, id, addon, file, "shaderpacks"), false), target));
                // Index 1 is the download page; only it grows, so the hint keeps its natural
                // height.
                VBox.setVgrow(v.getChildren().get(1), Priority.ALWAYS);
                return v;
            };
        };
    }

    private static Node browse(DownloadListPage p, HMCLGameInstance.Optional target) {
        p.setCompactSearch(true);
        p.loadInstance(target);
        return p;
    }

    /** Resource packs: the installed list, plus the pack order panel (or a hint when the instance is missing). */
    private Node packs(HMCLGameInstance.Optional target) {
        ResourcePackListPage list = new ResourcePackListPage(new SimpleObjectProperty<>(target));
        @Nullable HMCLGameInstance inst = target.instance();
        // The pack order panel needs a real instance; otherwise a hint takes its place.
        Node prio = inst != null ? new ForgepathPackOrder(inst) : hint(i18n("forgepath.install_first"));

        BorderPane split = new BorderPane();
        VBox left = new VBox(8, hint(i18n("forgepath.mods.packs_hint")), list);
        VBox.setVgrow(list, Priority.ALWAYS);
        split.setCenter(left);
        BorderPane.setMargin(prio, new Insets(0, 0, 0, 14));
        split.setRight(prio);

        HBox toolbar = new HBox(8);
        toolbar.setAlignment(Pos.CENTER_RIGHT);
        Button browseBtn = new Button(i18n("forgepath.mods.find_packs"));
        browseBtn.getStyleClass().add("fp-btn-primary");
        browseBtn.setOnAction(e -> {
            DownloadListPage p = HMCLLocalizedDownloadListPage.ofResourcePack(
                    (profile, r, id, addon, file) -> ForgepathAddons.install(profile, r, id, addon, file, "resourcepacks"), false);
            p.setCompactSearch(true);
            p.loadInstance(target); // resource-pack search replaces the current sub-page
            // Swaps the content without touching the cache or the toggles. Clicking the selected
            // Packs toggle clears and reselects it, which shows the cached packs node again.
            content.getChildren().setAll(p);
        });
        toolbar.getChildren().add(browseBtn);

        VBox root = new VBox(8, toolbar, split);
        VBox.setVgrow(split, Priority.ALWAYS);
        return root;
    }

    private static Label hint(String text) {
        Label l = new Label(text);
        l.getStyleClass().add("fp-muted");
        l.setWrapText(true);
        // Holding the minimum at the preferred height stops wrapped text from being clipped.
        l.setMinHeight(Region.USE_PREF_SIZE);
        return l;
    }

    /** Banner warnings for active mods whose id is on the blocklist (warn-only). */
    private void refreshNotice() {
        // Looks the instance up on each call instead of reusing a target, so it reflects the
        // currently selected repository.
        @Nullable HMCLGameInstance inst = GameDirectoryManager.getSelectedRepository()
                .findInstance(ForgepathBootstrap.INSTANCE_ID);
        StringBuilder msg = new StringBuilder();
        if (inst != null) {
            // Any exception while reading mods is swallowed. Lines appended before the failure
            // still show.
            try {
                for (LocalModFile m : inst.getModManager().getLocalFiles()) {
                    ForgepathAddons.BlockRule rule = ForgepathAddons.blockedMod(m.getId());
                    // Only active mods warn. Each match adds one line, with a newline placed only
                    // between lines.
                    if (rule != null && m.isActive())
                        msg.append(msg.isEmpty() ? "" : "\n")
                                .append(i18n("forgepath.mods.banned_warning", m.getName(), rule.reason()));
                }
            } catch (Exception ignored) {
            }
        }
        notice.setText(msg.toString());
        // Visibility and managed state are switched together, so an empty notice leaves no gap in
        // the VBox.
        notice.setVisible(msg.length() > 0);
        notice.setManaged(msg.length() > 0);
    }
}
