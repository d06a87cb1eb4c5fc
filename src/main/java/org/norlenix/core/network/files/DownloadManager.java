/*
 * Singleton coordinator for peer-to-peer file transfers. It keeps running transfers in a map keyed
 * by a sequential id, completed ones in a history list, and one P2PFileClient per peer and client
 * code. Status setters change a transfer's status, localized text and refresh flag, then notify
 * the one registered TransferCallback, and the local queue is renumbered from 1 after each change.
 * Bounded speed-sample lists feed the averages and graphs, getAvailableBytes throttles upload
 * packets against per-transfer and global byte budgets, and offered file names are persisted with
 * their offer time through Status. init and setStrings must run before anything that logs or reads
 * i18n, since both fields start null.
 */
package org.norlenix.core.network.files;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.Friend;
import org.norlenix.core.model.FriendsList;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.ConnectionManager;
import org.norlenix.core.network.P2PConnection;
import org.norlenix.core.network.client.NodeClient;
import org.norlenix.core.network.client.P2PFileClient;
import org.norlenix.core.network.server.P2PFileServer;
import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.MyLog;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;

public class DownloadManager {
    /**
     * 30 * 2048 = 61440 bytes; both byte-budget methods cap their result at this value.
     */
    public static final int MAX_ALLOWED_BYTES = 30 * 2048;     // max bytes to send in each data packet
    /**
     * getAvailableBytes returns 0 rather than a budget below 1024 bytes, and the unused amount
     * carries over in bytesLeft.
     */
    public static final int MIN_ALLOWED_BYTES = 1 * 1024;      // min bytes to send in each data packet
    /**
     * Bounds dlSpeedData and ulSpeedData: adding the 31st sample drops the oldest, so getDlSpeed
     * and getUlSpeed average at most the last 30 samples.
     */
    public static final int MAX_SPEED_SAMPLES = 30;            // how much speed samples to record (one for each correct packet of data received)
    /**
     * Bounds the graph lists in the same way, dropping the oldest sample once a 5001st is added.
     */
    public static final int MAX_GRAPH_SAMPLES = 5000;            // how much speed samples to record for the detailed download / upload graph
    /**
     * readOfferedFiles keeps an entry only while it is younger than 24 * 180 = 4320 hours.
     */
    public static final int MAX_DAYS_FILE_OFFERED = 180;            // max days to remember, and write out, a file was previously offered
    public static final String TEMP_DL_PREFIX = "[FTDOWNLOAD]";  // prefix for downloads temp directories
    /**
     * Client code used by downloadLink; it forms part of the fileclients key, so clients with
     * different codes for the same user are kept apart.
     */
    public final static int CODE_SEND = 1;
    public final static int CODE_LISTGET = 3;
    public final static int CODE_SEARCH = 8;
    
    /**
     * Created eagerly when the class loads; init still has to be called to open the log and load
     * offered files.
     */
    static DownloadManager instance = new DownloadManager();
    
    public static DownloadManager getInstance() {
        return instance;
    }

    /**
     * Also serves as the lock for dlSpeedGraph, so both download lists change together.
     */
    private final List<FileTransfer.SpeedPoint> dlSpeedData = new ArrayList<>();   // keep the download speed of the last transfers with the timestamp
    private final List<FileTransfer.SpeedPoint> ulSpeedData = new ArrayList<>();   // keep the upload speed of the last transfers with the timestamp
    /**
     * Has no lock of its own; every access under a lock synchronizes on dlSpeedData.
     */
    private final List<FileTransfer.SpeedPoint> dlSpeedGraph = new ArrayList<>();   
    /**
     * Guarded by the ulSpeedData monitor, as for the download graph.
     */
    private final List<FileTransfer.SpeedPoint> ulSpeedGraph = new ArrayList<>();   
    private MyLog transferLog;
    /**
     * A ConcurrentHashMap, so the many loops over values() can run while transfers are added or
     * removed without ConcurrentModificationException; iteration order is not defined, so "first
     * match" lookups have no fixed winner.
     */
    private final ConcurrentHashMap<Integer, FileTransfer> transfers = new ConcurrentHashMap<>();   // current running transfers keyed by numeric id
    /**
     * Plain ArrayList with no locking; removeTransfer adds only completed transfers, and
     * addHistory can add any.
     */
    private final List<FileTransfer> history = new ArrayList<>();
    /**
     * Key is user + "|" + code; getFileClient and removeFileClient must build exactly this string
     * to find an entry.
     */
    private final ConcurrentHashMap<String, P2PFileClient> fileclients = new ConcurrentHashMap<>();      // keeps the FileClients currently active keyed by user and client code
    /**
     * Keys are Utils.pathStd of peerId and filename joined without a separator; values are encoded
     * timestamps of the first offer.
     */
    private final HashMap<String, String> offeredFiles = new HashMap<>();    // files offered to peers, keyed by peer and filename, with the offer date
    /**
     * Only one listener is kept: register replaces any earlier one, and while it is null every
     * notification is skipped.
     */
    private TransferCallback FCallback = null;
    /**
     * Static and incremented before use, so the first id is 1; after setTransferCounter(n) the
     * next id is n + 1.
     */
    static int transferCounter = 0;
    /**
     * Starts at the epoch so the first progress update is always reported; one stamp is shared by
     * all transfers.
     */
    private Timestamp lastChange = new Timestamp(0);
    /**
     * Recomputed only by downloadingTransfers; getMaxDLProgres returns the value from the last
     * such call.
     */
    double FDLProgress;
    /**
     * Recomputed only by uploadingTransfers, read by getMaxULProgres.
     */
    double FULProgress;

    /**
     * Writes through instance, which is the same object for callers that use getInstance.
     */
    public void init(){
        instance.transferLog = new MyLog(Status.getInstance().home + "Transfers.log");
        instance.readOfferedFiles();
    }

    public void logInfo(String format, Object... args) {
        // The log is checked for rotation before every write, so each info or error call may
        // rotate it first.
        transferLog.checkRotate();
        transferLog.info(format, args);
    }

    public void logError(String format, Object... args) {
        transferLog.checkRotate();
        transferLog.error(format, args);
    }

    public void removeFileClient(String user, Integer code) {
        // The key must match the one built in getFileClient; a null code throws on toString.
        fileclients.remove(user +"|"+ code.toString());
    }

