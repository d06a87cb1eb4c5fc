/*
 * Shared protocol constants (size limits, connection-type codes, request and status codes) plus
 * two helper groups: a two-character encoding of request numbers, and mode strings used as sets of
 * substring flags that can be tested, added and removed.
 */
package org.norlenix.core.network;

public class Base {
  public static final String CoreVersion = "FX 0.7";

  public static final int BC_MAXREQSIZE = 65536,
          BC_MAXBUFSIZE = 131072;

  public static final int 
            CT_USER_REG = 1,
            CT_REG_NET = 2,
            CT_1LN_NET = 3,
            CT_SUBNET = 4,
            CT_NODE = 5,
            CT_FILE = 6,
            CT_CHAT = 8,
            CT_SEARCH = 9,
            CT_WEB = 10,
            CT_PROXY = 11,
            CT_REG_BACKUP = 12,
            CT_1INSTANCE = 14,
            CT_AUDIO = 15,
            CT_VIDEO = 16;

  public static final int SR_COMMAND = 100,
    SR_WHO = 101,                       SR_ROUTE = 102,                       SR_KEY2 = 103,                       SR_LOGGED = 104,
    SR_READY = 105,
    SR_ABORT = 106,
    SR_ACK = 107,                       SR_END = 108,                       SR_CONNECT = 109,                       SR_BUFFER = 111,
    SR_MESSAGE = 150,
    SR_REDIRECT = 160,
    SR_GUARDED = 168,
    SR_ERROR = 155,
    SR_DUMMY = 159,
    SR_QUIT    = 569;


  public static final int     SC_UNKNOWN_CLIENT = 400,
                              SC_AUTH_FAILED = 403,
                              SC_ABORT = 404,
                              SC_INTERNAL_ERROR = 500;

  public static final int MAXQUEUEBLOCK = 4096;
  
  /**
   * The hundreds digit becomes the first char and the remaining 0–99 is added to '0' for the
   * second, e.g. 150 → '1' and '0'+50 = 'b', giving "1b".
   */
  public static String codeRequest(int intRequest) {
    char[] res = new char[2];

    res[0] = (char) ('0' + intRequest / 100);
    res[1] = (char) ('0' + intRequest % 100);
    return new String(res);
  }

  /**
   * Inverse of codeRequest, so "1b" → 1*100 + 50 = 150. An empty string gives 0, and a
   * one-character string throws.
   */
  public static int decodeRequest(String strCode) {
    if (strCode.isEmpty())
      return 0;
    return (strCode.charAt(0) - '0') * 100 + (strCode.charAt(1) - '0');
  }
  
  
  public static Boolean isMode(String strMode, String strMod) {
    return strMode.contains(strMod);
  }

  /**
   * Null starts as empty, and the flag is appended only when it is not already a substring, so
   * repeated calls never duplicate it.
   */
  public static String setMode(String strMode, String strMod) {
    if (strMode == null)
      strMode = "";
    if (!isMode(strMode, strMod))
      strMode += strMod;
    return strMode;
  }

  /**
   * Removes every occurrence of the flag, not just the first.
   */
  public static String resetMode(String strMode, String strMod) {
    return strMode.replace(strMod, "");
  }

}
