package org.norlenix.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.zip.Adler32;

import static java.nio.file.FileVisitResult.CONTINUE;
import static java.nio.file.FileVisitResult.SKIP_SUBTREE;
import static java.nio.file.FileVisitResult.TERMINATE;

import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.core.util.Zlib;

/**
 * The main Object which stores a list of shared files or folders.
 *
 *  It stores compressed and encrypted data.
 *  files list is stored with compression
 *  Meta Lists include sublists (categories)
 *  includes <code>TagValues</code> metadata.
 *
 */
public class FTList implements Iterable<String>{
    /**
     * full path of the list file, when the list was created from a filename
     */
    String fullPath;

    /**
     * The main constructor of a FTList
     */
    public FTList(){}
    /**
     * Creates a new list with an Identifier (can be a filename with full path)
     * If Identifier is a filename.ftlist or filename.ftmeta, it set the fullPath property
     * @param str Indentifier of the list (can be somelist or yourlist.ftlist)
     */
    public FTList(String str){
        if ( (str.endsWith(".ftlist") || str.endsWith(".ftmeta") ) )  {
            this.fullPath = str;
            this.listname = Utils.getFilenameOnly(str);
        }else{
            this.listname = str;
        }
    }
    /**
     * creates a copy of a FTList
     * @param clone
     */
    public FTList (FTList clone){
        if ( clone == null ) return;
        for (String folder : clone.directories) this.directories.add(folder);

        this.metadata.setData(clone.metadata.toString());
        this.nFiles = clone.nFiles;
        this.nSize = clone.nSize;
        this.hasChecksum = clone.hasChecksum;
    }

    // start of stored data on file =============================================

    /**
     * All the files of this list
     */
    public List<FTFile> files = new ArrayList<>();
    /**
     * All the sublists (categories) of the list (used by MetaLists)
     */
    public List<FTList> lists = new ArrayList<>();
    /**
     * root Directories on this list
     */
    public List<String> directories = new ArrayList<>();
    /**
     * store of the last error occured processing the list
     */
    public String ListError="";
    /**
     * a flag to indicate if this list will be scanned using it's files checksums
     */
    public Boolean hasChecksum=false;
    /**
     * Store metadata information about the list
     */
    @JsonIgnore // will be processed when constructed
    public TagValues metadata = new TagValues();
    /**
     * string version of the metadata to saving on list
     */
    public String FTagsStr;



    @JsonIgnore public Boolean FGetTempFiles = false;
    @JsonIgnore public Boolean FShowDescription = false;
    @JsonIgnore public Boolean FDuplicates = false;
    @JsonIgnore public Boolean FCompare = false;
    @JsonIgnore public String FOriginalList = "";
    @JsonIgnore public Boolean FTOSend = false;     // flag to indicate if the list is to be send to other peer
    @JsonIgnore public Boolean FSortNewer = false;
    @JsonIgnore public Boolean FSortSize = false;
    @JsonIgnore private volatile Boolean FCancel = false;
    @JsonIgnore public Boolean FInPlace = false;    // this list is in place (same as target folder)
    @JsonIgnore public String currentPath = "";
    @JsonIgnore public Integer Value = 0;
    @JsonIgnore public String room = "";
    /**
     * flag set while the list is still being scanned
     */
    @JsonIgnore private Boolean FRendering = false;
    /**
     * The Date when this list was last rendered (scanned)
     */
    @JsonIgnore public Timestamp FLastRender =  new Timestamp(0);
    /**
     * The number of folders included in the list
     */
    public Integer nFolders;
    /**
     * The number of files included in the list
     */
    public Integer nFiles;
    /**
     * The full Size in bytes of the list
     */
    public Long nSize;

    // end of stored Data ==========================================

    /**
     * store of the last error occured rendering or saving the list
     */
    public String ErrorMsg = null;

    /**
     * request the cancellation of the current scan
     */
    public void cancel(){
        FCancel = true;
    }

    @JsonIgnore public Timestamp getLastRender(){
        return FLastRender;
    }

    // ----------------------------------------------------------------------
    /**
     * get if this is a metalist
     * and includes sublists (categories)
     * @return
     */
    @JsonIgnore public Boolean isMeta() {
        return (lists==null) ? false : (!lists.isEmpty()) ;
    }
    /**
     * Check if the list has a metadata
     * @return true if the metadata is not empty
     */
    @JsonIgnore public Boolean isMetaData(){
        return !metadata.isEmpty();
    }