    /**
     * Returns the live map, so callers see later changes and can change it directly.
     */
    public ConcurrentHashMap<Integer, FileTransfer> getTransfers() {
        return transfers;
    }

    public List<FileTransfer> getHistory() { 
        return history;
    }

    public void register(TransferCallback consumer) {
        FCallback = consumer;
    }

    /**
     * Matches peer, filename and folder exactly, whatever the status, so a paused or errored
     * transfer is found too.
     */
    public FileTransfer getTransfer(String peerId, String strFilename, String strFolder) {
        for (FileTransfer transfer: transfers.values()) {
            if( transfer.peerId.equals( peerId )  &&  transfer.filename.equals( strFilename )   &&  transfer.folder.equals( strFolder ) ) {
               return transfer;
            }
        }
        return null;
    }
    /**
     * Only a list transfer that is neither already here nor active qualifies; a miss is logged as
     * a warning before returning null.
     */
    public FileTransfer getListTransfer(String peerId) {
        for (FileTransfer transfer: transfers.values()) {
            if( transfer.peerId.equals( peerId )  &&  transfer.isList  &&  !transfer.isHere()  &&  !transfer.isActive() ) {
                return transfer;
            }
        }
        Log.warn("DM::getListTransfer  List transfer not found for %s", peerId );
        return null;
    }
    /**
     * returns the current active transfer for specified peerId
     * @param peerId
     * @return the transfer if exists otherwise null
     */

    public FileTransfer getTransfer(String peerId) {
        // With two active transfers for one peer, which is returned depends on map iteration
        // order.
        for (FileTransfer transfer: transfers.values()) {   //for each transfer
            if( transfer.peerId.equals( peerId )  &&  transfer.isActive() ) {   //  if peerId is the one requested and the transfer is active
                return transfer;
            }
        }
        return null;
    }

    public FileTransfer getTransfer(Integer transferId) { 
        return transfers.get(transferId);
    }

    public void addTransfer(FileTransfer transfer)  {
        // The counter is bumped first and the same value is used as map key and transfer id,
        // keeping both in step.
        transferCounter++;
        transfers.put(transferCounter, transfer);
        transfer.id = transferCounter;
        // Progress is reset even for resumed transfers; setTransferProgress later adds resumedfrom
        // back in.
        transfer.progress = 0.0;
        
        // A caller-set status, such as a queued one, is kept; only a null status defaults to
        // connecting.
        if( transfer.status == null ) {
            transfer.status = FileTransfer.TransferStatus.tsCONNECTING;
            transfer.statusText = i18n.get("Connecting");
        }
        Log.debug( "DM::addTransfer   ADDING TRANSFER: " + transfer.filename );
        // The callback runs after the transfer is in the map, so the listener can look it up by
        // its new id.
        if( FCallback != null ) {
            FCallback.onTransferAdded(transfer);
        }
    }

    public void setTransferCounter(int count){
        transferCounter = count;
    }

    public void removeTransfer(FileTransfer transfer) {
        Log.debug("DM::removeTransfer   REMOVING TRANSFER: %s, status=%s", Utils.getFilename(transfer.filename), transfer.status);
        transfers.remove(transfer.id);
        // Only completed transfers go to history; errored, aborted or skipped ones are dropped
        // from view here.
        if(transfer.isComplete()) {
            addHistory(transfer);
        }
    }
    public void addHistory(FileTransfer transfer) {
        history.add(transfer);
    }

    public void removeHistory(FileTransfer transfer) { 
        history.remove(transfer);
    }

    public void setTransferStart(FileTransfer transfer) {
        if( FCallback != null ){ 
            FCallback.onTransferStarted(transfer);
        }
    }

    public void setTransferStarting(FileTransfer transfer) {
        // List transfers show "Preparing" and file transfers "Starting"; no callback is fired.
        transfer.status = FileTransfer.TransferStatus.tsSTARTING;
        if(transfer.isList) {
            transfer.statusText = i18n.get("Preparing");
        } else { 
            transfer.statusText = i18n.get("Starting");
        }
    }

    public void setTransferConnecting(FileTransfer transfer) {
        // Changes only the text: status, refresh flag and callback are left untouched.
        transfer.statusText = i18n.get("Connecting");
    }

    public void setTransferDownloading(FileTransfer transfer) {
        transfer.statusText = i18n.get("Downloading");
    }

    public void setTransferSending(FileTransfer transfer) {
        transfer.statusText = i18n.get("Sending");
    }

    public void notifyDynamicListTooLarge(String strList)
    {
        // Sends a notification event to the GUI through the node client, with the localized system
        // name, a message code and the list as tokens.
        Status.getInstance().nodeClient.sendGui(NodeClient.CCNotify.ccnNotificationEvent, StringParser.Tokens(i18n.get("<System>"), "SC_DM_02", strList));
    }
    
    public String getListFromStr() {
        return i18n.get("List from");
    }

    public String getList(String peer, String room) {
        // Trims the contact list text so callers don't get leading or trailing whitespace.
        return Contacts.getInstance().getList(peer, room).trim();
    }

    public void setTransferError(FileTransfer transfer, String message) {
        transfer.status = FileTransfer.TransferStatus.tsERROR;
        // The message argument is used as a key into the i18n table; the stored text is the
        // looked-up value.
        transfer.errorMessage = i18n.get(message);
        transfer.ended = Utils.now();        
        transfer.FNeedRefresh = true;        
        // The callback runs before the null size and byte counts below are set to zero, so it can
        // still see nulls.
        if(FCallback !=null) {
            FCallback.onTransferError(transfer);
        }
        // Defaults to zero so the log line can format a size; the transfer keeps these zeros
        // afterwards.
        if(transfer.size == null) {
            transfer.size = 0L;
        }
        if(transfer.bytes == null) {
            transfer.bytes = 0L;
        }
        logError("%s ERROR: %s  (%s) received %s %s %s- status: %s - %s",
                transfer.isSent() ? i18n.get("UPLOAD") : i18n.get("DOWNLOAD"),
                transfer.filename,
                Utils.readableFileSize(transfer.size),
                Utils.readableFileSize(transfer.bytes),
                transfer.isSent() ? i18n.get("TO") : i18n.get("From"),
                transfer.peerId,
                transfer.status,
                transfer.errorMessage);
    }

