/*
 * Runs a full-text search over saved log files. handleSearchAction checks the term and starts
 * doLogsSearch on a background thread. The worker rescans the log folder into the shared allLogs
 * list, reads each log, strips its HTML and matches case-insensitively, posting progress and each
 * hit to the FX thread with runLater. While a search runs, the same button acts as Cancel:
 * pressing it sets FCancel, which the worker checks before each log. Double-clicking a result
 * opens that log with the last search term.
 */
package garnono;

import java.io.File;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

import org.norlenix.core.model.Status;
import org.norlenix.core.util.FTLog;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.LogFound;
import org.norlenix.gui.WindowManager;

public class LogSearch implements Initializable {

    private final ObservableList<LogFound> logsFound = FXCollections.observableArrayList();
    /**
     * Static, so it is shared by every instance of this window; scanLogFiles clears and refills it
     * at the start of each search.
     */
    private static final  List<FTLog> allLogs = new ArrayList<>();
    
    private String FSearch = "";
    /**
     * Set by the cancel press on the FX thread and read by the worker before each log; a cancelled
     * search keeps the hits found so far.
     */
    private boolean FCancel = false;
    
    @FXML private TableColumn colFecha;
    @FXML private TableColumn colLogFile;
    @FXML private TableColumn colTexto;
    @FXML private TableColumn colCount;
    
    @FXML private Label lblInfo;
    @FXML private Label lblCount;
    @FXML private ProgressBar pb;
    @FXML private Button btnSearch;
    @FXML private TextField searchfield;
    @FXML private TableView results;


    @FXML
    private void handleSearchAction(ActionEvent event) {
        // A disabled search field means a search is running, so this press cancels it.
        if (searchfield.isDisabled()) {
            // Cancel search
            FCancel = true;
            return;
        }
        FCancel = false;
        searchfield.setDisable(true);
        btnSearch.setText(Main.i18n.tr("Cancel"));
        lblInfo.setVisible(false);
        final String strSearch = searchfield.getText().trim();
        FSearch = strSearch;

        // After trimming, terms under 3 characters, such as "ab", are rejected and the controls
        // are restored at once.
        if (strSearch.length() < 3) {
            lblInfo.setText(Main.i18n.tr("Search must be at least 3 letters"));
            lblInfo.setVisible(true);
            searchfield.setDisable(false);
            btnSearch.setText(Main.i18n.tr("Search"));
            return;
        }
        pb.setProgress(0.0);
        pb.setVisible(true);
        lblCount.setText("");
        lblCount.setVisible(true);

        logsFound.clear();

        Utils.RunInThread(() -> {
            // Lower-cased here so it matches against the lower-cased log text in the worker.
            doLogsSearch(strSearch.toLowerCase());
        });
    }

    private void doLogsSearch(String strSearch) {

        // logs saved since the last search are searched too
        scanLogFiles();
        
        int nLogs = 0;
        Log.debug("LogSearch:  searching %d logs", allLogs.size());
        
        for (FTLog log : allLogs) {
            if (FCancel) {
                break;
            }
            
            nLogs++;
            // Fraction of logs started so far; the 5th of 20 logs gives 0.25.
            final double progress = (double) nLogs / allLogs.size();
            
            // update progress
            Platform.runLater(() -> {
                pb.setProgress(progress);
                lblCount.setText(String.valueOf(logsFound.size()));
                results.setItems(logsFound);
            });
            
            String strText = Utils.stripHTML(log.readLog());
            // Positions are found in the lower-cased copy and then used to cut the excerpt from
            // the original text.
            String strTextFind  = strText.toLowerCase();
            int textLength = strText.length();
            
            // search in text

            int nPos = strTextFind.indexOf(strSearch);
            if (nPos > -1) {
                // The excerpt runs from 15 characters before the first hit to 100 characters after
                // its start, clamped to the text; a hit at 10 in 60 characters gives 0 to 60, and
                // a hit at 200 in 1000 characters gives 185 to 300.
                String strExcerpt = strText.substring(nPos > 15 ? nPos - 15 : 0, textLength > (nPos + 100) ? nPos + 100 : textLength);
                
                // get (real) file date
                File f = new File(log.getFilename());
                long llastModified = f.lastModified();
                
                // The result date comes from the file's modification time.
                Timestamp fecha = new Timestamp(f.lastModified());

                Integer nCount = 1;
                // Counts further non-overlapping hits after the first one; searching "aa" in
                // "aaaa" finds positions 0 and 2, giving a count of 2.
                int lastIndex =  nPos + strSearch.length();
                while( lastIndex != -1){
                    lastIndex = strTextFind.indexOf(strSearch, lastIndex);
                    if (lastIndex != -1) {
                       nCount++;
                       lastIndex += strSearch.length();
                    }
                }
                
                LogFound lf = new LogFound(strExcerpt, fecha, log.getFilename(), nCount);
                 
                // logsFound backs the table, so it is only changed on the FX thread.
                Platform.runLater(() -> logsFound.add(lf));
            }
        }
        
        // Runs whether the loop finished or was cancelled, hiding the progress bar and restoring
        // the search controls.
        Platform.runLater(() -> {
            results.setItems(logsFound);
            lblCount.setText(String.valueOf(logsFound.size()));
            pb.setVisible(false);
            searchfield.setDisable(false);
            btnSearch.setText(Main.i18n.tr("Search"));
        });
        
    }
    
    @FXML
    private  void handleClose(ActionEvent event) {
        WindowManager.getInstance().close("|LogSearch");
    }
    /**
     * Walks the log folder recursively; only .ftlog files are collected, and any other file is
     * logged and skipped.
     */
    private void scanLogFiles() {
        allLogs.clear();
        Path logsFolder = new File(Status.getInstance().home + "log/").toPath();
        try {
            Files.walkFileTree(logsFolder, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path child, BasicFileAttributes attrs) {
                    String filePath =  Utils.pathStd(child.toFile().getAbsolutePath());

                    if (filePath.endsWith(".ftlog")) {
                        allLogs.add(new FTLog(filePath));
                    } else {
                        Log.warn("... not a log file found: %s", filePath);
                    }
                    return FileVisitResult.CONTINUE;
                }

            });
        } catch (Exception e) {
            // If the walk fails, allLogs keeps whatever was collected before the failure, and the
            // search goes on over that.
            Log.error("LogSearch::scanLogFiles  error: %s", e.getMessage());
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Each column reads the LogFound property or getter of the given name.
        colFecha.setCellValueFactory(new PropertyValueFactory<>("fecha"));
        colLogFile.setCellValueFactory(new PropertyValueFactory<>("logname"));
        colTexto.setCellValueFactory(new PropertyValueFactory<>("texto"));
        colCount.setCellValueFactory(new PropertyValueFactory<>("count"));

        results.setItems(logsFound);
        results.setPlaceholder(new Text(""));
        
        results.setOnMouseClicked((Event event) -> {
            if (((MouseEvent) event).getClickCount() == 2) {
                ObservableList selection = results.getSelectionModel().getSelectedItems();
                if (selection.isEmpty()) {
                    return;
                }
                LogFound lf = (LogFound) selection.get(0);
                
                // FSearch holds the trimmed term as typed, not lower-cased.
                Main.me.OpenLog(lf.getFilename(), FSearch);
            }
        });

        // Deferred with runLater so focus is requested after initialization has finished.
        Platform.runLater(() -> {
            searchfield.requestFocus();
        });

    }
}