    /**
     * Check if the list has been Cancelled
     * @return
     */
    @JsonIgnore public Boolean isCancelled(){
        return(FCancel);
    }

    /**
     * Check If the list has being rendered (stored files and folders)
     * @return true if it has been rendered
     */
    @JsonIgnore public Boolean isRendered(){
        return(nFolders!=null && nFolders>0);
    }


    /**
     * If the list if Category associated, this return it's name.
     * if it's an individual list it return it's name.
     * @return name of the owned FTList
     */
    String listname;
    public void setName(String name){
        this.listname = name;
    }
    public String getName(){ return (this.listname==null) ? "" : this.listname; }
    /**
     * Get the root Folder from each file.path of the list
     * @param file FTFile to search for
     * @return root folder where the file.path starts from
     */
    public String getFolder(FTFile file){
        for (String rootpath : directories) {
            // same target folder is Standarized
            if ( file.path.contains(rootpath) ) return rootpath;
        }
        return "";
    }
    /**
     * obtain the alias bound to a list root folder
     * @param strDir the root folder of a shared List
     * @return alias used for identification on network
     */
    public String getAlias(String strDir){
        if (this.metadata.tagExists("alias-"+strDir)) {
            return this.metadata.get("alias-"+strDir);
        }else{
            return "";
        }
    }

    /**
     * adds the folder (standarized) if not already in the list
     * @param folder
     */
    public void addFolder(String folder){
        Path path = new File(folder).toPath();
        String strPath = Utils.pathStd(path.toString());
        if (!directories.contains(strPath )  ) {
            directories.add(strPath);
        }
    }
    /**
     * remove the folder (just the name) if in the list
     * @param folder folder to be removed
     */
    public void removeFolder(String folder){
        if ( folder==null ) return;
        Path path = new File(folder).toPath(); String strPath = Utils.pathStd(path.toString());
        if (directories.contains(strPath )  ) {
            directories.remove(strPath);
        }
    }
    /**
     * moves the folder one position up on the list
     * @param folder
     */
    public void moveFolderUp(String folder){
        Path path = new File(folder).toPath(); String strPath = Utils.pathStd(path.toString());
        if (directories.contains(strPath )  ) {
            int pos =  directories.indexOf(strPath );

            if (pos>0) {
                directories.remove(strPath );
                directories.add(pos-1, strPath);
            }
        }
    }

    /**
     * moves the folder one position down on the list
     * @param folder
     */
    public void moveFolderDown(String folder){
        Path path = new File(folder).toPath(); String strPath = Utils.pathStd(path.toString());
        if (directories.contains(strPath )  ) {
            int pos =  directories.indexOf(strPath );

            if (pos<directories.size()-1) {
                directories.remove(strPath );
                directories.add(pos+1, strPath);
            }
        }
    }
    /**
     * get the  position of some folder in the list
     * @param folder
     * @return the position in the list, starting with 0
     */
    public int getFolderPosition(String folder){
        Path path = new File(folder).toPath(); String strPath = Utils.pathStd(path.toString());
        return (directories.indexOf(strPath));
    }

    /**
     * Check if is own list.
     * @return true if list is ours
     */
    private Boolean FMine;
    @JsonIgnore public Boolean isMine(){
        if (FMine != null) return FMine ;
        return (metadata.get("Author").equals(Options.getInstance().User.Nick));
    }

    @JsonIgnore public Boolean isInPlace(){
        return metadata.getBoolean("inplace");
    }

    /**
     * Change property isMine, override the default.
     * @param value of the value assigned
     */
    @JsonIgnore public void setMine(Boolean value){
        FMine = value;
    }

    private void refreshMeta(){
        save(true);
    }