    /**
     * set transfer to aborted mode (status) and updates UI
     * @param transfer
     */
    public void setTransferAborted(FileTransfer transfer){
        // Only pending or running transfers become aborted; finished or errored ones keep their
        // status and end time, yet the error callback below fires in every case.
        if(transfer.isActive() || transfer.isPaused() || transfer.isQueued() || transfer.isConnecting()) {
            transfer.status = FileTransfer.TransferStatus.tsABORTED;
            transfer.statusText = i18n.get("Aborted"); 
            transfer.ended = Utils.now();        
            transfer.FNeedRefresh = true;
        }
        if( FCallback != null ){ 
            FCallback.onTransferError(transfer);
        }
    }

    public void setTransferPaused(FileTransfer transfer) { 
        // Only an active transfer is paused; any other status is left as is, with no callback.
        if( transfer.isActive() ) {
            transfer.status = FileTransfer.TransferStatus.tsPAUSED;
            transfer.statusText = i18n.get("Paused"); 
            transfer.ended = Utils.now();        
            transfer.FNeedRefresh = true;
        }
    }

    public void setTransferComplete(FileTransfer transfer, String sText) {
        transfer.status = FileTransfer.TransferStatus.tsCOMPLETED;
        transfer.statusText = i18n.get(sText); 
        transfer.ended = Utils.now();        
        transfer.FNeedRefresh = true;
        // Exceptions from the listener are caught and logged so the completion line is still
        // written to the transfer log.
        try {
            if( FCallback != null ){
                FCallback.onTransferComplete(transfer);
            }else{
                Log.error("DM::setTransferComplete  CALLBACK not set!!" );
            }
        } catch (Exception e) {
            Log.error(e);
        }
        // Logged through the transfer log, which also needs i18n for the direction words.
        logInfo("%s COMPLETED: %s  (%s) at %s %s %s",
                transfer.isSent() ? i18n.get("UPLOAD") : i18n.get("DOWNLOAD"),
                transfer.filename,
                Utils.readableFileSize(transfer.size),
                Utils.readableSpeed(transfer.speed()),
                transfer.isSent() ? i18n.get("TO") : i18n.get("FROM"),
                transfer.peerId);
    }

    public void setTransferQueuedRemote(FileTransfer transfer, int pos) {
        // The position comes from the peer; with pos 3 the text reads "Remotely Queued (3)". A
        // progress callback is used to show it.
        transfer.status = FileTransfer.TransferStatus.tsQUEUED_REMOTE;
        transfer.queuePosition = pos;
        transfer.statusText = i18n.get("Remotely Queued") + " (" + pos + ")";
        transfer.FNeedRefresh = true;
        if( FCallback != null ){
            FCallback.onTransferProgress(transfer);
        }
    }

    public void setTransferQueuedLocal(FileTransfer transfer) {
        transfer.status = FileTransfer.TransferStatus.tsQUEUED_LOCAL;
        // The count already includes this transfer if it is in the map, since its status was set
        // on the line above; for example with existing positions 1 and 2 it gets 3 or 4, which
        // only serves to sort it last before queueOrder renumbers it to 3.
        transfer.queuePosition = getLocalQueuePosition() + 1;   // behind the others (a new transfer isn't counted yet)
        transfer.statusText = i18n.get("Queued") + " (" + transfer.queuePosition + ")";
        transfer.FNeedRefresh = true;
        queueOrder();
    }

    public void setTransferSkipped(FileTransfer transfer) { 
        transfer.status = FileTransfer.TransferStatus.tsSKIPPED;
        transfer.statusText = i18n.get("Skipped"); 
        transfer.FNeedRefresh = true;
        // Skipped transfers are reported through onTransferComplete; listener exceptions are
        // caught and logged.
        try { 
            if( FCallback != null ){
                FCallback.onTransferComplete(transfer);
            }
        } catch (Exception e) {
            Log.error(e);
        }
    }

    public void setTransferProgress(FileTransfer transfer) {
        if( transfer.isFolder ) {
            // Folder progress adds bytes of finished files, the current file's bytes and the
            // resume offset, over the whole folder size; since the sum is cast to double, a zero
            // size gives Infinity or NaN instead of throwing.
            transfer.progress = (double)(transfer.folderBytes + transfer.bytes + transfer.resumedfrom) / transfer.folderSize;
        } else {
            // Example: resumedfrom 400, bytes 100, size 1000 gives 0.5.
            transfer.progress = (double)(transfer.resumedfrom + transfer.bytes) / transfer.size;
        }
        if(FCallback != null) {
            // At most one progress callback every 2 seconds across all transfers, so updates for
            // other transfers in that window are computed but not reported; lastChange moves only
            // when a callback is set.
            if (Utils.MillisElapsed(lastChange) > 2000L) {
                FCallback.onTransferProgress(transfer);
                lastChange = Utils.now();
            }
        }
    }

    public void notifyGUI( String message ){ 
        if( FCallback != null ){
            FCallback.onServerNotify(message);
        }
    }

    public boolean activeTransfers() {
        for (FileTransfer transfer: transfers.values()) {
            if(transfer.isActive()){
                return true;
            }
        }
        return false; 
    }

    public int downloadingTransfers() {
        // Side effect: also records the highest progress among downloading transfers in
        // FDLProgress, 0 when there are none.
        int result = 0;
        FDLProgress = 0;
        for (FileTransfer transfer: transfers.values()){
            if (transfer.isDownloading()) {
                if(transfer.progress > FDLProgress){
                    FDLProgress = transfer.progress;
                }
                result++;
            }
        }
        return result; 
    }

    public double getMaxDLProgres(){
        return FDLProgress;
    }

    public double getMaxULProgres(){
        return FULProgress;
    }

    public int uploadingTransfers() {
        // Mirrors downloadingTransfers, storing the highest upload progress in FULProgress.
        int result = 0;
        FULProgress = 0;
        for (FileTransfer transfer: transfers.values()) {
            if(transfer.isUploading()){
                if(transfer.progress > FULProgress) {
                    FULProgress = transfer.progress;
                }
                result++;
            }
        }
        return result;
    } 

