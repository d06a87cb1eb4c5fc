/*
 * Holds the application's settings and runtime state in one shared Status object reached through
 * getInstance. load finds the home folder, decrypts and then decompresses data/status.dat, and
 * parses the JSON into a new Status that replaces the shared one. save runs the same path in
 * reverse: it flattens properties and categories into their string fields, writes JSON,
 * compresses, encrypts to the same file, then saves IconData. Fields marked @JsonIgnore are
 * runtime-only and never reach the file. load must run before save, because save reads home,
 * properties and categories, and only load sets them.
 */
package org.norlenix.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.norlenix.core.network.client.NodeClient;
import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.core.util.Zlib;

public class Status {

    /**
     * load replaces this object when the saved file parses, so a reference taken from getInstance
     * before load still points at the discarded object.
     */
    private static Status instance = new Status();
    @JsonIgnore
    public NodeClient nodeClient;
    @JsonIgnore
    public String home;

    public static Status getInstance() {
        return Status.instance;
    }

    @JsonIgnore
    public String homedir = System.getProperty("user.dir").replace("\\", "/") + "/";
    @JsonIgnore
    public String FOwnIP = "";
    @JsonIgnore
    public Boolean portable = false;
    @JsonIgnore
    public String ExePath = "";
    @JsonIgnore
    public String CachePath = "";
    public Boolean NewRegistration = false;
    @JsonIgnore
    public Boolean NodesRetrieved = false;
    public Boolean isFacebook = false;
    public String pic = "";
    public String OwnNick = "";
    public String Password = "";
    @JsonIgnore
    public Boolean FirewallPassed = false;
    public Boolean LastFirewallPassed = false;
    public Boolean showRoom = true;
    public String AuthHash = "";
    public String MagicNumber = "";
    public String PrivateChatTemplate = "";
    @JsonIgnore
    public String WallAuth = "";
    public String ImageHash = "";
    @JsonIgnore
    public String LastMsgUser = "";
    @JsonIgnore
    public String LastAlertUser = "";

    @JsonIgnore
    public String RestoreFile = "";
    @JsonIgnore
    public String DefaultListStr;
    public List<String> ContactGroups = new ArrayList<String>();
    public List<String> WindowGroups = new ArrayList<String>();
    public List<String> RecentSounds = new ArrayList<String>();
    public List<String> RecentIcons = new ArrayList<String>();
    public List<String> RenamedIcons = new ArrayList<String>();
    public List<String> CustomIcons = new ArrayList<String>();
    public List<String> NetworkShares = new ArrayList<String>();
    @JsonIgnore
    public String LastTransferLogLine = "";
    public String AltListPath = "";
    public String CustomMessages = "";
    public String ShowContactsRoom = "";
    public String SearchCategoryFilter = "";
    public String UpdateSkip = "";
    public String UpdateAtExit = "";
    @JsonIgnore
    public String ParamChat = "";
    @JsonIgnore
    public String RegServer = System.getenv("NORLENIX_REG_SERVER") != null ? System.getenv("NORLENIX_REG_SERVER") : "fxserver.registration.example:443";
    @JsonIgnore
    public String LastServer = "";
    @JsonIgnore
    public String BestServer = "";
    @JsonIgnore
    public String NewServerAddress = "";
    public String ChanListCategory = "";
    public String OfferedFiles = "";
    @JsonIgnore
    public String CurrentContact;
    @JsonIgnore
    public String FInternalNick;
    public String DefaultPlayList = "";
    @JsonIgnore
    public Timestamp FIdleTime = new Timestamp(0);
    @JsonIgnore
    public Timestamp GMTTime = new Timestamp(0);
    @JsonIgnore
    public Timestamp LastListUpload = new Timestamp(0);
    @JsonIgnore
    public Timestamp LastFWTest = new Timestamp(0);
    @JsonIgnore
    public Integer NewServerPort = 0;
    @JsonIgnore
    public Boolean NewServer = false;
    public Boolean TempNick = false;
    public Boolean NewMagic = false;
    public Boolean NumTampered = false;
    public Boolean NewUser = false;
    public Boolean LoadCMDLists = false;
    public Boolean RetryServer = false;
    public Boolean AdultFilter = true;
    public Boolean HideEmptyRooms = false;
    public Boolean OrderListsRecent = false;
    /**
     * Set to the current time when the object is built, but a loaded file overwrites it with the
     * saved value, because the field is serialized.
     */
    public Timestamp InstallDate = Utils.now();
    public String ParentalLock = "";
    @JsonIgnore
    public String GraphicsPipeline = "";
    @JsonIgnore
    public Boolean Away = false;
    @JsonIgnore
    public Boolean Busy = false;
    @JsonIgnore
    public Boolean Invisible = false;
    @JsonIgnore
    public Boolean Quitting = false;
    public Boolean Visible = false;
    public Boolean ResendEmail = false;
    public Boolean TrayMode = false;
    @JsonIgnore
    public Boolean SeedReady = false;
    @JsonIgnore
    public Boolean Connecting = false;
    public Boolean ServerClosed = false;
    @JsonIgnore
    public Boolean CheckServer = false;
    @JsonIgnore
    public Boolean Recording = false;
    public Boolean SaveChannelList = false;
    public Boolean Scanning = false;
    @JsonIgnore
    public Boolean Reconnection = false;
    @JsonIgnore
    public Boolean TestMode = false;
    @JsonIgnore
    public Integer ServerTries = 0;
    public Integer GMTDif = 0;
    public Integer UserLevel = 0;
    public Timestamp LastMsgRead = new Timestamp(0);
    @JsonIgnore
    public Integer WaitRetry = 0;
    @JsonIgnore
    public Integer TrayMsgs = 0;
    @JsonIgnore
    public Integer TrayAlerts = 0;
    @JsonIgnore
    public Integer SharedFilesSize = 0;
    @JsonIgnore
    public Integer SharedFiles = 0;
    @JsonIgnore
    public Integer SearchFiles = 0;
    @JsonIgnore
    public Integer SearchSize = 0;
    @JsonIgnore
    public Integer TotalUsers = 0;
    public Integer onlineStatus = 0;
    public Integer WindowManagerFontSize = 1;
    public String statusLineOnline = "";
    public String statusLineAway = "";
    public String statusLineBusy = "";
    public List<String> statusHistory = new ArrayList<String>();
    public List<String> statusHistoryAway = new ArrayList<String>();
    public List<String> statusHistoryBusy = new ArrayList<String>();
    @JsonIgnore
    public String lastRoom = "";

