/*
 * Manages one named playlist of media entries, unique by URL, stored as compressed, encrypted JSON
 * in playlist/<name>.ftplaylist under the home folder. Adding an entry whose URL is already
 * present updates that entry in place instead of adding another. load reads the file named by
 * listname and replaces only the items, recording a reason in ListError on failure, while save
 * writes the items and name. getLists scans the playlist folder for saved names.
 */
package org.norlenix.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.Utils;
import org.norlenix.core.util.Zlib;

public class MediaPlaylist implements Iterable<MediaInfo> {
   public List<MediaInfo> items = new ArrayList<MediaInfo>();
   public String listname;
   /**
    * Not persisted; holds the reason of the last failed load.
    */
   @JsonIgnore
   public String ListError;

   public MediaPlaylist() {}
   public MediaPlaylist(String sList) { listname = sList;    }

   public void setName(String strName) { listname = strName;  }
   public void add(String strName, String strURL, MediaInfo.MediaType type) {
      add(strName, strURL,  type, "","");
   }
   /**
    * Reuses the entry with the same URL when present, so all fields are overwritten and one entry
    * per URL remains; the contains check then skips adding it twice.
    */
   public void add(String strName, String strURL, MediaInfo.MediaType type, String strThumb, String strDesc) {
      MediaInfo item = new MediaInfo();
      for(MediaInfo it : items) {
         if (it.URL.equals(strURL))  { item = it; break; }
      }
      item.name = strName;
      item.URL = strURL;
      item.type = type;
      item.thumbnail = strThumb;
      item.description = strDesc;
      if (!items.contains(item)) {items.add(item);}
   }
   /**
    * For a new URL the given object itself is stored; for a known URL its name, type, thumbnail
    * and description are copied onto the existing entry and mi is not kept.
    */
   public void add(MediaInfo mi) {
      MediaInfo item = mi;
      for(MediaInfo it : items) {
         if (it.URL.equals(item.URL))  {
            it.name = item.name;
            it.type = item.type;
            it.thumbnail = item.thumbnail;
            it.description = item.description;
            return;
         }
      }
      items.add(item);
   }
   /**
    * Removes every entry with the URL while holding the items list's monitor.
    */
   public void delete(String strURL) {
      synchronized(items) {
         items.removeIf(item -> item.URL.equals(strURL));
      }
   }
   public Boolean exists(String strURL) {
      for (MediaInfo item : items) { if (item.URL.equals(strURL)) { return true; } }
      return false;
   }

   /**
    * Returns false with ListError set when the file is missing, decompression yields null or
    * parsing throws; listname must be set first since it names the file.
    */
   public Boolean load(){
      String filename = Status.getInstance().home + "playlist/" + listname + ".ftplaylist";
      Log.debug("MediaPlaylist::load "+filename);
      try {
         File file = new File(filename);
         if (!file.exists()) { ListError = "Not found!";    return false; }

         byte[] data = FastCrypt.DecryptFileToBuf(filename, "playlist-ft");
         String result = Zlib.decompressStr(data);
         if (result == null) { ListError = "Decompressing (out of memory)"; return false; }
         ObjectMapper mapper = new ObjectMapper();
         MediaPlaylist newlist = mapper.readValue(result, MediaPlaylist.class);
         // Only the items come from the file; listname stays as the caller set it.
         items = newlist.items;

      } catch (Exception e) {
         Log.error("PlayList corrupted! " + listname + "  Error: " + e.getMessage());
         ListError = e.getMessage();
         return false;
      }
      return true;
   }
   /**
    * Creates the playlist folder if needed, then compresses and encrypts the JSON of this
    * playlist, listname included.
    */
   public void save(){
      String filename = Status.getInstance().home + "playlist/" + listname + ".ftplaylist";
      Utils.ForceDirectories(Status.getInstance().home + "playlist");

      ObjectMapper mapper = new ObjectMapper();
      String result = "";
      try {  result = mapper.writeValueAsString(this);  }
      catch (Exception ex) { Log.error(ex); }

      byte[] comp = Zlib.compress(result);
      FastCrypt.EncryptBufToFile(comp, filename, "playlist-ft");
      Log.debug("PlayList saved.." + listname);
   }

   /**
    * Returns the sorted names of playlist files lying directly in the playlist folder; files in
    * subfolders are visited but dropped by the parent check.
    */
   public static List<String> getLists() {
      final List<String> result = new ArrayList<String>();

      Utils.ForceDirectories(Status.getInstance().home + "playlist");
      try {
         final java.nio.file.Path folder = new File(Status.getInstance().home + "playlist").toPath();
         Files.walkFileTree(folder, new SimpleFileVisitor<java.nio.file.Path>() {
            @Override
            public FileVisitResult visitFile(java.nio.file.Path child, BasicFileAttributes attrs) {
               // Both must hold: the file's parent is the folder itself and its extension is
               // ftplaylist.
               if (child.getParent().equals(folder) && Utils.getFileExt(child.toString()).equals("ftplaylist")) {
                  result.add(Utils.getFilenameOnly(child.toFile()));
               }

               return FileVisitResult.CONTINUE;
            }

         });
      } catch (IOException e) {
         Log.error("MediaPlayList::getLists Scan exception: "+e);
      }

      Collections.sort(result);
      return result;
   }


   @Override
   public Iterator<MediaInfo> iterator() {
      return items.iterator();
   }
}