    private int getLocalQueuePosition() { 
        // Counts every locally queued transfer, across all peers and client codes.
        int result = 0;
        for (FileTransfer transfer: transfers.values()) {
            if(transfer.status == FileTransfer.TransferStatus.tsQUEUED_LOCAL)
                result ++;
        }
        return result;
    }

    //track and store upload download transfer speed
	public void ulSpeedTrack(FileTransfer.SpeedPoint sp) {
		// One lock covers both upload lists, so the average window and the graph get the same
		// sample together.
		synchronized( ulSpeedData ) {        
			ulSpeedData.add(sp);
			// remove(0) drops the oldest sample, keeping a sliding window of the last
			// MAX_SPEED_SAMPLES.
			if( ulSpeedData.size() > MAX_SPEED_SAMPLES) {
				ulSpeedData.remove(0);
			}		
			ulSpeedGraph.add(sp);
			if( ulSpeedGraph.size() > MAX_GRAPH_SAMPLES ) {
				ulSpeedGraph.remove(0);
			}
		}
	}
        
        /**
         * Cache of the first address found; an empty string means not yet found.
         */
        static String FLocalIP = "";
	public static String getLocalIpAddress() {
            // Returns the cached address without scanning interfaces again.
            if( !FLocalIP.isEmpty() ) {
                    return FLocalIP;
            }
            try {
                    for ( Enumeration en = NetworkInterface.getNetworkInterfaces();
                                    en.hasMoreElements(); ) 
                    {
                            NetworkInterface intf = (NetworkInterface) en.nextElement();
                            for (Enumeration enumIpAddr = intf.getInetAddresses();
                                            enumIpAddr.hasMoreElements(); ) 
                            {
                                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                                    // Loopback and IPv6 addresses are skipped; the first IPv4
                                    // address in the order the system lists interfaces wins and is
                                    // cached.
                                    if ( !inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address ) {
                                            String ipAddress=inetAddress.getHostAddress();
                                            Log.debug("DM: getLocalIpAddress: IP address: %s", "" + ipAddress);
                                            FLocalIP = ipAddress;
                                            return ipAddress;
                                    }
                            }
                    }

            } catch (SocketException ex) {
                    Log.error("DM: getLocalIpAddress: Socket exception in GetIP Address of Utilities: %s", ex);
            }
            // Null is not cached, so a later call scans the interfaces again.
            return null;
	}



	public void dlSpeedTrack(FileTransfer.SpeedPoint sp) {
		// Same bounded-window scheme as ulSpeedTrack, under the dlSpeedData lock.
		synchronized( dlSpeedData ) {
			dlSpeedData.add(sp);
			if( dlSpeedData.size() > MAX_SPEED_SAMPLES ) {
				dlSpeedData.remove(0);
			}
			dlSpeedGraph.add( sp );
			if( dlSpeedGraph.size() > MAX_GRAPH_SAMPLES ) {
				dlSpeedGraph.remove(0);
			}
		}
	}

	/**
	 * average the record speed data of the transfers and return it
	 * @return speed in Kbytes/second
	 */
	public double getDlSpeed() {
		synchronized( dlSpeedData ) {
			if( dlSpeedData.isEmpty() ) {
				return 0;
			}
			// Sums bytes of all samples and takes the span from the first to the last sample's
			// time.
			int nTotalBytes = 0;
			Timestamp t1 = dlSpeedData.get(0).blockTime;
			Timestamp t2 = t1;   // to be overriden
			for( FileTransfer.SpeedPoint sp: dlSpeedData ) {
				nTotalBytes += sp.blockSize;
				t2 = sp.blockTime;
			}
			long millis = Utils.MillisElapsed(t1, t2);
			// A zero span (one sample, or all at the same millisecond) is treated as 1 ms to avoid
			// division by zero.
			if( millis == 0 ) millis = 1;
			// Bytes per ms divided by 1.024 equals KB per second; example: 30 samples of 61440
			// bytes over 1800 ms gives 1843200 / 1800 / 1.024 = 1000.
			return (double) nTotalBytes / millis / 1.024;
		}
	}

	public double getUlSpeed() {
		// Same window averaging as getDlSpeed, over the upload samples.
		synchronized( ulSpeedData ) {
			if( ulSpeedData.isEmpty() ) {
				return 0;
			}
			int nTotalBytes = 0;
			Timestamp t1 = ulSpeedData.get(0).blockTime;
			Timestamp t2 = t1;   // to be overriden
			for( FileTransfer.SpeedPoint sp: ulSpeedData ) {
				nTotalBytes += sp.blockSize;
				t2 = sp.blockTime;
			}
			long millis = Utils.MillisElapsed(t1, t2);
			if( millis == 0 ) millis = 1;
			return (double) nTotalBytes / millis / 1.024;
		}
	}

	/**
	 * Reads the graph without the dlSpeedData lock; any exception, and an empty graph, yields 1.
	 */
	public int getDLSamplesPerSecond() {
		try {
			if( dlSpeedGraph.size() <= 0 ) {
				return 1;
			}
			Timestamp t1 = dlSpeedGraph.get(0).blockTime;
			Timestamp t2 = dlSpeedGraph.get( dlSpeedGraph.size()-1 ).blockTime;
			long millis = Utils.MillisElapsed(t1, t2);
			if( millis == 0 ) millis = 1;
			// Samples per second over the graph's span; example: 100 samples over 10000 ms gives
			// 10.
			int result = (int) Math.round( dlSpeedGraph.size() * 1000.0 / millis );
			if( result < 1 ) result = 1;
			// Math.max raises the result to at least 20, so the 10 from the example becomes 20;
			// values above 20 pass through.
			return Math.max(20, result);
		} catch (Exception e) {
			return 1;
		}
	}
 
	/**
	 * Same as getDLSamplesPerSecond for the upload graph, also read without a lock.
	 */
	public int getULSamplesPerSecond() {
		try {
			if( ulSpeedGraph.size() <= 0 ) {
				return 1;
			}
			Timestamp t1 = ulSpeedGraph.get(0).blockTime;
			Timestamp t2 = ulSpeedGraph.get( ulSpeedGraph.size()-1 ).blockTime;
			long millis = Utils.MillisElapsed(t1, t2);
			if( millis == 0 ) millis = 1;
			int result = (int) Math.round( ulSpeedGraph.size() * 1000.0 / millis );
			if( result < 1 ) result = 1;
			return Math.max(20, result);
		} catch (Exception e) {
			return 1;
		}
	}

