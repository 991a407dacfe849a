/*
 * Loads a text file of QQ numbers, one per line, and queries an online-status web endpoint for
 * them in batches on a background thread. It then exports the collected statuses to an Excel
 * sheet. The intended order is chooseFile, which fills stringList and enables the start button,
 * then checkStatus, which fills resultMap and enables the save button, then saveFile, which writes
 * resultMap through writeExcel. Control updates from the worker thread go through
 * Platform.runLater.
 */
package utils;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXSlider;
import com.jfoenix.controls.JFXTextField;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.Initializable;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class Controller implements Initializable {
    public JFXButton chooseBtn;
    public JFXButton startBtn;
    public JFXButton saveBtn;
    public JFXTextField filePath;
    public JFXTextField fileStatus;
    public JFXTextField saveStatus;
    public JFXSlider statusSlider;

    /**
     * Numbers read from the chosen file, in file order; checkStatus reads them by index.
     */
    public List<String> stringList = new ArrayList<>();
    /**
     * Maps each number to its status text; a repeated number keeps one entry holding the last
     * status written for it.
     */
    public Map<String, String> resultMap = new HashMap<>();

    public String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36";
    /**
     * Query prefix; checkStatus appends the colon-separated numbers of each batch to it.
     */
    public String baseUrl = "http://webpresence.qq.com/getonline?Type=2&";

    // 界面初始化
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        System.out.println("初始化");
        // Start and save stay disabled until a file has been read and a check has finished, which
        // keeps the choose, check, save order.
        startBtn.setDisable(true);
        saveBtn.setDisable(true);
        statusSlider.setValue(0);
    }

    // **************************** 按钮动作方法 **********************************

    // 选择文件
    public void chooseFile() {
        System.out.println("选择文件");
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("选择QQ文本");
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("文本文件", "*.txt"));
        File file = fileChooser.showOpenDialog(null);
        // The dialog returns null when it is cancelled.
        if (file != null && file.isFile()) {
            System.out.println("选择文件：" + file.getPath());
            filePath.setText(file.getPath());
            try {
                // On a read error the start button stays disabled, but lines already read remain
                // in stringList.
                readFile(file);
                startBtn.setDisable(false);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("未选择文件");
            filePath.setText("未选择文件");
        }
    }

    // 检测QQ状态
    public void checkStatus() throws InterruptedException {
        System.out.println("开始检测状态");
        fileStatus.setText("正在执行检测");
        // With an empty list no thread starts, so the status field keeps the running message.
        if (stringList.size() > 0) {
            startBtn.setDisable(true);
            // Network calls run off the JavaFX thread so the window stays responsive, and every
            // control change is posted back with Platform.runLater.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String qqs = "";
                        int k=0;
                        // Each number is appended with a trailing colon. When the list has more
                        // than 20 entries, a request goes out at i = 21, 41, 61 and so on, so the
                        // first batch holds 21 numbers and later ones hold 20. The remainder is
                        // sent when i reaches the end. For example, with 45 numbers the requests
                        // cover 1–21, 22–41 and 42–45; with 20 or fewer there is one request.
                        for (int i = 1; i <= stringList.size(); i++) {
                            Thread.sleep(1);
                            qqs += stringList.get(i - 1) + ":";
                            if (stringList.size() > 20 && (i - 1) != 0 && (i - 1) % 20 == 0) {
                                Document document = Jsoup.connect(baseUrl + qqs).userAgent(userAgent).timeout(3000).get();
                                String[] pieces = document.body().html().split(";");
                                String[] numbers = qqs.split(":");
                                for (int n = 0; n < pieces.length; n++) {
                                    // Each semicolon-separated piece of the response is read as
                                    // the integer after its last equals sign: 1 means online and
                                    // anything else offline. The piece at index n is paired with
                                    // the n-th number of the batch.
                                    int status = Integer.parseInt(pieces[n].substring(pieces[n].lastIndexOf("=") + 1));
                                    if (status == 1) {
                                        resultMap.put(numbers[n], "在线");
                                    } else {
                                        resultMap.put(numbers[n], "不在线");
                                    }
                                }
                                // Clearing the buffer starts the next batch; the else-if below
                                // only fires on the last number when that number did not just
                                // close a batch.
                                qqs = "";
                                k++;
                            } else if (i == stringList.size()) {
                                Document document = Jsoup.connect(baseUrl + qqs).userAgent(userAgent).timeout(3000).get();
                                String[] pieces = document.body().html().split(";");
                                String[] numbers = qqs.split(":");
                                for (int n = 0; n < pieces.length; n++) {
                                    int status = Integer.parseInt(pieces[n].substring(pieces[n].lastIndexOf("=") + 1));
                                    if (status == 1) {
                                        resultMap.put(numbers[n], "在线");
                                    } else {
                                        resultMap.put(numbers[n], "不在线");
                                    }
                                }
                            }
                            // Progress is the share of numbers processed so far, e.g. 5 of 8 gives
                            // 62 after truncation.
                            int percent = (int) ((double) i / stringList.size() * 100);
                            Platform.runLater(() -> statusSlider.setValue(percent));
                        }
                        Platform.runLater(() -> {
                            fileStatus.setText("检测完成");
                            statusSlider.setDisable(true);
                            startBtn.setDisable(true);
                            saveBtn.setDisable(false);
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        Platform.runLater(() -> {
                            fileStatus.setText("检测失败");
                            startBtn.setDisable(false);
                        });
                    }
                }
            }).start();

        }
    }

    // 保存结果
    public void saveFile() throws IOException {
        System.out.println("保存结果");
        System.out.println(resultMap.size());
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("选择文件保存位置");
        File folder = directoryChooser.showDialog(null);
        if (folder != null && folder.isDirectory()) {
            // The millisecond timestamp in the name stops each save from replacing an earlier one
            // in the same folder.
            File xlsFile = new File(folder.getPath() + File.separator + "QQ检测结果" + new Date().getTime() + ".xls");
            xlsFile.createNewFile();
            saveStatus.setText(writeExcel(xlsFile) ? "保存成功" : "保存失败");
        } else {
            System.out.println("未选择文件夹");
            saveStatus.setText("未选择文件夹");
        }
    }

    // ************************************* 其他方法 **************************************

    // 读取文件
    private void readFile(File fin) throws IOException {
        // Every line, blank ones included, is added without trimming, and choosing another file
        // adds to the numbers already loaded.
        BufferedReader br = new BufferedReader(new FileReader(fin));
        String line = null;
        while ((line = br.readLine()) != null) {
            this.stringList.add(line);
        }
        br.close();
    }

    // 写入文件
    public boolean writeExcel(File file) {
        WritableWorkbook book = null;
        boolean saved = false;
        try {
            book = Workbook.createWorkbook(file);
            // Row 0 holds the two headers and each map entry gets its own row from 1, in the map's
            // iteration order rather than file order.
            WritableSheet sheet = book.createSheet("优阿工具箱", 0);
            sheet.addCell(new Label(0, 0, "QQ号码"));
            sheet.addCell(new Label(1, 0, "在线状态"));
            int k = 1;
            if (resultMap.size() > 0) {
                Iterator<Map.Entry<String, String>> iterator = resultMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    sheet.addCell(new Label(0, k, entry.getKey()));
                    sheet.addCell(new Label(1, k, entry.getValue()));
                    k++;
                }
            }
            book.write();
            saved = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing is attempted even if writing failed, and a close error also fails the save.
            if (book != null) {
                try {
                    book.close();
                } catch (Exception e) {
                    saved = false;
                    e.printStackTrace();
                }
            }
        }
        // True only when both writing and closing succeeded.
        return saved;
    }
}
