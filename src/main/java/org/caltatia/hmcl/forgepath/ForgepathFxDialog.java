/*
 * Builds and shows a modal, dark Forgepath dialog and returns the index of the button the user
 * picked. show creates a transparent, undecorated stage and passes build two callbacks: one
 * records a button index and one records closeResult, and both close the stage. A one-element
 * array shared by those lambdas carries the answer out of showAndWait. build lays out a header, a
 * message that scrolls when it measures too tall, and buttons in a row or a column depending on
 * their measured width. kindColor and badge supply the accent colour and the round glyph for each
 * dialog kind. An optional timeline keeps the primary button disabled while its label counts down.
 */
package org.caltatia.hmcl.forgepath;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.caltatia.hmcl.ui.FXUtils;
import org.caltatia.hmcl.util.ForgepathDialog;
import org.jetbrains.annotations.Nullable;

/**
 * The dark JavaFX dialog used by Forgepath: a transparent, undecorated stage holding a rounded dark
 * card with a gold hairline border, a kind badge, the message and a row (or column) of buttons.
 */
public final class ForgepathFxDialog {
    /**
     * Only static helpers are offered, so no instances are created.
     */
    private ForgepathFxDialog() {
    }

    // ── Fixed layout metrics ──────────────────────────────────────────────
    private static final double TEXT_WIDTH = 468;
    /**
     * When the message's measured wrapped height exceeds this many pixels, it moves into a scroll
     * pane whose viewport is this tall. TEXT_WIDTH above is both the wrap width used for that
     * measurement and the width budget for a single row of buttons.
     */
    private static final double MAX_MESSAGE_HEIGHT = 300;

    // ── Accent: warm gold on a dark card ───
    private static final String CARD_STYLE =
            "-fx-background-color: linear-gradient(to bottom, rgba(22,30,56,0.98), rgba(11,16,33,0.99));" +
            "-fx-background-radius: 18; "
                    + "-fx-border-color: rgba(235,203,139,0.58); -fx-border-radius: 18; -fx-border-width: 1.2;";

    /**
     * A background radius of 999 gives pill-shaped ends at any button height.
     */
    private static final String PRIMARY_STYLE =
            "-fx-background-color: linear-gradient(to bottom, #FFE7B8, #E6C789);-fx-background-radius: 999; "
                    + "-fx-border-color: #EBCB8B; -fx-border-radius: 999; -fx-border-width: 1.2;"
                    + "-fx-text-fill: #1D2442; -fx-font-weight: bold;";
    /**
     * Hover strings are appended after the base style, so their background and effect declarations
     * take precedence over the base ones while the pointer is over the button.
     */
    private static final String PRIMARY_HOVER =
            "-fx-background-color: linear-gradient(to bottom, #FFEECC, #EBCB8B);"
                    + "-fx-effect: dropshadow(gaussian, rgba(255,214,140,0.55), 14, 0.2, 0, 0);";

    private static final String SECONDARY_STYLE =
            "-fx-background-color: rgba(255,240,210,0.07);-fx-background-radius: 999; "
                    + "-fx-border-color: rgba(235,203,139,0.58); -fx-border-radius: 999; -fx-border-width: 1.2;"
                    + "-fx-text-fill: #F7F1E4;";
    /**
     * Besides lightening the fill, the secondary hover turns the translucent border solid gold.
     */
    private static final String SECONDARY_HOVER =
            "-fx-background-color: rgba(255,240,210,0.13); -fx-border-color: #EBCB8B;";

