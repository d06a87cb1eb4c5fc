/*
 * Serves file, folder and file-list uploads to peers on file-type connections, letting each user
 * run one upload at a time within the download manager's slot limit. requestArrived sends each
 * request to sendFile, sendList or a control handler. sendFile checks permissions, then either
 * queues the request in the shared insertion-ordered queue or starts a thread running doSend or
 * sendFolder; sendList renders a list in a thread and then reuses doSend. doSend streams blocks,
 * throttled by speed limits and by the acknowledged count that ackBytes updates, and stops when
 * the abort, pause or skip handlers set flags on the FileTransfer. When a single send or a whole
 * folder ends, startNextInQueue pops the oldest queued request and runs it on the finishing
 * thread.
 */
package org.norlenix.core.network.server;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.FTList;
import org.norlenix.core.model.FileLists;
import org.norlenix.core.model.Friend;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.P2PConnection;
import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.network.files.FileTransfer;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;

public class P2PFileServer extends P2PServer {
    /**
     * doSend reads at most this many bytes per block. It also sets the unacknowledged window at
     * seven blocks, so 7 × 61440 = 430080 bytes may be in flight before sending pauses.
     */
    public static final int SEND_BLOCK_SIZE = 60 * 1024;
    public static final int SEND_BLOCK_TIMEOUT = 30;
    /**
     * In seconds. renderListAndSend waits up to this plus 5 (65 s) for another render to finish,
     * and marks a render partial once it runs longer than this.
     */
    public static final int RENDER_LIST_TIMEOUT = 60;

    /**
     * Incremented only inside blocks synchronized on P2PFileServer.class, the same monitor the
     * static synchronized getters lock.
     */
    private static long TotalSentBytes = 0;
    private static int TotalFiles = 0;
    /**
     * Stays null until start() runs, so getInstance() returns null before that.
     */
    private static P2PFileServer instance = null;

    public P2PFileServer() {
        super(Base.CT_FILE);
    }

    public static P2PFileServer getInstance() {
        return instance;
    }
    
    public static void start() {
        // Each call builds a new server and replaces the previous instance.
        instance = new P2PFileServer();
    }

    final Options options = Options.getInstance();
    final Rooms rooms = Rooms.getInstance();

    static final Contacts contacts = Contacts.getInstance();
    static final DownloadManager DM = DownloadManager.getInstance();

    /**
     * Set by closeServer and cleared by openServer. authenticate, sendFile, sendList and
     * startNextInQueue check it and answer 749 while it is set.
     */
    boolean FServerClosed = false;
    /**
     * Waiting uploads in arrival order, keyed by FileUser, so each user holds at most one entry. A
     * put for a key already present replaces its tags but keeps its place, because LinkedHashMap
     * insertion order ignores re-insertion. Every access locks the map itself.
     */
    LinkedHashMap<FileUser, TagValues> queue = new LinkedHashMap<>();
    /**
     * Time of the last 816 keep-alive sent from the render progress callback. It is a single field
     * on the instance, so concurrent list renders share it.
     */
    private Timestamp FLastListProgress;

    @Override
    public boolean authenticate(String peerId, int clientId, TagValues tags) {
        Log.debug("P2PFileServer::Authenticate  peer=%s, clientId = %d", peerId, clientId);
        // Banned peers are rejected before any user record is created.
        if (User.isBanned(peerId))
            return false;

        // The FileUser is registered before the closed check, and on rejection it is removed again
        // under the "peerId|clientId" key the user map uses.
        FileUser fu = new FileUser(peerId, clientId, CM.getConnection(peerId));
        addUser(peerId, clientId, fu);

        if (FServerClosed) {
            sendResponse(peerId, clientId, 749);
            users.remove(peerId + "|" + clientId);
            return false;
        }

        return true;
    }

    @Override
    public void requestArrived(String peerId, int id, TagValues tags) {
        // The request code picks the handler. Codes not listed here go to P2PServer.
        int nRequest = tags.getInt("request");
        FileUser user = getFileUser(peerId, id);

        switch (nRequest) {
            case 800:
                sendFile(user, tags);
                break;

            case 802:
                sendList(user, tags);
                break;

            case 811:
                ackBytes(user, tags);
                break;

            case 808:
                abortTransfer(user, tags);
                break;

            case 810:
                returnQueuePosition(user, tags);
                break;

            case 812:
                pauseTransfer(user, tags);
                break;

            case 819:
                Log.debug("P2PFileServer::request:  FILE Already at destiny, Skipping");
                skipTransfer(user, tags);
                break;
                
            case 817:
                Log.debug("P2PFileServer::request:  FILE_ACCEPTED");
                // These accept fields are written under the user's monitor because sendFolder
                // polls them under the same lock while it waits for the peer's answer.
                synchronized (user) {
                    user.isFileAccepted = true;
                    user.acceptResponse = tags;
                    user.isAcceptPending = false;
                }
                break;
                
            case 818:
                Log.debug("P2PFileServer::request:  FILE_DENIED");
                synchronized (user) {
                    user.isFileAccepted = false;
                    user.isAcceptPending = false;
                }
                break;

            default:
                super.requestArrived(peerId, id, tags);
                break;
        }
    }