	/**
	 * Returns a copy of the graph, not the 30-sample window, made under the lock so callers can
	 * iterate it freely.
	 */
	public List<FileTransfer.SpeedPoint> getDlSpeedData() {
		synchronized( dlSpeedData ) {
			return new ArrayList<FileTransfer.SpeedPoint>( dlSpeedGraph );
		}
	}

	public List<FileTransfer.SpeedPoint> getUlSpeedData() {
		synchronized( ulSpeedData ) {
			return new ArrayList<FileTransfer.SpeedPoint>( ulSpeedGraph );
		}
	}

	/**
	 * Clears only the graph; the averaging window stays, so getDlSpeed is unaffected.
	 */
	public void clearDlSpeedData() {
		synchronized( dlSpeedData ) {
			dlSpeedGraph.clear();
		}
	}

	/**
	 * Clears only the upload graph; getUlSpeed keeps its window.
	 */
	public void clearUlSpeedData() {
		synchronized( ulSpeedData ) {
			ulSpeedGraph.clear();
		}
	}

        /**
         * Picks this peer's locally queued transfer with the same client code and the lowest queue
         * position, and requests it. Returns true only after a file request; a busy client, no
         * candidate, a list request or an exception all give false.
         */
        public Boolean checkLocalQueue( String peerId, P2PFileClient client ) {
		if( client.isBusy() ) {
			Log.warn("DM::checkLocalQueue  Client busy!");
			return false;
		}
		try {
			FileTransfer tr = null;
			// Starts at Integer.MAX_VALUE; with the strict less-than, the first transfer found
			// keeps a tied position.
			int maxPos = Integer.MAX_VALUE;
			for (FileTransfer transfer: transfers.values()) {
				if( transfer.peerId.equals(peerId)
                                    &&  transfer.clientCode.equals(client.clientCode)
                                    && ( transfer.status == FileTransfer.TransferStatus.tsQUEUED_LOCAL )
                                    && ( transfer.queuePosition < maxPos )                    ) {
					tr = transfer;
					maxPos = transfer.queuePosition;
				}
			}
			if( tr != null ) {
				Log.debug( "DM::checkLocalQueue  about to request: %s, at queue position: %d", tr.filename, tr.queuePosition );
				Utils.sleep(20);
				if( !tr.isList ) {
					// Set to connecting before the request so queueOrder drops it from the queue
					// and moves the others up.
					tr.status = FileTransfer.TransferStatus.tsCONNECTING;
					client.requestFile(tr.tags);
					queueOrder();
					return true;
				} else {
					// The list transfer keeps its locally queued status, so queueOrder still
					// counts it.
					client.requestList(tr.room);
					queueOrder();
				}
			}
		} catch( Exception e ){
			Log.error("DM::checkLocalQueue EXCEPTION: " + e.getMessage());
		}
		return false;
	}

        /**
         * Orders transfers by ascending queue position; the fields are Integer objects compared
         * with compareTo.
         */
        public class QueueComparator implements Comparator<FileTransfer> {
            @Override
            public int compare(FileTransfer t1, FileTransfer t2) {
                return t1.queuePosition.compareTo(t2.queuePosition);
            }
        }

    /**
     * Implemented by the single listener passed to register; every notification in this class goes
     * through it.
     */
    public interface TransferCallback {
        void onTransferAdded(FileTransfer transfer);
        void onTransferStarted(FileTransfer transfer);
        void onTransferProgress(FileTransfer transfer);
        void onTransferError(FileTransfer transfer);
        void onTransferComplete(FileTransfer transfer);
        void onServerNotify(String message);
    }

    /**
     * Renumbers local queue positions from 1 in current order; example: positions 2, 5 and 9
     * become 1, 2 and 3 with texts "Queued (1)" and so on.
     */
    private void queueOrder() {
        List<FileTransfer> queued = new ArrayList<>();
        for (FileTransfer transfer: transfers.values()) {
            if(transfer.status == FileTransfer.TransferStatus.tsQUEUED_LOCAL) {
                queued.add(transfer);
            }
        }
        // Collections.sort is stable, so equal positions keep the map iteration order.
        Collections.sort(queued, new QueueComparator());
        int p = 1;
        for (FileTransfer tr: queued) {
            tr.queuePosition = p;
            tr.statusText = i18n.get("Queued") + " (" + p + ")";
            tr.FNeedRefresh = true;
            p++;
        }
    }

    /**
     * checks if there is a FileTransfer pending for the specified user and if so requests the transfer from the user
     * @param peerId
     * @param client
     * @return true if a file was requested
     */
    public Boolean checkTransferReady( String peerId, P2PFileClient client ) {
        // Takes the first connecting transfer of this peer, whatever its client code, and requests
        // it over the given client.
        FileTransfer tr = null;
        for (FileTransfer transfer: getTransfers().values()) {
                if( transfer.peerId.equals( peerId )  &&  (transfer.status == FileTransfer.TransferStatus.tsCONNECTING) ) {
                        tr = transfer;
                        break;
                }
        }
        if( tr != null ) {
                Log.debug( "DM::checkTransferReady  about to request: %s", tr.filename );
                Utils.sleep(20);
                if( !tr.isList ) { //file request
                        client.requestFile(tr.tags);
                        return true;
                } else {
                        // A list transfer with a list name requests that named list, otherwise the
                        // room's list; either way the method returns false.
                        if( !tr.tags.get("listname").isEmpty() ) {
                                client.requestListName( tr.room, tr.tags.get("listname") );
                        } else {
                                client.requestList( tr.room );
                        }

                }
        }
        return false;
    }

    /**
     * True if this peer has a transfer on the given client code that is connecting or starting.
     */
    public Boolean checkTransferConnecting( String peerId, int clientCode) {
        for (FileTransfer transfer: getTransfers().values()) {
                if( transfer.peerId.equals( peerId ) && transfer.clientCode == clientCode &&
                        ( transfer.status == FileTransfer.TransferStatus.tsCONNECTING || transfer.status == FileTransfer.TransferStatus.tsSTARTING ) ) {
                        return true;
                }
        }
        return false;
    }

