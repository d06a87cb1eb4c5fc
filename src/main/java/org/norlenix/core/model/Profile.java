/*
 * Holds the user's profile (about text, ratings received and given, guestbook) and either computes
 * live values for the local user or carries values parsed from a peer's profile. The FMine flag
 * picks which: getInstance sets it on the shared singleton, while parseProfile builds a fresh
 * instance with it cleared and fills the F-prefixed fields from tag data. getProfileData turns the
 * local profile into tagged text, gated by the Options.Profile switches, and parseProfile reads
 * such tag data back. save and restore keep the singleton's data as compressed, encrypted JSON in
 * the home data folder.
 */
package org.norlenix.core.model;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.norlenix.core.network.client.P2PFileClient;
import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.network.server.P2PFileServer;
import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.core.util.Zlib;

public class Profile {
	private static final Profile instance=new Profile();
	public static Profile getInstance()
	{
		// Every call marks the shared instance as the local profile, so its getters compute
		// current values instead of returning parsed fields.
		instance.FMine=true;
		return instance;
	}
	final Status s=Status.getInstance();
	static final Rooms rooms=Rooms.getInstance();
	static final Contacts contacts=Contacts.getInstance();
	static final FileLists fileLists=FileLists.getInstance();
  public String aboutme="";
  public List <Rating> ratings=new ArrayList<>();
  public List <Rating> ratingsgiven=new ArrayList<>();
  public List <GuestbookEntry> guestbook=new ArrayList<>();
  private double FRating;


  
	/**
	 * Locally averages received ratings, e.g. 3 and 5 give 4.0, and returns 0 when there are none;
	 * a peer profile returns its parsed value instead.
	 */
	public double getRating()
	{
		if (!FMine)
			return FRating;
		double result=0;
		for (Rating rating: ratings)
		{
			result+=rating.value;
		}
		
		if (ratings.size()>0)
			result=result/ratings.size();
		return result;
	}
	/**
	 * Returns the first given rating whose user matches case-insensitively, or 0.0 when none was
	 * given.
	 */
	public double getRatingTo(String strUser)
	{
		Double result=0.0;
		for (Rating rating:ratingsgiven)
		{
			if (rating.user.equalsIgnoreCase(strUser))
			{
				result=rating.value;
				break;
			}
		}
		return result;
	}
	/**
	 * Keeps one given rating per user (case-insensitive): an existing entry is overwritten in
	 * place, otherwise a new one is appended.
	 */
	public void setRatingTo(String strUser,double value)
	{
		for (Rating rating:ratingsgiven)
		{
			if (rating.user.equalsIgnoreCase(strUser))
			{
				rating.value=value;
				rating.date=Utils.now(); //Yes, update date even when updating a vote we only track the last vote
				return;
			}
		}
		Rating rating=new Rating();
		rating.date=Utils.now();
		rating.user=strUser;
		rating.value=value;
		ratingsgiven.add(rating);
		
	}	
	/**
	 * Chooses, in every getter, between live local data (true) and values parsed from a peer
	 * (false).
	 */
	private Boolean FMine=false;
	public void setMine(Boolean value){ FMine=value; }
	private Integer FNumRatings=0;
	private double FKarma;
	private String FServedFiles;
	
	public Integer getNumRatings()
	{
		return FMine?ratings.size():FNumRatings; 
	}
	
