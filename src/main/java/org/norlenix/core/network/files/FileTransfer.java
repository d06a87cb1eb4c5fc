/*
 * Holds the state of one upload, download, folder or list transfer and measures its throughput.
 * speedTrack is called for each block: it appends a timestamped sample to a capped rolling list
 * and forwards it to the DownloadManager upload or download totals. speed() reads that list under
 * the same lock to compute the rate and a remaining-time estimate. needRefresh consumes one-shot
 * flags, so the caller gets one extra refresh after a transfer stops.
 */
package org.norlenix.core.network.files;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.norlenix.core.network.client.P2PFileClient;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;

public class FileTransfer {
	
	public enum TransferStatus {
		tsSTARTING,
		tsQUEUED_LOCAL,
		tsQUEUED_REMOTE,
		tsCONNECTING,
		tsDOWNLOADING ,
		tsUPLOADING,	
		tsPAUSED,
		tsLISTDOWNLOADING,			
		tsLISTUPLOADING,
		tsWAITING_FOR_RETRY,
		tsGAVE_UP,
		tsCOMPLETED,
		tsABORTED,
		tsSKIPPED,
		tsCORRUPT,
		tsERROR
	};
	
	@JsonIgnore
	DownloadManager DM = DownloadManager.getInstance();
	
	public static class SpeedPoint {
		public Timestamp blockTime;
		
		public SpeedPoint(Timestamp blockTime, int blockSize) {
			super();
			this.blockSize = blockSize;
			this.blockTime = blockTime;
		}
		
		public int blockSize = 0;
		
	}
	
	@JsonIgnore
	public final List<SpeedPoint> speedData =  new ArrayList<>();
	
	
	/**
	 * The list never exceeds DownloadManager.MAX_SPEED_SAMPLES, because each add past the cap
	 * drops index 0. The upload-or-download choice reads status at call time, outside the lock.
	 */
	public void  speedTrack(int blockSize) {
		SpeedPoint sp = new SpeedPoint(Utils.now(), blockSize);
		
		synchronized (speedData) {
			speedData.add(sp);
			if (speedData.size() > DownloadManager.MAX_SPEED_SAMPLES) {
				speedData.remove(0);
			}
		}
		if (status == TransferStatus.tsUPLOADING || status == TransferStatus.tsLISTUPLOADING) 
			DM.ulSpeedTrack(sp);
			else DM.dlSpeedTrack(sp);
	}
		
		
	
	@JsonIgnore
	public Double lastSpeed = 0.0;
	@JsonIgnore
	public Integer estimatedSeconds = 0;
	
	/**
	 * Rate is the window's total bytes divided by the milliseconds from first to last sample, then
	 * by 1.024. That equals bytes per second over 1024. Example: three 4096-byte samples spanning
	 * 2000 ms give 12288 / 2000 / 1.024 = 6.0. A single sample has zero span, which is clamped to
	 * 1 ms. An empty window returns 0.0 and leaves lastSpeed unchanged.
	 */
	public double speed() {
		
		Timestamp init, last;
		
		int nTotalBytes = 0;
		
		synchronized (speedData) {
			if (speedData.isEmpty()) return 0.0;
			last = init = speedData.get(0).blockTime;
			for (SpeedPoint sp : speedData) {
				nTotalBytes += sp.blockSize;
				last  = sp.blockTime;
			}	
		}
		
		estimated = "";
		Long milis = Utils.MillisElapsed(init, last);
		if (milis == 0) milis = 1L;
		
		Long timelapsed = Utils.MillisElapsed(started, Utils.now());
		
		// experimental estimation
		long nSize = isFolder ? folderSize : size;
		long nBytes = isFolder ? (folderBytes - folderResumed) + bytes :  bytes;
				
		// The estimate uses the average rate since started, not the window rate. It changes
		// estimatedSeconds only past 4000 ms and 4000 bytes. Example: size 1,000,000, bytes
		// 500,000, resumedfrom 0 and 10,000 ms give 48.828 bytes/ms, so 500,000 / 48.828 / 1000 =
		// 10.24, rounded to 10.
		if (timelapsed > 4000 && nSize > 0 && nBytes > 4000)	{
			// estimated remaining  
			long left = (nSize  - nBytes) - resumedfrom;
			double fspeed = ((double) nBytes / timelapsed) / 1.024;
			if (fspeed > 0) {
				int nSecs = (int) Math.round(left / fspeed / 1000.);
				estimatedSeconds = nSecs;
			} 
			
		}
		 
		lastSpeed = (double) nTotalBytes / milis / 1.024;
		return lastSpeed;
	}
	
		
	public String estimated = "???";
	