    /**
     * requests a file from another peer using the data of its share link
     * @param strData
     */
    public void downloadLink( String strData ){
        // A leading slash is stripped and semicolons turned back into plus signs before the link
        // data is decrypted.
        if( strData.startsWith("/") ){
            strData = strData.substring(1);
        }
        String strFileData = FastCrypt.Decrypt( strData.replace(";", "+"), "ft-link" );

        // Tokens are read in a fixed order: file, folder, size, folder flag, user, address, port,
        // flags and local address.
        StringParser sp = new StringParser( strFileData );
        String strFile = sp.GetToken();
        String strFolder = sp.GetToken();
        Long size = sp.GetTokenLong();
        Boolean isFolder = sp.GetTokenBool();
        String user = sp.GetToken();
        String ip = sp.GetToken();
        Integer port = sp.CopyTokenInt();
        String flags = sp.GetToken();
        String iplocal = sp.GetToken();

        // Links to our own files are ignored.
        if( user.equals(Status.getInstance().getNick() ) ){
            Log.debug("DM:downloadLink: getting our own file: %s", strFile );
            return;
        }

        // A known transfer is resumed only when it is neither active nor queued; either way no new
        // request is made.
        FileTransfer transfer = getTransfer( user, strFile, strFolder );
        if( transfer != null ){
            Log.debug("DM:downloadLink: already downloading: %s", strFile );
            if( !transfer.isActive() && !transfer.isQueued() ){
                ContinueTransfer(transfer);
            }
            return;
        }
        // The client is obtained, and connected if new, before the existence check, so a
        // connection may start even when the file is already here.
        P2PFileClient client = getFileClient( user, ip, iplocal, port, flags, CODE_SEND );
        TagValues request = new TagValues();
        request.add("filename", strFile);
        request.add("folder", strFolder);
        // Marks the request as an offered file, alongside the size and folder flag from the link.
        request.add("offered", true);
        request.add("size", size);
        request.add("isFolder", isFolder);

        if( P2PFileClient.checkFileExists( request, user ) ){
            Log.debug("DM:downloadLink:  already here: %s", strFile );
            return;
        }
        client.requestFile( request );
    }

    //returns true if a filename was previously offered to this user in the last MAX_DAYS_FILE_OFFERED days
    public boolean isOffered(String peerId, String filename){
        // Checks the peer-prefixed normalized key, or else the bare filename as given.
        return offeredFiles.containsKey(peerId + Utils.pathStd(filename)) || offeredFiles.containsKey(filename);
    }

    public void addOfferedFile( String offer ) {
        // An existing key keeps its first offer date; offering the same file again doesn't refresh
        // it.
        if(!offeredFiles.containsKey(Utils.pathStd(offer))){
            offeredFiles.put(Utils.pathStd(offer), Utils.encodeTimestamp(Utils.now()));
        }
        // The whole map is serialized into Status and saved on every call, even when nothing was
        // added.
        TagValues tags = new TagValues();
        for (String offered: offeredFiles.keySet()) {
            tags.add( offered, offeredFiles.get(offered));
        }
        Status.getInstance().OfferedFiles = tags.toString();
        Status.save();
    }

    public void readOfferedFiles() {
        // Adds to the map without clearing it; entries already in memory stay.
        TagValues tags = new TagValues( Status.getInstance().OfferedFiles );
        for (String offered: tags) {
            Timestamp offerdate = Utils.parseUTCTimestamp(tags.get(offered));
            // Example: an offer made 200 days ago is 4800 hours old, over 4320, so it is not
            // loaded and is dropped from the next save.
            if (Utils.HoursElapsed(offerdate) < 24 * MAX_DAYS_FILE_OFFERED) {  //max 180 days
                offeredFiles.put(offered, tags.get(offered));
            }
        }
    }

    public boolean isSlotFree( String peerId ) {
        // Contacts with the GrantSlot property always get a slot, whatever the count of uploads.
        if( Contacts.getInstance().getBooleanProperty(peerId, "GrantSlot")) {
            return true;
        }
        int nSlots = 0;
        for (FileTransfer transfer: transfers.values()){
            if( transfer.isUploading() ) {
                nSlots++;
            }
        }
        // Example: with Slots 3 and three uploads running, the result is false.
        return( nSlots < Options.getInstance().Slots );
    }