	/**
	 * Drops an earlier rating from the same user (exact, case-sensitive match) and appends the new
	 * one, so repeated calls for one name leave a single entry.
	 */
	public void addRating(double val, String strUser)
	{
		Rating rating=new Rating();
		rating.value=val;
		rating.user=strUser;
		rating.date = Utils.now();
		for (Rating r: ratings)
		{ 
			if (r.user.equals(strUser))
			{
				// The break right after removal is required; continuing the for-each after remove
				// would throw ConcurrentModificationException.
				ratings.remove(r);
				break;
			}
		}
		ratings.add(rating);
	}
	public void addGuestbookEntry(String text, String strUser)
	{
		GuestbookEntry gb=new GuestbookEntry();
		gb.text=text;
		gb.user=strUser;
		gb.date=Utils.now();
		guestbook.add(gb);		
	}
	public void addGuestbookEntry(String text, String strUser, Timestamp date)
	{
		GuestbookEntry gb=new GuestbookEntry();
		gb.text=text;
		gb.user=strUser;
		gb.date=date;
		guestbook.add(gb);		
	}
	/**
	 * Matches by timestamp alone, so the first entry with an equal date is removed whatever its
	 * user or text; no match means no change.
	 */
	public void removeGuestbookEntry(GuestbookEntry gb)
	{
		for (GuestbookEntry g : guestbook)
		{
			if (g.date.equals(gb.date))
			{
				guestbook.remove(g);
				return;
			}				
		}
	}
	/**
	 * Returns the newest date among the user's entries, compared case-sensitively by name, or null
	 * when the user has none.
	 */
	public Timestamp getLastEntryTime(String strUser)
	{
		Timestamp result=null;
		for (GuestbookEntry gb: guestbook)
		{
			if  (gb.user.equals(strUser))
			{
				if (result==null)
					result=gb.date;
				else if (gb.date.after(result))
					result=gb.date;				
			}
		}
		return result;
	}
	/**
	 * A peer profile returns the parsed value; locally four parts are summed: data, time, rating
	 * and awarded karma.
	 */
	public double getKarma()
	{
		if (!FMine) return FKarma;
		//File/data karma
		//data karma is how much you have given back to the network vs how much you have taken. This is measured in data (bytes)
		Long TERA=1099511627776L;
		Long totalServed = s.TotalULBytes + P2PFileServer.getTotalTransferedBytes();
		Long totalReceived = s.TotalDLBytes+P2PFileClient.getTotalReceivedBytes();
		// Downloads count half, e.g. 3 TiB served and 2 TiB received give 3 - 1 = 2, then clamped
		// to 0..20.
		Double dataKarma = (((double)totalServed/TERA)-(((double)totalReceived/TERA)*0.5));
		/*The maximum provided by dataKarma (upload-downloads) is 20.
		In order to gain karma, you must share at least half of whatever you took from the network.
		*/
		if (dataKarma<0)
			dataKarma=0.0;
		else if (dataKarma > 20)
			dataKarma = 20.0;
		
		double result=dataKarma;
		
		//Time karma
		Double timeKarma=s.properties.getInt("TimeOnline")/10000.0;
		
		// TimeOnline divided by 10000 is capped at 10 but not floored, e.g. 50000 gives 5.
		if (timeKarma> 10) timeKarma=10.0;
		result+=timeKarma;
		
		Integer nr=getNumRatings();
		Double ratingKarma=getRating();
		
		// Under 10 ratings add nothing, 10 to 100 add the average, 101 to 1000 double it, over
		// 1000 quadruple it; e.g. average 4.0 from 150 ratings adds 8.
		if (nr<10) 
			ratingKarma=0.0;
		else if (nr>1000) 
			ratingKarma=ratingKarma*4;
		else if (nr>100) 
			ratingKarma=ratingKarma*2;

		result+=ratingKarma;
		
		//User awarded karma
		result+=s.properties.getInt("karmaAwarded");
		return result;
	}
	public String getServedFiles()
	{
		if (!FMine)
			return FServedFiles;
		
		Long totalServedSize=s.TotalULBytes + P2PFileServer.getTotalTransferedBytes();
		Long totalServedFiles=s.TotalULFiles + P2PFileServer.getTotalSentFiles();
		return String.format("%s (%s)", Utils.readableNumber(totalServedFiles),Utils.readableFileSize(totalServedSize));					
	}
	/**
	 * Emits the enabled flag, nick, exported tags and shared-list text; with profiles disabled the
	 * tags and list text stay empty.
	 */
	public String getProfileData()
	{
		Options o=Options.getInstance();
		TagValues tags=new TagValues();
		String strListsShared="";
		if (o.Profile.Enabled)
		{
	 		tags.add("about",this.aboutme);
	 		tags.add("karma",this.getKarma());
	 		tags.add("avatar",this.getAvatar());
	 		tags.add("slots",this.getSlots());
	 		
	 		if (o.Profile.AllowRatings)
	 		{
	 			tags.add("rating",this.getRating());
	 			tags.add("numRatings",this.getNumRatings());
	 		}
	 		
			if (o.Profile.AllowFilesServed)
			{
		 		tags.add("servedFiles",this.getServedFiles());
			}
			if (o.Profile.AllowGuestbook)
			{
				
				// Entries are numbered from 1 as gb-N-user/text/date, and numGBEntries tells
				// parseProfile how many to read.
				tags.add("numGBEntries",this.guestbook.size());
				int i=1;
				for (GuestbookEntry gb: guestbook)
				{
					tags.add("gb-"+i+"-user",gb.user);
					tags.add("gb-"+i+"-text",gb.text);
					tags.add("gb-"+i+"-date",gb.date);
					i++;
				}
			}
			if (o.Profile.AllowLocaltime)
				tags.add("localtime",this.getLocaltime());
			
			
			tags.add("idletime",this.getIdletime());
			tags.add("version",this.getVersion());
			tags.add("os",this.getOs());
			tags.add("theme",this.getTheme());
	 		
	 		//User status tag
	 		tags.add("status",this.getStatus());
	 		tags.add("statusLine",this.getStatusLine());
	 		strListsShared=this.getListsShared();
				
		}
		
		return StringParser.Tokens(o.Profile.Enabled, s.getNick(), tags.export(), strListsShared);
		
	}

