package org.norlenix.core.model;

import java.sql.Timestamp;

public class ServerUser
{
      public long DlBytes = 0;                      //Bytes downloaded
      public long UpBytes = 0;                      //Bytes uploaded
      public int DlFiles = 0; //Files downloaded by this user
      public int UpFiles = 0; //Files uploaded by this user
      public Integer CreditRem=0;                  //Remaining credit
      public String WaitingFile="";                //File requested to the server
      public String Channel="";                    //Current/last channel (room)

     public Boolean clientMode= false;

     private class ClientMode
     {
          public Boolean LoopEnd=false;       //Soft client command loop exit
          public Boolean FileRead=false;      //Is the current read file allowed?
          public String FileName="";          //File name
          public long FileSize;               //File size
          public Integer FileBytes=0;         //Downloaded / Uploaded bytes
          public Integer ListID=0;            //!hd/ul list ID
          TransferStat Status;                //File transfer status
          public String Flags="";             //Transfer flags
          public Integer Ratio=0;             //Client ratio
          public Integer PathLevel=0;         //PathLevel
     }//ClientMode

     public enum TransferStat { tsOk, tsAborted, tsAbortedRemote, tsSkipped, tsError, tsNotFound, tsNoRatio, tsWait, tsResuming, tsRetrying, tsQueuedLocal,  tsQueuedRemote, tsNeedSources, tsSearching, tsPaused }
     ClientMode cmDL = new ClientMode();
     ClientMode cmUL = new ClientMode();
     ClientMode cmAux = new ClientMode();
     ClientMode cmList = new ClientMode();
     public Integer WaitingFileSize =0;
     public Boolean Online= false;
     public Boolean Kicked=false;
     public Boolean SearchUser=false;
     public Timestamp ConnTime = new Timestamp(0);           //Time of connection
     public Timestamp IdleTime   = new Timestamp(0);
}
