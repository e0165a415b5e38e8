package calderia.loli.ui.launcher.wardrobe.controller;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.StackPane;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.backend.skin.RemoteSkin;
import calderia.loli.launcher.config.LauncherConfigService;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.launcher.backend.TestBackend;
import calderia.loli.stubs.backend.StandInBackend;
import calderia.loli.ui.launcher.PageTestSupport;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.page.PageChromeController;
import calderia.loli.ui.launcher.wardrobe.adapter.WardrobeControllerHostAdapter;
import calderia.loli.ui.launcher.wardrobe.model.SkinPreset;
import calderia.loli.ui.launcher.wardrobe.state.WardrobeState;
import calderia.loli.ui.launcher.wardrobe.view.WardrobeUiController;
import calderia.loli.ui.launcher.wardrobe.view.WardrobeUiHostAdapter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static calderia.loli.ui.launcher.PageTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

class WardrobeControllerTest {
    /**
     * Shared by the whole class and set once in start.
     */
    private static StandInBackend backend;
    private static LauncherUiKit uiKit;

    @BeforeAll
    static void start() throws Exception {
        uiKit = startToolkit();
        backend = TestBackend.start();
    }

    @AfterAll
    static void stop() {
        TestBackend.stop(backend);
        // Puts the remembered slim setting back to false even if the test stopped before its own
        // final switch.
        LauncherConfigService.setWardrobeSlimModel(false);
    }

    /** Wired as LauncherWindowContent wires it, with the real page view. */
    private static WardrobeController build(WardrobeState state, Account account) {
        // The one-element array lets the view's callbacks name the controller before it exists.
        // They read controller[0] only when they run, after it has been set below.
        WardrobeController[] controller = new WardrobeController[1];
        // The view's host forwards the model switch, card repopulation and selection refresh to
        // the controller. 166 and 176 are passed to both the view and the controller.
        WardrobeUiController ui = new WardrobeUiController(new WardrobeUiHostAdapter(uiKit, new PageChromeController(uiKit, 0.4), PageTestSupport::tr,
                slim -> controller[0].setModelType(slim), () -> controller[0].populateCards(), () -> controller[0].refreshSelection()),
                state, 260, 320, 166, 176);
        // The controller's host reports errors by their message and always supplies the same
        // signed-in account; one supplier gives null. It writes back through the view's grid,
        // model-button and status methods.
        controller[0] = new WardrobeController(new WardrobeControllerHostAdapter(uiKit, PageTestSupport::tr, Exception::getMessage, () -> account,
                () -> null, ui::refreshGridLayout, ui::refreshModelTypeButtons, ui::setStatus), state, 166, 176);
        // Built-in skins are loaded before the overview is built, so the first layout already
        // contains their cards.
        controller[0].initializeBuiltInSkins();
        ui.buildOverview();
        return controller[0];
    }

    /**
     * Polls until the status label text equals the expected message exactly; a near match keeps
     * waiting.
     */
    private static void awaitStatus(WardrobeState state, String expected) throws Exception {
        waitFor(() -> expected.equals(state.statusLabel.getText()));
    }