    // Transient Values
    @JsonIgnore
    public Boolean Timedout = false;
    @JsonIgnore
    public Boolean AutoAway = false;

    @JsonIgnore
    public String getNick() {
        // The nick exists only in encrypted form in FInternalNick; getNick decrypts it with a
        // fixed key and returns an empty string when nothing was set.
        if (FInternalNick == null) {
            return "";
        }
        return FastCrypt.Decrypt(FInternalNick, "fxnick");
    }

    @JsonIgnore
    public void setNick(String Nick) {
        // FInternalNick and this accessor pair are both ignored by JSON, so a nick set here lasts
        // only for the running session.
        this.FInternalNick = FastCrypt.Encrypt(Nick, "fxnick");
    }

    @JsonIgnore
    public Boolean FQuitting = false;

    @JsonIgnore
    public TagValues properties;

    @JsonIgnore
    public TagValues categories;
    /**
     * Serialized copies of properties and categories; save refreshes them and load rebuilds the
     * TagValues from them, so they are the only form in which those values reach the file.
     */
    public String FPropertiesStr;
    public String FCategoriesStr;
    public Long TotalDLFiles = 0L;
    public Long TotalDLBytes = 0L;
    public Long TotalULFiles = 0L;
    public Long TotalULBytes = 0L;
    public double chatFontSize = 0;
    public String FontColor = "";
    public Boolean FontBold = false;
    public String FontStyle = "normal";
    public Integer FontSize = 16;
    public double stageWidth = 0;
    public double stageHeight = 0;
    public double stageX = 0;
    public double stageY = 0;
    public Boolean maxiMized = false;
    public double leftPaneSavedWidth = 320;
    public Boolean leftPaneClosed = false;
    public double editorHeight = 0;
    public String transfersGUI = "";
    public String listExplorerGUI = "";
    public String IndexGUI = "";
    public double MessageEntryHeight = 0.0;
    public Boolean MessageColorsOverride = false;
    public Boolean LogsColorsOverride = false;
    public int ListTabSelected = 0;

