/*
 * Builds, shows and previews a custom-painted message box in Swing. Callers fill an Options object
 * and pass it to show, which builds an undecorated frame on the event dispatch thread and installs
 * a Root content pane assembled by createContent. show then blocks until the frame is disposed,
 * and a shared one-element array carries the chosen button index, or the close result, back to the
 * caller. createContent lays out the header, body and footer from the painted widgets defined
 * below, and renderPreview reuses it to draw the same layout into an image without any window.
 * Strings come lazily from a resource bundle with English fallbacks, and CapsuleButton sizes and
 * wraps its label through the wrap method.
 */
package org.caltatia.hmcl.util;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SecondaryLoop;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

/**
 * The Forgepath Launcher reimagining of a native Swing message box.
 *
 * <p>The dialog is a single undecorated {@link JFrame}. The rounded panel is
 * painted entirely in software by {@link Root}; when per-pixel translucency is
 * available the window is transparent and a soft shadow is painted outside the
 * panel edge. Without translucency the panel renders with its own solid
 * backdrop, minus the outer shadow.</p>
 *
 * <p>{@link #renderPreview} draws with the same components, so previews match
 * the dialog's layout and painting.</p>
 */
public final class ForgepathDialog {

    /** Importance/semantics of a message box (selects the sigil and tone). */
    public enum Kind {INFO, WARNING, ERROR, QUESTION}

    // ------------------------------------------------------------ palette
    static final Color PANEL_TOP = new Color(22, 30, 56, 250);
    /**
     * Also Root's background and, without translucency, the solid fill of the whole rectangle
     * behind the rounded panel.
     */
    static final Color PANEL_BOTTOM = new Color(11, 16, 33, 252);
    static final Color LINE = new Color(235, 203, 139, 0x29);      // hairline border
    static final Color LINE2 = new Color(235, 203, 139, 0x94);     // secondary button border
    static final Color BRASS_HI = new Color(0xEBCB8B);             // primary accent
    static final Color TITLE = new Color(0xF7F1E4);                // title
    static final Color TEXT = new Color(0xE0DCD3);                 // body copy
    static final Color DIM = new Color(0x8D93A8);                  // captions
    static final Color ACCENT = new Color(0xE6C789);               // supporting gradient endpoint
    static final Color ACCENT2 = new Color(0xFFE7B8);              // primary button top
    static final Color ON_ACCENT = new Color(0x1D2442);            // text on primary button
    static final Color GAUZE = new Color(0xFF, 0xF0, 0xD2, 0x12);  // secondary button face
    static final Color GAUZE_HOVER = new Color(0xFF, 0xF0, 0xD2, 0x22);
    static final Color WARN = new Color(0xF2B84B);
    static final Color DANGER = new Color(0xE07A66);
    /**
     * Fill behind selected text in every textArea; same hue as LINE with a different alpha.
     */
    static final Color SELECTION = new Color(235, 203, 139, 90);

    /**
     * Root's border adds this outset on all four sides only when translucent, and paintComponent
     * draws the shadow rings into that margin, one ring per pixel of outset.
     */
    static final int SHADOW = 18;          // shadow outset around the panel
    /**
     * Corner radius of the panel; Root passes 2 * RADIUS as the RoundRectangle2D arc size, because
     * that arc size is a diameter.
     */
    static final int RADIUS = 18;
    /**
     * Inner horizontal padding of the content; it also offsets the centre of the radial glow so
     * the glow sits over the badge.
     */
    static final int PAD = 24;
    /**
     * Column width for the message, hairline, progress bar and stacked buttons; the title column
     * is 96px narrower to leave room for the badge and close button beside it.
     */
    static final int TEXT_WIDTH = 468;
    /**
     * A message whose wrapped height is above this goes into a scroll pane whose viewport is fixed
     * at this height.
     */
    static final int MAX_MESSAGE_HEIGHT = 300;

    /**
     * Loaded by the first text call and cached; if loading throws it stays null, so each later
     * call tries again.
     */
    private static ResourceBundle bundle;

    /**
     * No instances; every member is static or a nested type.
     */
    private ForgepathDialog() {
    }

    // ---------------------------------------------------------------- localised strings

    static String text(String key, String fallback) {
        // Looks up key in the bundle; any failure, whether the bundle cannot load or the key is
        // absent, returns fallback instead.
        try {
            if (bundle == null) {
                // Base name is resolved with this class's class loader and the default locale,
                // reading the files through UTF8Control.
                bundle = ResourceBundle.getBundle("assets.lang.boot", Locale.getDefault(),
                        ForgepathDialog.class.getClassLoader(), new UTF8Control());
            }
            return bundle.getString(key);
        } catch (Throwable ignored) {
            // no resources available - fall back to English
            return fallback;
        }
    }

    /**
     * Label of the single button in message and of the default button when Options gives no
     * labels.
     */
    public static String okText() {
        return text("boot.button.ok", "OK");
    }

    /**
     * Used as the frame title when Options.title is empty, and always as the small caption above
     * the heading.
     */
    public static String brandText() {
        return text("boot.brand", "Forgepath Launcher");
    }

    /**
     * Heading shown when the caller gives no title; INFO also covers the default branch.
     */
    public static String titleFor(Kind kind) {
        switch (kind) {
            case WARNING: return text("boot.message.warning", "Warning");
            case ERROR: return text("boot.message.error", "Error");
            case QUESTION: return text("boot.message.question", "Question");
            default: return text("boot.message.info", "Information");
        }
    }

    // ---------------------------------------------------------------- API

    /**
     * One-button message. Thread-safe: the dialog is marshalled onto the EDT.
     * Closing the dialog yields the same result as the single button.
     */
    public static void message(Object message, String title, Kind kind) {
        // closeResult(0) makes Esc and the close button return 0, the same as pressing OK, so
        // every way out has one outcome.
        Options o = new Options().title(title).message(message).kind(kind)
                .buttons(0, okText()).closeResult(0);
        // Blocks until the dialog closes, like show; the index is dropped because there is only
        // one possible outcome.
        show(o);
    }

    /** Fluent configuration. Message normalisation (tab-to-space) lives here. */
    public static final class Options {
        /**
         * Empty means the frame uses brandText and the heading uses titleFor(kind).
         */
        String title = "";
        String message = "";
        Kind kind = Kind.INFO;
        /**
         * Button labels; null or empty makes createContent show a single OK button with index 0 as
         * primary.
         */
        String[] buttons;
        /**
         * Index of the highlighted button; -1 or any index outside the labels means no button is
         * drawn as primary.
         */
        int primary = -1;
        /**
         * Index of the button focused on open; when out of range the primary is used, and failing
         * that the last button.
         */
        int focus = -1;
        /**
         * Returned by show when the dialog closes through Esc, the close button or any disposal
         * that does not go through a button.
         */
        int closeResult = -1;
        /**
         * Radio labels; null or empty shows no choice rows.
         */
        String[] choices;
        /**
         * Preselected index, later overwritten in place by the row listeners, so after show
         * returns it holds the user's pick.
         */
        int selectedChoice = -1;

