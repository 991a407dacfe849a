/*
 * Tests the FXML-loaded Controller and the Main window against a local HTTP server process that is
 * launched with the online numbers and reached through the JVM's HTTP proxy settings. Class setup
 * starts the JavaFX toolkit once, fills NUMBERS and EXPECTED, and waits for the server to listen
 * before any test runs. Teardown destroys the server. UI work runs through onFx on the FX thread,
 * readFile is reached by reflection, and checked polls fileStatus until a check reports a given
 * status text.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jfoenix.controls.JFXSlider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AppTest {
    // 45 numbers go as batches of 21, 20 and 4; online ones stand at the batches' edges.
    static final List<String> ONLINE = Arrays.asList("10001", "10021", "10022", "10045");
    /**
     * Filled during setup with 10001 to 10045 in order and then only read by the tests.
     */
    static final List<String> NUMBERS = new ArrayList<>();
    /**
     * Maps each number to the status text a check should report: the online text for the four
     * numbers in ONLINE and the offline text for the other 41.
     */
    static final Map<String, String> EXPECTED = new HashMap<>();
    static Process stub;

    @BeforeClass
    public static void startToolkitAndStub() throws Exception {
        // Platform.startup may be called only once per JVM, so it runs here in BeforeClass; the
        // empty runnable just lets the toolkit come up.
        Platform.startup(() -> { });
        for (int n = 10001; n <= 10045; n++) {
            NUMBERS.add(String.valueOf(n));
            EXPECTED.put(String.valueOf(n), ONLINE.contains(String.valueOf(n)) ? "在线" : "不在线");
        }
        String port;
        // Binding port 0 lets the operating system pick a free port, and closing the socket
        // releases it so the server process can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = String.valueOf(free.getLocalPort());
        }
        // Runs the server source file with the same Java installation as the tests and passes it
        // the port followed by the online numbers as arguments.
        ProcessBuilder command = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/WebPresenceStub.java", port);
        command.command().addAll(ONLINE);
        stub = command.redirectErrorStream(true).start();
        // The stand-in prints its first line once it listens.
        new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        // Sends the program's http requests to the local server whatever host they name, so the
        // server reads the query the program builds.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    /**
     * Queues work on the FX application thread and blocks the caller for at most 10 seconds; a
     * throw inside work comes back wrapped in ExecutionException, and a slow run gives
     * TimeoutException.
     */
    static <T> T onFx(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /**
     * Loading runs on the FX thread so the FXML scene graph and the controller's injected fields
     * are built there; only the controller is returned.
     */
    static Controller load() throws Exception {
        return onFx(() -> {
            FXMLLoader loader = new FXMLLoader(Main.class.getResource("main.fxml"));
            loader.load();
            return loader.getController();
        });
    }

    /**
     * Each list element becomes one line, so an empty string gives an empty line.
     */
    static File numbers(List<String> lines) throws Exception {
        File file = File.createTempFile("numbers", ".txt");
        file.deleteOnExit();
        return Files.write(file.toPath(), lines).toFile();
    }

    /**
     * setAccessible lets the reflective call reach readFile whatever its access modifier.
     */
    static void read(Controller controller, File file) throws Exception {
        Method readFile = Controller.class.getDeclaredMethod("readFile", File.class);
        readFile.setAccessible(true);
        readFile.invoke(controller, file);
    }

    /**
     * Reads all 45 numbers, starts checkStatus on the FX thread, then checks fileStatus up to 100
     * times at 100 ms intervals, about 10 seconds in all. It returns even if until never appears
     * and leaves the failure to the caller's assertions.
     */
    static Controller checked(Controller controller, String until) throws Exception {
        read(controller, numbers(NUMBERS));
        onFx(() -> {
            controller.checkStatus();
            return null;
        });
        for (int i = 0; i < 100 && !until.equals(controller.fileStatus.getText()); i++) {
            Thread.sleep(100);
        }
        return controller;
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

    @Test
    public void readFileAddsEveryLineBlanksIncludedToTheNumbersReadBefore() throws Exception {
        Controller controller = load();
        File file = numbers(Arrays.asList("111", "", "333"));
        read(controller, file);
        read(controller, file);
        // Reading the same three-line file twice shows that readFile appends, keeps blank lines
        // and keeps duplicates.
        assertEquals(Arrays.asList("111", "", "333", "111", "", "333"), controller.stringList);
    }

    @Test
    public void checkStatusGivesEachNumberTheStatusTheServerReported() throws Exception {
        Controller controller = load();
        // Records whether each change to the status text or slider value happened on the FX
        // thread; a set holding only true means every such update did.
        Set<Boolean> onFxThread = ConcurrentHashMap.newKeySet();
        ChangeListener<Object> record = (property, before, after) -> onFxThread.add(Platform.isFxApplicationThread());
        controller.fileStatus.textProperty().addListener(record);
        controller.statusSlider.valueProperty().addListener(record);
        checked(controller, "检测完成");
        assertEquals("检测完成", controller.fileStatus.getText());
        assertEquals(EXPECTED, controller.resultMap);
        assertEquals(100, controller.statusSlider.getValue(), 0);
        assertFalse(controller.saveBtn.isDisabled());
        assertEquals(Collections.singleton(true), onFxThread);

        // A server that can't be reached ends the check with a failure, not a run that never ends.
        Controller unreachable = load();
        // Nothing listens on this port once the socket closes, so the controller's requests to it
        // fail to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            unreachable.baseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/getonline?Type=2&";
        }
        checked(unreachable, "检测失败");
        assertEquals("检测失败", unreachable.fileStatus.getText());
        assertTrue(unreachable.saveBtn.isDisabled());
    }

    @Test
    public void writeExcelWritesTheHeaderAndOneRowPerCheckedNumber() throws Exception {
        File file = File.createTempFile("result", ".xls");
        file.deleteOnExit();
        // A full check runs first so resultMap holds all 45 results before writeExcel reads it.
        checked(load(), "检测完成").writeExcel(file);
        Sheet sheet = Workbook.getWorkbook(file).getSheet(0);
        assertEquals("优阿工具箱", sheet.getName());
        assertEquals("QQ号码", sheet.getCell(0, 0).getContents());
        assertEquals("在线状态", sheet.getCell(1, 0).getContents());
        Map<String, String> rows = new HashMap<>();
        // Row 0 holds the headers, and collecting rows into a map lets the check ignore row order.
        for (int row = 1; row < sheet.getRows(); row++) {
            rows.put(sheet.getCell(0, row).getContents(), sheet.getCell(1, row).getContents());
        }
        // The 45 numbers plus the header row give 46 rows.
        assertEquals(NUMBERS.size() + 1, sheet.getRows());
        assertEquals(EXPECTED, rows);
    }
}
