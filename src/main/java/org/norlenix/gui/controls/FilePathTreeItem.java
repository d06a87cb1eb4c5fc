/*
 * Builds a JavaFX tree of file-system paths that is filled lazily. Each drive or network share
 * becomes a root item that lists its visible subfolders when it is constructed, while each folder
 * item starts with a null placeholder child so it shows an expand arrow. Expanding an item
 * replaces the placeholder with items for its entries, and expanding or collapsing swaps the
 * folder icon. getRootNode creates a host-named top item and fills it on a background thread.
 * Valid roots are handed to the FX thread with Platform.runLater, and network shares that yield no
 * entries are removed from Status.
 */
package org.norlenix.gui.controls;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.norlenix.core.model.Status;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.Utils;

public final class FilePathTreeItem extends TreeItem<String> {

    public static Image imgFolderCollapse = new Image(ClassLoader.getSystemResourceAsStream("garnono/images/closed_folder.png"));
    public static Image imgFolderExpand = new Image(ClassLoader.getSystemResourceAsStream("garnono/images/open_folder.png"));
    public static Image imgFile = new Image(ClassLoader.getSystemResourceAsStream("garnono/images/16msg.png"));
    public static Image imgRootNode = new Image(ClassLoader.getSystemResourceAsStream("garnono/images/computer.png"));
    public static Image imgDrive = new Image(ClassLoader.getSystemResourceAsStream("garnono/images/shared_drive.png"));
    public static Image imgNetwork = new Image(ClassLoader.getSystemResourceAsStream("garnono/images/network-share.png"));
    private final String fullPath;
    private final boolean isDirectory;
    private final boolean isNetwork;
    private final boolean isRoot;