    // Load Default TagValues for Categories
    private static void loadDefaultCategories() {
        // Each entry maps a category name to a comma-separated list of file extensions; the calls
        // write to whatever object instance holds when they run.
        instance.categories.add("AUDIO", "MP3,WAV,MID,MOD,VQF,MIDI,RMI,CDA,WMA,M3U,MP2,OGG,3GP,FLAC,AMR,AU,DCT,GSM,M4A,M4P,ACT,AIFF,AAC");
        instance.categories.add("VIDEO", "AVI,MPG,RAM,RM,ASF,QT,MPEG,MPG,MOV,WM,WMV,MKV,MP4,AFF,3GP,CAM,FLA,FLR,M4V,MXF");
        instance.categories.add("IMAGE", "JPG,GIF,BMP,PNG,TGA,PCX,CLP,IPEG,TIF,TIFF,TTF,JPEG,CUT,ICO,IFF,PDN,PSP,RAW,XPM,PNS,DIB,JNG,PBM,OTA");
        instance.categories.add("COMPRESSED", "ZIP,RAR,CAB,TAR,LZH,LHA,ACE,ARJ,TAR,GZIP,ARC,TGZ,ISO,CUE,7Z,ACE,BKF,BZ2,BZIP2,DMG,GZ,PAK,JAR");
        instance.categories.add("DOCS & INFO", "DOC,TXT,XLS,RTF,PDF,DIC,NFO,DIZ,BBS,PPT,DOCX,DOT,EPUB,GDOC,HTML,MOBI,ODM,ODT,OTT,PAGES,TEX,INFO,WPS,WRI,XML");
        instance.categories.add("SOFTWARE", "EXE,APK,APP,BAT,Bundle,class,DLL,SO,WAR,XBE,XEX,COM,EAR,ELF,IPA,O,VBX,OCX,VBS");
    }

    private static void loadDefaultCustomMessages() {
        // Two newline-separated entries, each a name, a colon and text; load applies this again
        // whenever the saved CustomMessages comes back empty.
        instance.CustomMessages = "Hello: Hello $Nick\nWelcome,W: <h3>Welcome to $room</h3>";
    }

    public static void save() {
        // The path depends on home, which only load sets; mkdirs creates the data folder when it
        // is absent and does nothing when it exists.
        String filename = instance.home + "data/status.dat";

        File file = new File(instance.home + "data");
        file.mkdirs();
        // This must happen before serialization, because properties and categories are @JsonIgnore
        // and only these strings are written.
        instance.FPropertiesStr = instance.properties.toString();
        instance.FCategoriesStr = instance.categories.toString();

        ObjectMapper mapper = new ObjectMapper();
        String result = "";
        // When serialization throws, the error is logged and result stays empty, and that empty
        // string is still compressed and written to the file.
        try {
            result = mapper.writeValueAsString(instance);
        } catch (Exception ex) {
            Log.error(ex);
        }
        // The data is compressed first and encrypted second; load reverses this by decrypting
        // first and decompressing second.
        byte[] comp = Zlib.compress(result);
        FastCrypt.EncryptBufToFile(comp, filename, "ft-stat");
        Log.debug("Status saved..");
        IconData.save();
    }

    public static void load() {
        // The home folder comes from Utils, not from homedir, and is stored on the instance so
        // that save writes to the same place.
        String home = Utils.getHomeFolder();
        System.out.println("Home folder is = " + home);
        String filename = home + "data/status.dat";
        instance.home = home;
        // Fresh TagValues are put on the current instance first, so the default-filling paths
        // below, which write into instance.categories, have an object to fill.
        instance.properties = new TagValues();
        instance.categories = new TagValues();
        File file = new File(filename);
        // First run, with no saved file: create the data folder, attach a NodeClient and add the
        // defaults, leaving every other field at its initial value.
        if (!file.exists()) {
            file = new File(home + "data");
            file.mkdirs();
            instance.nodeClient = new NodeClient();
            loadDefaultCategories();
            loadDefaultCustomMessages();
            return;
        }
        byte[] data = FastCrypt.DecryptFileToBuf(filename, "ft-stat");
        String result = Zlib.decompressStr(data);

        Status st;
        ObjectMapper mapper = new ObjectMapper();
        // Unknown JSON properties are skipped, so a file holding fields this class no longer
        // declares still loads.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            st = mapper.readValue(result, Status.class);
        } catch (Exception ex) {
            System.err.println("Status.dat  corrupted! Status restored");
            instance.nodeClient = new NodeClient();
            loadDefaultCategories();
            loadDefaultCustomMessages();
            return;
        }
        // In st, every field ignored by JSON still has its initial value, so the runtime ones
        // (FQuitting, nodeClient, home, portable, properties, categories) are set again here.
        instance = st;
        instance.FQuitting = false;
        instance.nodeClient = new NodeClient();
        instance.home = home;
        instance.portable = Utils.FPortable;
        instance.properties = new TagValues(instance.FPropertiesStr);
        instance.categories = new TagValues(instance.FCategoriesStr);
        // Defaults are added only when the rebuilt categories hold no entries; a non-empty saved
        // set is kept unchanged.
        if (instance.categories.count() == 0) {
            loadDefaultCategories();
        }
        if (instance.CustomMessages.isEmpty()) {
            loadDefaultCustomMessages();
        }
    }
}
