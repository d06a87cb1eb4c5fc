/*
 * Downloads files, whole folders and shared lists from one peer over a file-type connection,
 * tracking each in the DownloadManager singleton. requestFile and requestListName register or
 * reuse a FileTransfer and send the request only when logged in and idle; otherwise they queue it
 * locally. ResponseArrived dispatches server replies by request code. startDownload opens a
 * "[FTDOWNLOAD]"-prefixed temporary file, fileBlockArrived writes and acknowledges each block, and
 * on completion renames the file to its final path. The fields current, raf and filechannel hold
 * the one active transfer between these calls, and closeFile clears them; an optional
 * FileTransferFuture receives completion, error and ready callbacks.
 */
package org.norlenix.core.network.client;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.network.files.FileTransfer;
import org.norlenix.core.others.FileUtils;
import org.norlenix.core.util.HardwareSignature;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;

public class P2PFileClient extends P2PClient{

    /**
     * Granularity for resuming: getResumedFrom rounds a partial file's length down to a multiple
     * of this, e.g. 20000 bytes becomes 2 * 8192 = 16384, and startDownload truncates the file
     * back to that point.
     */
    static final long RESUME_ROLLBACK = 8192;

    public P2PFileClient(String peerId) {
        // Base.CT_FILE selects the file-transfer connection type in the base client; peerId
        // identifies the remote peer in every DownloadManager lookup below.
        super(Base.CT_FILE, peerId);
    }

    /**
     * The transfer being received right now; non-null means busy for isBusy and isActive. Set by
     * startDownload or checkFileAccept, and cleared by closeFile, by write errors and after a
     * skipped folder file.
     */
    FileTransfer current;
    /**
     * Opened together by startDownload, written by fileBlockArrived and closed only in closeFile;
     * a null filechannel means no file is open.
     */
    RandomAccessFile raf;
    FileChannel filechannel;
    /**
     * Static, so they add up over every client instance; the byte total includes blocks that are
     * later rejected or fail to write, because it is updated before any check.
     */
    private static long TotalReceivedBytes = 0;
    private static int TotalFiles = 0;
        
    /**
     * Copied into every transfer this client handles and passed to the DownloadManager, which uses
     * it with peerId to tell apart several clients for the same peer.
     */
    public Integer clientCode = 0;
    final static DownloadManager DM = DownloadManager.getInstance();
    final Status s = Status.getInstance();
    final Options o = Options.getInstance();


    // -----------------------------------------------------
    // ----- Client OVERRIDES
    // -----------------------------------------------------
    
    @Override
    void AuthenticateClient(){
        // Builds the authentication payload as tag/value text with a core tag and a hardware
        // identifier, stored in AuthData for the base client to send.
        TagValues tags = new TagValues();
        tags.add("core", "FX 0.7");
        tags.add("hwid1", HardwareSignature.hwid1());    
        AuthData = tags.toString();
        
        // Refreshing lastBlock here keeps isStalled's 30-second check on the last block from
        // flagging a transfer just because the connection is re-authenticating.
        if( current != null) current.lastBlock = Utils.now();
    }


    // -----------------------------------------------------
    // ----- Server RESPONSES
    // -----------------------------------------------------
    
    @Override
    void ResponseArrived(TagValues tags) {   
        // Each server reply carries a numeric request code; the codes handled here route to the
        // handlers below, and anything else goes to P2PClient.
        int nRequest = tags.getInt("request");
        switch(nRequest){
            case 804:    startDownload(tags);                    break;
            case 815:    setFileNotFound(tags);                  break;
            case 810:    setFileQueued(tags);                    break;
            case 808:
                Log.debug("P2PFileClient::ResponseArrived from %s, file ABORTED at server: %s", peerId, tags.get("filename"));
                setFileAborted(tags);
                break;
            case 809:
                Log.debug("P2PFileClient::ResponseArrived from %s, FILE IS COMPLETE: %s", peerId, tags.get("filename"));
                setFileComplete(tags);
                break;
            case 817:    checkFileAccept(tags);                  break;
            case 749:  
                Log.debug("P2PFileClient::ResponseArrived from %s  Remote server is OFFLINE", peerId);
                // Only marks the active transfer as failed; the file stays open and the connection
                // is not closed here.
                if( current != null){
                    DM.setTransferError(current, "Server is OFFLINE");
                }
                break;

                case 816:   
                // Refreshing LastPacket is all that happens, so the 60-second idle checks in Ping
                // and isStalled do not trip while the server keeps building a list.
                LastPacket = Utils.now();
                Log.debug("P2PFileClient::ResponseArrived from %s  List RENDERING is taking Too long", peerId);
                break;

            case 805:        
                // With a future set, the callback decides what to fetch next; without one the
                // DownloadManager hands over the next locally queued item for this peer.
                if( future != null) future.onServerReady();
                else{
                    DM.checkLocalQueue(peerId, this);
                }
                break;

            default:                super.ResponseArrived(tags);
        }
    }