    public String getFullPath() {
        return fullPath;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public boolean isNetwork() {
        return isNetwork;
    }

    /**
     * Set only for roots. It becomes true once the root's directory listing yields any entry,
     * hidden or not, so it stays false for empty or unreadable roots.
     */
    public boolean isValid = false;
    /**
     * When true, expansions list every entry instead of only visible folders. The constructor
     * reads it before the setter can run, so a root's initial listing always filters.
     */
    private boolean allowFiles = false;

    public void setAllowFiles(boolean value) {
        allowFiles = value;
    }

    /**
     * stFolder makes an ordinary item; the other two make a root with a drive or network icon.
     */
    public static enum ShareType {
        stDrive, stFolder, stNetwork
    }

    public FilePathTreeItem(Path file, ShareType st) {
        // Starts as the Utils.pathStd form of the path; replaced below by the last name component
        // unless the path ends with a separator.
        super(Utils.pathStd(file.toString()));
        this.fullPath = file.toString();
        isRoot = (st != ShareType.stFolder);
        isNetwork = (st == ShareType.stNetwork);

        if (isRoot) {
            // Roots report false here, so the expand and collapse handlers never swap their icons.
            this.isDirectory = false;
            if (st == ShareType.stDrive) {
                setGraphic(new ImageView(imgDrive));
            } else {
                setGraphic(new ImageView(imgNetwork));
            }

            // Children are added through runLater because getRootNode calls this constructor off
            // the FX thread. Each child also gets a placeholder so it can be expanded.
            try (DirectoryStream<Path> dirs = Files.newDirectoryStream(file)) {

                for (Path name : dirs) {
                    if (allowFiles || isVisibleFolder(name)) {
                        final FilePathTreeItem treeNode = new FilePathTreeItem(name, ShareType.stFolder);
                        Platform.runLater(() -> {
                            getChildren().add(treeNode);
                            treeNode.getChildren().add(null); //lazy populate parent node
                        });
                    }
                    // Set inside the loop for every entry, including filtered ones.
                    isValid = true;
                }
            } catch (FileSystemException e) {
                // inaccessible roots are skipped
            } catch (IOException ex) {
                // On a failure before any entry is read, the root stays invalid and getRootNode
                // drops it.
                Log.error("FilePathTreeItem  exception: " + ex);
            }
        } else if (Files.isDirectory(file)) {
            isDirectory = true;
            setGraphic(new ImageView(imgFolderCollapse));
            // The null child only gives the item an expand arrow; the expansion handler replaces
            // it.
            getChildren().add(null); //lazy populate parent node 
        } else {
            isDirectory = false;
            setGraphic(new ImageView(imgFile));
        }
        //set Value
        if (!fullPath.endsWith(File.separator)) {
            // Example: "/home/docs" gives "docs". "/home" has its separator at index 0, so it
            // keeps the full value. A root such as "/" ends with the separator and keeps its
            // pathStd value.
            String value = file.toString();
            int indexOf = value.lastIndexOf(File.separator);
            if (indexOf > 0) {
                setValue(value.substring(indexOf + 1));
            } else {
                setValue(value);
            }
        }

        // TreeItem expansion events bubble up to parent items, so ancestors' handlers see this
        // event too. The handler therefore works on e.getSource().
        this.addEventHandler(TreeItem.branchExpandedEvent(), new EventHandler() {
            @Override
            public void handle(Event e) {
                FilePathTreeItem source = (FilePathTreeItem) e.getSource();
                if (source.isDirectory() && source.isExpanded()) {
                    ImageView iv = (ImageView) source.getGraphic();
                    iv.setImage(imgFolderExpand);
                }
                try {
                    // Lists only when the children are empty or still the placeholder, so
                    // re-expanding keeps the existing children. Handlers running later on
                    // ancestors see real children and do nothing.
                    if (source.getChildren().isEmpty() || source.getChildren().get(0) == null) {
                        source.getChildren().clear();
                        Path path = Paths.get(source.getFullPath());
                        // A missing or unreadable path throws here and is only logged, leaving the
                        // item with no children, since they were already cleared.
                        BasicFileAttributes attribs = Files.readAttributes(path, BasicFileAttributes.class);
                        if (attribs.isDirectory()) {
                            try (DirectoryStream<Path> dir = Files.newDirectoryStream(path)) {
                            //pre-populate parent node
                            for (Path file : dir) {
                                //check for hidden folder (linux: hidden names start with "." windows: "$")
                                if (allowFiles || isVisibleFolder(file)) {
                                    // Added directly because expansion events arrive on the FX
                                    // thread. Each new folder item brings its own placeholder.
                                    FilePathTreeItem treeNode = new FilePathTreeItem(file, ShareType.stFolder);
                                    source.getChildren().add(treeNode);
                                }
                            }
                            }
                        }
                    }
                } catch (IOException x) {
                    Log.error(x);
                }
            }
        });

        // Restores the closed-folder icon, again using the event source because the event also
        // reaches ancestor handlers.
        this.addEventHandler(TreeItem.branchCollapsedEvent(), new EventHandler() {
            @Override
            public void handle(Event e) {
                FilePathTreeItem source = (FilePathTreeItem) e.getSource();
                if (source.isDirectory() && !source.isExpanded()) {
                    ImageView iv = (ImageView) source.getGraphic();
                    iv.setImage(imgFolderCollapse);
                }
            }
        });
    }

    /**
     * Only directories pass, so files appear only with allowFiles. Names starting with "$" or "."
     * are treated as hidden.
     */
    boolean isVisibleFolder(Path folder) {
        return Files.isDirectory(folder)
                && (!folder.getFileName().toString().startsWith("$"))
                && (!folder.getFileName().toString().startsWith("."));
    }

    /**
     * Returns the top item at once; drives and shares are added later as the background scan finds
     * them.
     */
    public static TreeItem<String> getRootNode() {
        // Used as the label if the local host name cannot be resolved.
        String hostName = "computer";
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e1) {
        }

        TreeItem<String> rootNode = new TreeItem<>(hostName, new ImageView(imgRootNode));
        // Listing drives and shares can block, so the scan runs off the FX thread.
        Utils.RunInThread(() -> {
            Iterable<Path> rootDirectories = FileSystems.getDefault().getRootDirectories();
            for (Path name : rootDirectories) {
                final FilePathTreeItem treeNode = new FilePathTreeItem(name, ShareType.stDrive);
                if (treeNode.isValid) {
                    Platform.runLater(() -> {
                        rootNode.getChildren().add(treeNode);
                    });
                }
            }

            List<String> networkShares = new ArrayList<>();
            // Iterates over a copy, because invalid shares are removed from the shared list while
            // this loop is still running.
            networkShares.addAll(Status.getInstance().NetworkShares);
            for (String unc : networkShares) {
                System.out.println("netshare path = " + unc);
                final FilePathTreeItem treeNode = new FilePathTreeItem(new File(unc).toPath(), ShareType.stNetwork);
                if (treeNode.isValid) {
                    Platform.runLater(() -> {
                        rootNode.getChildren().add(treeNode);
                    });
                } else {
                    Platform.runLater(() -> {
                        // The removal runs on the FX thread, like the other updates to shared
                        // state made from this scan.
                        Status.getInstance().NetworkShares.remove(unc);
                    });
                    Log.warn("FilePathTreeItem:getRootNode  Removing invalid Network path: " + unc);
                }
            }
        });
        // Expanding the top item now means drives show as soon as they are added.
        rootNode.setExpanded(true);

        return rootNode;
    }

}