    @Override
    public void disconnect(String peerId, int id) {
        // A positive id targets one client connection. Otherwise every client of the peer is
        // handled.
        if (id > 0) {
            Log.debug("P2PFileServer::disconnect  peer = %s, client = %d", peerId, id);

            FileUser user = getFileUser(peerId, id);
            // Setting FAbort makes doSend's block loop and its wait loops exit on their next
            // check. checkQueue then drops any request of that user still waiting.
            if (user.current != null)
                user.current.FAbort = true;

            checkQueue(user);

        } else {
            for (ServerUser user : users.values()) {
                if (user.peerId.equals(peerId)) {
                    Log.debug("P2PFileServer::disconnect  peer = %s, client = %d", peerId, user.clientId);

                    FileUser fuser = (FileUser) user;
                    if (fuser.current != null)
                        fuser.current.FAbort = true;

                    checkQueue(fuser);
                }
            }
        }

        super.disconnect(peerId, id);
    }

    public void sendFolder(FileUser user, TagValues tags) {
        Log.debug("P2PFileServer::sendFolder to %s, Full folder=%s,  current=%s, acceptRequired=%s", user.peerId, tags.get("filename"), tags.get("currentFile"),  tags.get("acceptRequired"));

        // The Path is the root that is walked. strFolder is the name used as the leading part of
        // each file's destination folder.
        Path folder = (new File(tags.get("filename"))).toPath();
        String strFolder = Utils.getFilename(tags.get("filename"));
        TagValues fileTags = new TagValues(tags);

        user.isAborting = false;
        boolean needAdd = false;
        // The folder's FileTransfer is looked up by the folder path, so a resumed folder reuses
        // its earlier record. A new one is only added to DM after the walk succeeds.
        FileTransfer folderTransfer = DM.getTransfer(user.peerId, tags.get("filename"), tags.get("folder"));
        if (folderTransfer == null) {
            folderTransfer = new FileTransfer();
            folderTransfer.filename = tags.get("filename");
            folderTransfer.isFolder = true;
            folderTransfer.folder = tags.get("folder");
            folderTransfer.peerId = user.peerId;

            Log.info("....   Creating Folder transfer for %s: %s", user.peerId, folderTransfer.filename);
            needAdd = true;
        }

        FileTransfer ft = folderTransfer;
        
        // The send resumes only when the peer names a current file and no per-file acceptance is
        // requested. In that case files are skipped until that file is reached.
        fileTags.set("resuming", !tags.get("currentFile").isEmpty() && !fileTags.getBoolean("acceptRequired"));

        // Each entry packs destination folder, absolute path and length with StringParser.Tokens.
        // The send loop unpacks them in that same order.
        List<String> folderFiles = new ArrayList<>();
        // Totals are recomputed on every call, even when an existing transfer record is reused.
        ft.folderSize = 0L;
        ft.folderBytes = 0L;
        ft.folderResumed = 0L;
        
        try {
            Files.walkFileTree(folder, new SimpleFileVisitor<Path>(){
                @Override
                public FileVisitResult visitFile(Path child, BasicFileAttributes attrs) {
                    Long fileLength = child.toFile().length();
                    ft.folderSize += fileLength;

                    // The parent is made relative to the root. A file directly in the root gives
                    // an empty path, so with root "Photos" its fileFolder is "Photos/", and one in
                    // a "2020" subfolder gets "Photos/2020".
                    Path relative = folder.relativize(child.getParent());
                    String fileFolder = strFolder + "/" + relative.toString();
                    // Backslashes become slashes so the comparison with currentFile below matches
                    // paths in forward-slash form.
                    String strFile = child.toFile().getAbsolutePath().replace('\\', '/');

                    // While resuming, each file before currentFile counts as already sent. For
                    // walk order a, b, c with currentFile b, a is skipped and b and c are queued.
                    // If no walked file matches, every file counts as resumed and none is sent.
                    if (fileTags.getBoolean("resuming") && !fileTags.get("currentFile").equals(strFile)) {
                        ft.folderBytes += fileLength;
                        ft.folderResumed += fileLength;
                        Log.debug(".... skipping: %s,   current = %s", strFile, fileTags.get("currentFile"));
                        
                        return FileVisitResult.CONTINUE;
                    }
                    
                    // Clearing the flag at the first match means every later file is queued.
                    fileTags.set("resuming", false);
                    folderFiles.add(StringParser.Tokens(fileFolder, strFile, fileLength));

                    return FileVisitResult.CONTINUE;
                }
            });
                       
            if (needAdd)
                DM.addTransfer(folderTransfer);
            
            fileTags.set("folderSize", ft.folderSize);
            fileTags.set("folderBytes", ft.folderBytes);
            fileTags.set("folderResumed", ft.folderResumed);
            
            Log.debug(".... about to send folder, total bytes: %d,  resuming from: %d, acceptRequired=%s", ft.folderSize, ft.folderBytes, fileTags.get("acceptRequired"));

            for(String fileData: folderFiles) {
                StringParser sp = new StringParser(fileData);
                String fileFolder = sp.GetToken();
                String currentFile = sp.GetToken();
                long size = sp.GetTokenLong();
                currentFile = currentFile.replace("\\", "/");
                fileFolder = fileFolder.replace("\\", "/");

                fileTags.set("DLFolder", fileFolder);
                fileTags.set("currentFile", currentFile);
                fileTags.set("size", size);

                Log.debug("P2PFileServer::sendFolder  sending: %s  folder = %s,  acceptRequited=%s", currentFile, fileFolder, fileTags.get("acceptRequired"));
                // doSend clears isBusy in its finally block, so it is set again before each file.
                user.isBusy = true;

                
                // Per-file handshake: the file's tags go out as 817, then the loop polls every 50
                // ms for 200 rounds, about 10 seconds. It stops early when requestArrived records
                // the peer's 817 or 818 answer, or when an abort arrives.
                if (fileTags.getBoolean("acceptRequired")) {
                    int nTimeout;
                    synchronized(user) {
                        user.isAcceptPending = true;
                        user.isFileAccepted = false;
                        sendResponse(user, 817, fileTags);
                        nTimeout = 200;
                    }
                    
                    while(nTimeout > 0) {
                        synchronized(user) {
                            if (!user.isAcceptPending) break;
                            if (user.isAborting) break;
                        }
                        
                        Utils.sleep(50);
                        nTimeout--;
                    }

                    synchronized(user) {
                        // This break leaves the file loop, not only the synchronized block, so an
                        // abort during the handshake ends the whole folder.
                        if (user.isAborting) break;
                        
                        if (user.isAcceptPending) {
                            Log.error("P2PFileServer::sendFolder:  Timeout Waiting for File Acceptance");
                            user.isAborting = true;
                            break;
                        }
                        
                        // A file refused with 818 is not sent. Its length is added to
                        // folderResumed, the transfer progress is pushed, and the loop moves to
                        // the next file.
                        if (!user.isFileAccepted) {
                            Log.debug("P2PFileServer::sendFolder: Folder File SKIPPED by client request: " + currentFile);
                            File curFile = new File(currentFile);
                            ft.folderResumed += curFile.length();

                                if (user.current == null)
                                    user.current = DM.getTransfer(user.peerId, tags.get("filename"), tags.get("folder"));
                                    try {
                                      if (user.current != null) DM.setTransferProgress(user.current);
                                    } catch(Exception e) { 
                                       
                                    }
                            
                            fileTags.set("folderResumed", ft.folderResumed);
                            fileTags.set("resumedfrom", 0L);
                            continue;
                        }
                        
                        // Tags from the peer's 817 answer are merged in, which is how a resume
                        // offset such as resumedfrom reaches doSend for this file.
                        fileTags.add(user.acceptResponse);
                    }
                    Log.debug("P2PFileServer::sendFolder: ACCEPTED file: %s  from %d << %d", fileTags.get("currentFile"), fileTags.getLong("resumedfrom"), user.acceptResponse.getLong("resumedfrom"));
                }

                // Because isFolder is true, doSend does not start the queue or send 805. Those
                // happen once after this loop.
                doSend(user, fileTags);
                
                File curFile = new File(currentFile);
                // The full file length is added even if the file was resumed or aborted part-way.
                ft.folderBytes += curFile.length();

                if(user.isAborting) { 
                    Log.warn("P2PFileServer::sendFolder  Aborting Folder Send to %s, folder=%s", user.peerId, tags.get("filename"));
                    break;
                }
                // Only the first file sent can resume. Each later file starts from offset 0.
                fileTags.set("resumedfrom", 0L);
            }

            user.isBusy = false;
            // The folder is marked complete only when no abort or pause set isAborting. The queue
            // is advanced and 805 is sent in either case.
            if (!user.isAborting) {
                DM.setTransferComplete(ft, "Sent");
                if (options.SendCompleted2History)
                    DM.removeTransfer(ft);
            }
            
            startNextInQueue();
            sendResponse(user.peerId, user.clientId, 805, "");

        } catch (IOException ex) {
            Log.error("P2PFileServer::sendFolder exception : " + ex);
            user.isBusy = false;
            startNextInQueue();
            sendResponse(user.peerId, user.clientId, 815, tags);
        }
    }
    
