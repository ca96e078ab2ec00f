package org.caltatia.hmcl.ui.instances;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import org.caltatia.hmcl.game.GameInstanceID;
import org.caltatia.hmcl.game.GameInstanceManifest;
import org.caltatia.hmcl.game.DefaultGameRepositoryDraft;
import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.game.HMCLGameRepository;
import org.caltatia.hmcl.ui.FxThread;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ModListPageTest {

    @Test
    void lockedFilesCannotBeToggledOthersAreRenamed(@TempDir Path dir) throws Exception {
        HMCLGameRepository repository = new HMCLGameRepository(dir);
        GameInstanceID id = new GameInstanceID("Forgepath");
        DefaultGameRepositoryDraft draft = repository.openDraft();
        draft.putInstance(id, new GameInstanceManifest("Forgepath", null, null, List.of(), List.of(), List.of(), List.of(), true));
        draft.commit();
        Path mods = Files.createDirectories(repository.findInstance(id).getRunDirectory().resolve("mods"));
        Files.write(mods.resolve("a-server.jar.disabled"), new byte[0]);
        Files.write(mods.resolve("b-mine.jar"), new byte[0]);

        ModListPage page = FxThread.call(() -> {
            ModListPage p = new ModListPage(new SimpleObjectProperty<>(HMCLGameInstance.Optional.of(repository, id)));
            p.setLockedFileNames(Set.of("a-server.jar"));
            p.refresh();
            new Scene(p, 600, 400);
            return p;
        });
        List<CheckBox> boxes = List.of();
        for (int i = 0; i < 100 && boxes.size() < 2; i++) {
            Thread.sleep(50);
            boxes = FxThread.call(() -> {
                page.applyCss();
                page.layout();
                return page.lookupAll(".check-box").stream().map(CheckBox.class::cast).filter(CheckBox::isVisible).toList();
            });
        }
        assertEquals(2, boxes.size());
        assertTrue(boxes.get(0).isDisabled());
        assertFalse(boxes.get(1).isDisabled());
        CheckBox mine = boxes.get(1);
        FxThread.run(mine::fire);
        assertTrue(Files.exists(mods.resolve("b-mine.jar.disabled")));
        assertTrue(Files.exists(mods.resolve("a-server.jar.disabled")));
    }
}