    /**
     * renders the list from another existing, reusing the checksums.
     * @param orig the original list whose checksums are reused
     */
    private HashMap<String, Long> cheksums;
    public void renderFrom(FTList orig){
        fullPath = orig.fullPath;
        if (orig.hasChecksum != null && orig.hasChecksum) {
            this.cheksums = new HashMap<>();
            Log.debug("FTList::renderFrom: %s hashing checksums for %d files.", orig.getName(), orig.files.size());
            for ( FTFile file : orig.files) {
                this.cheksums.put(file.path+"/"+file.name+"#"+file.size+"@"+file.date, file.checkSum);
            }
            Log.debug("FTList::renderFrom: Checksum hashing END.");
        }
        renderList(true);
    }
    /**
     * Scans the files of a list, setting the timestamp and other properties
     * @param inThread flag which indicates if the process is to be done in a thread
     */
    public void renderList(Boolean inThread) {
        FCancel = false;
        metadata.add("Author",Status.getInstance().getNick());
        metadata.add("Date",Utils.now());
        metadata.add("IP", Status.getInstance().FOwnIP);
        metadata.add("LocalIP", DownloadManager.getLocalIpAddress());
        metadata.add("Port", Options.getInstance().ServerPort);

        metadata.add("directories", new StringParser(directories).toString());

        if (isMeta()) { // is a meta List only update
            refreshMeta();
            return;
        }

        if ( !Status.getInstance().FirewallPassed )   metadata.add("flags", "F"); // just to indicate it fails firewall
        // scan the files
        if (inThread) {
            ScanThread t = new ScanThread();
            t.start();
        }else{
            doRenderList();
        }
    }

    @Override
    public Iterator<String> iterator() {
        return (directories.iterator());
    }

    public interface ProgressCallback {
        Boolean onProgress(Integer folders, Integer files, Boolean finished);
    }

    private class ScanThread extends Thread {
        public void run() {
            doRenderList();
        }
    }