    /**
     * Shows the FX dialog and blocks for the chosen button. Falls back to {@code closeResult} on
     * window-close / Escape.
     */
    public static int show(String title, String message, ForgepathDialog.Kind kind, String[] buttons,
                           int primary, int focus, int closeResult,
                           int countdownSeconds, @Nullable IntFunction<String> countdownText) {
        // This is a one-element array so the button, close and Escape lambdas can all write to it.
        // It starts at closeResult, so closing the window any other way still yields that value.
        final int[] result = {closeResult};
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        // Application modality blocks input to other windows. showAndWait below must run on the
        // JavaFX application thread and returns only once the stage is hidden.
        stage.initModality(Modality.APPLICATION_MODAL);
        // A null or empty title falls back to the brand text for the window title.
        stage.setTitle(title != null && !title.isEmpty() ? title : ForgepathDialog.brandText());
        stage.setResizable(false);
        try {
            // Any failure while setting the icon is swallowed, so the dialog still shows without
            // one.
            FXUtils.setIcon(stage);
        } catch (Throwable ignored) {
            // the icon is optional
        }

        // A button click stores that button's index from the buttons array before closing. The
        // close button instead stores closeResult.
        Content content = build(title, message, kind, buttons, primary, focus, idx -> {
            result[0] = idx;
            stage.close();
        }, () -> {
            result[0] = closeResult;
            stage.close();
        });

        Scene scene = new Scene(content.root);
        // The card owns its own styling, so the scene sits on the transparent stage to show rounded
        // corners against the desktop.
        scene.setFill(Color.TRANSPARENT);
        // Escape is handled on the scene, so it dismisses the dialog with closeResult whichever
        // button has focus.
        scene.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                result[0] = closeResult;
                stage.close();
            }
        });
        stage.setScene(scene);

        // ── Drag the undecorated dialog by its content area ──
        final double[] drag = new double[2];
        // This records the pointer's offset from the window origin so that dragging keeps that
        // offset. For example, pressing at screen x 500 with the stage at x 400 gives an offset of
        // 100; dragging to 620 then moves the stage to 520.
        content.root.setOnMousePressed(e -> {
            drag[0] = e.getScreenX() - stage.getX();
            drag[1] = e.getScreenY() - stage.getY();
        });
        content.root.setOnMouseDragged(e -> {
            stage.setX(e.getScreenX() - drag[0]);
            stage.setY(e.getScreenY() - drag[1]);
        });

        // ── Optional countdown: disable the primary button and count its label down, then restore it ──
        Timeline timeline = null;
        // The countdown runs only when seconds are positive, primary is a valid index and a text
        // function is given. Otherwise the primary button is usable at once.
        if (countdownSeconds > 0 && primary >= 0 && primary < content.buttons.size() && countdownText != null) {
            Button b = content.buttons.get(primary);
            // The real label is kept so the last frame can restore it.
            String finalText = b.getText();
            b.setDisable(true);
            b.setText(countdownText.apply(countdownSeconds));
            timeline = new Timeline();
            // One key frame is added per elapsed second. With 3 seconds the label starts at
            // text(3), shows text(2) at 1 s and text(1) at 2 s, and at 3 s restores the label and
            // enables the button.
            for (int i = 1; i <= countdownSeconds; i++) {
                int left = countdownSeconds - i;
                timeline.getKeyFrames().add(new KeyFrame(Duration.seconds(i), e -> {
                    if (left > 0) b.setText(countdownText.apply(left));
                    else {
                        b.setText(finalText);
                        b.setDisable(false);
                    }
                }));
            }
        }
        // This is an effectively final copy so the shown and hidden handlers can capture it.
        final Timeline countdown = timeline;

        // Centering, starting the countdown and requesting focus wait until the stage is shown.
        // That way the countdown starts only once the dialog is visible.
        stage.setOnShown(e -> {
            stage.centerOnScreen();
            if (countdown != null) countdown.play();
            if (content.focus != null) content.focus.requestFocus();
        });
        // Stopping the timeline on hide keeps later frames from changing a button in a dialog that
        // has already been dismissed.
        stage.setOnHidden(e -> {
            if (countdown != null) countdown.stop();
        });
        stage.showAndWait();
        return result[0];
    }

    /**
     * Builds the dialog content separately from the Stage. The root gives breathing room from the
     * window edge; the rounded card inside carries a soft drop shadow.
     */
    static Content build(String title, String message, ForgepathDialog.Kind kind, String[] buttons,
                         int primary, int focus, IntConsumer onButton, Runnable onClose) {
        Content c = new Content();
        // A null message is shown as empty, and tabs become four spaces before both display and
        // measurement.
        String safeMessage = message == null ? "" : message.replace("\t", "    ");
        Color k = kindColor(kind); // kind accent for the glyph circle (+ a faint card glow)

        // ── Title: small brand caption above, bold title beneath ──
        Label caption = new Label(ForgepathDialog.brandText());
        caption.setStyle("-fx-text-fill: #8D93A8; -fx-font-size: 12px;");
        // An empty or null title falls back to the kind's default title.
        Label titleLabel = new Label(title != null && !title.isEmpty() ? title : ForgepathDialog.titleFor(kind));
        titleLabel.setWrapText(true);
        titleLabel.setMaxWidth(372);
        titleLabel.setStyle("-fx-text-fill: #F7F1E4; -fx-font-size: 18px; -fx-font-weight: bold;");
        VBox titles = new VBox(2, caption, titleLabel);
        // The title column takes the spare width, which pushes the close button to the right edge.
        HBox.setHgrow(titles, Priority.ALWAYS);

        // ── Close: a small muted ✕ at the top-right (dismiss without choosing; result = closeResult) ──
        Button close = new Button();
        // The close button is left out of focus traversal, so Tab and initial focus stay on the
        // choice buttons.
        close.setFocusTraversable(false);
        // Two crossing 9×9 lines draw the ✕ glyph.
        Line l1 = new Line(0, 0, 9, 9);
        Line l2 = new Line(9, 0, 0, 9);
        for (Line l : new Line[]{l1, l2}) {
            l.setStroke(Color.web("#8D93A8"));
            l.setStrokeWidth(1.6);
            l.setStrokeLineCap(StrokeLineCap.ROUND);
        }
        close.setGraphic(new Group(l1, l2));
        String closeBase = "-fx-background-color: transparent; -fx-background-radius: 999; -fx-padding: 0; "
                + "-fx-min-width: 28; -fx-min-height: 28; -fx-pref-width: 28; -fx-pref-height: 28; -fx-cursor: hand;";
        close.setStyle(closeBase);
        close.setOnMouseEntered(e -> close.setStyle(closeBase + "-fx-background-color: rgba(255,240,210,0.13);"));
        close.setOnMouseExited(e -> close.setStyle(closeBase));
        close.setOnAction(e -> onClose.run());
        HBox header = new HBox(14, badge(kind, k), titles, close);
        header.setAlignment(Pos.TOP_LEFT);

        // ── Message: wrapping + line-spaced; long text scrolls inside a fixed-height viewport ──
        Label messageLabel = new Label(safeMessage);
        messageLabel.setWrapText(true);
        // Holding the minimum height at the preferred height stops the wrapped label from being
        // squeezed and truncated inside the VBox.
        messageLabel.setMinHeight(Region.USE_PREF_SIZE);
        messageLabel.setStyle("-fx-text-fill: #E0DCD3; -fx-font-size: 14.5px; -fx-line-spacing: 2px;");
        Node messageView;
        // An off-scene Text with the same size and wrap width estimates the rendered height before
        // any layout happens. For example, a height of 420 exceeds 300, so the message scrolls.
        Text probe = new Text(safeMessage);
        probe.setFont(Font.font(14.5));
        probe.setWrappingWidth(TEXT_WIDTH);
        if (probe.getLayoutBounds().getHeight() > MAX_MESSAGE_HEIGHT) {
            // In the scrolling case the label is 14 px narrower than the viewport width.
            messageLabel.setMaxWidth(TEXT_WIDTH - 14);
            messageLabel.setPrefWidth(TEXT_WIDTH - 14);
            ScrollPane scroll = new ScrollPane(messageLabel);
            // Fitting to width makes the label track the viewport's width, so only vertical
            // scrolling occurs.
            scroll.setFitToWidth(true);
            scroll.setPrefViewportHeight(MAX_MESSAGE_HEIGHT);
            scroll.setPrefViewportWidth(TEXT_WIDTH);
            scroll.setStyle("-fx-background-color: transparent; -fx-background: transparent; -fx-padding: 0;");
            messageView = scroll;
        } else {
            messageLabel.setMaxWidth(TEXT_WIDTH);
            messageLabel.setPrefWidth(TEXT_WIDTH);
            messageView = messageLabel;
        }
        VBox body = new VBox(messageView);
        body.setPadding(new Insets(16, 0, 18, 0));

        // ── Buttons: measured width; overflow stacks vertically, primary first ──
        double total = 0;
        // This estimates the row width: each button's measured text width plus 42 (the 20+20
        // padding plus the border), floored at the 104 minimum width, plus a 10 px gap before
        // every button after the first. For example, texts 50 and 120 wide give 104 + 172 = 276,
        // which is no more than 468, so the buttons form a row.
        for (int i = 0; i < buttons.length; i++) {
            final int index = i;
            boolean isPrimary = (i == primary);
            Button b = new Button(buttons[i]);
            b.setWrapText(true);
            b.setTextAlignment(TextAlignment.CENTER);
            String base = (isPrimary ? PRIMARY_STYLE : SECONDARY_STYLE)
                    + "-fx-font-size: 14.5px; -fx-padding: 8 20 8 20; "
                    + "-fx-min-height: 38; -fx-min-width: 104; -fx-cursor: hand;";
            b.setStyle(base);
            b.setOnMouseEntered(e -> b.setStyle(base + (isPrimary ? PRIMARY_HOVER : SECONDARY_HOVER)));
            b.setOnMouseExited(e -> b.setStyle(base));
            // The callback gets the index into the original buttons array, even if the column
            // layout later reorders the nodes.
            b.setOnAction(e -> onButton.accept(index));
            b.setDefaultButton(false);
            // Enter fires the focused button itself, but only while it is enabled, so a
            // counting-down primary button ignores it.
            b.setOnKeyPressed(e -> {
                if (e.getCode() == KeyCode.ENTER && !b.isDisabled()) b.fire();
            });
            Text t = new Text(buttons[i]);
            // The measurement uses bold text for the primary button so it matches that button's
            // bold style.
            t.setFont(Font.font(null, isPrimary ? FontWeight.BOLD : FontWeight.NORMAL, 14.5));
            total += Math.max(104, t.getLayoutBounds().getWidth() + 42) + (i == 0 ? 0 : 10);
            c.buttons.add(b);
        }
        // Initial focus goes to a valid focus index, otherwise to a valid primary index, otherwise
        // to the last button. For example, focus -1 and primary 5 with three buttons gives index
        // 2. With no buttons, the guard on the next line leaves focus null.
        int f = focus >= 0 && focus < c.buttons.size() ? focus
                : (primary >= 0 && primary < c.buttons.size() ? primary : c.buttons.size() - 1);
        c.focus = c.buttons.isEmpty() ? null : c.buttons.get(f);

        // ── Adaptive layout ──
        Parent parent;
        // The buttons go in a right-aligned row when the width estimate fits within the text
        // width.
        if (total <= TEXT_WIDTH) {
            HBox row = new HBox(10);
            row.setAlignment(Pos.CENTER_RIGHT);
            row.getChildren().addAll(c.buttons);
            parent = row;
        } else {
            VBox column = new VBox(8);
            List<Button> ordered = new ArrayList<>(c.buttons);
            if (primary >= 0 && primary < ordered.size()) {
                // The primary button moves to the top of the column. c.buttons keeps its original
                // order, so the countdown can still find the primary button by index.
                ordered.add(0, ordered.remove(primary));
            }
            for (Button b : ordered) {
                // In the column every button stretches to the full text width.
                b.setMaxWidth(Double.MAX_VALUE);
                b.setPrefWidth(TEXT_WIDTH);
            }
            column.getChildren().addAll(ordered);
            parent = column;
        }

        // ── Assemble the card ──
        Region hairline = new Region();
        hairline.setPrefHeight(1);
        hairline.setMinHeight(1);
        hairline.setStyle("-fx-background-color: linear-gradient(to right, rgba(235,203,139,0.04), "
                + "rgba(235,203,139,0.28), rgba(235,203,139,0.04));");
        VBox south = new VBox(16, hairline, parent);
        VBox card = new VBox(header, body, south);
        card.setPadding(new Insets(20, 24, 20, 24));
        // The card is 516 px wide: the text width plus 24 px of padding on each side.
        card.setMaxWidth(TEXT_WIDTH + 48);
        card.setPrefWidth(TEXT_WIDTH + 48);
        card.setStyle(CARD_STYLE);
        // The root's 18 px transparent padding below leaves room for this shadow, which has a 22
        // px radius and a 5 px downward offset.
        DropShadow shadow = new DropShadow(22, 0, 5, Color.rgb(0, 0, 0, 0.55));
        card.setEffect(shadow);

        // Faint kind-tinted wash from the top-left.
        Region glow = new Region();
        // The glow sits above the card in the stack, so it must not catch mouse events meant for
        // the buttons beneath it.
        glow.setMouseTransparent(true);
        // Here %% yields a literal percent sign, and each accent channel in the 0–1 range is
        // scaled by 255 and truncated to an int for rgba().
        glow.setStyle(String.format(
                "-fx-background-color: radial-gradient(center 12%% 10%%, radius 60%%, "
                        + "rgba(%d,%d,%d,0.14), rgba(%d,%d,%d,0));-fx-background-radius: 18;",
                (int) (k.getRed() * 255), (int) (k.getGreen() * 255), (int) (k.getBlue() * 255),
                (int) (k.getRed() * 255), (int) (k.getGreen() * 255), (int) (k.getBlue() * 255)));
        StackPane cardStack = new StackPane(card, glow);
        // Binding the glow's maximum size to the card keeps the wash the same size as the card
        // instead of stretching across the stack pane.
        glow.maxWidthProperty().bind(card.widthProperty());
        glow.maxHeightProperty().bind(card.heightProperty());
        cardStack.setMaxWidth(TEXT_WIDTH + 48);

        StackPane root = new StackPane(cardStack);
        root.setPadding(new Insets(18));
        root.setStyle("-fx-background-color: transparent;");
        c.root = root;
        return c;
    }

    /** The kind accent used for the glyph circle and the faint card glow. */
    static Color kindColor(ForgepathDialog.Kind kind) {
        // Only ERROR and WARNING get their own accent; INFO, QUESTION and any other kind share the
        // gold.
        switch (kind) {
            case ERROR:
                return Color.web("#E07A66");
            case WARNING:
                return Color.web("#F2B84B");
            case INFO:
            case QUESTION:
            default:
                return Color.web("#EBCB8B");
        }
    }

    /**
     * A 40px kind badge: a faint tinted disc with a ring and a fainter inner ring, and an SVG glyph
     * drawn in a brighter accent (error/warning) or light gold (info/question).
     */
    private static Node badge(ForgepathDialog.Kind kind, Color k) {
        // Three concentric circles with radii 20, 18.5 and 14.5 form the disc, the outer ring and
        // the fainter inner ring.
        Circle fill = new Circle(20, Color.color(k.getRed(), k.getGreen(), k.getBlue(), 0.14));
        Circle ring = new Circle(18.5, Color.TRANSPARENT);
        ring.setStroke(Color.color(k.getRed(), k.getGreen(), k.getBlue(), 0.82));
        ring.setStrokeWidth(1.6);
        Circle inner = new Circle(14.5, Color.TRANSPARENT);
        inner.setStroke(Color.color(k.getRed(), k.getGreen(), k.getBlue(), 0.27));
        inner.setStrokeWidth(1.0);

        // The glyph ink is light gold for INFO and QUESTION and a brightened accent for the other
        // kinds.
        Color ink = (kind == ForgepathDialog.Kind.INFO || kind == ForgepathDialog.Kind.QUESTION)
                ? Color.web("#FFE7B8")
                : k.brighter();
        SVGPath glyph = new SVGPath();
        String s;
        // The paths use the badge's 40×40 coordinates centred on (20,20). Any kind not listed here
        // throws AssertionError.
        switch (kind) {
            case ERROR:
                s = "M 13.5 13.5 L 26.5 26.5 M 26.5 13.5 L 13.5 26.5";
                break;
            case WARNING:
                s = "M 20 11 L 20 22.5";
                break;
            case INFO:
                s = "M 20 18.5 L 20 28.5";
                break;
            case QUESTION:
                s = "M 14.5 15.5 C 14.5 8.5 26.5 8.5 26.5 15 C 26.5 19.5 20 19.5 20 24";
                break;
            default:
                throw new AssertionError();
        }
        glyph.setContent(s);
        glyph.setFill(Color.TRANSPARENT);
        glyph.setStroke(ink);
        glyph.setStrokeWidth(3.0);
        glyph.setStrokeLineCap(StrokeLineCap.ROUND);

        // A Pane does not reposition its children, so the explicit centres and the fixed 40 px
        // size keep every shape in place.
        Pane pane = new Pane();
        pane.setPrefSize(40, 40);
        pane.setMinSize(40, 40);
        pane.setMaxSize(40, 40);
        fill.setCenterX(20);
        fill.setCenterY(20);
        ring.setCenterX(20);
        ring.setCenterY(20);
        inner.setCenterX(20);
        inner.setCenterY(20);
        pane.getChildren().addAll(fill, ring, inner, glyph);
        // Every kind except ERROR adds a dot. For INFO it sits above the stroke, at 12.7 against a
        // stroke starting at 18.5. For WARNING it sits below, at 28.2 against a stroke ending at
        // 22.5. For QUESTION it sits below the curve's end, at 29.7.
        if (kind != ForgepathDialog.Kind.ERROR) {
            Circle dot = new Circle(2.2, ink);
            dot.setCenterX(20);
            dot.setCenterY(kind == ForgepathDialog.Kind.INFO ? 12.7 : (kind == ForgepathDialog.Kind.WARNING ? 28.2 : 29.7));
            pane.getChildren().add(dot);
        }
        return pane;
    }

    /** Holds the assembled content; {@code root} is what gets shown. */
    static final class Content {
        Parent root;
        /**
         * The buttons stay in original order, so their list indexes match the buttons array and
         * the primary index. focus is null only when there are no buttons.
         */
        List<Button> buttons = new ArrayList<>();
        @Nullable
        Button focus;
    }
}