    public void sendFile(FileUser user, TagValues tags) {

        // Checks run in this order: closed server, permissions, then free slot. Only a request
        // that passes all three starts a thread.
        if (FServerClosed) {
            sendResponse(user.peerId, user.clientId, 749);
            disconnect(user.peerId, user.clientId);
            return;
        }

        final String filename = tags.get("filename");
        
        // A positive resumedfrom marks the request as a resume, which lets it bypass the
        // DisallowMyFiles rule in verifyFilePermissions.
        if (!verifyFilePermissions(user.peerId, tags.get("folder"), filename, tags.get("room"), tags.getLong("resumedfrom") > 0)) {
            sendResponse(user.peerId, user.clientId, 815, tags);
            return;
        }

        if (!DM.isSlotFree(user.peerId) || user.isBusy) {
            Log.debug("P2PFileServer::sendFile  queuing transfer for %s(%d): %s", user.peerId, user.clientId, filename);
            // No free slot: queue the transfer and report its position
            synchronized (queue) {
                queue.put(user, tags);
                // The reported position is the queue size after the put. A newly added request
                // therefore gets the last place, for example 3 when two were already waiting.
                tags.add("position", queue.size());
            }
            sendResponse(user.peerId, user.clientId, 810, tags);
            return;
        }

        // Set before the thread starts, so a second request from the same user arriving meanwhile
        // is queued instead of running in parallel.
        user.isBusy = true;

        if (tags.getBoolean("isFolder")) {
            Utils.RunInThread(new Runnable() {
                @Override
                public void run() { sendFolder(user, tags); }
            });

        } else {
            Log.debug("P2PFileServer::sendFile to %s, file=%s", user.peerId, filename);
            // Forcing isList to false keeps the already-complete check in doSend active for plain
            // files.
            tags.set("isList", false);

            Utils.RunInThread(new Runnable() {
                @Override
                public void run() { doSend(user, tags); }
            });
        }
    }