    public boolean isPendingTransfer( String peerId ) {
        for (FileTransfer transfer: transfers.values()){
            if( transfer.peerId.equals(peerId) ) {
                // Pending means queued, connecting or starting; active or finished transfers don't
                // count.
                if( transfer.isQueued()  ||  transfer.isConnecting() || transfer.isStarting() ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first pending transfer of the peer under the same rule as isPendingTransfer.
     */
    public FileTransfer getPendingTransfer( String peerId ) {
        for (FileTransfer transfer: transfers.values()){
            if( transfer.peerId.equals(peerId) ) {
                if( transfer.isQueued()  ||  transfer.isConnecting() || transfer.isStarting() ) {
                    return transfer;
                }
            }
        }
        return null;
    }

    public Integer slotsLeft() {
        int nSlots = 0;
        for (FileTransfer transfer: transfers.values()) {
            if( transfer.isUploading() ) {
                nSlots++;
            }
        }
        // Can go negative, since GrantSlot peers upload without a free slot; example: Slots 2 with
        // three uploads gives -1.
        return Options.getInstance().Slots - nSlots;
    }

    public String slotsString() {
        return String.format( "%d/%d", slotsLeft(), Options.getInstance().Slots );
    }

    /**
     * Global carry-over shared by all uploads, separate from each transfer's own bytesLeft.
     */
    private int bytesLeft = 0;     // bytes pending to be sent out from a previous MaxSpeed packet block or transfer
    /**
     * Changed only by incUploads and decUploads.
     */
    private int totalUploads = 0;  // total active uploads
    /**
     * Localized text table set by setStrings; every i18n.get here returns null for keys it lacks.
     */
    public HashMap<String,String> i18n;

    /**
     * returns the number of bytes a transfer should be allowed to send in a data packet based on the maximum speed and total bytes already sent
     * @param maxSpeed 
     * @param transfer
     * @return the bytes allowed to send, at most MAX_ALLOWED_BYTES, or 0 when less than MIN_ALLOWED_BYTES are available
     */
    public Integer getAvailableBytes( int maxSpeed, FileTransfer transfer ) {
        
        // Computed first because it also advances lastRequest and uses the global carry-over.
        int maxGlobalBytes = getAvailableGlobalBytes();
        // Time since this transfer's last packet; lastBlock is reset right away so the next call
        // measures from now.
        int millis = (int) Utils.MillisElapsed(transfer.lastBlock);
        transfer.lastBlock = Utils.now(); 
        // maxSpeed is in KB/s, so KB/s times ms times 1.024 gives bytes; example: 100 KB/s for 500
        // ms gives 51200. A maxSpeed of 0 or less means no per-transfer limit.
        int maxBytes = ( maxSpeed > 0 ) ? transfer.bytesLeft + (int) (maxSpeed * millis * 1.024) : maxGlobalBytes;
        maxBytes = Math.min( MAX_ALLOWED_BYTES, maxBytes );
        int available = Math.min( maxGlobalBytes, maxBytes );
        // Example: only 5 ms at 100 KB/s gives 512 bytes, below 1024, so 0 is returned and the 512
        // bytes carry over in transfer.bytesLeft.
        if( available < MIN_ALLOWED_BYTES ) {
            available = 0;
        }
        // Unused global budget is kept for the next packet of any upload; with 61440 global and
        // 51200 used, 10240 carries over.
        bytesLeft = maxGlobalBytes - available;
        transfer.bytesLeft = maxBytes - available;
        return available;
    }

    private Timestamp lastRequest;
    
    private Integer getAvailableGlobalBytes() {
        // calculates the global maximum available bytes to send in the next packet
        int millis = (int) Utils.MillisElapsed(lastRequest);
        lastRequest = Utils.now(); 
        int MaxSpeed = Options.getInstance().MaxSpeed;
        // A MaxSpeed below 1 means unlimited: the full packet size is returned and bytesLeft is
        // left unchanged.
        if( MaxSpeed < 1 ) {
            return MAX_ALLOWED_BYTES;
        }
        // Example: MaxSpeed 50 for 200 ms with no carry-over gives 50 * 200 * 1.024 = 10240 bytes.
        int maxBytes = bytesLeft + (int) (MaxSpeed * millis * 1.024);
        return Math.min( MAX_ALLOWED_BYTES, maxBytes );
    }

    public void incUploads() { 
        totalUploads ++; 
        lastRequest = Utils.now(); 
    }

    public void decUploads() { 
        // Never goes below zero, even with extra calls.
        if( totalUploads > 0 ) {
            totalUploads--;  
        }
    }
    
     public void offerFile( String peerId, String filename ) {
        // The offer key is the peer id followed directly by the filename, matching the form
        // isOffered checks.
        String offer = "" + peerId + filename;
        addOfferedFile( offer );
        java.io.File file = new java.io.File(filename);
        ConnectionManager CM = ConnectionManager.getInstance();
        // Sends an "OF" request with filename and size; File.length gives 0 for a missing file.
        CM.sendRequest(peerId, "OF", filename + StringParser.CH_SEP + file.length());
    }
     
    public void offerFiles( String peerId, StringParser files ) {
        // The request text is captured before tokens are consumed, so the whole list is sent.
        String request = files.toString();
        String offer;
        // Tokens come in pairs of filename and size; each filename is recorded as offered to this
        // peer.
        while( files.hasnext() ) {
            offer = "" + peerId + files.GetToken();
            addOfferedFile( offer );
            files.GetToken();       // ignore file size
        }
        ConnectionManager CM = ConnectionManager.getInstance();
        CM.sendRequest(peerId, "OF", request);
    }

    public void offerList( String peerId ) {
        ConnectionManager CM = ConnectionManager.getInstance();
        // Sends an "OL" request with an empty payload.
        CM.sendRequest(peerId, "OL", "");
    }
    
    public void setStrings(HashMap<String,String> table){
        i18n = table;
    }
    
    //get's the "Downloads" string form i18n
    public String getDefaultList(){
        // Returns null if setStrings was not called with a table holding "Downloads".
        return i18n.get("Downloads");
    }
    
    public String getTransfersInfo(){
        // Speeds come from the 30-sample windows; byte and file totals come from the static
        // counters of the file client and server.
        return String.format("%s DL: %s   UL: %s       Bytes DL: %s   UL: %s       %s DL: %s   UL: %s",
                    i18n.get("Speed"),
                    Utils.readableSpeed(getDlSpeed()),
                    Utils.readableSpeed(getUlSpeed()),
                    Utils.readableFileSize(P2PFileClient.getTotalReceivedBytes()),
                    Utils.readableFileSize(P2PFileServer.getTotalTransferedBytes()),
                    i18n.get("Files"),
                    Utils.readableNumber(P2PFileClient.getTotalReceivedFiles()),
                    Utils.readableNumber(P2PFileServer.getTotalSentFiles())
                );
    }

    //check's all downloads from a user in order to start or continue them based on his ip/port
    public void CheckDownloadsFromPeer(final String peerId, final String ip, final String ipLocal, final int port, final String strFlags)
    {
        // For each unfinished, unqueued, unaborted incoming transfer from this peer, new address
        // data goes into its tags, its peer connection is dropped, its client cleared and its
        // status set to connecting, then a resume is scheduled.
        try{
            int x = 0;
            for(final FileTransfer transfer : transfers.values() ){
                if( transfer.peerId.equals( peerId ) && !transfer.isSent() && !transfer.isComplete() && !transfer.isQueued() && !transfer.wasAborted()){
                     if(transfer.tags == null){
                        transfer.tags = new TagValues();
                    }
                    transfer.tags.set( "IP", ip );
                    transfer.tags.set( "LocalIP", ipLocal );
                    transfer.tags.set( "Port", port );
                    transfer.tags.set( "Flags", strFlags );
                    P2PConnection con = ConnectionManager.getInstance().getConnection(peerId);
                    if(con != null){
                        Log.debug("DM::CheckDownloadsFromPeer: resetting connection for : " + peerId );
                        con.disconnect();
                    }
                    // With the client cleared, ContinueTransfer looks up or builds a client from
                    // the updated tags.
                    transfer.client = null;
                    transfer.status = FileTransfer.TransferStatus .tsCONNECTING;
                    // Resumes are staggered a second apart after a 10 second wait; three transfers
                    // fire at 10, 11 and 12 seconds.
                    Utils.RunLater( 10000 + (x * 1000), new TimerTask() {
                         @Override
                         public void run(){
                            ContinueTransfer(transfer); 
                         }                          
                    } );
                    x++;
                }
            }
        }catch( Exception e ){
            Log.error("CheckDownloadsFromPeer: Exception: " + e.getMessage() );
        }
    }

    /**
     * continue a transfer that is not active nor complete
     * @param transfer
     */
    public void ContinueTransfer( FileTransfer transfer ) {
        // List transfers are never resumed here, nor active or complete ones.
        if( !transfer.isActive() && !transfer.isComplete() && !transfer.isList ) {
            Log.debug("Transfers: Continue transfer from %s: %s, folder: %s,  acceptReq=%s",
                    transfer.peerId,
                    transfer.filename,
                    transfer.folder,
                    transfer.tags == null ? null : transfer.tags.get("acceptRequired") );
            if( transfer.tags != null ) {
                Log.debug("  ... data in tags:  filename = %s,  folder = %s", transfer.tags.get("filename"), transfer.tags.get("folder") );
            }
            transfer.status = FileTransfer.TransferStatus.tsCONNECTING;
            String strFlags = "";
            // Uses the transfer's own client, else one whose current transfer equals this one.
            P2PFileClient client = ( transfer.client != null ) ? transfer.client : getFileClient( transfer );
            // A new client is built when none is found or the found one is stalled or not logged
            // in.
            if( client == null || client.isStalled() || !client.isLogged() ) {
                Friend frnd = FriendsList.getInstance().getItem(transfer.peerId);
                String strIP;
                String strIPLocal;
                int nPort;
                
                // Without tags, address and port come from the friend list; without a friend entry
                // the transfer fails.
                if( transfer.tags == null ) {
                    if( frnd == null ){
                        setTransferError( transfer, "Can't continue transfer" );
                        return;
                    }
                    strIP = frnd.User.Address;
                    strIPLocal = frnd.User.LocalAddress;
                    nPort = frnd.User.ServerPort;
                    
                    // F mode is added to the flags when the firewall check passed.
                    if( Status.getInstance().FirewallPassed ){
                        strFlags = Base.setMode( strFlags, "F" );
                    }
                } else {
                    strFlags = transfer.tags.get("Flags");
                    if( Status.getInstance().FirewallPassed ){
                        strFlags = Base.setMode( strFlags, "F" );
                    }
                    strIP = transfer.tags.get("IP");
                    strIPLocal = transfer.tags.get("LocalIP");
                    nPort = transfer.tags.getInt("Port");
                    
                    //traer la ip/puerto actualizados desde la lista de contactos
                    if( frnd != null  &&  frnd.Online  &&  !( frnd.User.Address.equals(strIP) && frnd.User.ServerPort == nPort ) ) {
                        Log.warn("DM::ContinueTransfer: Updating connection data for %s", transfer.peerId );
                        strIP = frnd.User.Address;
                        strIPLocal = frnd.User.LocalAddress;
                        nPort = frnd.User.ServerPort;
                    }
                }
                client = getFileClient(transfer.peerId, strIP, strIPLocal, nPort, strFlags, transfer.clientCode);

                // A client that is not connecting after getFileClient makes the transfer fail
                // instead of resuming.
                if( !client.isConnecting() ) {
                    setTransferError( transfer, "Can't continue transfer" );
                    return;
                }
            }
            transfer.statusText = i18n.get("Resuming");
            transfer.FNeedRefresh = true;
            if( transfer.tags == null ) {
                transfer.tags = new TagValues();
            }

            // Filename and folder in the tags are overwritten so the request names this transfer's
            // file.
            transfer.tags.set("filename", transfer.filename);
            transfer.tags.set("folder", transfer.folder);

            // strFlags stays empty when a usable client was found, so the request is then always
            // sent; with F mode no request is sent here.
            boolean blnFw = Base.isMode( strFlags, "F" );
            if( !blnFw ) {
                client.requestFile( transfer.tags );
            }
            // Renumbers the local queue, since this transfer may have left it by becoming
            // connecting.
            queueOrder();
        }
    }

        
    public P2PFileClient getFileClient(String strUser, String strAddress, String strLocalAddress, int intPort, String strFlags, Integer code) {
        Log.debug("DM::getFileClient for %s   code = %d", strUser, code);
        if( fileclients.containsKey( strUser +"|"+ code.toString() )) {
            P2PFileClient existingClient = fileclients.get( strUser +"|"+ code.toString() );
            // A cached client is reused only if it is not stalled and is logged in or connecting.
            if( !existingClient.isStalled()  &&  (existingClient.isLogged() || existingClient.isConnecting()) ) {
                Log.debug("... returning existing client, seems ready to use");
                return existingClient;
            } else { //the client exists, but is closed/stalled in some way, fix by disconnecting and replacing it
                // An unusable client is disconnected, with a 100 ms pause, before it is replaced
                // under the same key.
                existingClient.disconnect();
                Utils.sleep(100);
            }
        }
        P2PFileClient result = new P2PFileClient( strUser );
        result.clientCode = code;
        // Registered before connect is called, so lookups during the connection find the new
        // client.
        fileclients.put( strUser +"|"+ code.toString(), result);
        result.connect( strAddress, strLocalAddress, intPort, strFlags );
        return result;
    }
    
    /**
     * Lookup only: returns null when absent and never opens a connection.
     */
    public P2PFileClient getFileClient(String strUser, Integer code) {
        P2PFileClient result = null;
        if (fileclients.containsKey( strUser +"|"+ code.toString() )) {
            result = fileclients.get( strUser +"|"+ code.toString() );
            Log.debug("DM::getFileClient  returning existing FileClient ... isConnected=" + result.isConnecting() );
        }
        return result;
    }

    public P2PFileClient getFileClient(FileTransfer transfer) {
        for (P2PFileClient client: fileclients.values()) {
            // Matches by the transfer's equals on the client's current transfer; the first such
            // client in iteration order is returned.
            if (transfer.equals(client.getCurrent())) {
                Log.debug("DM::getFileClient (for transfer)  returning existing FileClient ... isConnected=" + client.isConnecting() );
                return client;
            }
        }
        return null;
    }

}