    @Override
    protected void Ping(){

        // Nothing happens until 60 seconds pass without a packet. With an active transfer, 61 to
        // 300 seconds only logs a stall and beyond 300 the client disconnects; an idle client
        // disconnects as soon as 60 seconds pass.
        int nSeconds = Utils.SecondsElapsed(LastPacket);
        if( nSeconds > 60){

            if( current != null){
                Log.error("P2PFileClient::Ping Stalled client. %d seconds. File=%s from %s", nSeconds, current.filename, peerId);
                
                if( nSeconds > 300){
                    Log.debug(".... stalled too long, aborting & disconnecting");
                    disconnect();
                    closeFile();
                }

            } else{
                Log.warn("P2PFileClient: %s  Unused client, closing down", peerId);
                disconnect();
            }
        }
    }
    
    public boolean isActive(){
        // Active means a transfer is assigned and a packet arrived within the last 30 seconds, a
        // shorter window than isStalled's 60.
        return current != null && (Utils.SecondsElapsed(LastPacket) < 30);
    }

    @Override
    void BlockArrived(int nRequest, ByteBuffer data) {
        // LastPacket is updated before the dispatch, so even a block with an unknown code counts
        // as activity for Ping and isStalled.
        LastPacket = Utils.now();
        switch(nRequest){
            case 803:   fileBlockArrived(data); break;
            default:            Log.error("P2PFileClient::BlockArrived:  Unknown request : %d", nRequest);
        }
    }

    @Override
    public void disconnect(){
        Log.debug("P2PFileClient::disconnect  for %s", peerId);
        // With a transfer in progress, it is marked failed and the server is sent an abort (808)
        // for it and a quit, while the connection still exists.
        if( current != null){
            DM.setTransferError(current,"Disconnected from server");
            sendRequest(808, current.tags);
            sendRequest(Base.SR_QUIT);
        }

        // Each transfer the DownloadManager still reports as pending for this peer is marked
        // failed and passed to the future, so no queued request waits on a dead client.
        while( DM.isPendingTransfer(peerId) ){
            FileTransfer transfer = DM.getPendingTransfer(peerId);
            DM.setTransferError(transfer,"Error connecting to server");
            
            if( future != null) future.onTransferError(transfer); 
        }

        // The file is closed and this client unregistered under peerId and clientCode before the
        // base class closes the connection.
        closeFile();
        DM.removeFileClient(peerId, clientCode);
        super.disconnect();
    }
    
    @Override
    public void reconnected(){
        // After the base reconnect, the interrupted list or file is requested again; requestFile
        // works out the resume point from the partial file on disk, so a file download continues
        // from its length rounded down to RESUME_ROLLBACK.
        super.reconnected();
        // start re-downloading the file
        if( current != null){
            Log.debug("... re-requesting: " + current.filename);

            if( current.isList)
                requestList(current.room);
            else
                requestFile(current.folder, current.filename, current.room);
        }
        // current is dropped after the re-request, so the next startDownload reply assigns it
        // again.
        current = null;
    }
    
    public Boolean isStalled(){
    
        // Stalled if a transfer exists and its last block is over 30 seconds old, or if no packet
        // at all arrived for over 60 seconds. A transfer whose packets keep coming but whose last
        // block was 35 seconds ago still counts as stalled.
        Boolean retval = false;
        
        if( current != null && Utils.SecondsElapsed(current.lastBlock) > 30 )
            retval = true;
        
        
        // 60 seconds of no data received
        if( LastPacket != null && Utils.SecondsElapsed(LastPacket) > 60 )
            retval = true;
        
        if( retval){
            // The logged age is the last-block age when a transfer exists, otherwise the
            // last-packet age.
            Log.warn("P2PFileClient:isStalled  Found Stalled client peer=%s, Time=%d secs",
                    peerId, 
                    current == null?Utils.SecondsElapsed(LastPacket):Utils.SecondsElapsed(current.lastBlock)
            );
        }
        
        return retval;
    }

    public Boolean isReadyToUse(){
        // Usable for a new request only if not stalled and either logged in or still connecting;
        // callers use this to decide whether to reuse the client.
        return !isStalled() && ( isLogged() || isConnecting() );
    }

    // -----------------------------------------------------
    // ----- Response handlers
    // -----------------------------------------------------
    
    private void setFileComplete(TagValues tags){

        // file was requested before, but already here
        FileTransfer transfer = DM.getTransfer(peerId, tags.get("filename"), tags.get("folder"));
        // The server found the file already complete on this side. The size comes from "size" if
        // present, otherwise from "resumedfrom", and progress is forced to 1.0.
        if( transfer != null){
            DM.setTransferComplete(transfer, "Already here");
            transfer.size = tags.tagExists("size") ? tags.getLong("size") : tags.getLong("resumedfrom");
            transfer.progress = 1.0;
            // The file is closed only when the reply is about the active transfer; the local queue
            // is checked in every case, so the next download starts either way.
            if( transfer == current) closeFile();
            if( future != null) future.onTransferComplete(transfer);
        }

        // check local queue and send next file to download
        DM.checkLocalQueue(peerId, this);
    }

