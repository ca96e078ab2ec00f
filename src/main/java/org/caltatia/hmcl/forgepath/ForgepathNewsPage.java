/*
 * Builds a scrollable news page: a header with the title and a clickable label for the full news
 * site, above a list of news cards. The list is rebuilt from the news list held in ForgepathData's
 * news property. The finished body is handed to the ForgepathPage scaffold through setBody. The
 * card container is the only state that show changes.
 */
package org.caltatia.hmcl.forgepath;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.caltatia.hmcl.ui.FXUtils;
import org.caltatia.hmcl.util.i18n.I18n;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

/**
 * Full news history, rendered from the news list held by {@link ForgepathData}.
 */
@NotNullByDefault
public final class ForgepathNewsPage extends ForgepathPage {

    /**
     * Card container filled by show. The header sits above it inside the same scroll content and
     * is never rebuilt.
     */
    private final VBox list = new VBox(10);

    public ForgepathNewsPage() {
        super(I18n.i18n("forgepath.rail.news"), ForgepathRail.Tab.NEWS);

        Label title = new Label(I18n.i18n("forgepath.rail.news"));
        title.getStyleClass().add("fp-page-title");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        Label all = new Label(I18n.i18n("forgepath.news.full_on_site"));
        all.getStyleClass().add("fp-link");
        // Clicking the label passes the fixed news address to FXUtils.openLink.
        FXUtils.onClicked(all, () -> FXUtils.openLink("https://news-site.example/news.html"));

        HBox header = new HBox(title, spacer, all);
        header.setAlignment(Pos.CENTER_LEFT);

        VBox content = new VBox(14, header, list);
        content.setPadding(new Insets(22, 28, 22, 28));

        ScrollPane scroll = new ScrollPane(content);
        // Fit to width so wrapped summaries break at the viewport width instead of scrolling
        // sideways.
        scroll.setFitToWidth(true);
        FXUtils.smoothScrolling(scroll);
        setBody(scroll);

        // Starts the data loading that feeds newsProperty, which show then renders.
        ForgepathData.start();
        FXUtils.onChangeAndOperate(ForgepathData.newsProperty(), this::show);
    }

    private void show(@Nullable List<ForgepathData.NewsEntry> news) {
        // A null list means no news has arrived yet, so a muted loading placeholder replaces
        // whatever the list held.
        if (news == null) {
            Label loading = new Label(I18n.i18n("forgepath.news.loading"));
            loading.getStyleClass().add("fp-muted");
            list.getChildren().setAll(loading);
            return;
        }
        // Cleared first so each update replaces the cards instead of appending to them. An empty
        // list leaves no cards and no placeholder.
        list.getChildren().clear();
        for (int i = 0; i < news.size(); i++) {
            ForgepathData.NewsEntry entry = news.get(i);
            // Only the first entry (i == 0) passes true as newsCard's second argument.
            VBox card = ForgepathHome.newsCard(entry, i == 0);
            // The summary label is appended to the card only when the entry's summary is
            // non-empty.
            if (!entry.summary().isEmpty()) {
                Label summary = new Label(entry.summary());
                summary.getStyleClass().add("fp-news-summary");
                summary.setWrapText(true);
                card.getChildren().add(summary);
            }
            list.getChildren().add(card);
        }
    }
}
