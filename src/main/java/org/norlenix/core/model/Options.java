/*
 * Keeps the application settings in one shared instance whose public fields, including the nested
 * Sound, User, Profile and Chat groups, map to XML through JAXB. load replaces that instance from
 * Norlenix.xml in the home directory, or from an install-time copy found above the lib directory.
 * It then fills in a download path and takes the server port from the environment. save writes the
 * current instance back to the home-directory file, and other code reads and changes settings
 * through getInstance in between.
 */
package org.norlenix.core.model;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlRootElement;

import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.Log;

/**
 * JAXB builds the object with the no-arg constructor before filling it, so any element missing
 * from the XML keeps the initial value written here.
 */
@XmlRootElement
public class Options {

    /**
     * Left empty here, and load fills in a platform-specific default when it is still empty after
     * reading.
     */
    public String DownloadPath = "";

    public static class Sound {

        public String Alert = "";
        public String Beep = "";
        public String Msg = "";
        public String System = "";
        public String Queue = "";
        public String Error = "";
        public String Friend = "";
    }
    public Sound Sound = new Sound();
    /**
     * Used only when no file is loaded, since a loaded file with an empty theme gets "ModenaLight"
     * instead.
     */
    public String GraphicTheme = "LimeDark";
    public String InstallTags = "";

    public static class User {

        public String Nick = "";
        public String Email = "";
        public String Theme = "";
    }
    public User User = new User();

    public static class Profile {

        public Boolean Enabled = true;
        public Boolean AllowLocaltime = true;
        public Boolean AllowRatings = true;
        public Boolean AllowGuestbook = true;
        public Boolean AllowFilesServed = true;
    }
    public Profile Profile = new Profile();
    public String Language = "";

    public static class Chat {

        public String FontName = "Bitstream Vera Sans Mono";
        public String Style = "";
        public double Size = 18.0;
        /**
         * Colors are six hex digits for red, green and blue, with no leading '#'.
         */
        public String DefaultColor = "FFFFFF"; // white
        public String BackColor = "1A0068"; // blue
        public String OthersColor = "CCE6FF"; // light blue
        public String OwnColor = "E6E6CC"; // eggshell
        public String NotifyColor = "CCCC33"; // vivid yellow
        public String SystemColor = "99CC99"; // palelime
        public Boolean DisableSounds = false;
        public Boolean DisableSoundCmd = false;
        public Boolean AutoAway = true;
        public Boolean AutoHide = false;
        public Boolean LogRoom = false;
        public Boolean LogVoice = true;
        public Boolean Beep = false;
        public Boolean Override = false;

        public Boolean AlertOnMention = false;
        public Boolean HideUserCount = true;
        public Integer freezeTime = 5;
        public String Preset = "";
        public Boolean UsePreset = false;
        public Boolean PlayVoicePostsOnArrival = true;
    }
    public Chat Chat = new Chat();

    
    public Integer MsgFontSize = 0;
    public Integer Slots = 10;
    public Integer MaxSimultaneousFiles = 0;
    public Integer Ratio = 0;
    /**
     * Overridden on every load when the NORLENIX_PORT environment variable is set and not empty.
     */
    public Integer ServerPort = 8484;
    public Integer TrayClick = 0;
    public Integer RestoreAction = 0;
    public Integer IdleTimeout = 0;
    public Integer RandomSeedbits = 0;
    public Integer MaxSpeed = 0;
    public Integer MaxDownloadSpeed = 0;
    public Integer MaxUserConnections = 0;
    public Integer MaxDownloads = 0;
    public Integer MaxQueueSize = 0;
    public Integer MinQueueFileSize = 0;
    public Integer TestMode = 0;
    public Integer HideTabLimit = 8;
    public Integer LogRotationSize = 250;
    public Boolean Limit64bits = false;
    public Boolean RandomPorts = false;
    public Boolean Unattended = false;
    public Boolean PreserveOnlineStatus = true;
    public Boolean AutoConnect = true;
    public Boolean TabsBottom = true;
    public Boolean AutoStart = true;
    public Boolean SpeakName = false;
    public Boolean DeleteFromList = false;
    public Boolean ListChannels = false;
    public Boolean CreateSubdirs = false;
    public Boolean AutoResume = true;
    public Boolean IgnoreExt = false;
    public Boolean AutoTransfer = false;
    public Boolean CRC = false;
    public Boolean AllowRenames = false;
    public Boolean StartMax = false;
    public Boolean SavePassword = false;
    public Boolean SaveMessages = false;
    public Boolean Debug = false;
    public Boolean LogGet = true;
    public Boolean AutoSend = true;
    public Boolean SendCompleted2History = false;
    public Boolean LogServer = false;
    public Boolean AutoClear = false;
    public Boolean NoSearch = false;
    public Boolean DisableInvites = false;
    public Boolean SaveRemotePath = false;
    public Boolean SaveSearchHistory = false;
    public Boolean ShowJoins = true;
    public Boolean ShowAway = true;
    public Boolean Voice = false;
    public Boolean AutoFloat = true;
    public Boolean HideAutoJoins = false;
    public Boolean HideTabText = true;
    public Boolean AutoHideIcons = false;
    public Boolean BlinkonActivity = true;
    public Boolean StopGifAnimations = false;
    public Boolean ShowMyRoom = true;
    public Boolean UseAvatar4tabs = true;
    public Boolean UseAlwaysGravatar = false;
    public Boolean SearchDynamicLists = false;
    public Boolean MiniLayout = true;
    public Boolean RestoreLastChatTab = false;
    public Boolean ShowNotificationsForProfiles = false;
    public Boolean UsePopoverOnTabs = false;
    public Boolean AllowHoverLogoMenu = true;
    public Boolean ContactsSendOnly = false;
    