    private void doRenderList() {
        FRendering = true;
        partial=false;
        files.clear();

        nFolders = 0;
        nFiles = 0;
        nSize = (long)0;

        HashMap<String,FTFile> folders = new HashMap<>();

        Iterator<String> it = directories.iterator();
        while (it.hasNext() && !FCancel) {
            final String sFolder = it.next();
            Log.debug("FTList::doRenderList  scanning folder : %s,  checksum=%s",sFolder, hasChecksum);
            try {
                final Path startingDir = Paths.get(sFolder+"/");
                Files.walkFileTree(startingDir, new SimpleFileVisitor<Path>() {
                    @Override // files
                    public FileVisitResult visitFile(
                            Path child, BasicFileAttributes attrs) {

                        try {
                            if ( FCancel ) return(TERMINATE);
                            if (Files.isHidden(child)) return (CONTINUE); // exit if hidden
                            Boolean blnUnfinished = child.toFile().getName().startsWith("[FTDOWNLOAD]");
                            if (!Objects.equals(blnUnfinished, FGetTempFiles)) return (CONTINUE);       // filter to temporary files (sending list included)

                            nFiles ++;
                            FTFile file = new FTFile();
                            file.name = child.toFile().getName();
                            String filePath = Utils.pathStd(child.toFile().getAbsolutePath());
                            int p = filePath.lastIndexOf("/");
                            file.path = filePath.substring(0, p);
                            file.date = new Timestamp(child.toFile().lastModified());

                            file.size = Files.size(child);
                            file.parent = folders.get(file.path);
                            if ( FTList.this.hasChecksum ) {

                                // if cached, we use hased checksum
                                String strKey = file.path + "/" + file.name + "#" + file.size + "@" + file.date ;
                                if (cheksums!=null && cheksums.containsKey(strKey ) ) {
                                    file.checkSum = cheksums.get(strKey);
                                }else{
                                    file.checkSum = calcChecksum(child.toFile());
                                }
                            }
                            nSize += file.size;
                            files.add(file);
                            // if we have a parent folder we add ourselves to size and children
                            FTFile folder = file.parent;
                            while (folder != null) {
                                folder.size += file.size;
                                folder.nChildren += 1;
                                folder = folder.parent;
                            }

                        } catch (Exception e) {
                            // on error the file is skipped and the list marked as partial
                            Log.error("ScanThread: FILE Error happened: " + e.getMessage());
                            ErrorMsg = e.getMessage()+String.format(". Reading FILE: %s", child);
                            partial = true;
                            return CONTINUE;
                        }

                        return (CONTINUE);
                    }
                    @Override  // directories
                    public FileVisitResult preVisitDirectory(Path child,
                                                             BasicFileAttributes bfa) {
                        try {
                            if ( nFolders % 10 ==0) {
                                if (!Utils.checkFreeMemory()) {
                                    Log.error("ScanThread: OUT of memory Rendering List");
                                    ErrorMsg = "OUT of memory Rendering List";
                                    partial = true;
                                    return (TERMINATE);
                                }
                            }
                            final DosFileAttributes attr = Files.readAttributes(child, DosFileAttributes.class);
                            if (attr.isHidden() && !child.equals(startingDir))  return SKIP_SUBTREE; // exit if hidden

                            countFolders();

                            String path = Utils.pathStd(child.toFile().getAbsolutePath());
                            FTFile file = new FTFile();
                            file.name = child.toFile().getName();
                            file.date = new Timestamp(child.toFile().lastModified());
                            file.isFolder = true;
                            folders.put(path, file);
                            int p = path.lastIndexOf("/");
                            if (p > -1) {
                                file.path = path.substring(0, p);
                            } else {
                                file.path = path;
                            }
                            if (file.path.isEmpty()) return CONTINUE; // starting folder
                            // get the parent folder "path"
                            FTFile folder = folders.get(file.path);
                            while (folder != null) {
                                if (file.path.equals(folder.path + "/" + folder.name)) {
                                    file.parent = folder;
                                    break;
                                } else {
                                    folder = folder.parent;
                                }
                            }
                            if (!FGetTempFiles) files.add(file);

                        } catch (Exception e) {
                            // on error the folder is skipped and the list marked as partial
                            Log.error("ScanThread: Directory Error happened: " + e.getMessage());
                            Log.error(e);
                            ErrorMsg = e.getMessage()+String.format(". Reading folder: %s", child);
                            partial = true;
                            return SKIP_SUBTREE;
                        }
                        return CONTINUE;
                    }
                    @Override   // on error trying to visit files,
                    public FileVisitResult visitFileFailed(Path file, IOException exc) {
                        Log.error("ScanThread: Error visiting file: %s: %s",file.getFileName(), exc.getMessage());

                        partial = true;
                        return CONTINUE;
                    }
                });
            } catch (Exception e) {
                Log.error("ScanThread: Error happened: " + e.getMessage());
                partial = true;
                ErrorMsg = e.getMessage()+String.format(". Reading folder: %s", sFolder);

            }
        } // paths

        // if its send to other clients, we preserve the full path and details
        if (!FTOSend) adjustFilePaths();


        if (FCancel)
            Log.warn("ScanThread: Scan CANCELLED.. folders = %d,  files = %d ", nFolders, nFiles);
        else
            Log.debug("ScanThread: Scan finished.. folders = %d,  files = %d ", nFolders, nFiles);
        if (partial) Log.warn("... list was Partially generated");


        FLastRender =  Utils.now();
        metadata.set("LastRender",FLastRender);
        // and overwrite previous total information.
        metadata.add("nFolders", nFolders);
        metadata.add("nFiles", nFiles);
        metadata.add("nSize", nSize);

        metadata.add("hasChecksum",hasChecksum);

        System.gc(); // release the cache.

        if (FCallBack!=null) FCallBack.onProgress(nFolders,nFiles, true);           // signalize the end of the task
        FRendering = false;
    }

    /**
     * Callback event to attach to
     * @param consumer
     */
    public void setOnProgress(ProgressCallback consumer){
        FCallBack = consumer;
    }
    private ProgressCallback FCallBack = null;

    private void countFolders(){
        nFolders ++;
        if (FCallBack !=null) {
            if ( (nFolders % 5 ==0  || Utils.MillisElapsed(FLastProgress)>1000) ) {
                if (Boolean.TRUE.equals(FCallBack.onProgress(nFolders,nFiles, false))) FCancel = true;
                FLastProgress = Utils.now();
            }
        }
    }