	public TransferStatus status;
	public String  statusText;
	public Integer id;
	public Integer remId;  	 
	public String  peerId;
	public String  folder;	// sub folder inside shared folder
	public String   filename;
	public enum QueueType {
		qtLocal ,
		qtRemote
	};
	public Long  size = 0l ,
	folderSize = 0l,
	bytes = 0l,  		// current value
	folderBytes = 0l, 
	folderResumed = 0l,
	acked = 0l,			// used by uploads, server sent these received bytes
	resumedfrom = 0l;
	public String downloadPath;
	public String errorMessage;
	public String currentFile;
	public Boolean isFolder = false,
			       isList = false,
				   FMine = false;
	public String room;
	
	public boolean FAbort = false,
			FServed = false,
			FPause = false,
			FNeedRefresh;

	public Timestamp  started, ended, lastBlock;
	public int  bytesLeft; 
	
	@JsonIgnore
	public TagValues tags;
	public String FTagStrings;

	public  Integer queuePosition =0;
	public  QueueType queueType;
	public  Integer clientCode =0;
	
	@JsonIgnore
	public P2PFileClient client;


	// progress generated from clients
	public Double progress;
	
	@JsonIgnore
	public boolean isDownloading() {
		return status == TransferStatus.tsDOWNLOADING || status == TransferStatus.tsLISTDOWNLOADING ;
	}
	
	@JsonIgnore
	 boolean FJustChanged = false;
	
	// need to refresh?
	public boolean needRefresh() {
		// FJustChanged holds whether the previous call saw an active transfer, so the first call
		// after activity ends still returns true. FNeedRefresh is cleared on every call.
		boolean result = isActive() || FJustChanged || FNeedRefresh;
		FJustChanged = isActive() ;
		FNeedRefresh = false;
		return result;
	}
	
	@JsonIgnore
	public boolean isHere() {
		return status == TransferStatus.tsCOMPLETED &&  Utils.FileExists(filename);
	}
	
	@JsonIgnore
	public boolean isMine() {
		return FMine;
	}
	
	@JsonIgnore
	public boolean isComplete() {
		return status == TransferStatus.tsCOMPLETED;
	}
	
	@JsonIgnore
	public boolean isActive() {
		return status == TransferStatus.tsDOWNLOADING || status == TransferStatus.tsLISTDOWNLOADING ||
		status == TransferStatus.tsUPLOADING || status == TransferStatus.tsLISTUPLOADING;
	}
	
	@JsonIgnore
	public boolean isUploading() {
		return   status == TransferStatus.tsUPLOADING || status == TransferStatus.tsLISTUPLOADING;
	}
	@JsonIgnore
	public boolean isQueued() {
		return  status == TransferStatus.tsQUEUED_LOCAL ;
	}

	@JsonIgnore
	public boolean isConnecting() {
		return  status == TransferStatus.tsCONNECTING ;
	}
	@JsonIgnore
	public boolean isStarting() {
		return  status == TransferStatus.tsSTARTING ;
	}
	
	@JsonIgnore
	public boolean isPaused()	{
		return status == TransferStatus.tsPAUSED;
	}

	@JsonIgnore
	public boolean isSent() {
		return FServed;
	}
	
	@JsonIgnore
	public boolean wasAborted() {
		return FAbort;
	}
	

	

}
