/*
 * Describes one playable playlist entry: name, URL, kind, thumbnail and description; MediaPlaylist
 * treats the URL as its identity.
 */
package org.norlenix.core.model;

public class MediaInfo {
    public enum MediaType {mtAudio, mtVideo, mtRadio, mtImpress, mtSlide, mtHTML5};
    public String name;
    public String URL;
    public MediaType type;
    public String thumbnail;
    public String description;
}