    public double FontSize = 0.0;

    /*
     * Singleton
     */
    private static Options instance = new Options();

    /**
     * Returns the object load last installed, so references taken before a load still point at the
     * old settings.
     */
    public static Options getInstance() {
        return instance;
    }

    /**
     * Marshals the shared instance itself, so every change made through getInstance is written.
     * JAXB errors are only logged.
     */
    public static void save() {
        try {

            /* Create JAXB Context */
            JAXBContext context = JAXBContext.newInstance(Options.class);

            /* Create Marshaller, which is responsible for conversion from Java object to XML */
            Marshaller m = context.createMarshaller();

            //for pretty-print XML (optional)
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            /* Marshal the options to file */
            File file = new File(Status.getInstance().home + "Norlenix.xml");
            m.marshal(instance, file);

        } catch (JAXBException ex) {
            Log.error(ex);
        }
    }

    public static void load() {
        try {
            /* Create JAXB Context */
            JAXBContext context = JAXBContext.newInstance(Options.class);

            // The user's own settings file takes precedence over the install-time one.
            File file = new File(Status.getInstance().home + "Norlenix.xml");

            // Check for installation file to initialize several options
            if (!file.exists()) {
                // Finds the jar or class directory this class was loaded from, to look for
                // settings shipped with the install.
                File lib = new File(Options.class.getProtectionDomain().getCodeSource().getLocation().getPath());
                try {
                    String corePath = lib.getCanonicalPath();
                    // Cuts at the last "lib". For "/opt/app/lib/core.jar" this gives "/opt/app/",
                    // so the file tried is "/opt/app/Norlenix.xml". A path with no "lib" in it
                    // loads no file.
                    int libPos = corePath.lastIndexOf("lib");
                    if (libPos < 0) {
                        // Returning here still runs the finally block, so the download path and
                        // port defaults apply even when no file is loaded.
                        return;
                    }
                    // The code source path comes from a URL, so escapes such as "%20" are decoded
                    // back to characters before the path is used.
                    corePath = URLDecoder.decode(corePath.substring(0, libPos), "UTF-8");
                    Log.debug("Options: trying path = " + corePath + "Norlenix.xml");
                    file = new File(corePath + "Norlenix.xml");
                    if (!file.exists()) {
                        return;
                    }
                    Log.info(".... loading Install-time options!");
                } catch (IOException ex) {
                    Log.error(ex);
                    return;
                }
            }
            Unmarshaller jaxbUnmarshaller = context.createUnmarshaller();
            // Replaces the shared object itself rather than copying fields into the existing one.
            instance = (Options) jaxbUnmarshaller.unmarshal(file);
            // Pushes the loaded nick into Status so the two agree.
            Status.getInstance().setNick(instance.User.Nick);
            if (instance.GraphicTheme.isEmpty()) {
                instance.GraphicTheme = "ModenaLight"; // default theme
            }

        } catch (JAXBException ex) {
            Log.error(ex);
        } finally {
            // default download path
            if (instance.DownloadPath.isEmpty()) {
                // On Linux the NORLENIX_DOWNLOAD_DIR environment variable wins over the
                // home-directory default when it is set and not empty.
                if (OSUtils.isLinux()) {
                    String dlEnvStr = System.getenv("NORLENIX_DOWNLOAD_DIR");
                    if (dlEnvStr != null && !dlEnvStr.isEmpty()) {
                        instance.DownloadPath = dlEnvStr;
                    } else {
                        instance.DownloadPath = System.getProperty("user.home") + "/GarnoNo/Downloads/";
                    }
                } else { // default for Windows and others
                    // Builds home, Downloads and Norlenix with the platform separator and ends
                    // with a separator, so file names can be appended directly.
                    instance.DownloadPath = System.getProperty("user.home") + File.separator + "Downloads" + File.separator + "Norlenix" + File.separator;
                }
            }
            // listen port for this instance
            String portEnvStr = System.getenv("NORLENIX_PORT");
            if (portEnvStr != null && !portEnvStr.isEmpty()) {
                // A non-numeric value makes Integer.parseInt throw NumberFormatException out of
                // load, because only JAXBException is caught.
                instance.ServerPort = Integer.parseInt(portEnvStr);
            }
        }
    }
}
