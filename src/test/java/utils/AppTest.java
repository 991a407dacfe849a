package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jfoenix.controls.JFXSlider;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.junit.BeforeClass;
import org.junit.Test;

public class AppTest {
    @BeforeClass
    public static void startToolkit() {
        Platform.startup(() -> { });
    }

    static <T> T onFx(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void startShowsTheFixedWindowWithStartAndSaveDisabled() throws Exception {
        Stage stage = onFx(() -> {
            Stage shown = new Stage();
            new Main().start(shown);
            return shown;
        });
        Scene scene = stage.getScene();
        assertTrue(stage.isShowing());
        assertFalse(stage.isResizable());
        assertEquals("优阿工具箱 v1.0 作者：示例作者", stage.getTitle());
        assertEquals(600, scene.getWidth(), 0);
        assertEquals(400, scene.getHeight(), 0);
        assertFalse(scene.lookup("#chooseBtn").isDisabled());
        assertTrue(scene.lookup("#startBtn").isDisabled());
        assertTrue(scene.lookup("#saveBtn").isDisabled());
        assertEquals(0, ((JFXSlider) scene.lookup("#statusSlider")).getValue(), 0);
    }
}