    /**
     * Streams one file, either a standalone file, one file of a folder, or a rendered list. It is
     * run by sendFile's thread, sendFolder, renderListAndSend or startNextInQueue.
     */
    private void doSend(FileUser user, TagValues tags) {
        Boolean blnFolder = tags.getBoolean("isFolder");
        final String filename = blnFolder ? tags.get("currentFile") : tags.get("filename");
        String folder = tags.get("folder");
        // The byte offset the peer already holds. Sending seeks here, and progress and
        // acknowledgement checks add it to the bytes sent.
        long resumepos = tags.getLong("resumedfrom");

        int maxDownloadSpeed = tags.getInt("MaxDownloadSpeed");
        int maxSpeed;
        // Speed limit derivation: the contact's allowedBandwidth applies if set, and the peer's
        // MaxDownloadSpeed replaces it when positive and lower. For example, 200 from the peer
        // with 100 for the contact gives 100; 200 with no contact limit gives 200; 0 with no
        // contact limit leaves -1.
        if (contacts.isProperty(user.peerId, "allowedBandwidth"))
            maxSpeed = contacts.getIntProperty(user.peerId, "allowedBandwidth");
        else
            maxSpeed = -1;

        if (maxDownloadSpeed > 0 && (maxSpeed == -1 || maxDownloadSpeed < maxSpeed))
            maxSpeed = maxDownloadSpeed;

        Log.debug("doSend: Sending %s to %s    at %d kb/s  (max global=%d kb/s)", filename, user.peerId, maxSpeed, options.MaxSpeed);
        
        // Paired with decUploads in the finally block, which also runs on every early return
        // below.
        DM.incUploads();
        RandomAccessFile raf = null;
        
        try {
            File file = new File(filename);
            if (!file.exists()) {
                Log.error("P2PFileServer::doSend  to %s.  File does not exist, aborting send: %s", user.peerId, filename);
                // An early return here still runs the finally block, which clears the busy state
                // and, for standalone sends, advances the queue and sends 805.
                sendResponse(user, 815, tags);
                return;
            }

            // When the resume offset already equals the file length, the peer has the whole file,
            // so 809 is sent and no data flows. Lists skip this check.
            if (!tags.getBoolean("isList") && file.length() == resumepos) {
                Log.warn("P2PFileServer::doSend(%s)  File is already there (%d bytes) aborting send: %s", user.peerId, file.length(), filename);
                sendResponse(user, 809, tags);
                return;
            }

            user.connection.setCompression(false);
            
            // The record is keyed by the request's filename, which for a folder is the folder
            // path. Every file of a folder therefore updates the same FileTransfer, and its
            // started time is kept from the first file.
            user.current = DM.getTransfer(user.peerId, tags.get("filename"), folder);
            if (user.current == null) {
                user.current = new FileTransfer();
                user.current.filename = tags.get("filename");
                user.current.isFolder = blnFolder;
                user.current.folder = folder;
                user.current.peerId = user.peerId;

                Log.info("P2PFileServer::doSend(%s)  Creating transfer: %s,  folder=%s", user.peerId, filename, user.current.folder);
                DM.addTransfer(user.current);
            }
            user.current.peerId = user.peerId;
            user.current.size = file.length();
            user.current.resumedfrom = resumepos;
            user.current.status = tags.getBoolean("isList") ? FileTransfer.TransferStatus.tsLISTUPLOADING : FileTransfer.TransferStatus.tsUPLOADING;
            user.current.bytes = 0L;
            user.current.acked = 0L;
            user.current.FAbort = false;
            user.current.FPause = false;
            user.current.FServed = true;
            if (!user.current.isFolder || user.current.started == null)
                user.current.started = Utils.now();
            user.current.ended = null;
            user.current.lastBlock = Utils.now();
            user.current.FMine = true;

            // The 804 response carries the file's size, resume offset and transfer id before any
            // data block is sent.
            tags.set("size", user.current.size);
            tags.set("resumedfrom", user.current.resumedfrom);
            tags.set("id", user.current.id);

            // Initiate the send
            sendResponse(user, 804, tags);

            DM.setTransferSending(user.current);

            Log.debug("P2PFileServer::doSend: to %s(%d) STARTING: %s,  size = %d", user.peerId, user.clientId, filename, file.length());

            raf = new RandomAccessFile(file, "r");
            FileChannel filechannel = raf.getChannel();

            // Seek to the resume position
            if (user.current.resumedfrom > 0) {
                // Re-checks the file because it may have shrunk below the resume offset since the
                // earlier checks.
                if (!file.exists() || file.length() < resumepos) {
                    DM.setTransferError(user.current, "Cannot RESUME");
                    return;
                }

                Log.debug("P2PFileServer::doSend(%s)  RESUMING %s  from %d", user.peerId, filename, resumepos);
                raf.seek(resumepos);
            }

            Timestamp started = Utils.now();
            long bytesToSend = file.length() - resumepos;
            int nRead;

            // Holds up to one block plus 16 bytes kept free at the front. getAvailableBytes must
            // return at most SEND_BLOCK_SIZE, because a limit above the capacity makes
            // Buffer.limit throw.
            ByteBuffer buffer = ByteBuffer.allocate(SEND_BLOCK_SIZE + 16);
            nRead = 1;
            while (nRead > 0 && !user.current.FAbort && !user.current.FPause) {
                // if client has a speed limit, do not send more 
                // bytes than allowed
                int maxBytes = DM.getAvailableBytes(maxSpeed, user.current);

                // When the rate limiter allows zero bytes, this spins in 3 ms sleeps until it
                // allows some.
                while (maxBytes == 0) {
                    Utils.sleep(3);
                    maxBytes = DM.getAvailableBytes(maxSpeed, user.current);
                }

                // Position 16 and limit maxBytes + 16 make the read fill at most maxBytes bytes
                // after the reserved 16.
                buffer.rewind();
                buffer.limit(maxBytes + 16);
                buffer.position(16);

                // Returns -1 at end of file, which ends the loop after the last block.
                nRead = filechannel.read(buffer);
                if (nRead > 0) {
                    sendResponse(user, 803, buffer);
                    user.current.bytes += nRead;
                    synchronized (P2PFileServer.class) {
                        TotalSentBytes += nRead;
                    }
                    bytesToSend -= nRead;

                    user.current.speedTrack(nRead);
                    DM.setTransferProgress(user.current);

                    // stop once everything has been sent or acknowledged
                    if (user.current.resumedfrom + user.current.bytes == user.current.size || user.current.acked.equals(user.current.size)) {
                        break;
                    }

                    // wait while too many sent bytes are still unacknowledged
                    int nRetries = 0;
                    // Flow control: with more than 430080 bytes unacknowledged, sending waits in 2
                    // ms steps. After 15000 rounds, about 30 s, the transfer is marked failed and
                    // aborted. Disconnects, aborts and pauses end the wait at once.
                    while ((user.current.bytes + user.current.resumedfrom) - user.current.acked > SEND_BLOCK_SIZE * 7
                            && !user.current.FAbort && !user.current.FPause && CM.isConnected(user.peerId)) {
                        Utils.sleep(2);
                        nRetries++;

                        // wait until 30 secs pass (time is ms here)
                        if (nRetries > 15000) {
                            Log.warn("P2PFileServer::doSend(%s) WAITING for client TIMEOUT", user.peerId);
                            DM.setTransferError(user.current, "Timeout sending File");
                            user.current.FAbort = true;
                            break;
                        }
                    }

                    // After more than 5000 rounds, about 10 s of waiting, the speed limit is
                    // lowered. With no limit it becomes half the global MaxSpeed, or 500 when the
                    // global value is 0. A limit of 10 or more is halved, for example 200 to 100.
                    // Limits from 1 to 9 stay unchanged.
                    if (nRetries > 5000 && !user.current.FAbort) {
                        // client is struggling, adjust speed
                        if (maxSpeed < 1)
                            maxSpeed = options.MaxSpeed == 0 ? 500 : options.MaxSpeed / 2;

                        else if (maxSpeed > 9)
                            maxSpeed = maxSpeed / 2;

                        Log.warn("P2PFileServer::doSend(%s) Peer struggling, Max Speed set to: %d kb/s  (retries = %d)", user.peerId, maxSpeed, nRetries);
                    }

                }
            }

            // The file is closed before the acknowledgement wait. The finally block closes it
            // again on every path.
            try {
                filechannel.close();
                raf.close();
            } catch (IOException ex) {
                Log.error("P2PFileServer::doSend(%s)  Error CLOSING file: %s", user.peerId, filename);
            }
            
            // Pause takes the same path as abort. Either way 808 is sent and isAborting is set,
            // which also stops a surrounding sendFolder.
            if (user.current.FAbort || user.current.FPause) {
                Log.warn("P2PFileServer::doSend(%s)  ABORTED %s", user.peerId, filename);
                DM.setTransferAborted(user.current);
                sendResponse(user, 808, tags);
                user.isAborting = true;
                return;
            }

            double elapsed = Utils.MillisElapsed(started);
            // Bytes per millisecond, which is roughly kilobytes per second.
            double speed = user.current.bytes / elapsed;

            Log.info("P2PFileServer::doSend(%s)  UPLOAD %s %s, sent %d bytes, speed = %f k/s, last block=%d, left2Send=%d",
                    user.peerId, user.current.FPause ? "Paused" : "Completed", filename, user.current.bytes, speed, nRead, bytesToSend);

            int nTime = 0;
            // Waits up to 90 s, in 10 ms steps, for the peer to acknowledge the whole file. The
            // wait ends early on abort, pause or disconnect.
            while (user.current.size > user.current.acked && nTime < 1000 * 90 && !user.current.FAbort && !user.current.FPause && CM.isConnected(user.peerId)) {
                Utils.sleep(10);
                nTime += 10;
            }
            if (nTime >= 1000 * 90) {
                Log.debug("P2PFileServer::doSend  timeout waiting for transfer to finish. sent=%d, acked=%d, left=%d", user.current.size, user.current.acked, bytesToSend);
                DM.setTransferError(user.current, "Timeout waiting for upload to finish");
                return;
            }
            
            // Folder records are completed by sendFolder after its last file, not after each file.
            if (!user.current.isFolder) {
                DM.setTransferComplete(user.current, "Sent");
                if (options.SendCompleted2History)
                    DM.removeTransfer(user.current);
            }

            synchronized (P2PFileServer.class) {
                // Counts every file whose upload reached this point, including each file of a
                // folder and each list.
                TotalFiles++;
            }
        } catch (Exception ex) {
            Log.error("P2PFileServer::doSend(%s) Exception: ", ex.getMessage());
            Log.error(ex);

        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException ex) {
                    Log.error("P2PFileServer::doSend(%s)  Error CLOSING file: %s", user.peerId, filename);
                }
            }
            // Clearing current makes ackBytes ignore acknowledgements that arrive after the send
            // has ended.
            user.current = null;
            user.isBusy = false;