    private void setFileAborted(TagValues tags){
        // got here after local abort or after user pause
        FileTransfer transfer = DM.getTransfer(peerId, tags.get("filename"), tags.get("folder"));
        // The open file is closed and current cleared even when the reply names another transfer,
        // so any abort reply stops the active download.
        closeFile();

        if(transfer == null)
            Log.warn("P2PFileClient::setFileAborted   Transfer  NULL (after closing file)");

        // The future is told even when no matching transfer is found, so it may receive null.
        if( future != null) future.onTransferError(transfer);
        if( transfer != null){
            // A paused or already aborted transfer keeps its status, so a user pause that ends in
            // a server abort reply stays a pause.
            if( transfer.status ==  FileTransfer.TransferStatus.tsPAUSED) return;
            if( transfer.status ==  FileTransfer.TransferStatus.tsABORTED) return;
            if( transfer.status !=  FileTransfer.TransferStatus.tsABORTED) DM.setTransferAborted(transfer);
        }
    }

    private void setFileQueued(TagValues tags){
        Log.debug("P2PFileClient::ResponseArrived from %s, FILE QUEUED: %s", peerId, tags.get("filename"));
        FileTransfer transfer = DM.getTransfer(peerId, tags.get("filename"), tags.get("folder"));
        // The transfer is marked queued on the server side with the queue position the reply
        // reports.
        if( transfer != null) DM.setTransferQueuedRemote(transfer, tags.getInt("position"));
    }
    
    private void setFileNotFound(TagValues tags){
        Log.debug("P2PFileClient::ResponseArrived from %s, FILE NOT FOUND: %s", peerId, tags.get("filename"));
        FileTransfer transfer = DM.getTransfer(peerId, tags.get("filename"), tags.get("folder"));
        // The future is notified before the DownloadManager status changes, and may receive null
        // if the transfer is unknown.
        if( future != null) future.onTransferError(transfer);
        if( transfer != null) DM.setTransferError(transfer, "File NOT Found");
    }
    