        public Options() {
        }

        public Options title(String title) {
            // null becomes the empty string, which later selects the default title.
            this.title = title == null ? "" : title;
            return this;
        }

        public Options message(Object message) {
            // null becomes empty; anything else is rendered with String.valueOf, so an exception
            // shows its toString text.
            String s = message == null ? "" : String.valueOf(message);
            // Each tab becomes four spaces, e.g. "a\tb" becomes "a    b".
            this.message = s.replace("\t", "    ");
            return this;
        }

        /**
         * Must be non-null, since titleFor, kindColor and Badge all switch on it.
         */
        public Options kind(Kind kind) {
            this.kind = kind;
            return this;
        }

        /**
         * The labels array is stored as given, not copied, and primary is an index into it.
         */
        public Options buttons(int primary, String... buttons) {
            this.buttons = buttons;
            this.primary = primary;
            return this;
        }

        public Options focus(int focus) {
            this.focus = focus;
            return this;
        }

        /** Result returned when the dialog is closed with {@code Esc} or the close button (default: -1). */
        public Options closeResult(int closeResult) {
            this.closeResult = closeResult;
            return this;
        }

        /**
         * A selected index outside 0..choices.length-1 leaves every row unselected at first.
         */
        public Options choices(int selected, String... choices) {
            this.choices = choices;
            this.selectedChoice = selected;
            return this;
        }

        /**
         * After show returns, the index of the row the user last clicked, or the initial value if
         * no row was clicked.
         */
        public int selectedChoice() {
            return selectedChoice;
        }
    }