    /**
     * A synthesized single click of the primary button at 0,0, with only the primary button held,
     * no modifier keys and no pick result.
     */
    private static MouseEvent click() {
        return new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null);
    }

    /** Clicks a card, then waits for the equip to be confirmed by the refreshed remote list. */
    private static void equip(WardrobeState state, FlowPane grid, int index, String name, Account account) throws Exception {
        // The click is fired on the FX thread. The equip is confirmed later, so the status is
        // awaited from the test thread.
        onFx(() -> {
            grid.getChildren().get(index).fireEvent(click());
            return null;
        });
        awaitStatus(state, tr("ui.wardrobe.status.equipped", name, account.username()));
    }

    @Test
    void bundledSkinsImportEquipDeleteAndModelSwitch(@TempDir Path dir) throws Exception {
        Account account = TestBackend.signIn();
        WardrobeState state = new WardrobeState();
        // Built on the FX thread because the controller and view create scene nodes.
        WardrobeController controller = onFx(() -> build(state, account));
        // The bundled skins, read from their textures as classic or slim; nothing saved yet.
        assertEquals(List.of("dusk", "moss"), state.skins.stream().filter(SkinPreset::slim).map(SkinPreset::id).sorted().toList());
        assertEquals(4, state.defaultGrid.getChildren().size());
        // While nothing is saved, the saved grid's second child is a Label. After an import it
        // becomes a card, and after the delete below it is a Label again.
        assertInstanceOf(Label.class, state.savedGrid.getChildren().get(1));

        // Import, with the file the chooser would give: a wrong size is refused, a skin is uploaded and listed.
        Field field = WardrobeController.class.getDeclaredField("actionController");
        field.setAccessible(true);
        WardrobeActionController actions = (WardrobeActionController) field.get(controller);
        Path wrong = dir.resolve("wide.png");
        // A valid PNG of 64x16 is refused only because of its size.
        ImageIO.write(new BufferedImage(64, 16, BufferedImage.TYPE_INT_ARGB), "png", wrong.toFile());
        onFx(() -> {
            actions.importSkin(account, wrong.toFile());
            return null;
        });
        // Asserted without waiting, so the refusal has to be shown within the importSkin call
        // itself.
        assertEquals(tr("ui.wardrobe.import.invalid_texture"), onFx(state.statusLabel::getText));
        Path mine = dir.resolve("Mine.png");
        // Mine.png is a copy of the bundled moss texture, which the first assertion lists as slim.
        // The status names it as Mine, without the extension.
        try (InputStream moss = getClass().getClassLoader().getResourceAsStream("assets/textures/skins/moss.png")) {
            Files.copy(moss, mine);
        }
        onFx(() -> {
            actions.importSkin(account, mine.toFile());
            return null;
        });
        awaitStatus(state, tr("ui.wardrobe.status.imported", "Mine"));
        assertEquals(2, state.savedGrid.getChildren().size());

        // Defaults are sorted by name (Dusk, Ember, ...). The bundled skin is uploaded once only.
        equip(state, state.savedGrid, 1, "Mine", account);
        assertTrue(state.slimModel);
        // Ember is the second default card because Dusk sorts before it. Equipping each skin twice
        // checks that the bundled skin is uploaded only once.
        equip(state, state.defaultGrid, 1, "Ember", account);
        equip(state, state.savedGrid, 1, "Mine", account);
        equip(state, state.defaultGrid, 1, "Ember", account);
        List<RemoteSkin> remote = LauncherBackendClient.getSkins(account);
        // The account then holds two remote skins: Mine and the single upload of Ember, whose
        // display name carries the builtin: prefix. Only Ember is active.
        assertEquals(List.of("builtin:ember"), remote.stream().filter(RemoteSkin::active).map(RemoteSkin::displayName).toList());
        assertEquals(2, remote.size());
        assertEquals("ember", state.resolvedSkinId);
        assertFalse(state.slimModel);
        // Uploading the bundled Ember adds no card to the saved grid.
        assertEquals(2, state.savedGrid.getChildren().size());

        // Delete the imported skin through its card's delete button.
        onFx(() -> {
            ((StackPane) state.savedGrid.getChildren().get(1)).getChildren().getLast().fireEvent(click());
            return null;
        });
        // The delete button is the last stacked child of the card's StackPane. After the
        // confirmation, only the Ember upload remains on the backend.
        awaitStatus(state, tr("ui.wardrobe.status.deleted", "Mine"));
        assertInstanceOf(Label.class, state.savedGrid.getChildren().get(1));
        assertEquals(List.of("builtin:ember"), LauncherBackendClient.getSkins(account).stream().map(RemoteSkin::displayName).toList());

        // Classic/slim: the preview's model, remembered for the config file.
        onFx(() -> {
            controller.setModelType(true);
            return null;
        });
        // Each check also reads the config service, so setModelType must store the choice there as
        // well as in the page state.
        assertTrue(state.slimModel && LauncherConfigService.wardrobeSlimModel());
        onFx(() -> {
            controller.setModelType(false);
            return null;
        });
        assertFalse(state.slimModel || LauncherConfigService.wardrobeSlimModel());
    }
}