    /**
     * Handles the server's go-ahead for a file or list: it finds or creates the transfer, merges
     * local settings into the server tags, sets up the target directory and temporary file, and
     * prepares resume before blocks arrive.
     */
    private void startDownload(TagValues tags){

        try {

            //add or reuse File transfer to Download Manager
            if( tags.getBoolean("isList")) 
                current = DM.getListTransfer(peerId);
            else
                current = DM.getTransfer(peerId, tags.get("filename"), tags.get("folder"));
                
            Boolean needAdd = false;
            Boolean bMeta = tags.getBoolean("isMeta");

            // the alternate download folder is chosen locally when the file is requested
            String downloadTo = "";
            if( current != null && current.tags != null && current.tags.tagExists("DownloadTo"))
                downloadTo = current.tags.get("DownloadTo");
            tags.set("DownloadTo", downloadTo);
            
            if( current == null){
                // shouldn't happen, but if file was not in queue before, add it now
                current = new FileTransfer();

                current.isList = tags.getBoolean("isList");
                // keep track of filename
                if(current.isList ){
                    // The peerId is prefixed unless the list name already starts with it, e.g.
                    // peer "p1" and list "music" give "p1 music.ftlist", or "p1 music.ftmeta" for
                    // metadata.
                    current.filename = (tags.get("list").startsWith(peerId)? "" : peerId + " ")
                                        + tags.get("list")
                                        + ( bMeta ? ".ftmeta" : ".ftlist");
                } 
                else 
                    current.filename = tags.get("filename");
                                 
                current.folder = tags.get("folder");
                current.isFolder = tags.getBoolean("isFolder");
                needAdd = true;
                
                Log.warn("P2PFileClient::startDownload  Transfer did not exist, creating it: %s", tags.get("filename"));
            }

            // bytes restarts at zero for each file because acks and the completion check add
            // resumedfrom to it.
            current.size = tags.getLong("size");
            current.bytes = 0L;
            current.resumedfrom = tags.getLong("resumedfrom");
            current.room = tags.get("room");
            
            // only if folder and we have not set them before
            if( current.isFolder && current.folderSize == 0){
                current.folderBytes = tags.getLong("folderBytes");
                current.folderSize = tags.getLong("folderSize");
                current.folderResumed = tags.getLong("folderResumed");

                Log.debug("... folder download of %d bytes,  starting at: %d", current.folderSize, current.folderBytes);
            }

            if( needAdd ) DM.addTransfer(current);
            
            // From here on current.tags holds the server's tags, which later abort requests and
            // the final-path calculation in fileBlockArrived reuse.
            current.tags = tags;
            current.peerId = peerId;
            current.FAbort = false;
            current.FPause = false;
            
            current.client = this;
            current.clientCode = clientCode;
            current.remId = tags.getInt("id");
            current.FNeedRefresh = true;
            
            // The list filename is rebuilt with the same rule as above even for an existing
            // transfer, replacing whatever requestListName set.
            if( current.isList){
                current.filename = (tags.get("list").startsWith(peerId)? "" : peerId + " ")
                                        + tags.get("list") 
                                        + (bMeta? ".ftmeta" : ".ftlist");

                Log.debug("P2PFileClient::startDownload  of LIST %s", Utils.NormalizePath(s.home + "list" + File.separator) + current.filename);
            }
        
            if( current.isFolder){
                
                // check if file in a folder is already here
                current.currentFile = tags.get("currentFile");
                // A folder file already present at its final path with the same size is skipped:
                // its full size is acknowledged (811), added to folderBytes, and no file is
                // opened. E.g. folderSize 300, folderBytes 200, size 100 gives 300 and completes
                // the folder.
                if( checkFileExists(tags, peerId)){
                    Log.debug("... file already here, skipping: " + current.currentFile);
                    current.size = tags.getLong("size");
                    TagValues ack = new TagValues();
                    ack.set("acked", current.size);
                    ack.set("id", current.remId);
                    sendRequest(811, ack);
                    
                    current.folderBytes += current.size;
                    current.resumedfrom = 0L;
                    
                    if( current.folderBytes >= current.folderSize){
                        DM.setTransferComplete(current, "Received");
                        Log.info("... FOLDER Completed (on skipping): " + current.filename);
                    }
                    
                    // reset current
                    current = null;
                    return;
                }
            }

            DM.setTransferDownloading(current);

            // Connection details are stored in the transfer's tags so they travel with it in the
            // DownloadManager.
            tags.set("IP", connection.ip);
            tags.set("Port", connection.port);
            tags.set("Flags", connection.flags);
            tags.set("LocalIP", connection.ipInternal);
            current.downloadPath = getDownloadPath(tags, peerId);
            
            // Directory creation failing ends the download before any file is opened: error
            // status, abort request to the server, and the future notified.
            if( !Utils.ForceDirectories( current.downloadPath )){
                Log.error("P2PFileClient::startDownload  I cannot write in the Download folder: " + current.downloadPath);
                DM.setTransferError(current,"Cannot write in the Download folder");
                sendRequest(808, tags);
                if( future != null) future.onTransferError(current);
                return;
            }
           
            // Data is written to a temporary "[FTDOWNLOAD]" name inside the download directory;
            // getResumedFrom and fileBlockArrived rebuild this same name to resume and to rename.
            current.downloadPath = current.downloadPath + "[FTDOWNLOAD]" 
                                   + Utils.getFilename(current.isFolder ? current.currentFile : current.filename);
            
            current.status = !current.isList ?
                    FileTransfer.TransferStatus.tsDOWNLOADING :
                    FileTransfer.TransferStatus.tsLISTDOWNLOADING ;
            
            File file = new File(current.downloadPath);
            FileUtils.setWriteable(file);
            // Mode "rw" creates a missing file, so the length test below is what rejects a resume:
            // a new empty file with resumedfrom 16384 fails because 0 < 16384.
            raf = new RandomAccessFile(file, "rw");
            filechannel = raf.getChannel();

            if( current.resumedfrom > 0 ){
                if( !file.exists() || (file.length() < current.resumedfrom)  ){
                    DM.setTransferError(current,"Cannot RESUME");
                    sendRequest(808, tags);
                    if( future != null) future.onTransferError(current);
                    closeFile();
                    return;
                }

                Log.debug("P2PFileClient::startDownload RESUMING %s  from %d",
                                            current.downloadPath, current.resumedfrom);
                // Truncating drops the bytes past the resume point and positioning makes writes
                // continue from there; a 20000-byte partial file resumed at 16384 loses its last
                // 3616 bytes.
                filechannel.truncate(current.resumedfrom);
                filechannel.position(current.resumedfrom);
            }
            
            // For a folder the start time is kept across its files, unless the last block is more
            // than 60 seconds old, which counts as a restart.
            boolean blnRestart = current.lastBlock != null && Utils.SecondsElapsed(current.lastBlock) > 60;
            if( !current.isFolder || current.started == null || blnRestart ) current.started = Utils.now();
                
            current.ended = null;

            Log.info("P2PFileClient::startDownload from %s, READY to receive: %s, size=%d",  
                peerId, current.downloadPath, current.size);
             
            DM.setTransferStart(current);
            // lastBlock is set last, so the stall timer counts from the moment the file is ready
            // to receive.
            current.lastBlock = Utils.now();
        } catch (FileNotFoundException ex) {
            // Thrown when RandomAccessFile cannot open the file; the open channel, if any, is
            // closed and the server told to abort.
            Log.error("P2PFileClient::startDownload from %s FILE NOT FOUND: %s", peerId, current.downloadPath);
            DM.setTransferError(current,"Cannot open the download file");
            sendRequest(808, tags);
            if( future != null) future.onTransferError(current);
            closeFile();
        } catch (IOException ex) {
            // Covers failures of truncate or position on a resumed file, handled the same way.
            Log.error("P2PFileClient::startDownload from %s, file = %s  EXCEPTION: %s", peerId, current.downloadPath, ex.getMessage());
            DM.setTransferError(current,"Cannot open the download file");
            sendRequest(808, tags);
            if( future != null) future.onTransferError(current);
            closeFile();
        }
    }


