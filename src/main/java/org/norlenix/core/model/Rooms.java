package org.norlenix.core.model;

import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.PropertyStore;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;

//Rooms manager
//To store ChatRooms properties and configuration
//and other rooms-related info
public class Rooms extends PropertyStore 
{
 private static final Rooms me=new Rooms();     //Singleton
 public static Rooms getInstance() {return me;}

 //Loads the rooms db from disk
 public static void load() 
 {
  if (!me.restore("Rooms"))            //Error reading the db? Load the backup
  {
   String strFile=Status.getInstance().home+"data/rooms-backup-"+Options.getInstance().User.Nick+".dat";
   if (!Utils.FileExists(strFile)) //Backup file doesnt exist?
   {
    Log.warn("No Rooms backup found !");
    return;
   }
   Log.debug("Rooms:: Restoring backup version "+Utils.FileDate(strFile));
   StringParser restore=new StringParser(FastCrypt.DecryptFileToString(strFile,"my-rooms")); //File to string
   if (!restore.GetToken().equalsIgnoreCase(Options.getInstance().User.Nick)) 
   {
    Log.warn("Corrupted backup file");
    return;
   }
   me.AutoSave=false;
   while (restore.hasnext()) //Slice the file into rooms
   {
    String strRoom=restore.GetToken();
    String strTags=restore.GetToken();
    me.setTags(strRoom,TagValues.Import(strTags));
   }
   Log.info("Rooms::Full backup was restored");
   me.save();
  }
 }//load
 
 public boolean isAdmin(String strRoom, String strUser)
 {
	 return Options.getInstance().User.Nick.equalsIgnoreCase(strUser) && (getBoolean(strRoom, "OwnerStatus") || getBoolean(strRoom, "OpStatus"));
 }
 
}//class