            DM.decUploads();
            
            // For folder files, sendFolder advances the queue and sends 805 once the whole folder
            // is done.
            if (!blnFolder) {
                startNextInQueue();
                sendResponse(user.peerId, user.clientId, 805, "");
            }
        }
    }

    private void ackBytes(FileUser user, TagValues tags) {
        // Acknowledgements are applied only while a transfer runs and only when the id matches it.
        // acked is an absolute count that doSend compares with resumedfrom plus bytes and with the
        // size.
        if (user == null || user.current == null)
            return;

        if (user.current.id.equals(tags.getInt("id")))
            user.current.acked = tags.getLong("acked");
    }

    public void sendList(FileUser user, TagValues tags) {
        if (FServerClosed) {
            sendResponse(user.peerId, user.clientId, 749);
            disconnect(user.peerId, user.clientId);
            return;
        }

        // A busy user gets no response here, and the list request is not queued.
        if (user.isBusy) {
            Log.debug("P2PFileServer::sendList server is busy sending to " + user.peerId);
            return;
        }
        
        String room = tags.get("room");
        String listname;
        
        // Without an explicit listname, DM picks the list for this peer and room. An empty or
        // unknown name answers 815 and tells the GUI via SC_DM_01.
        if (tags.tagExists("listname"))
            listname = tags.get("listname");
        else
            listname = DM.getList(user.peerId, room);

        Log.debug("P2PFileServer::sendList  sending to %s in #%s: [%s]", user.peerId, room, listname);


        if (listname.isEmpty() || !FileLists.contains(listname)) {
            tags.set("filename", "List in " + room);
            sendResponse(user, 815, tags);

            DM.notifyGUI(StringParser.Tokens(user.peerId, "SC_DM_01", user.peerId, room, listname));

            return;
        }

        user.isBusy = true;
        // isList skips the already-complete check in doSend, and resumedfrom 0 makes every list go
        // out in full.
        tags.set("isList", true);
        tags.set("list", listname);
        tags.set("folder", "*List*");
        tags.set("resumedfrom", 0L);

        Utils.RunInThread(new Runnable() {
            @Override
            public void run() {
                renderListAndSend(user, tags);
            }
        });
    }

    /**
     * Waits out any render already running, renders the list if it is renderable, then sends its
     * file with doSend. Take and Leave bracket both the render and the whole upload.
     */
    private void renderListAndSend(FileUser user, TagValues tags) {
        FileLists fileLists = FileLists.getInstance();
        FTList list = fileLists.getItem(tags.get("list"));

        // This return and the timeout return below happen before Take, so no Leave is needed on
        // those paths.
        if (list == null) {
            Log.error("P2PFileServer::renderListAndSend:  Cannot find list to send: " + tags.get("list"));
            user.isBusy = false;
            return;
        }

        Boolean bMeta = list.isMeta();

        Log.debug("P2PFileServer::renderListAndSend:(%s) cached:%s, renderizable:%s, taken: %s, meta: %s : %s", 
                user.peerId,
                list.isCached(),
                list.isRenderizable(),
                list.isTaken(),
                bMeta,
                tags.get("list"));

        if (list.isRendering()) {
            Log.warn("P2PFileServer::renderListAndSend:(%s) List is being Rendered!  Waiting to finish: %s", user.peerId, tags.get("list"));

            int nSecs = 0;
            // Polls once a second for up to 65 s and sends 816 every 20 s so the peer keeps
            // waiting.
            while (list.isRendering() && nSecs < (RENDER_LIST_TIMEOUT + 5)) {
                nSecs++;
                Utils.sleep(1000);
                if (nSecs % 20 == 0) {
                    Log.debug("P2PFileServer::renderListAndSend (%s)  List is taking long (WAITING), warn client: %s", user.peerId, list.getName());
                    sendResponse(user, 816, "");
                }
            }

            if (nSecs >= (RENDER_LIST_TIMEOUT + 5)) {
                Log.error("P2PFileServer::renderListAndSend: (%s) TIMEOUT waiting for list to Render: ", user.peerId, tags.get("list"));

                user.isBusy = false;
                sendResponse(user, 808, tags);
                // On timeout the peer gets 808, and any current transfer of the user is marked
                // failed.
                if (user.current != null) DM.setTransferError(user.current, "Waiting for List to Start");
                return;
            }
        }

        Boolean blnRenderizable = list.isRenderizable();
        list.Take();

        Timestamp renderStart = Utils.now();

        if (blnRenderizable) {

            FLastListProgress = Utils.now();
            list.FTOSend = true;
            list.setOnProgress(new FTList.ProgressCallback() {
                @Override
                public Boolean onProgress(Integer nFolders, Integer nFiles, Boolean bEnd) {
                    
                    // Returns true only when the render has run for more than RENDER_LIST_TIMEOUT
                    // seconds, after flagging the list partial and notifying DM. Otherwise it
                    // returns false, sending 816 when 20 s have passed since the last one.
                    if(bEnd)
                        return false;
                    
                    if (Utils.SecondsElapsed(renderStart) > RENDER_LIST_TIMEOUT) {
                        Log.warn("P2PFileServer::renderListAndSend (%s)  Dinamic list TOO Large, sending partial: %s", user.peerId, list.getName());
                        DM.notifyDynamicListTooLarge(list.getName());
                        list.partial = true;
                        return true;
                    }

                    if (Utils.SecondsElapsed(FLastListProgress) > 20) {
                        Log.debug("P2PFileServer::renderListAndSend (%s)  List is taking long (%d folders) warn client: %s", user.peerId, nFolders, list.getName());
                        sendResponse(user, 816, "");
                        FLastListProgress = Utils.now();
                    }
                    return false;
                }
            });

            if (bMeta) {
                Log.debug("... updating meta lists");
                List<String> tmpLists = new ArrayList<>();

                // Meta lists are flagged in the tags, and they are not saved after rendering.
                tags.set("isMeta", true);
            }

            list.renderList(false);
            
            if (!bMeta)
                list.save(true);
        }

        // The upload sends the list's file. Its length here is re-read by doSend when the transfer
        // starts.
        tags.set("filename", list.getListFileName());
        tags.set("size", (new File(list.getListFileName())).length());

        if (list.partial) {
            tags.set("partial", true);
        }
        Log.debug("P2PFileServer::renderListAndSend:  About to send: " + tags.get("filename"));
        doSend(user, tags);
        // The list stays taken until doSend returns, so a concurrent request sees it and waits or
        // reuses it.
        list.Leave();
    }

    /**
     * Grants access in this order: a file offered to the user passes at once; a missing file or
     * one outside the requested folder fails; the DisallowMyFiles rule may refuse; then a match
     * through a list, a meta list, or the contact's own folder rights allows it.
     */
    public boolean verifyFilePermissions(String user, String folder, String filename, String room, Boolean resuming) {
        // With no folder given, the drive-like prefix of the filename is used. For example,
        // "C:\data\x.txt" gives "C:\".
        if (folder.isEmpty() && filename.length() > 2)
            folder = filename.substring(0, 2) + "\\";

        Log.debug("P2PFileServer::VerifyFilePermissions  for %s, folder=%s, file=%s, room=%s", user, folder, filename, room);

        if (DM.isOffered(user, filename))
            return true;

        if (!Utils.FileExists(filename))
            return false;

        if (!isInsideFolder(folder, filename)) {
            Log.warn("... file is not inside requested folder: access denied");
            return false;
        }

        Boolean blnDisallowMyFiles = contacts.getBoolean("#default", "DisallowMyFiles");

        // Applies only to fresh requests outside a room. It refuses peers who are not contacts, or
        // contacts without AF_SHARED, and reports that to the node with request 220.
        if (!resuming && blnDisallowMyFiles && room.isEmpty() && (!contacts.exist(user) || !User.isAllowed(user, Friend.AF_SHARED))) {
            Status.getInstance().nodeClient.sendRequest(220, "NO" + StringParser.Tokens(user, "SC_NODE_86"));
            return false;
        }

        String defaultList = contacts.getProperty("#default", "ListToSend").trim();

        for (FTList lst : FileLists.getInstance().lists.values()) {
            // A list grants access when the exact folder string is in its directories and the list
            // is either the default ListToSend (compared ignoring case) or the room's List.
            if (lst.directories.contains(folder)) {
                String list = lst.getName();
                if (list.equalsIgnoreCase(defaultList))
                    return true;

                if (list.equals(rooms.get(room, "List")))
                    return true;
            }

            // A meta list that is the room's or the default list grants access when any of its
            // member lists holds the folder.
            if (lst.isMeta())
                if (lst.getName().equals(rooms.get(room, "List")) || lst.getName().equals(defaultList)) {
                    Log.debug("... 3.  Checking metalist: %s ", lst.getName());
                    for (FTList lm : lst.lists) {
                        if (lm.directories.contains(folder))
                            return true;
                    }
                }
        }

        if (contacts.checkFolder(user, folder))
            return true;

        Log.warn("... 5  no permissions anywhere: access denied");
        return false;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator appended to
     * base makes "/data/ab/x" not count as inside "/data/a". A path that cannot be resolved counts
     * as outside.
     */
    private static boolean isInsideFolder(String folder, String filename) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(filename).getCanonicalPath();
            if (target.equals(base))
                return true;
            if (!base.endsWith(File.separator))
                base += File.separator;
            return target.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void checkQueue(FileUser user) {
        synchronized (queue) {
            queue.remove(user);
        }
    }

    /**
     * Runs the oldest queued request when DM reports a free slot. The entry is removed under the
     * queue lock, then sent synchronously on the calling thread outside the lock.
     */
    private void startNextInQueue() {
        try {
            FileUser user;
            TagValues tags;
            synchronized (queue) {
                if (!DM.isSlotFree("") || queue.isEmpty())
                    return;

                user = queue.entrySet().iterator().next().getKey();
                tags = queue.get(user);
                queue.remove(user);
            }

            if (!FServerClosed) {
                Log.debug("P2PFileServer::startNextQueue  for %s(%d) Starting: %s", user.peerId, user.clientId, tags.get("filename"));
                user.isBusy = true;
                if (tags.getBoolean("isFolder"))
                    sendFolder(user, tags);
                else
                    doSend(user, tags);
            } else {
                // While closed, each popped request is refused and the method recurses. Every call
                // removes one entry, so the queue drains and the recursion stops.
                sendResponse(user.peerId, user.clientId, 749);
                disconnect(user.peerId, user.clientId);
                startNextInQueue();
            }
        } catch (Exception e) {
            Log.error("P2PFileServer::startNextQueue exception: %s", e);
        }
    }

    /**
     * Walks the queue in insertion order to find the user's 1-based place and sends it as 810. A
     * user not queued gets 815.
     */
    private void returnQueuePosition(FileUser user, TagValues tags) {
        synchronized (queue) {
            if (queue.containsKey(user)) {
                int pos = 0;
                for (FileUser fuser : queue.keySet()) {
                    if (user.equals(fuser))
                        break;
                    pos++;
                }
                tags.add("position", pos + 1);
                sendResponse(user.peerId, user.clientId, 810, tags);

            } else {
                sendResponse(user.peerId, user.clientId, 815, tags);
            }
        }
    }

    public void abortTransfer(FileUser user, TagValues tags) {
        FileTransfer transfer;

        // An empty filename targets the peer's transfer without naming one. A missing transfer, or
        // one already aborting, is ignored.
        if (tags.get("filename").isEmpty())
            transfer = DM.getTransfer(user.peerId);
        else
            transfer = DM.getTransfer(user.peerId, tags.get("filename"), tags.get("folder"));

        if (transfer == null || transfer.FAbort)
            return;

        transfer.FAbort = true;
        // isAborting also stops sendFolder's loop, either during its acceptance wait or after the
        // current file.
        user.isAborting = true;

        Log.debug("P2PFileServer::abortTransfer %s REQUESTED=%s, CURRENT=%s", user.peerId, tags.get("filename"),
                user.current == null ? "?" : user.current.filename);
    }

    public void pauseTransfer(FileUser user, TagValues tags) {
        FileTransfer transfer;

        if (tags.get("filename").isEmpty())
            transfer = DM.getTransfer(user.peerId);
        else
            transfer = DM.getTransfer(user.peerId, tags.get("filename"), tags.get("folder"));

        if (transfer == null || transfer.FPause)
            return;

        Log.debug("P2PFileServer::pauseTransfer %s REQUESTED=%s, CURRENT=%s", user.peerId, tags.get("filename"),
                user.current == null ? "?" : user.current.filename);

        // Only the pause flag is set here. doSend then leaves its loop and handles the transfer
        // like an abort, which sets isAborting.
        transfer.FPause = true;
    }

    public void skipTransfer(FileUser user, TagValues tags) {
        FileTransfer transfer = DM.getTransfer(user.peerId, tags.get("filename"), tags.get("folder"));

        if (transfer != null) {
            // FAbort ends doSend's block loop, and the transfer is marked skipped in DM.
            transfer.FAbort = true;
            DM.setTransferSkipped(transfer);
        }
    }
    
     public static synchronized long getTotalTransferedBytes() {
        return TotalSentBytes;
    }
     
    public static synchronized int getTotalSentFiles() {
        return TotalFiles;
    }

    /**
     * Per-connection upload state. The request thread and send threads both touch it, and the
     * accept fields are read and written only under this object's monitor.
     */
    public class FileUser extends ServerUser {

        /**
         * The FileTransfer doSend is streaming. It is null when idle and cleared in doSend's
         * finally block.
         */
        FileTransfer current;

        public FileUser(String username, int id, P2PConnection con) {
            super(username, id, con);
        }

        Boolean isBusy = false;
        Boolean isAborting = false;
        Boolean isAcceptPending = false;
        Boolean isFileAccepted = false;
        /**
         * Tags from the peer's last 817 answer, merged into the next folder file's tags.
         */
        TagValues acceptResponse;
    }

    public FileUser getFileUser(String peerId, int id) {
        // Users of this server are registered as FileUser in authenticate, which is what makes
        // this cast hold.
        return (FileUser) getUser(peerId, id);
    }

    public void closeServer() {
        FServerClosed = true;
    }

    public void openServer() {
        FServerClosed = false;
    }

}