    /**
     * time of the last progress notification
     */
    Timestamp FLastProgress = new Timestamp(0);
    public static long calcChecksum(File f){
        long result = 0;
        try{
            if (!f.canRead() ) throw new Exception("Can't read file");

            long size = f.length();
            byte[] block = new byte[2048];
            if ( size < 2048) Arrays.fill( block, (byte) 0x00);
            try (FileInputStream in = new FileInputStream(f)) {
                in.read(block);
                Adler32 check = new Adler32();
                check.update(block);
                if ( size > 10240 ) {
                    in.skip(size / 2); // half
                    in.read(block);
                    check.update(block);
                }
                if ( size > 4096) {
                    in.skip(size - 4096); // end
                    in.read(block);
                    check.update(block);
                } else if ( size > 2048 ) {
                    Arrays.fill( block, (byte) 0x00);
                    in.read(block);
                    check.update(block);
                }
                result = check.getValue();
            }
        }catch (Exception e){
            Log.error("calcChecksum error: " + " File: %s, " + " Error: %s", f, e );
        }
        return(result);
    }

    @JsonIgnore public boolean isCached(){
        return metadata.getBoolean("cached");
    }

    /**
     * check if the list is rendering
     */
    @JsonIgnore public boolean isRendering() { return(FRendering);}

    /**
     * check if the list can be rendered again
     */
    @JsonIgnore public Boolean isRenderizable(){
        return isMeta() || !exists() || (!isCached() && !isTaken() && Utils.SecondsElapsed(FLastRender) > 240);
    }

    /**
     * number of current users of the list
     */
    @JsonIgnore private int nTake = 0;
    @JsonIgnore public boolean isTaken(){
        return nTake > 0;
    }
    public void Take(){
        nTake++;
    }
    public void Leave(){
        nTake--;
    }

    /**
     * flag to indicate that the last scan was not complete
     */
    @JsonIgnore public boolean partial = false;

    /**
     * delete the list file from disk
     * @param ifCached delete it even if the list is cached
     */
    public void delete(boolean ifCached){
        if (ifCached || !isCached()) {
            File f = new File(getListFileName());
            if (f.exists()) f.delete();
        }
    }

    /**
     * get the full filename where the list is stored
     * @return full filename of the list
     */
    @JsonIgnore public String getListFileName(){
        if (fullPath != null) return fullPath;
        String strExt = isMeta() ? ".ftmeta" : ".ftlist";
        if (FInPlace) {
            // stored on the parent of the first root folder
            String path = directories.get(0);
            if (!path.endsWith(":") && path.contains("/") && !path.equalsIgnoreCase("c:")) {
                int pos = path.lastIndexOf("/");
                path = path.substring(0, pos);
            }
            return path + "/" + listname + strExt;
        }
        if (isMine()) {
            return Status.getInstance().home + "list/mine/" + listname + strExt;
        }
        return Status.getInstance().home + "list/" + listname + strExt;
    }

    public Boolean exists(){
        String filename = getListFileName();
        File file = new File(filename);
        return file.exists();
    }

    @JsonIgnore public Boolean isLoaded(){
        return files.size() > 0;
    }

    /**
     * get a summary line with the number of files and size of the list
     * @param si18nText translated text to include in the line
     * @return summary line
     */
    public String getInfoLine(String si18nText){
        String strResult = "";
        int nf = 0;
        long ns = 0;
        if (isMeta()) {
            for (FTList lst : lists) {
                int nm = lst.metadata.getInt("nFiles");
                if (nm > 0) {
                    nf += nm;
                    ns += lst.metadata.getLong("nSize");
                    continue;
                }
                nf += (lst.nFiles != null && lst.nFiles > 0) ? lst.nFiles : lst.metadata.getInt("nFiles");
                ns += (lst.nSize != null && lst.nSize > 0) ? lst.nSize : lst.metadata.getLong("nSize");
            }
            strResult = String.format("%d %s   %s (%s)", lists.size(), si18nText,
                    Utils.readableNumber(nf), Utils.readableFileSize(ns));
        } else {
            nf = (nFiles != null && nFiles > metadata.getInt("nFiles")) ? nFiles : metadata.getInt("nFiles");
            ns = (nSize != null && nSize > 0) ? nSize : metadata.getLong("nSize");
            if (nf > 0) {
                strResult = String.format("%s %s (%s)", Utils.readableNumber(nf), si18nText, Utils.readableFileSize(ns));
            }
        }
        return strResult;
    }

    /**
     * calculate the counters from the files, if not yet set
     */
    public void adjustCounters(){
        if (nFiles == null) {
            Log.debug("..adjusting counters for %s ( %d files )", listname, files.size());
            int nf = 0;
            long size = 0;
            for (FTFile f : files) {
                if (!f.isFolder) {
                    nf++;
                    size += f.size;
                }
            }
            nFiles = nf;
            nSize = size;
        }
    }

