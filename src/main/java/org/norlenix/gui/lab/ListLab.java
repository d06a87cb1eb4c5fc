/*
 * Test controller for building a shared file list: one button adds a chosen folder to a private
 * FTList and another starts a scan. The scan reports progress through a callback that posts label
 * updates to the FX thread and saves the list when it finishes. A third handler logs the folders
 * of every list that FileLists holds.
 */
package org.norlenix.gui.lab;

import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.stage.DirectoryChooser;

import org.norlenix.core.model.FTList;
import org.norlenix.core.model.FileLists;
import org.norlenix.core.util.Log;

/**
 * FXML Controller class
 */
public class ListLab implements Initializable {
    private FTList list;
    /**
     * Returned to the scanner after each progress report; the handlers shown here never change it
     * from false.
     */
    private Boolean FAbort = false;
    
    /**
     * The list is made here, before FXML injection, and initialize later only names it.
     */
    public ListLab(){
        list = new FTList();
    }
    
    @FXML
    private Label label;
    
    @FXML
    private void handleButtonAction(ActionEvent event) {
        DirectoryChooser dlg = new DirectoryChooser();
        dlg.setTitle("Choose a folder to share");       
        File folder = dlg.showDialog( label.getScene().getWindow() );
        // Cancelling the chooser returns null, and the list stays as it was.
        if (folder != null) list.addFolder( folder.getAbsolutePath());
        
    }
    
    @FXML
    private void handleRenderAction(ActionEvent event) {
        list.setOnProgress(new FTList.ProgressCallback() {
            @Override
            public Boolean onProgress(final Integer nFolders, final Integer nFiles, final Boolean bEnd) {
                // NOT ON UI THREAD!
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        label.setText("Folders scanned: " + nFolders + "  Files: " + nFiles + 
                                (list.isCancelled() ? " CANCELLED!" : (bEnd) ? " DONE!" : "") );
                        // Saves only on the end report, whether the scan finished or was
                        // cancelled.
                        if (bEnd) list.save(true);
                    }
                });
                return FAbort;
            }
        });
        // Placeholder text that the first queued progress update replaces.
        label.setText("Scanning..");
        list.renderList(false);
    }

    @FXML
    private void handleCancelAction(ActionEvent event) {
        // Only logs: for each list it writes the name, then every folder it gets by iterating the
        // list.
        Iterator<FTList> it = FileLists.getInstance().iterator();
        while (it.hasNext()) {
            FTList lista = it.next();
            Log.debug("List [%s] folders:", lista.getName());
            for (String dir : lista) {
                Log.debug("..." + dir);
            }
        }    
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        list.setName("My Test List2");
        
    }    
}