	/**
	 * The first token is imported as tag data and the rest of the parser text becomes the shared
	 * lists; fields whose local option is off get -1 or an empty string instead of being read.
	 */
	public static Profile parseProfile(String strData)
	{
		Options o=Options.getInstance();
		StringParser sp=new StringParser(strData);		
		String strImported=TagValues.Import(sp.GetToken());
		TagValues tags=new TagValues(strImported);
		Profile result=new Profile();
		result.FMine=false;
		result.aboutme=tags.get("about");
		result.FKarma=tags.getDouble("karma");
		result.FAvatar=tags.get("avatar");
		result.FRating = (o.Profile.AllowRatings?tags.getDouble("rating",-1.0):-1.0);
		result.FNumRatings = (o.Profile.AllowRatings?tags.getInt("numRatings",-1):-1);
		result.FServedFiles=tags.get("servedFiles");
		int numGBEntries = (o.Profile.AllowGuestbook?tags.getInt("numGBEntries", -1):-1);
		// A count of -1, from the option being off or the tag's fallback, marks the peer's
		// guestbook as not allowed.
		if (numGBEntries>-1)
		{
			//Every entry carries its own tags, so there cannot be more entries than characters in the tag data
			numGBEntries = Math.min(numGBEntries, strImported.length());
			for (int i = 1; i<=numGBEntries; i++)
			{
				String strUser = tags.get("gb-"+i+"-user");
				String strText = tags.get("gb-"+i+"-text");
				java.sql.Timestamp date = tags.getTimestamp("gb-"+i+"-date");
				result.addGuestbookEntry(strText, strUser, date);
			}			
		}
		else
			result.FAllowGuestbook=false;
	
		result.FLocaltime=(o.Profile.AllowLocaltime? tags.get("localtime") : "");
		result.FIdletime=tags.getInt("idletime");
		result.FVersion=tags.get("version");
 		result.FOs=tags.get("os");
 		result.FTheme=tags.get("theme");
 		result.FSlots=tags.get("slots");
 		
 		//User status tag
 		result.FStatus=tags.getInt("status", -1);
 		result.FStatusLine=tags.get("statusLine");
 			result.FSharedLists=sp.toString();
		return result;
		
	}
	
	Boolean FAllowGuestbook=true;
	public Boolean getGuestbookAllowed()
	{
		return FAllowGuestbook;
	};
	String FSlots;
	String FTheme;
	String FAvatar;
	/**
	 * Each getter below follows one pattern: a peer profile returns its parsed field, the local
	 * profile reads the current value from the running client.
	 */
	public String getSlots()
	{
		if (!FMine)
			return FSlots;
	    else	
	    	return DownloadManager.getInstance().slotsString();
	}
	public String getTheme()
	{
		if (!FMine)
			return FTheme;
	    else	
	    	return Options.getInstance().GraphicTheme;
		
	}
	public String getAvatar()
	{
		if (!FMine)
			return FAvatar;
	    else	
	    	return s.ImageHash;
	
	}
	String FVersion;
	public String getVersion()
	{
		if (!FMine)
			return FVersion;
		else
			return Utils.getRbTok("BUILD") + "."  + Utils.getRbTok("TYPE");
			
	}
	String FOs;
	public String getOs()
	{
		if (!FMine)
			return FOs;
		else
			return OSUtils.getOS() + " " + OSUtils.getOSVersion();
	}
  
	String FLocaltime;
	public String getLocaltime()
	{
		if (!FMine)
			return FLocaltime;
		else
			return Utils.getChatHour();
	}

	Integer FIdletime;
	public Integer getIdletime()
	{
		if (!FMine)
			return FIdletime;
		else
			return Utils.SecondsElapsed(s.nodeClient.idleTime());
		
	}


	Integer FStatus;
	public Integer getStatus()
	{
		if (!FMine)
			return FStatus;
		else
			return s.onlineStatus;
	}
	