    /**
     * Writes one data block to the open file, acknowledges the new absolute offset, and on
     * reaching the expected size finishes the file or folder and renames it.
     */
    private void fileBlockArrived(ByteBuffer data) {

        int nWritten = 0;
        int nBlockSize = data.remaining();
        
        TotalReceivedBytes += nBlockSize;

        if( current == null){
            Log.warn("P2PFileClient::FileBlockArrived  no CURRENT transfer, bytes=%d", data.remaining());
            return;
        }

        // if it was aborted by the local user, reject block and request abort
        if( current.FAbort){
            // A locally aborted transfer rejects the block, repeats the abort request, and
            // setFileAborted then closes the file and clears current.
            Log.warn("P2PFileClient::FileBlockArrived  transfer was ABORTED, rejecting bytes=%d", data.remaining());
            sendRequest(808, current.tags);
            setFileAborted(current.tags);
            return;
        }

        // it was paused by the user, but may have still been sent blocks
        // stop server (sanity) and accept current buffers
        if( current.FPause){
            // A paused transfer still writes this block; the server is asked to stop (812) and the
            // file is closed at the end of this method.
            Log.warn("P2PFileClient::FileBlockArrived  transfer was PAUSED, telling server to stop, accepting block though", data.remaining());
            sendRequest(812, current.tags);
        }

        // Blocks arriving with no open channel end the transfer with an error and an abort
        // request.
        if( filechannel == null){
            Log.error("P2PFileClient::FileBlockArrived  File transfer not initialized: %s", current.downloadPath);
            DM.setTransferError(current,"File transfer not initialized");
            sendRequest(808, current.tags);
            current = null;
            return;
        }

        try {

            // bytes grows by the block size whether or not the write was complete, so
            // acknowledgements follow what arrived rather than what was written.
            nWritten = filechannel.write(data);
            current.bytes += nBlockSize;

            if( nWritten != nBlockSize) 
                Log.error("P2PFileClient::FileBlockArrived: could not WRITE the block complete. Block=%d, Written=%d", nBlockSize, nWritten);
         
            // ack every block received
            TagValues tags = new TagValues();
            // The acknowledgement is an absolute file offset, e.g. resumedfrom 16384 plus 4096
            // received gives 20480.
            tags.set("acked", current.bytes + current.resumedfrom);
            tags.set("id", current.remId);
            sendRequest(811, tags);
            
        }
        catch (IOException ex) {
            // A write failure ends the transfer: error status, abort request, future notified, and
            // current cleared, while the channel itself is left to closeFile.
            Log.error("P2PFileClient::FileBlockArrived  Error WRITING: %s, written %d bytes", current.downloadPath, nWritten);
                
            DM.setTransferError(current,"Error Writing to the file");
            sendRequest(808, current.tags);
            if( future != null) future.onTransferError(current);
            current = null;
            return;
        }

        current.speedTrack(nBlockSize);
        DM.setTransferProgress(current);
        current.lastBlock = Utils.now();

        // Completion is judged on the absolute offset, so a resumed file with size 20480 ends once
        // resumedfrom plus bytes reaches 20480.
        if( current.bytes + current.resumedfrom >= current.size){

            TotalFiles++;
            String strFinalPath;
            String strDownloadPath;
            
            // The final path is rebuilt with getDownloadPath from the transfer's tags, so it lands
            // in the same directory as the temporary file, named after the file itself or, for
            // folders, the current file.
            strFinalPath = getDownloadPath(current.tags, peerId) 
                           + (current.isFolder ?
                               Utils.getFilename(current.currentFile):
                               Utils.getFilename(current.filename));

            strDownloadPath = current.downloadPath;

            Log.info("P2PFileClient::FileBlockArrived(%s) File Arrived Complete: %s, bytes transfered = %d",
                            peerId, strFinalPath,   current.bytes);

            if( ! current.isFolder){
                DM.setTransferComplete(current, "Received");
                // For a single file the transfer's filename becomes the full final path.
                current.filename = strFinalPath;
            }else{
                // for folder, do nothing if the folder was not complete yet
                current.folderBytes += current.size;
                current.resumedfrom = 0L;
                
                if( current.folderBytes >= current.folderSize){

                    String strFolderPath = getDownloadPath(current.tags, peerId);
                    current.filename = strFolderPath;
                    DM.setTransferComplete(current, "Received");
                    Log.info("... FOLDER Completed: " + current.filename);
                }
            }
            
            // The reference is kept because closeFile nulls current, and the channel must be
            // closed before the temporary file is renamed.
            FileTransfer transfer = current;
            closeFile();

            FileUtils.forceRename(new File(strDownloadPath), new File(strFinalPath));

            // For folders the future hears of completion only once the whole folder is done, not
            // for each file.
            if( future != null && (!transfer.isFolder || transfer.folderBytes >= transfer.folderSize)) 
                future.onTransferComplete(transfer);
        }
        
        
        // current is null here after a completed file, so this only closes a paused transfer that
        // did not finish with this block.
        if( current != null && current.FPause){
            closeFile();
        }
    }

    public void closeFile(){
        
        try {
            // current is cleared first, so even with no open channel the client stops being busy;
            // the channel is closed before its RandomAccessFile.
            current = null;
            Log.debug("P2PFileClient::closeFile()  closing current file");
            if(filechannel == null) return;
            filechannel.close();
            raf.close();
            filechannel = null;
            
        } catch (IOException ex) {
            Log.error("P2PFileClient::closeFile()  ERROR closing current file: %s", ex);
        }
    }
    
