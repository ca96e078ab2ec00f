package org.caltatia.hmcl.forgepath;

import java.nio.file.Files;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import org.caltatia.hmcl.game.DefaultGameRepositoryDraft;
import org.caltatia.hmcl.game.GameInstanceManifest;
import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.game.HMCLGameRepository;
import org.caltatia.hmcl.setting.GameDirectoryManager;
import org.caltatia.hmcl.setting.GameSettings;
import org.caltatia.hmcl.setting.SettingsManager;
import org.caltatia.hmcl.ui.FxThread;
import org.caltatia.hmcl.util.platform.SystemInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The page edits the selected instance of the selected game directory, under a data folder of its own. */
class ForgepathSettingsPageTest {
    static {
        try {
            System.setProperty("forgepath.home", Files.createTempDirectory("fp-settings-page").toString());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static final GameSettings.Preset parent = SettingsManager.settings().getGameSettings();
    private static HMCLGameInstance instance;

    @BeforeAll
    static void instance() throws Exception {
        FxThread.run(() -> { });
        HMCLGameRepository repository = GameDirectoryManager.getSelectedRepository();
        DefaultGameRepositoryDraft draft = repository.openDraft();
        draft.putInstance(ForgepathBootstrap.INSTANCE_ID, new GameInstanceManifest("Forgepath", null, null,
                List.of(), List.of(), List.of(), List.of(), true));
        draft.commit();
        instance = repository.findInstance(ForgepathBootstrap.INSTANCE_ID);
        repository.setSelectedInstance(instance);
        parent.autoMemoryProperty().setValue(false);
        parent.maxMemoryProperty().setValue(4096);
        parent.widthProperty().setValue(900.0);
        parent.heightProperty().setValue(600.0);
        instance.getSettings().widthProperty().setValue(1000.0);   // the instance overrides the width only
    }

    @Test
    void sizesOutside320To7680AreRefused() throws Exception {
        TextField height = field(1);
        FxThread.run(() -> { height.setText("7681"); height.fireEvent(new ActionEvent()); });
        assertEquals("600", height.getText());
        assertEquals(600.0, parent.heightProperty().getValue());

        FxThread.run(() -> { height.setText("320"); height.fireEvent(new ActionEvent()); });
        assertEquals(320.0, parent.heightProperty().getValue());
    }

    @Test
    void memorySliderSpansFloorToTotalLessOneGigabyteWithinBounds() throws Exception {
        Slider slider = slider();
        long totalMb = SystemInfo.getPhysicalMemoryStatus().total() / 1024 / 1024;
        assertEquals(2048, slider.getMin());
        assertEquals(Math.max(3072, Math.min(totalMb - 1024, 16384)), slider.getMax());
    }

    @Test
    void editsGoToTheInstanceWhereItOverridesAndToTheParentOtherwise() throws Exception {
        TextField width = field(0);
        assertEquals("1000", width.getText());
        FxThread.run(() -> { width.setText("1280"); width.fireEvent(new ActionEvent()); });
        Slider slider = slider();
        FxThread.run(() -> slider.setValue(5120));

        GameSettings.Instance stored = GameSettings.Instance.load(instance.getInstanceRoot().resolve(HMCLGameInstance.SETTINGS_FILE));
        assertEquals(1280.0, stored.widthProperty().getValue());
        assertEquals(900.0, parent.widthProperty().getValue());
        assertEquals(5120, parent.maxMemoryProperty().getValue());
        assertFalse(stored.getOverrideProperties().contains("maxMemory"));
    }

    private static ForgepathSettingsPage page() throws Exception {
        return FxThread.call(() -> {
            ForgepathSettingsPage page = new ForgepathSettingsPage();
            new Scene(page, 1000, 800);
            page.applyCss();
            return page;
        });
    }

    private static TextField field(int index) throws Exception {
        ForgepathSettingsPage page = page();
        return FxThread.call(() -> (TextField) List.copyOf(page.lookupAll(".fp-field")).get(index));
    }

    private static Slider slider() throws Exception {
        ForgepathSettingsPage page = page();
        return FxThread.call(() -> (Slider) page.lookup(".fp-slider"));
    }
}