    /**
     * Show the dialog.
     *
     * <p>May be called from any thread. From the EDT it runs a nested
     * event pump ({@link SecondaryLoop}) until the dialog closes; from other
     * threads it waits for the dialog to close.</p>
     *
     * <p>Throws {@link HeadlessException} in a headless environment.</p>
     */
    public static int show(Options o) {
        // Fails before any Swing object is created.
        if (GraphicsEnvironment.isHeadless()) {
            throw new HeadlessException();
        }
        // One-element array so the anonymous Closer and the Esc action can write into it; preset
        // to closeResult so any close that does not set it returns that value.
        final int[] result = new int[]{o.closeResult};
        // On the EDT the caller must not simply block, because the dialog itself needs the EDT to
        // paint and handle input.
        if (EventQueue.isDispatchThread()) {
            final JFrame frame = build(o, result);
            // A SecondaryLoop keeps dispatching events while enter() blocks; windowClosed calls
            // exit() to let enter() return.
            final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    loop.exit();
                }
            });
            // Listener is registered before the frame is shown, so its close is always observed.
            present(frame);
            // Blocks here while still pumping events, until the frame is disposed.
            loop.enter();
        } else {
            // Off the EDT, building and showing are queued with invokeLater and this thread waits
            // on the latch, which windowClosed counts down.
            final CountDownLatch latch = new CountDownLatch(1);
            // Carries an exception thrown on the EDT back to this thread so it is rethrown here
            // rather than lost.
            final Throwable[] failure = new Throwable[1];
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        JFrame frame = build(o, result);
                        frame.addWindowListener(new WindowAdapter() {
                            @Override
                            public void windowClosed(WindowEvent e) {
                                latch.countDown();
                            }
                        });
                        present(frame);
                    } catch (Throwable t) {
                        failure[0] = t;
                        // Counting down on failure too keeps await from waiting forever for a
                        // window that was never shown.
                        latch.countDown();
                    }
                }
            });
            try {
                latch.await();
            } catch (InterruptedException ex) {
                // Restores the interrupt flag and falls through to return the current result
                // without waiting further.
                Thread.currentThread().interrupt();
            }
            // Unchecked exceptions and errors are rethrown as they are; any other Throwable is
            // wrapped in IllegalStateException.
            if (failure[0] instanceof RuntimeException) {
                throw (RuntimeException) failure[0];
            }
            if (failure[0] instanceof Error) {
                throw (Error) failure[0];
            }
            if (failure[0] != null) {
                throw new IllegalStateException(failure[0]);
            }
        }
        // Index of the button pressed, or closeResult.
        return result[0];
    }

    private static void present(final JFrame frame) {
        // Called after pack, so centring on the default screen uses the final size.
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        // Briefly raise above other windows to bring the dialog to the front.
        frame.setAlwaysOnTop(true);
        frame.toFront();
        // requestFocus asks for window focus; focus on the chosen button is requested separately
        // in windowOpened.
        frame.requestFocus();
        frame.setAlwaysOnTop(false);
    }

    /** Whether the default screen device supports per-pixel translucency. */
    public static boolean translucencySupported() {
        // Any error, such as no screen device, counts as unsupported, so the dialog falls back to
        // the opaque look.
        try {
            return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                    .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT);
        } catch (Throwable t) {
            return false;
        }
    }

    // ---------------------------------------------------------------- building

    private static JFrame build(final Options o, final int[] result) {
        // Falls back to brandText when no title was given, so the frame title is never empty.
        final JFrame frame = new JFrame(o.title.isEmpty() ? brandText() : o.title);
        // Undecorated, so the painted panel supplies its own close button and drag handling.
        frame.setUndecorated(true);
        // DISPOSE_ON_CLOSE makes closing fire windowClosed, which show relies on to end its wait.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setResizable(false);
        setIcons(frame);

        // Queried once; the same flag picks the transparent frame background, Root's opacity and
        // the shadow margin in createContent.
        final boolean translucent = translucencySupported();
        if (translucent) {
            // A fully transparent frame background leaves only what Root paints visible, including
            // the shadow around the panel.
            frame.setBackground(new Color(0, 0, 0, 0));
        }

        // The Closer writes the chosen code into the shared result before disposing, so the value
        // is in place when windowClosed releases show.
        final Root root = createContent(o, translucent, new Closer() {
            @Override
            public void close(int code) {
                result[0] = code;
                // dispose rather than hide, so windowClosed fires and show stops waiting.
                frame.dispose();
            }
        });
        frame.setContentPane(root);
        // pack sizes the frame to Root's preferred size, which includes the shadow margin when
        // translucent.
        frame.pack();
        frame.getRootPane().setDefaultButton(null); // focus button owns Enter via its own key bindings

        // ---- dragging by the backdrop
        java.awt.event.MouseAdapter drag = new java.awt.event.MouseAdapter() {
            // Press point in root coordinates; each drag moves the frame by the offset from it, so
            // the grabbed spot stays under the cursor. Example: pressed at (50,10), dragged to
            // (60,15), the frame moves by (10,5).
            Point start;

            @Override
            public void mousePressed(MouseEvent e) {
                start = e.getPoint();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // Ignores a drag that arrives without a prior press.
                if (start == null) {
                    return;
                }
                Point loc = frame.getLocation();
                frame.setLocation(loc.x + e.getX() - start.x, loc.y + e.getY() - start.y);
            }
        };
        // Presses over children that handle mouse events themselves, such as buttons and text
        // areas, go to them instead and do not move the window.
        root.addMouseListener(drag);
        root.addMouseMotionListener(drag);

        // ---- Esc closes: registered on the rootPane so it
        // works no matter which descendant holds focus.
        frame.getRootPane().registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Same outcome as the close button: closeResult is stored, then dispose fires
                // windowClosed.
                result[0] = o.closeResult;
                frame.dispose();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // initial focus: deferred until the window is opened
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // createContent always sets focusButton because at least one button exists; the
                // null check covers a Root whose focus was cleared.
                if (root.focusButton != null) {
                    root.focusButton.requestFocusInWindow();
                }
            }
        });
        return frame;
    }

    /**
     * Collects whichever of the three icon sizes exist on the classpath; missing resources and
     * load errors are skipped, and when none are found the frame's icons are left as they were.
     */
    private static void setIcons(JFrame frame) {
        List<Image> icons = new ArrayList<>();
        for (String name : new String[]{"/assets/img/icon.png", "/assets/img/icon@2x.png", "/assets/img/icon@4x.png"}) {
            try {
                java.net.URL url = ForgepathDialog.class.getResource(name);
                if (url != null) {
                    icons.add(Toolkit.getDefaultToolkit().getImage(url));
                }
            } catch (Throwable ignored) {
            }
        }
        if (!icons.isEmpty()) {
            frame.setIconImages(icons);
        }
    }

    /** Logical "Dialog" font with the given style and size. */
    static Font baseFont(int style, float size) {
        // Creates the logical font at size 1 and derives the real size as a float, allowing
        // fractional sizes such as 14.5 that the int constructor cannot express.
        return new Font(Font.DIALOG, style, 1).deriveFont(style, size);
    }

    // ---------------------------------------------------------------- content assembly

    static Root createContent(final Options o, final boolean translucent, final Closer closer) {
        // Root is created first because its translucency decides the shadow margin m added to
        // every side of the border.
        final Root root = new Root(o.kind, translucent);
        final int m = translucent ? SHADOW : 0;
        root.setLayout(new BorderLayout());
        // Example: translucent gives insets of 38 top, 42 left, 38 bottom and 42 right; opaque
        // gives 20, 24, 20 and 24.
        root.setBorder(new EmptyBorder(m + 20, m + PAD, m + PAD - 4, m + PAD));

        // ---- header
        final JPanel header = new JPanel(new BorderLayout(14, 0));
        header.setOpaque(false);
        // Badge goes WEST, titles CENTER and the close button EAST, with a 14px horizontal gap
        // between them.
        header.add(new Badge(o.kind), BorderLayout.WEST);

        final JPanel titles = new JPanel();
        titles.setOpaque(false);
        titles.setLayout(new BoxLayout(titles, BoxLayout.Y_AXIS));
        JLabel caption = new JLabel(brandText());
        caption.setFont(baseFont(Font.PLAIN, 12.0f));
        caption.setForeground(DIM);
        caption.setAlignmentX(Component.LEFT_ALIGNMENT);
        titles.add(caption);
        titles.add(Box.createVerticalStrut(2));
        String title = o.title.isEmpty() ? titleFor(o.kind) : o.title;
        // Title wraps in the narrower column so the badge and close button fit beside it; textArea
        // fixes its height to the wrapped text.
        JTextArea titleArea = textArea(title, baseFont(Font.BOLD, 18.0f), TITLE, TEXT_WIDTH - 96);
        titleArea.setAlignmentX(Component.LEFT_ALIGNMENT);
        titles.add(titleArea);
        header.add(titles, BorderLayout.CENTER);

        CloseButton close = new CloseButton();
        close.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The close button reports closeResult through the same Closer as the buttons, so
                // show cannot tell it apart from Esc.
                closer.close(o.closeResult);
            }
        });
        JPanel closeBox = new JPanel(new BorderLayout());
        closeBox.setOpaque(false);
        // NORTH keeps the 28px button at its preferred size at the top instead of stretching it to
        // the header height.
        closeBox.add(close, BorderLayout.NORTH);
        header.add(closeBox, BorderLayout.EAST);

        // ---- body (message + optional choices)
        final JPanel body = new JPanel();
        body.setOpaque(false);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBorder(new EmptyBorder(16, 0, 18, 0));

        // Built first at full width, partly to measure its wrapped height.
        JTextArea message = textArea(o.message, baseFont(Font.PLAIN, 14.5f), TEXT, TEXT_WIDTH);
        // Long messages become scrollable instead of stretching the dialog off-screen.
        message.setFocusable(true);
        // Short messages are added directly; this reference is replaced by a scroll pane when the
        // text is too tall.
        Component messageView = message;
        // Example: text wrapping to 400px of height exceeds 300, so it is rebuilt 12px narrower,
        // leaving room for the 8px scrollbar, and shown in a 468 by 300 viewport.
        if (message.getPreferredSize().height > MAX_MESSAGE_HEIGHT) {
            message = textArea(o.message, baseFont(Font.PLAIN, 14.5f), TEXT, TEXT_WIDTH - 12);
            // Clears the fixed maximum that textArea set; the preferred size stays the full
            // wrapped height, which the viewport scrolls over.
            message.setMaximumSize(null);
            message.setFocusable(true);
            JScrollPane scroll = new JScrollPane(message,
                    ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            // Scroll pane, viewport and borders are made transparent or empty so the painted panel
            // shows behind the text.
            scroll.setOpaque(false);
            scroll.getViewport().setOpaque(false);
            scroll.setBorder(BorderFactory.createEmptyBorder());
            scroll.setViewportBorder(null);
            // Custom UI with zero-size arrow buttons, no painted track and a thin painted thumb.
            scroll.getVerticalScrollBar().setUI(new ThinScrollBarUI());
            scroll.getVerticalScrollBar().setOpaque(false);
            scroll.getVerticalScrollBar().setPreferredSize(new Dimension(8, 0));
            // One unit of scrolling moves 18px.
            scroll.getVerticalScrollBar().setUnitIncrement(18);
            // Fixed preferred size caps the message area at MAX_MESSAGE_HEIGHT whatever the text
            // length.
            scroll.setPreferredSize(new Dimension(TEXT_WIDTH, MAX_MESSAGE_HEIGHT));
            messageView = scroll;
        }
        ((JComponent) messageView).setAlignmentX(Component.LEFT_ALIGNMENT);
        // BoxLayout lines children up by alignmentX, so each body child uses LEFT_ALIGNMENT to
        // share the left edge.
        body.add(messageView);

        // Choices are optional; null or an empty array adds no rows.
        if (o.choices != null && o.choices.length > 0) {
            body.add(Box.createVerticalStrut(10));
            // The ButtonGroup keeps at most one row selected at a time.
            ButtonGroup group = new ButtonGroup();
            for (int i = 0; i < o.choices.length; i++) {
                final int index = i;
                ChoiceRow row = new ChoiceRow(o.choices[i]);
                row.setAlignmentX(Component.LEFT_ALIGNMENT);
                group.add(row);
                // Preselects the row matching selectedChoice; no row matches when it is -1.
                if (i == o.selectedChoice) {
                    row.setSelected(true);
                }
                // Writes into the caller's Options object, which is how the pick reaches the
                // caller after show returns.
                row.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        o.selectedChoice = index;
                    }
                });
                body.add(row);
            }
        }

        // ---- buttons
        String[] labels = o.buttons == null || o.buttons.length == 0
                ? new String[]{okText()} : o.buttons;
        // Primary falls back to 0 only when no labels were given; otherwise o.primary is used as
        // it is, and an out-of-range value leaves no button primary.
        int primary = o.buttons == null || o.buttons.length == 0 ? 0 : o.primary;
        final List<CapsuleButton> buttons = new ArrayList<>();
        // Sum of natural widths plus 10px gaps, which chooses a row or a stack. Example: buttons
        // of 104 and 130 give 104 + 130 + 10 = 244, which fits in 468.
        int total = 0;
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            CapsuleButton b = new CapsuleButton(labels[i], i == primary);
            b.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Each button closes with its own index in labels, whatever order it is
                    // displayed in.
                    closer.close(index);
                }
            });
            buttons.add(b);
            total += b.naturalWidth() + (i == 0 ? 0 : 10);
        }
        // A valid o.focus wins, then a valid primary, else the last button. Example: three buttons
        // with focus -1 and primary 5 focus index 2.
        int focus = o.focus >= 0 && o.focus < buttons.size() ? o.focus
                : primary >= 0 && primary < buttons.size() ? primary : buttons.size() - 1;
        // Stored on Root so build can focus it once the window opens and renderPreview can mark
        // it.
        root.focusButton = buttons.get(focus);

        final JPanel footer = new JPanel();
        footer.setOpaque(false);
        footer.setBorder(new EmptyBorder(16, 0, 0, 0));
        // Side by side when the buttons fit within the text column; otherwise stacked at full
        // width.
        if (total <= TEXT_WIDTH) {
            // Right-aligned with no built-in gaps; the 10px struts supply the spacing counted in
            // the total above.
            footer.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
            for (int i = 0; i < buttons.size(); i++) {
                if (i > 0) {
                    footer.add(Box.createHorizontalStrut(10));
                }
                footer.add(buttons.get(i));
            }
        } else {
            // Vertical layout: primary first.
            footer.setLayout(new BoxLayout(footer, BoxLayout.Y_AXIS));
            // Reorders a copy for display only; each button still closes with the index captured
            // in its listener.
            List<CapsuleButton> ordered = new ArrayList<>(buttons);
            if (primary >= 0 && primary < ordered.size()) {
                // Moves the primary to the top, e.g. primary 2 of [A, B, C] gives [C, A, B].
                ordered.add(0, ordered.remove(primary));
            }
            for (int i = 0; i < ordered.size(); i++) {
                if (i > 0) {
                    footer.add(Box.createVerticalStrut(8));
                }
                CapsuleButton b = ordered.get(i);
                // Full width makes each button span the column and lets a long label wrap onto
                // several lines.
                b.setFullWidth(TEXT_WIDTH);
                b.setAlignmentX(Component.LEFT_ALIGNMENT);
                footer.add(b);
            }
        }

        JPanel south = new JPanel(new BorderLayout());
        south.setOpaque(false);
        // The hairline sits above the footer, whose own 16px top inset spaces the buttons below
        // it.
        south.add(new Hairline(), BorderLayout.NORTH);
        south.add(footer, BorderLayout.CENTER);

        root.add(header, BorderLayout.NORTH);
        root.add(body, BorderLayout.CENTER);
        root.add(south, BorderLayout.SOUTH);
        return root;
    }

    /**
     * A non-editable, wrapping text block whose size is fixed to the given
     * width and the height of the wrapped text.
     */
    static JTextArea textArea(String text, Font font, Color color, int width) {
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        // Not focusable here; callers turn focus back on where keyboard selection of the text is
        // wanted.
        area.setFocusable(false);
        area.setOpaque(false);
        // Word wrapping at a fixed width is what lets getPreferredSize report the wrapped height
        // below.
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setFont(font);
        area.setForeground(color);
        area.setSelectionColor(SELECTION);
        area.setSelectedTextColor(TITLE);
        area.setCaretColor(ACCENT);
        area.setBorder(BorderFactory.createEmptyBorder());
        area.setMargin(new Insets(0, 0, 0, 0));
        // Setting the width first, with an effectively unlimited height, makes the preferred
        // height reflect wrapping at that width, e.g. three wrapped lines give three line heights.
        area.setSize(new Dimension(width, Short.MAX_VALUE));
        Dimension d = new Dimension(width, area.getPreferredSize().height);
        // Preferred, minimum and maximum are pinned to one size so BoxLayout neither stretches nor
        // squeezes the block.
        area.setPreferredSize(d);
        area.setMinimumSize(d);
        area.setMaximumSize(d);
        return area;
    }

    /**
     * Turns on shape and text antialiasing, pure stroke control and fractional metrics; most
     * painters here call it on their own Graphics copy first.
     */
    static void antialias(Graphics2D g2) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    /** Per-kind base color used by the sigil and the panel glow. */
    static Color kindColor(Kind kind) {
        // QUESTION and INFO share the brass color; only WARNING and ERROR get their own tone.
        switch (kind) {
            case WARNING: return WARN;
            case ERROR: return DANGER;
            default: return BRASS_HI;
        }
    }

    /** Callback for closing with a specific button index. */
    interface Closer {
        /**
         * Receives a button index or closeResult; show's version stores it and disposes the frame,
         * the preview's version does nothing.
         */
        void close(int code);
    }

    // ---------------- Root: shadow + rounded backdrop ----------------

    /** Paints the shadow and rounded panel; without translucency it also fills the rectangular backdrop. */
    static final class Root extends JPanel {
        /**
         * kind tints the glow; translucent decides the shadow margin and whether a solid backdrop
         * is painted.
         */
        final Kind kind;
        final boolean translucent;
        /**
         * Button to focus when the window opens; set by createContent and cleared by renderPreview
         * when no focus should show.
         */
        JButton focusButton;

        Root(Kind kind, boolean translucent) {
            this.kind = kind;
            this.translucent = translucent;
            // Non-opaque when translucent, so Swing paints what lies behind it and the area
            // outside the rounded panel stays see-through.
            setOpaque(!translucent);
            setBackground(PANEL_BOTTOM);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // Paints on a copy so clip, paint and hint changes do not leak into later painting;
            // disposed at the end.
            Graphics2D g = (Graphics2D) graphics.create();
            antialias(g);
            // m is the shadow margin and w, h the panel size inside it. Example: a 540 by 300
            // translucent root gives a 504 by 264 panel at (18,18).
            int m = translucent ? SHADOW : 0;
            int w = getWidth() - 2 * m;
            int h = getHeight() - 2 * m;

            // -- outer: a black, 4px-lowered shadow falling off the panel edge, drawn as rings
            if (translucent) {
                // Rings go from the outermost (i = 18) inward, each smaller and darker, so the
                // overlapping fills build the falloff. Example: i = 9 gives t = 0.5 and alpha
                // round(14 * 0.25) = 4; i = 1 gives alpha 12.
                int steps = SHADOW;
                for (int i = steps; i > 0; i--) {
                    float t = 1.0f - i / (float) steps;
                    int alpha = Math.round(14 * t * t);
                    g.setColor(new Color(0, 0, 0, alpha));
                    // Each ring grows by i on every side and is shifted 4px down, and its arc
                    // grows with it so the corners stay round.
                    g.fill(new RoundRectangle2D.Float(m - i, m - i + 4, w + i * 2, h + i * 2,
                            RADIUS + i * 2, RADIUS + i * 2));
                }
            } else {
                // Without translucency the whole rectangle is filled, so the corners outside the
                // rounded panel are not left unpainted.
                g.setColor(PANEL_BOTTOM);
                g.fillRect(0, 0, getWidth(), getHeight());
            }

            // -- panel: top-to-bottom gradient
            RoundRectangle2D panel = new RoundRectangle2D.Float(m + 0.5f, m + 0.5f, w - 1, h - 1, 2 * RADIUS, 2 * RADIUS);
            // The panel is inset half a pixel so its outline falls on pixel centres; the gradient
            // runs from its top edge m to its bottom m + h.
            g.setPaint(new GradientPaint(0, m, PANEL_TOP, 0, m + h, PANEL_BOTTOM));
            g.fill(panel);

            Color k = kindColor(kind);
            // Saves the clip so the glow and highlight stay inside the rounded panel, and restores
            // it before the border is drawn.
            Shape old = g.getClip();
            g.clip(panel);
            // a low-alpha kind-color radial glow near the badge, plus a highlight line along the top edge
            g.setPaint(new RadialGradientPaint(new Point(m + PAD + 20, m + 40), 220,
                    new float[]{0f, 1f},
                    new Color[]{new Color(k.getRed(), k.getGreen(), k.getBlue(), 0x22),
                            new Color(k.getRed(), k.getGreen(), k.getBlue(), 0x00)}));
            // Fills the panel rectangle and the clip trims it to the rounded shape; the glow is
            // centred at (m + 44, m + 40) and fades to zero alpha at radius 220.
            g.fillRect(m, m, w, h);
            // Cyclic gradient along x: transparent at the left end, brightest in the middle,
            // transparent again at the right, so the top highlight fades at both ends.
            g.setPaint(new GradientPaint(m, 0, new Color(0xFF, 0xF0, 0xD2, 0x00),
                    m + w / 2f, 0, new Color(0xFF, 0xF0, 0xD2, 0x3C), true));
            g.setStroke(new BasicStroke(1f));
            // The line stops 18px short of each side so it stays clear of the rounded corners.
            g.draw(new java.awt.geom.Line2D.Float(m + 18, m + 1.5f, m + w - 18, m + 1.5f));
            g.setClip(old);

            // -- border
            g.setStroke(new BasicStroke(1.2f));
            // Drawn after the clip is restored, so the outside half of the stroke is not cut off.
            g.setColor(LINE2);
            g.draw(panel);
            g.dispose();
        }
    }

    // ---------------- Hairline: 1px brass separator ----------------

    static final class Hairline extends JComponent {
        /**
         * Width matches the text column, but BorderLayout NORTH stretches it to the footer width
         * and uses only the 1px height.
         */
        @Override
        public Dimension getPreferredSize() {
            return new Dimension(TEXT_WIDTH, 1);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            // Reflecting gradient: faint at both ends and strongest in the middle.
            g.setPaint(new GradientPaint(0, 0, new Color(235, 203, 139, 10),
                    getWidth() / 2f, 0, new Color(235, 203, 139, 70), true));
            g.fillRect(0, 0, getWidth(), 1);
            g.dispose();
        }
    }

    // ---------------- Badge: round sigil with inner ring ----------------

    static final class Badge extends JComponent {
        /**
         * Selects the tint and the glyph.
         */
        final Kind kind;

        Badge(Kind kind) {
            this.kind = kind;
        }

        @Override
        public Dimension getPreferredSize() {
            // Fixed 40 by 40; the paint code below assumes exactly this size.
            return new Dimension(40, 40);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            antialias(g);
            Color k = kindColor(kind);
            // c is the centre; glyph coordinates are offsets from it or absolute positions inside
            // the 40px box.
            float d = 40;
            float c = d / 2;
            // sigil body
            g.setColor(new Color(k.getRed(), k.getGreen(), k.getBlue(), 0x24));
            // Translucent disc, then a solid outer ring and a faint inner ring, all in the kind
            // color at alphas 0x24, 210 and 70.
            g.fill(new Ellipse2D.Float(0.5f, 0.5f, d - 1, d - 1));
            g.setStroke(new BasicStroke(1.6f));
            g.setColor(new Color(k.getRed(), k.getGreen(), k.getBlue(), 210));
            g.draw(new Ellipse2D.Float(1.5f, 1.5f, d - 3, d - 3));
            // inner ring
            g.setColor(new Color(k.getRed(), k.getGreen(), k.getBlue(), 70));
            g.setStroke(new BasicStroke(1f));
            g.draw(new Ellipse2D.Float(5.5f, 5.5f, d - 11, d - 11));
            // kind glyph
            g.setColor(kind == Kind.INFO || kind == Kind.QUESTION
                    ? ACCENT2 : k.brighter());
            // Glyph color is ACCENT2 for INFO and QUESTION and a brighter kind color for WARNING
            // and ERROR; round caps and joins soften the strokes.
            g.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // ERROR draws an X, WARNING a bar over a dot, QUESTION a curved hook over a dot and
            // INFO a dot over a bar.
            switch (kind) {
                case ERROR:
                    g.draw(new java.awt.geom.Line2D.Float(c - 6.5f, c - 6.5f, c + 6.5f, c + 6.5f));
                    g.draw(new java.awt.geom.Line2D.Float(c + 6.5f, c - 6.5f, c - 6.5f, c + 6.5f));
                    break;
                case WARNING:
                    g.draw(new java.awt.geom.Line2D.Float(c, 11f, c, 22.5f));
                    g.fill(new Ellipse2D.Float(c - 2.2f, 26f, 4.4f, 4.4f));
                    break;
                case QUESTION:
                    java.awt.geom.Path2D.Float q = new java.awt.geom.Path2D.Float();
                    q.moveTo(c - 5.5f, 15.5f);
                    q.curveTo(c - 5.5f, 8.5f, c + 6.5f, 8.5f, c + 6.5f, 15.0f);
                    q.curveTo(c + 6.5f, 19.5f, c, 19.5f, c, 24.0f);
                    g.draw(q);
                    g.fill(new Ellipse2D.Float(c - 2.2f, 27.5f, 4.4f, 4.4f));
                    break;
                default: // INFO
                    g.fill(new Ellipse2D.Float(c - 2.2f, 10.5f, 4.4f, 4.4f));
                    g.draw(new java.awt.geom.Line2D.Float(c, 18.5f, c, 28.5f));
                    break;
            }
            g.dispose();
        }
    }

    // ---------------- CloseButton: 28px ghost with round-cap X ----------------

    static final class CloseButton extends JButton {
        /**
         * Not focusable, so Tab and Enter reach only the capsule buttons; it acts by mouse, while
         * Esc covers the keyboard.
         */
        CloseButton() {
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);
            setFocusable(false);
            setRolloverEnabled(true);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(28, 28);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            antialias(g);
            // Hover shows a faint disc and brightens the X from DIM to TITLE.
            boolean hover = getModel().isRollover();
            if (hover) {
                g.setColor(GAUZE_HOVER);
                g.fill(new Ellipse2D.Float(0, 0, 28, 28));
            }
            g.setColor(hover ? TITLE : DIM);
            g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(new java.awt.geom.Line2D.Float(9.5f, 9.5f, 18.5f, 18.5f));
            g.draw(new java.awt.geom.Line2D.Float(18.5f, 9.5f, 9.5f, 18.5f));
            g.dispose();
        }
    }

    // ---------------- CapsuleButton: full capsule radius ----------------

    static final class CapsuleButton extends JButton {
        /**
         * primary selects the filled brass style and the bold font.
         */
        final boolean primary;
        /**
         * A positive value forces this width in the stacked layout; -1 keeps the natural width
         * capped at TEXT_WIDTH.
         */
        int fixedWidth = -1;
        /** Draws the focus ring without real focus, for previews that have no window. */
        boolean previewFocus;
        /**
         * Horizontal text padding on each side, used for both the natural width and the wrap
         * width.
         */
        static final int H_PAD = 20;
        static final int MIN_HEIGHT = 38;
        /**
         * Short labels are widened to at least this, so "OK" still gets 104px.
         */
        static final int MIN_WIDTH = 104;

        CapsuleButton(String text, boolean primary) {
            super(text);
            this.primary = primary;
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);
            setRolloverEnabled(true);
            setFont(baseFont(primary ? Font.BOLD : Font.PLAIN, 14.5f));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // Enter activates the focused button.
            getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "pressed");
            getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), "released");
            // Repaints on every focus change because paintComponent draws the dashed focus ring
            // from isFocusOwner.
            addFocusListener(new java.awt.event.FocusAdapter() {
                @Override
                public void focusGained(FocusEvent e) {
                    repaint();
                }

                @Override
                public void focusLost(FocusEvent e) {
                    repaint();
                }
            });
        }

        /**
         * Text width plus padding on both sides, never under MIN_WIDTH. Example: a 90px label
         * gives max(104, 130) = 130.
         */
        int naturalWidth() {
            FontMetrics fm = getFontMetrics(getFont());
            return Math.max(MIN_WIDTH, fm.stringWidth(getText()) + 2 * H_PAD);
        }

        void setFullWidth(int width) {
            fixedWidth = width;
        }

        /**
         * Wraps the label for a given outer width, leaving H_PAD on each side; getPreferredSize
         * and paintComponent both call it, so measured and painted lines agree.
         */
        List<String> lines(int width) {
            return wrap(getText(), getFontMetrics(getFont()), width - 2 * H_PAD);
        }

        @Override
        public Dimension getPreferredSize() {
            // Width is the fixed width, or the natural width capped at TEXT_WIDTH; height fits the
            // wrapped lines plus 18px, at least MIN_HEIGHT. Example: one 17px line gives max(38,
            // 35) = 38, three lines give 69.
            int w = fixedWidth > 0 ? fixedWidth : Math.min(naturalWidth(), TEXT_WIDTH);
            FontMetrics fm = getFontMetrics(getFont());
            int n = lines(w).size();
            return new Dimension(w, Math.max(MIN_HEIGHT, n * fm.getHeight() + 18));
        }

        @Override
        public Dimension getMaximumSize() {
            return getPreferredSize();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            antialias(g);
            ButtonModel model = getModel();
            boolean hover = model.isRollover();
            // Pressed look only while the mouse is still over the button, so dragging off shows
            // the normal face.
            boolean pressed = model.isArmed() && model.isPressed();
            int w = getWidth();
            int h = getHeight();
            // Arc equals the height capped at 40, so 38px buttons are full capsules and taller
            // wrapped ones keep 40px corners.
            float arc = Math.min(h, 2 * 20);
            // Inset 1px so the border stroke is not clipped at the component edge.
            RoundRectangle2D shape = new RoundRectangle2D.Float(1, 1, w - 2, h - 2, arc, arc);

            if (primary) {
                if (hover && !pressed) {
                    // warm rim glow
                    g.setColor(new Color(0xFF, 0xD6, 0x8C, 60));
                    g.setStroke(new BasicStroke(4f));
                    g.draw(shape);
                }
                // The primary face lightens on hover and darkens while pressed.
                Color top = pressed ? ACCENT : (hover ? new Color(0xFF, 0xEE, 0xCC) : ACCENT2);
                Color bottom = pressed ? new Color(0xCF, 0xAE, 0x6E) : ACCENT;
                g.setPaint(new GradientPaint(0, 0, top, 0, h, bottom));
                g.fill(shape);
                g.setStroke(new BasicStroke(1.2f));
                g.setColor(BRASS_HI);
                g.draw(shape);
            } else {
                // Secondary face is translucent with an outline that turns bright brass on hover.
                g.setColor(pressed ? new Color(0x12, 0x18, 0x2E, 180) : (hover ? GAUZE_HOVER : GAUZE));
                g.fill(shape);
                g.setStroke(new BasicStroke(1.2f));
                g.setColor(hover ? BRASS_HI : LINE2);
                g.draw(shape);
            }
            // Dashed ring 4.5px inside the edge marks focus; previews set previewFocus to show it
            // without a focused window.
            if (isFocusOwner() || previewFocus) {
                g.setStroke(new BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
                        1f, new float[]{3f, 3f}, 0f));
                // Dark ring on the light primary face, light ring on the dark secondary face.
                g.setColor(primary ? new Color(0x1D, 0x24, 0x42, 150) : new Color(0xFF, 0xF0, 0xD2, 170));
                g.draw(new RoundRectangle2D.Float(4.5f, 4.5f, w - 9, h - 9, arc - 7, arc - 7));
            }
            g.setFont(getFont());
            g.setColor(primary ? ON_ACCENT : TITLE);
            FontMetrics fm = g.getFontMetrics();
            List<String> lines = lines(w);
            // Centres the block of lines: half the leftover height plus the ascent gives the first
            // baseline. Example: h = 38, one 17px line with ascent 13 gives y = 10 + 13 = 23.
            int y = (h - lines.size() * fm.getHeight()) / 2 + fm.getAscent();
            for (String line : lines) {
                // Each line is centred horizontally on its own width.
                g.drawString(line, (w - fm.stringWidth(line)) / 2f, y);
                y += fm.getHeight();
            }
            g.dispose();
        }
    }

    // ---------------- ChoiceRow: radio as a 16px ring with a dot ----------------

    static final class ChoiceRow extends javax.swing.JRadioButton {
        /**
         * Radio row using Dot icons for both states, with the message's font and color.
         */
        ChoiceRow(String text) {
            super(text);
            setOpaque(false);
            setFocusPainted(false);
            setForeground(TEXT);
            setFont(baseFont(Font.PLAIN, 14.5f));
            setBorder(new EmptyBorder(6, 2, 6, 2));
            setIconTextGap(10);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setIcon(new Dot(false));
            setSelectedIcon(new Dot(true));
            setRolloverEnabled(true);
        }
    }

    /**
     * 16px icon: filled disc with an outline, plus a centred 7px dot when on.
     */
    static final class Dot implements Icon {
        final boolean on;

        Dot(boolean on) {
            this.on = on;
        }

        @Override
        public void paintIcon(Component c, Graphics graphics, int x, int y) {
            Graphics2D g = (Graphics2D) graphics.create();
            antialias(g);
            g.setColor(on ? new Color(235, 203, 139, 40) : GAUZE);
            g.fill(new Ellipse2D.Float(x, y, 16, 16));
            g.setStroke(new BasicStroke(1.3f));
            g.setColor(on ? BRASS_HI : LINE2);
            g.draw(new Ellipse2D.Float(x + 0.7f, y + 0.7f, 14.6f, 14.6f));
            if (on) {
                g.setColor(ACCENT2);
                // 4.5 + 7 + 4.5 = 16, so the dot is centred in the icon.
                g.fill(new Ellipse2D.Float(x + 4.5f, y + 4.5f, 7, 7));
            }
            g.dispose();
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
    }

    // ---------------- ThinScrollBar ----------------

    static final class ThinScrollBarUI extends javax.swing.plaf.basic.BasicScrollBarUI {
        @Override
        protected void configureScrollBarColors() {
            // The basic UI calls this while installing defaults; the track color is fully
            // transparent.
            thumbColor = new Color(235, 203, 139, 90);
            trackColor = new Color(0, 0, 0, 0);
        }

        @Override
        protected JButton createDecreaseButton(int orientation) {
            // Zero-size arrow buttons leave the whole bar to the thumb.
            return zero();
        }

        @Override
        protected JButton createIncreaseButton(int orientation) {
            return zero();
        }

        /**
         * Preferred, minimum and maximum sizes are all zero so no layout gives the arrows any
         * space.
         */
        private static JButton zero() {
            JButton b = new JButton();
            b.setPreferredSize(new Dimension(0, 0));
            b.setMinimumSize(new Dimension(0, 0));
            b.setMaximumSize(new Dimension(0, 0));
            return b;
        }

        @Override
        protected void paintTrack(Graphics g, JComponent c, Rectangle r) {
            // flat, no track - the panel shows through
        }

        @Override
        protected void paintThumb(Graphics graphics, JComponent c, Rectangle r) {
            // An empty thumb rectangle draws nothing.
            if (r.isEmpty()) {
                return;
            }
            Graphics2D g = (Graphics2D) graphics.create();
            antialias(g);
            // Brighter while hovered; rollover tracking comes from the basic UI.
            g.setColor(isThumbRollover() ? new Color(235, 203, 139, 150) : thumbColor);
            // Inset 2px on each side, so the 8px bar shows a 4px-wide thumb.
            g.fill(new RoundRectangle2D.Float(r.x + 2, r.y, r.width - 4, r.height, 4, 4));
            g.dispose();
        }
    }

    // ---------------- word-aware wrapping (Latin words, CJK characters, no-line-start punctuation) ----------------

    static List<String> wrap(String text, FontMetrics fm, int width) {
        // Greedy line filling over tokens: runs of word characters stay together, every other
        // character is its own token, an overflowing token starts a new line, and a token wider
        // than the column is split by characters.
        List<String> out = new ArrayList<>();
        // Splitting with limit -1 keeps empty paragraphs, so blank lines and a trailing newline
        // each give an empty output line, e.g. "a\n\nb" gives ["a", "", "b"].
        for (String para : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            int i = 0;
            while (i < para.length()) {
                // a token: a run of word characters (Latin) or a single CJK/other char
                int j = i + 1;
                // Example: "file_name.txt is" gives the tokens "file_name.txt", " " and "is".
                if (isWordChar(para.charAt(i))) {
                    while (j < para.length() && isWordChar(para.charAt(j))) {
                        j++;
                    }
                }
                String token = para.substring(i, j);
                // Breaks only when the line is non-empty and would overflow; a single
                // NO_LINE_START character is appended anyway, even past the width, so it stays
                // with the text before it.
                if (line.length() > 0 && fm.stringWidth(line + token) > width
                        && !(token.length() == 1 && NO_LINE_START.indexOf(token.charAt(0)) >= 0)) {
                    // The finished line loses trailing whitespace, e.g. "hello " becomes "hello".
                    out.add(line.toString().replaceAll("\\s+$", ""));
                    line.setLength(0);
                    // A whitespace token that caused the break is dropped rather than starting the
                    // next line.
                    if (token.trim().isEmpty()) {
                        i = j;
                        continue;
                    }
                }
                // Only on an empty line: such a token fits nowhere, so it is cut wherever the next
                // character would overflow, and the last piece stays in line for what follows.
                if (line.length() == 0 && fm.stringWidth(token) > width) {
                    // a single token wider than the column (long path): break by characters
                    for (int k = 0; k < token.length(); k++) {
                        if (line.length() > 0 && fm.stringWidth(line.toString() + token.charAt(k)) > width) {
                            out.add(line.toString());
                            line.setLength(0);
                        }
                        line.append(token.charAt(k));
                    }
                } else {
                    line.append(token);
                }
                i = j;
            }
            // The last line of each paragraph is added even if empty, and is not trimmed.
            out.add(line.toString());
        }
        return out;
    }

    /** Latin / hyphenation classes; everything else is its own breakable token. */
    private static boolean isWordChar(char c) {
        // Letters and digits at or above 0x2E80 are not word characters, so each forms its own
        // token and a line can break beside it; below that, letters, digits and ' - _ / . join
        // into one run.
        return c < 0x2E80 && (Character.isLetterOrDigit(c) || c == '\''
                || c == '-' || c == '_' || c == '/' || c == '.');
    }

    /**
     * Single-character tokens found here never trigger a line break, so they stay at the end of
     * the current line even when it overflows.
     */
    private static final String NO_LINE_START = "\uff0c\u3002\u3001\uff1a\uff1b\uff01\uff1f\uff09\u300d\u300f\u300b\u3009\u3011\u2026\u30fb\u30fc,.:;!?)]}";

    // ---------------- public components for integration ----------------

    /** Panel body for embedding. Not otherwise used by {@code show}. */
    public static JPanel createPanel(Kind kind, boolean translucent) {
        // Same Root painting with a symmetric 20px top and bottom inset; no layout manager is set,
        // so JPanel's default applies.
        Root root = new Root(kind, translucent);
        int m = translucent ? SHADOW : 0;
        // With translucency the inset includes the 18px shadow margin that Root paints into.
        root.setBorder(new EmptyBorder(m + 20, m + PAD, m + 20, m + PAD));
        return root;
    }

    /**
     * The caller attaches its own action; this button has no Closer behind it.
     */
    public static JButton createButton(String text, boolean primary) {
        return new CapsuleButton(text, primary);
    }

    /**
     * Single-line label in the dialog's title font (bold 18) or body font (plain 14.5); unlike
     * textArea it does not wrap.
     */
    public static JLabel createLabel(String text, boolean title) {
        JLabel label = new JLabel(text);
        label.setFont(baseFont(title ? Font.BOLD : Font.PLAIN, title ? 18.0f : 14.5f));
        label.setForeground(title ? TITLE : TEXT);
        return label;
    }

    /**
     * Same wrapped block as the dialog message, fixed at TEXT_WIDTH and not focusable.
     */
    public static JTextArea createMessage(String text) {
        return textArea(text, baseFont(Font.PLAIN, 14.5f), TEXT, TEXT_WIDTH);
    }

    public static Component createBadge(Kind kind) {
        return new Badge(kind);
    }

    /** Flat determinate progress bar: dark capsule track with a 1px border, brass-to-warm gradient fill. */
    public static JProgressBar createProgressBar() {
        final JProgressBar bar = new JProgressBar();
        bar.setOpaque(false);
        bar.setBorderPainted(false);
        // Only the 10px height matters in most layouts; the width matches the text column.
        bar.setPreferredSize(new Dimension(TEXT_WIDTH, 10));
        bar.setUI(new javax.swing.plaf.basic.BasicProgressBarUI() {
            @Override
            public void paint(Graphics graphics, JComponent c) {
                Graphics2D g = (Graphics2D) graphics.create();
                antialias(g);
                int w = c.getWidth();
                int h = c.getHeight();
                g.setColor(new Color(0x06, 0x0A, 0x18, 150));
                // Track arc equals the height, giving fully round ends.
                g.fill(new RoundRectangle2D.Float(0, 0, w, h, h, h));
                g.setColor(LINE);
                g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1, h - 1, h, h));
                JProgressBar b = (JProgressBar) c;
                int range = b.getMaximum() - b.getMinimum();
                // Fraction of the range, clamped to 0..1, with a zero or negative range counted as
                // empty. Example: min 0, max 200, value 50 gives 0.25, and w = 302 gives fw =
                // round(300 * 0.25) = 75.
                float frac = range <= 0 ? 0f : (b.getValue() - b.getMinimum()) / (float) range;
                int fw = Math.round((w - 2) * Math.max(0f, Math.min(1f, frac)));
                if (fw > 0) {
                    g.setPaint(new GradientPaint(0, 0, ACCENT, w, 0, ACCENT2));
                    // The fill is at least h - 2 wide, so even a tiny value draws a full round cap
                    // rather than a sliver.
                    g.fill(new RoundRectangle2D.Float(1, 1, Math.max(fw, h - 2), h - 2, h - 2, h - 2));
                }
                g.dispose();
            }
        });
        return bar;
    }

    /** Attach drag behaviour to any window. */
    public static void makeDraggable(final Window window, final Component handle) {
        // Same drag logic as build: the window moves by the offset between the current point and
        // the press point on the handle.
        java.awt.event.MouseAdapter drag = new java.awt.event.MouseAdapter() {
            Point start;

            @Override
            public void mousePressed(MouseEvent e) {
                start = e.getPoint();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (start == null) {
                    return;
                }
                Point loc = window.getLocation();
                window.setLocation(loc.x + e.getX() - start.x, loc.y + e.getY() - start.y);
            }
        };
        handle.addMouseListener(drag);
        handle.addMouseMotionListener(drag);
    }

    // ---------------- preview support ----------------

    /**
     * Render the dialog at {@code scale} onto the supplied backdrop (or a
     * synthetic one when {@code background} is null), laying out the
     * components without showing a window.
     */
    public static BufferedImage renderPreview(Options o, BufferedImage background, double scale, int focusIndex) {
        // Always built as translucent so the shadow is drawn over the backdrop; the Closer ignores
        // clicks since nothing is shown.
        Root root = createContent(o, true, new Closer() {
            @Override
            public void close(int code) {
            }
        });
        // A negative focusIndex removes the focus mark; any other value marks the button
        // createContent chose for focus.
        if (focusIndex < 0) {
            root.focusButton = null;
        } else {
            ((CapsuleButton) root.focusButton).previewFocus = true;
        }
        // Without a window, size and layout are applied by hand: preferred size first, then
        // doLayout down the whole tree so every child has bounds before printing.
        Dimension size = root.getPreferredSize();
        root.setSize(size);
        layoutTree(root);
        // The image adds 80px left and right and 60px top and bottom around the dialog, all
        // scaled. Example: a 540 by 300 dialog at scale 2 gives a 1400 by 840 image.
        int bw = (int) Math.round((size.width + 160) * scale);
        int bh = (int) Math.round((size.height + 120) * scale);
        BufferedImage image = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        antialias(g);
        if (background != null) {
            // The supplied backdrop is stretched to the full image size.
            g.drawImage(background, 0, 0, bw, bh, null);
        } else {
            g.setPaint(new GradientPaint(0, 0, new Color(0x2B3552), bw, bh, new Color(0x0A0F1E)));
            g.fillRect(0, 0, bw, bh);
        }
        // Scale first, then translate in unscaled units, so the 80, 60 offset is scaled too and
        // matches the margins in bw and bh.
        g.scale(scale, scale);
        g.translate(80, 60);
        // printAll paints the whole component tree into the image graphics although it was never
        // shown.
        root.printAll(g);
        g.dispose();
        return image;
    }

    /**
     * Recursive doLayout over every container, parents before children, because each child's
     * layout uses the size its parent just assigned.
     */
    private static void layoutTree(Component c) {
        c.doLayout();
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                layoutTree(child);
            }
        }
    }
}