    public void resetFile(){
        // Does nothing without an active transfer; otherwise it closes the file and frees the
        // client without sending anything to the server.
        if( current == null) return;
        Log.debug("P2PFileClient::resetFile  resetting current transfer " + current.filename);
        closeFile();
    }
    
    public void abortDownload(){
        if( current == null) return;
        Log.debug("P2PFileClient::abortDownload  aborting current transfer " + current.filename);

        if( current == null) return;
        // FAbort makes fileBlockArrived reject any block still in flight; the server is told to
        // abort and the local transfer is marked aborted and its file closed.
        current.FAbort = true;
        sendRequest(808, current.tags);
        setFileAborted(current.tags);
    }

    private static String getDownloadPath(TagValues tags, String peerId){
        Status s = Status.getInstance();
        Options o = Options.getInstance();
        
        // Lists always go to the "list" folder under the home directory, ignoring every other
        // setting.
        if( tags.getBoolean("isList")) return Utils.NormalizePath(s.home + "list" + File.separator);
        
        String path = o.DownloadPath;

        // An alternate folder chosen at request time replaces the default download path, and an
        // empty one falls back to it.
        if( tags.tagExists("DownloadTo")){
            path = tags.get("DownloadTo");
            Log.debug("P2PFileClient: ALT download path = " + path);
            if( path.isEmpty()) path = o.DownloadPath;
        }

        String dlFolder = tags.get("DLFolder");

        // The per-peer subfolder is added only if it resolves inside the base path, so a peerId
        // containing ".." or separators cannot move the target elsewhere.
        if( o.CreateSubdirs && isInsideFolder(path, path + File.separator + peerId) ){
            path += File.separator + peerId;
        }

        // The remote "DLFolder" subpath is used only if it stays inside the path, e.g. "../other"
        // resolves outside and is ignored with a warning.
        if( !dlFolder.isEmpty() ){
            String subPath = path + File.separator + dlFolder;
            if( isInsideFolder(path, subPath))
                path = subPath;
            else
                Log.warn("P2PFileClient: download folder outside of download path ignored: " + dlFolder);
        }

        return Utils.NormalizePath(path);
    }

    private static boolean isInsideFolder(String base, String path){
        try {
            // Both paths are compared in canonical form, so ".." segments and symbolic links are
            // resolved first. The prefix ends with a separator, so "/dl2" does not count as inside
            // "/dl"; an exactly equal path counts as inside, and any IOException counts as
            // outside.
            String canonicalBase = new File(base).getCanonicalPath();
            String canonicalPath = new File(path).getCanonicalPath();
            String prefix = canonicalBase.endsWith(File.separator) ? canonicalBase : canonicalBase + File.separator;
            return canonicalPath.equals(canonicalBase) || canonicalPath.startsWith(prefix);
        } catch (IOException ex) {
            return false;
        }
    }

    public static long getResumedFrom(TagValues request, String peerId){

        // Looks for the same temporary "[FTDOWNLOAD]" file startDownload writes and returns its
        // length rounded down to RESUME_ROLLBACK, or 0.
        String path = getDownloadPath(request, peerId);
                
        File f = new File( path  + "[FTDOWNLOAD]"
                        + (request.getBoolean("isFolder") ?
                               Utils.getFilename(request.get("currentFile")):
                               Utils.getFilename(request.get("filename")))
                );

        // Only files longer than one rollback unit resume: 8192 bytes or less gives 0 and a fresh
        // start, while 20000 gives 16384.
        if( f.exists() && f.length() > RESUME_ROLLBACK){
            long lrollback = (f.length() / RESUME_ROLLBACK) * RESUME_ROLLBACK;
            Log.debug("P2PFileClient::getResumedFrom  for %s ....adjusted size to 8k boundary from %d  to  %d", 
                    f.getName(), f.length(), lrollback);
            return lrollback;
        }

        return 0L;
    }

    public static boolean getAcceptRequired(TagValues request, String peerId){
        
        String path = getDownloadPath(request, peerId);           
        File f = new File( path);

        Log.debug("getAcceptRequired: for " + f.getAbsolutePath());
        
        // A folder download needs the server's accept step only when its target directory already
        // exists and holds entries.
        return f.exists() && f.isDirectory() && f.list().length > 0 ;
    }

    public static boolean checkFileExists(TagValues request, String peerId){
               
        String path = getDownloadPath(request, peerId);           
        File f;
        
        if( request.getBoolean("isFolder")){
            // Compares the final, not temporary, file name, so a partial "[FTDOWNLOAD]" file never
            // counts as already present; the length must match "size" exactly.
            f = new File( path + Utils.getFilename(request.get("currentFile")) );
        } else{
            f = new File( path + Utils.getFilename(request.get("filename")) );
        }
        
        return f.exists() && f.length() == request.getLong("size");
    }
    
    public static long getTotalReceivedBytes(){
        return TotalReceivedBytes;
    }
    
