/*
 * One shared file or folder entry. The unmarked fields (name, path, size, child count, category,
 * description, folder, date, status and checksum) are written to JSON. The @JsonIgnore fields
 * carry run-time context, such as the owning user, parent entry, peer, room, list, slots and
 * download target.
 */
package org.norlenix.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.Timestamp;

public class FTFile {
    public Boolean isFolder =  false;
    public String name = "";
    public String path = "";
    public long size = 0;
    public int nChildren = 0;
    public String category = "";
    public String description = "";
    public String folder;
    public Timestamp date = new Timestamp(0);

    public enum FileStatus {
        fsQueued, fsDownloading, fsReceived, fsError
    }
    public FileStatus status;

   //this is not saved in the JSON file
    @JsonIgnore
    public String slots;

    @JsonIgnore
    public User user;

    public long checkSum = 0;

    @JsonIgnore
    public FTFile parent = null;

    @JsonIgnore
    public String strPath;

    @JsonIgnore
    public String peer;

    @JsonIgnore
    public String room;

    @JsonIgnore
    public String list;

    @JsonIgnore
    public String downloadTo;
}
