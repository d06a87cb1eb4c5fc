package org.norlenix.core.util;

import org.norlenix.core.others.MD5Util;

import java.util.Locale;

/**
 * Gravatar avatars: the hash of an e-mail address and the image address of a hash
 */
public class Gravatar {

    public static String Hash(String email) {
        return MD5Util.md5Hex(email.trim().toLowerCase(Locale.ROOT));
    }

    public static String URLFromHash(String hash, int size) {
        return Utils.webURL("https://www.gravatar.com/avatar/" + hash + "?s=" + size + "&d=identicon");
    }

    public static String ImageFromHash(String hash, int size) {
        return String.format("<img class=\"ftimg\" src=\"%s\" height=%d width=%d />", URLFromHash(hash, size), size, size);
    }
}