    public static int getTotalReceivedFiles(){
        return TotalFiles;
    }
    
    public FileTransfer getCurrent(){
        return current;
    }

    @Override
    protected void ready(){
        Log.debug("P2PFileClient::ready  client is Logged and ready: check pending downloads");
        
        // On login, a set future decides what happens next; otherwise a transfer waiting for this
        // client is started, and failing that the next locally queued item.
        if( future != null) future.onServerReady();
        else{
            Utils.sleep(10);
            // when logged, check pending transfers
            if( !DM.checkTransferReady(peerId, this)){
                DM.checkLocalQueue(peerId, this);
            }
        }        
    }

    // -----------------------------------------------------
    // ----- Helper Methods
    // -----------------------------------------------------
    
    public Boolean isBusy(){ return current != null ;}

    public void requestFile(String folder,String filepath, String room){
        
        // Wraps the three values into a request and uses the main overload, so no size, folder
        // flag or resume point is known.
        TagValues request = new TagValues();
        request.add("filename", filepath);
        request.add("folder", folder);
        request.add("room", room);

        requestFile(request);
    }

    public void requestFile(TagValues request){

            Log.debug("P2PFileClient::requestFile  from %s, file=%s, offered=%s, clientCode=%d",
                peerId, request.get("filename"), request.get("offered"), clientCode);

        
        // Folders send whether the server must ask before each file; single files send a resume
        // point taken from a partial file on disk.
        Boolean blnFolder = request.getBoolean("isFolder");
        long resumedFrom = 0;

        if( blnFolder){
            
            request.add("acceptRequired", getAcceptRequired(request,peerId));
            Log.debug("... Folder download.  Accept Required = %s", request.get("acceptRequired"));
            
        } else{
 
            resumedFrom = getResumedFrom(request, peerId);

            // append resume point if file was already downloaded before
            if( resumedFrom > 0){
                Log.debug("... Resuming from: " + resumedFrom);
            }
        }
        // The resume point is always present, 0 for folders and fresh files.
        request.add("resumedfrom", resumedFrom);
        
        // append max speed to requests if low speed
        if( o.MaxDownloadSpeed > 0) request.add("MaxDownloadSpeed", o.MaxDownloadSpeed);
        
        // add current transfer to download manager (if not there already), on first request
        FileTransfer transfer = DM.getTransfer(peerId, request.get("filename"), request.get("folder"));
        // The first request for a file creates its transfer, queued locally at once if the
        // DownloadManager reports another client for this peer still connecting.
        if( transfer == null){
            transfer = new FileTransfer();
            transfer.filename = request.get("filename");
            transfer.peerId = peerId;
            transfer.folder = request.get("folder");
            if( DM.checkTransferConnecting(peerId, clientCode) ) DM.setTransferQueuedLocal(transfer);
            DM.addTransfer(transfer);
        }
        
        transfer.room = request.get("room");
        transfer.size = request.getLong("size");
        transfer.isFolder = blnFolder;
        transfer.FAbort = false;
        transfer.client = this;
        transfer.clientCode = clientCode;
        transfer.FNeedRefresh = true;
        transfer.tags = request;
        transfer.resumedfrom = resumedFrom;
        // Progress starts from the resume point, e.g. 16384 of 32768 bytes gives 0.5.
        transfer.progress = (double)transfer.resumedfrom / transfer.size;
        transfer.bytes = 0L;
        transfer.folderBytes = 0L;
        
        // saves time if we check if file is here before requesting it
        if( !blnFolder && checkFileExists(request, peerId)){
            Log.warn(".... file already here, skipping");
            setFileComplete(request);
            sendRequest(819, request);
            if( future != null) future.onServerReady();
            
            return;
        }
        
        // no need if its just locally queued
        if( transfer.isQueued()) {
            Log.debug(".... transfer Locally Queued");
            return;
        }
        
        transfer.status = FileTransfer.TransferStatus.tsCONNECTING;
        DM.setTransferConnecting(transfer);
       
        // if still stalled, we must disconnect this one
        if( this.isStalled()){
            this.disconnect();
            Utils.sleep(500);
            if( connection != null){
                Log.debug(".... reconnecting again to " + peerId);
                P2PFileClient newclient = DM.getFileClient(peerId, connection.ip, connection.ipInternal ,connection.port, connection.flags, clientCode);
                newclient.requestFile(request);
            } else{
                Log.debug(".... could not reconnect to user " + peerId);
            }
            return;
        }

        // if already logged in this, request the file right away
        if( this.isLogged() && !transfer.isQueued()){

            // only if not currently downloading a file
            if( !this.isBusy() ){
                sendRequest(800, request);
                
                DM.setTransferStarting(transfer);
            }
            else {
                Log.debug("P2PFileClient::requestFile  Client is busy, QUEUING: %s", request.get("filename"));
                DM.setTransferQueuedLocal(transfer);
            }        
        }
    }

    public void requestList(String roomname){
        // An empty list name sends no "listname" tag, asking for the room's default list.
        requestListName(roomname,"");
    }
    