    /**
     * normalize the path separators of files and directories
     */
    public void adjustFilePaths(){
        Log.debug("..adjusting File Paths for %s ( %d files )", listname, files.size());
        for (FTFile f : files) {
            if (f.path == null) continue;
            f.path = Utils.pathStd(f.path);
        }
        List<String> ndirs = new ArrayList<>();
        for (String dir : directories) {
            ndirs.add(Utils.pathStd(dir));
        }
        directories = ndirs;
    }

    /**
     * static cache for the metadata entries to optimize frequent
     * retrieve of list metadata
     */
    private static final HashMap<String, TagValues> metadataCache = new HashMap<>();

    /**
     * save the list on disk
     */
    public Boolean save( Boolean blnClear){
        String filename = this.getListFileName();
        if ( !this.FInPlace ) Utils.ForceDirectories(Status.getInstance().home + "list/mine" );

        File f = new File(filename);
        try {
            try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f))){
                String strMetadata = metadata.toString();

                // preserve alternate ID and size of metadata
                String strHeader = "FTList";
                byte[] bHeader = strHeader.getBytes();
                byte[] bMetadata = strMetadata.getBytes("UTF-8");
                int nLen = bMetadata.length;

                out.write(bHeader);         // header idetifier of the list format (6 bytes)
                out.write( intToByteArray(nLen));       // size of the metadata, as 2 bytes
                Log.debug("FTList:save  writting medatadata:  %d chars (%d bytes) or %d", strMetadata.length(), bMetadata.length, nLen);
                FastCrypt.EncryptStringToFile(strMetadata, out, "header-ft");

                // sublists are stored without files, keeping their metadata as text
                for (FTList lst : lists) {
                    lst.files.clear();
                    lst.FTagsStr = lst.metadata.toString();
                }

                ObjectMapper mapper = new ObjectMapper();
                String result = "";
                try {
                    result = mapper.writeValueAsString(this);
                } catch (Exception ex) {
                    Log.error(ex);
                }
                if (blnClear) {
                    files.clear();
                    System.gc();
                }

                byte[] comp = Zlib.compress(result);
                fileSize = (long) comp.length;
                FastCrypt.EncryptBufToFile(comp, out, "list-ft");
            } // close output file
        }catch (Exception e) {
            Log.error("FTList::save Error File: %s, "  + " Error: %s", f, e );
            ErrorMsg = "Error Saving List: "+e;
            return(false);
        }
        Log.debug("List saved.." + this.listname);
        return(true);
    }
    /**
     * save the list on disk (old format, without header)
     */
    public void saveold( ){
        String filename = this.getListFileName();

        Utils.ForceDirectories(Status.getInstance().home + "list/mine" );
        this.FTagsStr = this.metadata.toString();

        ObjectMapper mapper = new ObjectMapper();
        String result = "";
        try {
            result = mapper.writeValueAsString(this);
        }catch(Exception ex){
            Log.error(ex);
        }
        files.clear();
        System.gc();

        byte[] comp = Zlib.compress(result);
        fileSize = (long) comp.length;
        FastCrypt.EncryptBufToFile(comp, filename, "list-ft");
        Log.debug("List saved.." + this.listname);
    }

    /**
     * Size of the encrypted metadata header
     */
    int nHeadLen;
    /**
     * Save the current metadata of the list, rewriting the file header and keeping the list data
     */
    public void saveMetadata(){
        String filename = this.getListFileName();
        File file = new File(filename);
        if (!file.exists()) return;

        try{
            try (BufferedInputStream bi = new BufferedInputStream(new FileInputStream(file))){
                // check file id
                byte[] idblock = new byte[6]; bi.read(idblock,0,6);
                String strID = new String(idblock);

                if (!strID.equals("FTList")) return; // check format compatibility

                // read header Length as 2 bytes
                byte[] bHeadLen = new byte[2]; bi.read(bHeadLen,0,2);
                nHeadLen = ((int)bHeadLen[0] & 0xff) | (((int)bHeadLen[1] & 0xff) << 8) ;
                byte[] header = new byte[nHeadLen]; bi.read(header,0,nHeadLen);

                // now read the rest of the file and store to the buffer
                int nBufSize = (int)file.length()-nHeadLen-8;
                Log.debug("FTList:saveMetadata: reading %d bytes of list data", nBufSize);
                byte[] buffer = new byte[nBufSize];
                bi.read(buffer, 0, nBufSize); bi.close();

                // now save the metadata information
                try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))){
                    String strMetadata = metadata.toString();
                    // preserve alternate ID and size of metadata
                    String strHeader = "FTList";
                    byte[] bHeader = strHeader.getBytes();
                    byte[] bMetadata = strMetadata.getBytes("UTF-8");
                    int nLen = bMetadata.length;

                    out.write(bHeader);         // header idetifier of the list format (6 bytes)
                    out.write( intToByteArray(nLen));       // size of the metadata, as 2 bytes
                    Log.debug("FTList:saveMetadata  writting medatadata:  %d chars (%d bytes) or %d", strMetadata.length(), bMetadata.length, nLen);
                    FastCrypt.EncryptStringToFile(strMetadata, out, "header-ft");

                    out.write(buffer,0,nBufSize);
                }
                Log.debug("FTList:saveMetadata:  save completed succesfully");
            }
        } catch (IOException ex) {
             Log.error("FTList::saveMetadata: List corrupted! " + this.listname + "  Error: " + ex.getMessage());
        }
    } // function

    /**
     * Loads just the metadata of a list
     * @return
     */
    public Boolean loadMetadata(Boolean fromCache) {
        String filename = this.getListFileName();

        // load from cache.. first time loaded, after from memory.
        if(fromCache) {
            TagValues result = metadataCache.get(filename);
            if (result != null) {
                this.metadata = result;
                this.hasChecksum = metadata.getBoolean("hasChecksum");
                return (true);
            }
        }
        File file = new File(filename);
        if (!file.exists()) {
            this.ListError = "Not found!";
            return (false);
        }

        // process metadata
        try{
            try (BufferedInputStream bi = new BufferedInputStream(new FileInputStream(file))){

                Boolean retval = doloadMetadata(bi);
                metadataCache.put(filename, this.metadata);

                // return the result
                return(retval);
            }
        } catch (Exception ex) {
            Log.error("List corrupted! " + this.listname + "  Error: " + ex.getMessage());
            ListError = ex.getMessage();
            return(false);
        }
    }
    /**
     * load and interpret the metadata for a list
     * @param bi
     * @return
     */
    private Boolean doloadMetadata(BufferedInputStream bi){
        try{

            // check file id
            byte[] idblock = new byte[6]; bi.read(idblock,0,6);
            String strID = new String(idblock);

            if (!strID.equals("FTList")) return(false); // check format compatibility

            // read header Length as 2 bytes
            byte[] bHeadLen = new byte[2]; bi.read(bHeadLen,0,2);
            nHeadLen = ((int)bHeadLen[0] & 0xff) | (((int)bHeadLen[1] & 0xff) << 8) ;

            byte[] header = new byte[nHeadLen]; bi.read(header,0,nHeadLen);
            byte[] headerdec = FastCrypt.Decrypt(header, "header-ft", nHeadLen);

            String strHeader = new String(headerdec);
            this.metadata.setData(strHeader);
            this.hasChecksum = metadata.getBoolean("hasChecksum");

            return(true);
        }catch (IOException ex) {
            Log.error("List corrupted! " + this.listname + "  Error: " + ex.getMessage());
            return(false);
        }
    }

    /**
     * Convert an integer into two bytes
     * @param nValue Integet value to convert
     * @return equivalent byte array of the integer.
     */
    private byte[] intToByteArray( final int nValue ) {
        return new byte[] { (byte) (nValue),
                (byte)(nValue  >>> 8)  };
    }
    /**
     * Size of the compressed list data.
     */
    public Long fileSize;
    /**
     * loads the list data in memory.
     */
    public Boolean load(  ) {
        String filename = this.getListFileName();
        Log.debug( "FTList::load " + filename);
        File file = new File(filename);
        if (!file.exists()) {
            this.ListError = "Not found!";
            return (false);
        }

        // process metadata
        try (BufferedInputStream bi = new BufferedInputStream(new FileInputStream(file))) {
            if ( !doloadMetadata(bi) ) {
                bi.close();
                Log.debug(".... old format list, loading old way");
                return loadold();
            } else {
                metadataCache.put(filename, this.metadata);
            }

            // decrypt the rest of the file stream
            byte[] data = FastCrypt.DecryptFileToBuf(bi, (int)file.length()-nHeadLen-8 , "list-ft" );
            bi.close();

            String result = Zlib.decompressStr(data);
            if (result == null) {
                ListError = "Decompressing (out of memory)";
                return (false);
            }

            ObjectMapper mapper = new ObjectMapper();
            FTList newlist = mapper.readValue(result, FTList.class);
            this.directories = newlist.directories;
            this.files = newlist.files;
            this.FLastRender = this.metadata.getTimestamp("LastRender");
            this.hasChecksum = newlist.hasChecksum;
            this.nFiles = (int) this.files.stream().filter(f -> !f.isFolder).count();
            this.nSize = this.metadata.getLong("nSize");


            for (FTList lst : newlist.lists) {
                // store the sublists
                lst.metadata = new TagValues(lst.FTagsStr);
                this.lists.add(lst);
            }

            adjustFilePaths(); // normalize separators

        } catch (Exception ex) {
            Log.error("List corrupted! " + this.listname + "  Error: " + ex.getMessage());
            ListError = ex.getMessage();
            return (false);
        }
        return(true);
    }

    /**
     * loads the list data in memory in the old way (without header)
     */
    private Boolean loadold() {
        String filename = this.getListFileName();
        Log.debug( "FTList::loadold " + filename);
        try {
            File file = new File(filename);
            if (!file.exists()) {
                ListError = "Not found!";
                return (false);
            }

            byte[] data = FastCrypt.DecryptFileToBuf(filename, "list-ft" );
            String result = Zlib.decompressStr(data);
            if (result == null) {
                ListError = "Decompressing (out of memory)";
                return (false);
            }

            ObjectMapper mapper = new ObjectMapper();
            FTList newlist = mapper.readValue(result, FTList.class);

            this.directories = newlist.directories;
            this.files = newlist.files;
            this.metadata.setData(newlist.FTagsStr);
            this.FLastRender = this.metadata.getTimestamp("LastRender");

            adjustFilePaths(); // normalize separators

        } catch (Exception ex) {
            Log.error("List corrupted! " + this.listname + "  Error: " + ex.getMessage());
            ListError = ex.getMessage();
            return (false);
        }
        return(true);
    }

    /**
     * Export the List as comma separated quoted text.
     * @return full filename where the list is saved.
     */
    public String export( ){
        String filename = "";
        if (this.isMine()) {
            filename = Status.getInstance().home + "list/mine/" + this.listname + ".asc";
        }else {
            filename = Status.getInstance().home + "list/" + this.listname + ".asc";
        }
        Log.debug( "FTList::export " + filename);
        File file = new File(filename);

        try {
            BufferedOutputStream encFile = new BufferedOutputStream(new FileOutputStream(file));
            for (FTFile f : this.files) {
                if (f.isFolder) continue;
                String line = String.format("\"%s\",\"%d\",\"%s\",\"%s\",\"%s\"\n",
                        f.name, f.size, f.date, f.category, f.path);
                encFile.write(line.getBytes());
            }
            encFile.close();
        }catch (Exception ex){
            Log.error("EncryptStringToFile: exception: " + ex.getMessage());
            return null;
        }
        return filename;
    }
    /**
     * Execute the category assignment against list.
     * Each file gets the first category matching its extension.
     */
    public void assignCategories(){
        // compile categories and extensions
        Status s = Status.getInstance();
        int nCats = s.categories.count();
        String[][] cats = new String[nCats][2];
        for (int x=0; x<nCats; x++) {
            cats[x] = s.categories.tag(x);
            cats[x][1] = "," + cats[x][1].toUpperCase() + ",";
        }

        for (FTFile f : files) {
            if (f.isFolder) continue;
            String strExt = Utils.getFileExt(f.name).toUpperCase();
            if (strExt.isEmpty()) continue;

            for (int x=0; x<nCats; x++) {
                if (cats[x][1].contains( ","+strExt+",") ) {
                    f.category = cats[x][0];
                    break;
                }
            }
        }
    }

} // end of class definition