	String FStatusLine;

	/**
	 * Codes 0 and 2 share the online line; any code other than 0 to 3 gives an empty string.
	 */
	private String getCurrentStatusLine()
	{
		switch(s.onlineStatus){
	    case 0: //Online
	    case 2:	//Mobile
	    	return s.statusLineOnline;
	    case 1: 
	    	return s.statusLineAway;
	    case 3: 
	    	return s.statusLineBusy;
	    default:
	    	return "";
		}
	}
	
	public String getStatusLine()
	{
		if (!FMine)
			return FStatusLine;
		else
			return getCurrentStatusLine();
	}

	String FSharedLists;
	/**
	 * Locally resolves the default contact's ListToSend list: a meta list gives one block of name
	 * and metadata per member list, a plain list gives its own name and metadata, and an unknown
	 * name logs an error and gives an empty string.
	 */
	public String getListsShared()
	{
		if (!FMine)
			return FSharedLists;
		else
		{
  			String strList= contacts.get("#default","ListToSend");
  			FTList list=fileLists.getItem(strList.trim());
  			if (list==null)
  			{
  				Log.error("Profile::getListsShared  list not found: "+strList);
  				return "";  				
  			}
  			list.setMine(true);
  			if  (list.isMeta())
  			{
  				StringParser results=new StringParser();
  				for (FTList l: list.lists)
  				{  					
  					// Members are looked up again by name in the shared FileLists, and
  					// unregistered ones are skipped.
  					FTList lst=fileLists.getItem(l.getName());
  					if (lst==null) continue;
  					lst.loadMetadata(false);
  					if (lst.isMetaData())
  					{
  						results.addToken(lst.getName());
  						results.addToken(lst.metadata.export());  
  						results.addBlock();
  					}
  					else
  						Log.error("Profile::getListsShared  List (in Meta) has no metadata: "+lst.getName());
  				}
  				return  results.toString();
  			}
  				
			else
			{
				list.loadMetadata(true);
				return StringParser.Tokens(list.getName(),list.metadata.export());
			}
		}
	}
	/**
	 * Serializes the singleton, not this object, through its public fields and getters, then
	 * compresses it and encrypts it to data/Profile.dat; on a serialization error nothing is
	 * written.
	 */
	public void save()
	  {
		  Log.debug("Profile::save  saving profile");
	      ObjectMapper mapper = new ObjectMapper();
	      String result="";
	      try 
	      {
	      result = mapper.writeValueAsString(instance);
	      }
		catch (Exception ex)
	      {
	      	Log.error(ex);
	      	return;
	      }
	      
	      byte[] comp=Zlib.compress(result);        		//Compress it
	      FastCrypt.EncryptBufToFile(comp, Status.getInstance().home+"data/Profile.dat", "profile-ft");   //Encrypt and dump to file
	  }
	  /**
	   * Reverses save with the same key, then copies only about text, guestbook and rating lists
	   * into the singleton; a missing file or unparsable data leaves it unchanged.
	   */
	  public static void restore()
	  {
		  
			File file = new File(Status.getInstance().home+"data/Profile.dat");
			if(!file.exists())
				return;

		  byte[] data;
			data=FastCrypt.DecryptFileToBuf(Status.getInstance().home+"data/Profile.dat", "profile-ft");
			//Don't trim here, borks compression (and thus decompression)
			//trim after decompression et voila.
			String result=Zlib.decompressStr(data).trim();  
		
	      ObjectMapper mapper = new ObjectMapper();
	      // The saved JSON holds getter-derived properties such as karma that have no settable
	      // field, so reading would otherwise fail.
	      mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			Profile newprofile;
	      try { 		         
	    	  newprofile= mapper.readValue(result, Profile.class);
	       }
	       catch (Exception ex)
	       {
	    	   Log.error("Profile::restore Corrupted profile data.");
	    	   Log.error(ex);
	    	   return;
	       }
	       instance.aboutme=newprofile.aboutme;
	       instance.guestbook=newprofile.guestbook;
	       instance.ratings=newprofile.ratings;
	       instance.ratingsgiven=newprofile.ratingsgiven;
	       instance.FMine=true;
  		  //Add default entry
			if (instance.guestbook.isEmpty())
			{
				// Only a successful restore with an empty guestbook adds this welcome entry.
				instance.addGuestbookEntry("I want to be the first to tell  you: Thanks for sharing with us!","Support",Utils.now());
			}
	  }

 

}