    public void requestListName(String roomname, String listname){

        Log.debug("P2PFileClient::RequestList  from %s,  room=%s,  name=%s", peerId, roomname, listname);
        
        // add current transfer to download manager (if not there already), on first request
        FileTransfer transfer = DM.getListTransfer(peerId);
        if( transfer == null){
            Log.debug(".... list from %s not found in queue, adding transfer", peerId);
                        
            transfer = new FileTransfer();
            // Placeholder display name; startDownload replaces it with the peer-prefixed list
            // filename once the server answers.
            transfer.filename = DM.getListFromStr() + " " + peerId;
            transfer.peerId = peerId;
            transfer.isList = true;
            transfer.size = 0L;
            transfer.room = roomname;
            if( DM.checkTransferConnecting(peerId, clientCode) ) DM.setTransferQueuedLocal(transfer);
            DM.addTransfer(transfer);
        }
        transfer.FAbort = false;
        transfer.client = this;
        transfer.clientCode = clientCode;
        transfer.FNeedRefresh = true;
        // The requested list name is kept in the transfer's tags.
        if( transfer.tags == null) transfer.tags = new TagValues();
        transfer.tags.set("listname", listname);
        transfer.status = FileTransfer.TransferStatus.tsCONNECTING;
        DM.setTransferConnecting(transfer);
        transfer.bytes = 0L;
        transfer.progress = 0.0;
        
        // if still stalled, we must disconnect this one
        if( this.isStalled()){
            this.disconnect();
            Utils.sleep(100);
            if( connection != null){
                Log.debug(".... reconnecting again to " + peerId);
                P2PFileClient newclient = DM.getFileClient(peerId, connection.ip, connection.ipInternal , connection.port, connection.flags, clientCode);
                newclient.requestList(roomname);
            } else{
                Log.debug(".... could not reconnect to user " + peerId);
            }
            return;
        }
 
        // The list request (802) is sent only when logged in, not locally queued and idle; a busy
        // client queues it instead.
        if( this.isLogged() && !transfer.isQueued()){

            if( !this.isBusy() ){

                Log.debug(".... sending List request to " +  peerId);
                
                TagValues request = new TagValues();
                request.add("room", roomname);
                if( !listname.isEmpty() ) request.add("listname", listname);
                request.add("isList", true);

                sendRequest(802, request);
                DM.setTransferStarting(transfer);
                transfer.FNeedRefresh = true;
            }
            else{
                Log.debug("P2PFileClient::requestList  Client is busy, QUEUING:  List from  %s", peerId);
                transfer.client = this;
                transfer.clientCode = clientCode;
                DM.setTransferQueuedLocal(transfer);
            }
        }
    }

    // for folder downloads
    private void checkFileAccept(TagValues tags){

        // For each folder file the server proposes, decides whether to accept it; ignored entirely
        // once the active transfer is aborted.
        if( current != null && current.FAbort) return;
                
        TagValues tagResponse = new TagValues();
        
        // A file already present with matching size is declined (818) and its size counted toward
        // the folder, completing it when folderBytes reaches folderSize; otherwise it is accepted
        // (817) with the resume point from any partial file.
        if( checkFileExists(tags, peerId)){
            
            Log.debug("checkFileAccept:  file already here, skipping: " + tags.get("currentFile"));
            
            // If nothing is active, the folder transfer is looked up by filename and folder so the
            // skipped size is still counted.
            if( current == null) current = DM.getTransfer(peerId, tags.get("filename"), tags.get("folder"));

            if( current != null){
                sendRequest(818, tagResponse);
                
                current.isFolder = true;
                current.folderSize = tags.getLong("folderSize");
                DM.setTransferDownloading(current);

                current.folderBytes +=  tags.getLong("size");
                DM.setTransferProgress(current);

                if( current.folderBytes >= current.folderSize){
                    DM.setTransferComplete(current, "Received");
                    Log.info("... FOLDER Completed: " + current.filename);
                    
                    // notify arrived
                    FileTransfer transfer = current;
                    // closeFile clears current, which is why the transfer is kept in a local
                    // variable for the callback.
                    closeFile();
                    if( future != null) future.onTransferComplete(transfer);
                }
            }

        } else{
            
            // append resume point if file was already downloaded before
            long resumedFrom = getResumedFrom(tags, peerId);
            tagResponse.add("resumedfrom", resumedFrom);
            Log.debug("checkFileAccept:  file ACCEPTED: %s resuming from  %d: ",  tags.get("currentFile") , resumedFrom);
            sendRequest(817, tagResponse);                
        }
    }
    
    // -----------------------------------------------------
    // ----- Threading Callback
    // -----------------------------------------------------

    public interface FileTransferFuture {
        /**
         * Callbacks for a caller that drives downloads itself; when one is set, the server-ready
         * reply and ready() use it instead of the DownloadManager's local queue.
         */
        public void onTransferError(FileTransfer transfer);
        public void onTransferComplete(FileTransfer transfer);
        public void onServerReady();
    }

    /**
     * Optional callback target; null means the DownloadManager queue drives the next download.
     */
    private FileTransferFuture future = null;
    public void setFuture(FileTransferFuture consumer) {
        future = consumer;  
    }
}
