/*
 * Runs a chat room window's voice messages and sets up its pages. It records microphone audio,
 * Opus-encodes it and streams it to the room, posts saved recordings, and plays and saves posts
 * held in voiceposts. Every post is kept in voiceposts under a numeric id. That id ties together
 * the HTML line added to the chat view, its ftopia:audio and ftopia:audiosave links, and the
 * voiceplay, voiceprogress and voiceduration script calls. setup must run first: it fills the room
 * fields from the join tags and calls setupWindow, which loads both WebView pages and reads the
 * mode flags used later.
 */
package garnono;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;

import javax.sound.sampled.AudioFormat;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.client.ChatClient;
import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.InputQuery;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;
import org.norlenix.voice.Capture;
import org.norlenix.voice.Playback;
import org.norlenix.voice.VoicePost;
import org.norlenix.voice.other.OpusCodec;

public class Chat implements Initializable {

    /**
     * Post id counter shared by every Chat, seeded at a random value in [0, 5000). Live captures
     * take ++nSentLine * 2 + 10000, so a counter of 100 gives 10202. Posted recordings take
     * ++nSentLine + 10000, so 100 gives 10101.
     */
    static int nSentLine = (int) (Math.random() * 5000);

    /**
     * setup reads and dereferences this field, so it must already hold a Chat before setup is
     * called.
     */
    private static Chat instance;

    private ChatClient chatClient;

    private String FChannel;

    private String FPassword = "";

    private String FHost = "";

    private String FHostIP = "";

    private String FHostLocalIP = "";

    private String FHostFlags = "";

    private int FPort = 0;

    private String FMode;

    private String FCSS;

    private String FontColor;

    public TagValues joinTags;

    private User FUser;

    /**
     * Set from the "DCC" join tag; when true, the block cap for captured and posted voice doubles
     * from 60 to 120.
     */
    private Boolean FSecureDirect = false;

    private Boolean FLog = false;

    private Boolean FOverride = false;

    private Boolean FPrivateRoom = false;

    /**
     * Taken from mode flag "l" in setupWindow; when false, voice post lines are built without the
     * save link.
     */
    private Boolean FAllowLog = true;

    private Boolean FAllowInvites = true;

    private Boolean FHideImages = false;

    @FXML
    private AnchorPane pnlEditor;

    final Options o = Options.getInstance();

    final Status s = Status.getInstance();

    static final Rooms rooms = Rooms.getInstance();

    static final WindowManager WM = WindowManager.getInstance();

    @FXML
    private Button btnEmoticons;

    @FXML
    private Button btnVoice;

    @FXML
    private WebView chatView;

    @FXML
    private WebView editView;

    @FXML
    private AnchorPane chatWindow;

    /**
     * One codec serves both directions: captureVoice sets its encoder rate and playVoicePost
     * resets its decoder rate per block.
     */
    OpusCodec opus = new OpusCodec();

    /**
     * True only between the start of a capture and capturingStop, or the too-short branch; it
     * decides whether captureVoice starts or stops.
     */
    boolean capturing = false;

    Capture capture = new Capture();

    Playback playback = new Playback();

    /**
     * Every known post by id: captures in progress, posted recordings and anything looked up by
     * the play and save handlers.
     */
    HashMap<Integer, VoicePost> voiceposts = new HashMap<>();

    VoicePost capturingvp = null;

    /**
     * Blocks sent for the current capture; reset at each start and compared with the 60/120 cap.
     */
    int nBlocks;

    /**
     * Read and then always cleared on button release; while true, the release does not stop
     * capture.
     */
    Boolean FKeyCapture = false;

    /**
     * Toggles capture: the first call starts recording into a new VoicePost, and a second call
     * while capturing stops it. Gagged or unknown users are ignored.
     */
    private void captureVoice() {
        if (FUser == null || FUser.isGagged()) {
            return;
        }

        if (!capturing) {
            setButtonCapture(true);
            capturing = true;
            int nLine = ++nSentLine * 2 + 10000;
            capturingvp = new VoicePost();

            // 16 kHz, 16-bit, mono, signed, big-endian; its frame rate is also given to the
            // encoder and sent in each block header.
            final AudioFormat format = new AudioFormat(16000, 16, 1, true, true);
            capturingvp.format = format;
            capturingvp.Id = nLine;
            capturingvp.metadata.add("poster", s.getNick());
            capturingvp.metadata.add("room", FChannel);

            // Registered before any audio arrives, so play and save lookups by this id already
            // work while recording.
            voiceposts.put(nLine, capturingvp);
            nBlocks = 0;
            Log.debug("Starting VOICE capture");
            capture.setFormat(format);
            capture.start();
            opus.setEncoderSampleRate((int) format.getFrameRate());

            // Called once per captured buffer. Each buffer is encoded and sent at once as one
            // block, so the post streams while the user talks. last marks the final buffer.
            capture.setOnData((sb, last) -> {
                Log.debug("... captured block size: " + sb.remaining());
                final List<ByteBuffer> packs = opus.encode(sb);
                capturingvp.packets.addAll(packs);

                final String strHeader = StringParser.Tokens(FChannel, nLine, s.getNick(), format.getFrameRate(), packs.size(), s.getNick());
                final int MaxAllowedBlocks = FSecureDirect ? 120 : 60;
                // A capture that ends with fewer than 30 packets in total is dropped. capturing is
                // cleared before returning, so capturingStop does nothing and no chat line is
                // added, although the partial post stays in voiceposts.
                if (last && capturingvp.packets.size() < 30) {
                    Log.warn("Chat::captureVoice Message too sort, skipping (%d)", capturingvp.packets.size());
                    // Alert and button change go through Platform.runLater so they run on the
                    // JavaFX application thread.
                    Platform.runLater(() -> {
                        AlertMsg(Main.i18n.tr("Message too short, keep the button pressed while you speak"));
                        setButtonCapture(false);
                    });
                    capturing = false;
                    return;
                }
                chatClient.SendVoice(packs, nLine, strHeader);
                ++nBlocks;
                // With FSecureDirect false, the 60th block stops capture; the following last
                // callback then ends the post normally.
                if (nBlocks == MaxAllowedBlocks) {
                    Log.warn("Chat::captureVoice  maximum blocks reached (%d), stopping capture", MaxAllowedBlocks);
                    capture.stop();
                }
                if (last) {
                    capturingStop();
                }
            });
        } else {
            // Second press while recording: stop the device and finish the post here, not in the
            // data callback.
            capture.stop();
            setButtonCapture(false);
            capturingStop();
        }
    }

    /**
     * strId's first integer token is the post id; unknown ids do nothing. The user is asked for a
     * name, and the file goes to home/audio/, inside a per-author folder when CreateSubdirs is
     * set.
     */
    private void saveVoicePost(String strId) {
        StringParser sp = new StringParser(strId);
        int nPostId = sp.CopyTokenInt();
        VoicePost vp = voiceposts.get(nPostId);
        if (vp != null) {
            String strAuthor = vp.metadata.get("poster");
            // Records who first made the post, so later reposts still carry the original author.
            if (vp.metadata.get("origin").isEmpty()) {
                vp.metadata.add("origin", strAuthor);
            }
            Log.debug("Chat::saveVoicePost  saving post Id=%d", nPostId);
            String strName = vp.metadata.get("name");
            // Default name is author, local time in yy-MMM-dd_HH-mm form, and post id, joined by
            // dashes.
            if (strName.isEmpty()) {
                SimpleDateFormat formatter = new SimpleDateFormat("yy-MMM-dd_HH-mm");
                strName = String.format("%s-%s-%d", strAuthor, formatter.format(Utils.now()), nPostId);
            }
            String fname = strName;
            InputQuery.create(Main.i18n.tr("Enter the Audio name"), strName, getStage(), (bOk, strFileName) -> {
                if (bOk) {
                    String strFolder = s.home + "audio/" + (o.CreateSubdirs ? (strAuthor + "/") : "");
                    new File(strFolder).mkdirs();
                    // The name is stored in the metadata only when the user changed the suggested
                    // one.
                    if (!strFileName.equals(fname)) {
                        vp.metadata.add("name", strFileName);
                    }
                    vp.save(strFolder + strFileName);
                }
            });
        }
    }

    /**
     * Like saveVoicePost but without asking the user: it writes to home/log/<channel>/audio/, uses
     * strId itself as the file name and always stores the name in the metadata.
     */
    private void saveVoicePostLog(String strId) {
        StringParser sp = new StringParser(strId);
        int nPostId = sp.CopyTokenInt();
        VoicePost vp = voiceposts.get(nPostId);
        if (vp != null) {
            String strAuthor = vp.metadata.get("poster");
            if (vp.metadata.get("origin").isEmpty()) {
                vp.metadata.add("origin", strAuthor);
            }
            Log.debug("Chat::saveVoicePostLog  logging post Id=%d", nPostId);
            String strName = vp.metadata.get("name");
            if (strName.isEmpty()) {
                SimpleDateFormat formatter = new SimpleDateFormat("yy-MMM-dd_HH-mm");
                strName = String.format("%s-%s-%d", strAuthor, formatter.format(Utils.now()), nPostId);
            }
            String fname = strName;
            String strFolder = s.home + "log" + File.separator + FChannel + File.separator + "audio/";
            new File(strFolder).mkdirs();
            vp.metadata.add("name", strName);
            vp.save(strFolder + strId);
        }
    }

    /**
     * Lets the user pick a saved .ftaudio file, shows it as a new post under a fresh id and the
     * user's nick, then sends its packets to the room. The origin and name stored in the file go
     * out in the header.
     */
    private void postRecordedSound() {
        if (FUser == null || FUser.isGagged()) {
            return;
        }

        FileChooser dlg = new FileChooser();
        dlg.setTitle(Main.i18n.tr("Choose a recording"));
        File initFile = new File(s.home + "audio/");
        if (initFile.exists()) {
            dlg.setInitialDirectory(initFile);
        }
        dlg.getExtensionFilters().add(new FileChooser.ExtensionFilter(Main.i18n.tr("Norlenix Audio"), "*.ftaudio"));
        File audio = dlg.showOpenDialog(btnEmoticons.getScene().getWindow());
        if (audio == null) {
            return;
        }

        VoicePost vp = VoicePost.load(audio.getAbsolutePath());
        if (vp == null) {
            return;
        }
        Log.debug("Chat: Posting voice recording: %s from %s", audio.getName(), vp.metadata.get("origin"));
        // Single-step id, unlike live captures, which use ++nSentLine * 2 + 10000.
        int nPostId = ++nSentLine + 10000;
        vp.Id = nPostId;
        vp.metadata.set("poster", s.getNick());
        voiceposts.put(nPostId, vp);
        addVoicePostLink(vp);
        addVoicePostLinkDuration(vp);

        String strHeader = StringParser.Tokens(FChannel, nPostId, s.getNick(), vp.getBitrate(), vp.packets.size(), vp.metadata.get("origin"), vp.metadata.get("name"));
        final int MaxAllowedBlocks = FSecureDirect ? 120 : 60;
        final int BlockSize = 144;
        int nSentBlocks = 0;

        // the post is sent in blocks of packets
        int nLeft = vp.packets.size();
        int nCur = 0;
        while (nLeft > 0) {
            // Takes 144 packets at a time. 300 packets go out as 144, 144 and 12, in three
            // SendVoice calls sharing one header.
            int nPacks = nLeft > BlockSize ? BlockSize : nLeft;
            // subList is a view over vp.packets, so no packets are copied per block.
            List<ByteBuffer> postblock = vp.packets.subList(nCur, nCur + nPacks);
            chatClient.SendVoice(postblock, nPostId, strHeader);

            nCur += nPacks;
            nLeft -= nPacks;
            nSentBlocks++;
            // At most 60 blocks (120 when secure direct), which is 8640 or 17280 packets. Packets
            // beyond that are not sent.
            if (nSentBlocks == MaxAllowedBlocks && nLeft > 0) {
                Log.warn("Chat::postRecordedSound: Max recording size reached, post truncated, packets left: %d", nLeft);
                break;
            }
        }
    }

    /**
     * Returns if this id is already playing. Otherwise it starts playback and decodes the whole
     * post in 16-packet chunks, handing each to playback under the post id. A post of 40 packets
     * is decoded as 16, 16 and 8.
     */
    private void playVoicePost(String strId) {
        StringParser sp = new StringParser(strId);
        int nPostId = sp.CopyTokenInt();
        if (playback.checkPlaying(nPostId)) {
            return;
        }
        playback.start();
        playback.checkQueue(nPostId);
        VoicePost vp = voiceposts.get(nPostId);

        if (vp != null) {
            Log.debug("Chat::playVoicePost  playing post Id=%d, bitrate=%d", nPostId, vp.getBitrate());
            int nLeft = vp.packets.size();
            int nCur = 0;
            vp.nPlayedSamples = 0;
            // Progress denominator for updateVoicePostProgress; played samples restart at zero on
            // each play.
            vp.nTotalSamples = vp.packets.size() * vp.getFrameSize(); // samples per frame/packet
            while (nLeft > 0) {
                int nPacks = nLeft > 16 ? 16 : nLeft;
                List<ByteBuffer> playblock = vp.packets.subList(nCur, nCur + nPacks);
                // Set per chunk because the shared codec may have been switched to another post's
                // rate.
                opus.setDecoderSampleRate(vp.getBitrate());
                ShortBuffer decodedFromNetwork = opus.decode(playblock);
                playback.play(decodedFromNetwork, nPostId, vp.getBitrate());
                nCur += nPacks;
                nLeft -= nPacks;
            }
        } else {
            Log.error("Chat::playVoicePost post id=%d  NOT FOUND", nPostId);
        }
    }

    /**
     * Escapes HTML special characters and also backslash, CR, LF, U+2028 and U+2029. The result
     * can then sit inside the single-quoted script string passed to addLine. Null stays null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                case '\\': sb.append("&#92;"); break;
                case '\n': sb.append("&#10;"); break;
                case '\r': sb.append("&#13;"); break;
                case '\u2028': sb.append("&#8232;"); break;
                case '\u2029': sb.append("&#8233;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Builds the chat line for a post on the FX thread: hour, a play link ftopia:audio:<id>, an
     * empty duration cell and, if logging is allowed, a save link ftopia:audiosave:<id>. It then
     * adds the line to the view, marks the room tab red and writes the line to the log when FLog
     * is on.
     */
    private void addVoicePostLink(VoicePost vp) {
        Platform.runLater(() -> {
            String strUser = vp.metadata.get("poster");
            String strName = vp.metadata.get("name");
            String strUserHtml = escapeHtml(strUser);
            String strNameHtml = escapeHtml(strName);
            String strLink = String.format("<a id=\"p\" href=\"ftopia:audio:%d\" data-origin\"%s\" title=\"" + Main.i18n.tr("click to play") + "\">%s</a>", vp.Id,
                    escapeHtml(vp.metadata.get("origin")),
                    strName.isEmpty() ? Main.i18n.tr("{0} posted a voice message", strUserHtml) : Main.i18n.tr("{0} posted: {1}", strUserHtml, strNameHtml));
            String strImgSave = s.homedir + "home/css/img/save24.png";
            String strSaveLink = String.format("<a href=\"ftopia:audiosave:%d\" title=\"" + Main.i18n.tr("save voice post") + "\"><img class=\"ftimg\" src=\"file:/%s\"/></a>",
                    vp.Id, strImgSave);
            // File URLs keep "file:/" on Windows and become "file:" elsewhere, the same rewrite
            // setupWindow uses.
            if (!OSUtils.isWindows()) {
                strSaveLink = strSaveLink.replace("file:/", "file:");
            }
            // The l<id> class and id "d" cell are where voiceduration and the progress bar find
            // this post.
            String lineData = "<div class=\"post " + Utils.getValidID(strUser) + " l" + vp.Id + "\">"
                    + getCloseButton(strUser, vp.Id)
                    + "<table class=\"play\"><tr><td id=\"h\">" + Utils.getChatHour() + "</td><td id=\"ptd\"><span "
                    + " class=chatlink2>"
                    + strLink
                    + "</span></td><td id=\"d\" style=\"width:25%\"> </td>"
                    + (FAllowLog ? "<td width=60>" + strSaveLink + " </td>" : "")
                    + "</tr></table><div class=bar></div></div>";
            JSViewRun("addLine('" + lineData + "')");
            WM.markTab("#" + FChannel, "red");
            if (FLog) {
                addLog(lineData);
            }
        });
    }

    private void addVoicePostLinkDuration(VoicePost vp) {
        // Adds 0.5 before rounding, so 3.2 s shows as "4 s" and an exact 3.0 s also shows as "4
        // s".
        int duration = (int) Math.round(vp.getDuration() + 0.5);
        Log.debug("Chat: setting voice post %d  duration: %f s", vp.Id, vp.getDuration());
        String strDuration = String.format("%d s", duration);
        Platform.runLater(() -> {
            JSViewRun("voiceduration('" + vp.Id + "', '" + strDuration + "')");
        });
    }

    /**
     * Adds the newly played samples and sends the played fraction to the page: 8000 of 32000
     * samples gives 0.25. It does nothing while the total is zero, so there is no zero division.
     */
    private void updateVoicePostProgress(int id, int addedSamples) {
        VoicePost vp = voiceposts.get(id);
        if (vp.nTotalSamples == 0) {
            return;
        }
        vp.nPlayedSamples += addedSamples;
        double percent = (double) vp.nPlayedSamples / (double) vp.nTotalSamples;
        Platform.runLater(() -> {
            JSViewRun("voiceprogress('" + vp.Id + "', " + percent + ")");
        });
    }

    @FXML
    private void handleVoiceAction(MouseEvent event) {
        Log.debug("Voice pressed");
        captureVoice();
    }

    @FXML
    private void handleVoiceStop(MouseEvent event) {
        Log.debug("Voice released");
        // Holding Shift, or a key-started capture, keeps recording after the button is released;
        // the next press then stops it through captureVoice.
        if (!FKeyCapture && !GarnoNo.ShiftDown) {
            setButtonCapture(false);
            capture.stop();
        }
        FKeyCapture = false;
    }

    /**
     * Ends a capture at most once, guarded by capturing. It adds the post link and duration and
     * disables the voice button until Tools.delayRun's delay of 5 elapses, so a new capture cannot
     * start right away.
     */
    private void capturingStop() {
        if (!capturing) {
            return;
        }

        Log.debug("VOICE capture ended");
        capturing = false;
        setButtonCapture(false);
        addVoicePostLink(capturingvp);
        addVoicePostLinkDuration(capturingvp);
        btnVoice.setDisable(true);
        Tools.delayRun(5, ()
                -> btnVoice.setDisable(false)
        );
        FocusEditor(false); //send focus back to editor
    }

    /**
     * Shows the recording state with drop shadows whose colours depend on the light or dark theme;
     * false removes both effects.
     */
    private void setButtonCapture(boolean bActive) {
        ImageView iv = (ImageView) btnVoice.getGraphic();
        boolean blnLight = GarnoNo.isLightTheme();
        if (bActive) {
            btnVoice.setEffect(new DropShadow(55, blnLight ? Color.BLUEVIOLET : Color.YELLOW));
            iv.setEffect(new DropShadow(10, blnLight ? Color.YELLOW : Color.BLUE));
        } else {
            iv.setEffect(null);
            btnVoice.setEffect(null);
        }
    }

    private void setupVoice() {
        btnVoice.setTooltip(new Tooltip(Main.i18n.tr("Post voice Message - Keep Pressing while talking")));
        // Maps each playback event for a post id to the matching page function, always through
        // Platform.runLater. onUpdate calls updateVoicePostProgress, which does its own runLater.
        playback.onEvent(new Playback.PlayEvent() {
            @Override
            public void onStart(int id) {
                Log.debug("Voice post started: " + id);
                Platform.runLater(() -> {
                    JSViewRun("voiceplay('" + id + "')");
                });
            }

            @Override
            public void onEnd(int id) {
                Log.debug("Voice queue emptied, block stopped: " + id);
                Platform.runLater(() -> {
                    JSViewRun("voicestop('" + id + "')");
                });
            }

            @Override
            public void onQueue(int id) {
                Log.debug("Voice post queued: " + id);
                Platform.runLater(() -> {
                    JSViewRun("voicequeue('" + id + "')");
                });
            }

            @Override
            public void onQueueRemove(int id) {
                Log.debug("Voice post removed from queue: " + id);
                Platform.runLater(() -> {
                    JSViewRun("voicequeueremove('" + id + "')");
                });
            }

            @Override
            public void onUpdate(int id, int addedSamples) {
                updateVoicePostProgress(id, addedSamples);
            }

        });

    }

    /**
     * Copies the room's join tags into the single Chat, builds its window and returns that same
     * object.
     */
    public static Chat setup(TagValues joinVars) {
        Chat me = Chat.instance;
        me.FChannel = joinVars.get("Channel");
        me.FPassword = joinVars.get("Pass");
        me.FHost = joinVars.get("Host");
        me.FHostIP = joinVars.get("HostAddress");
        me.FHostLocalIP = joinVars.get("HostLocalAddress");
        me.FSecureDirect = joinVars.getBoolean("DCC");
        me.FCSS = joinVars.get("Theme");
        me.FPort = joinVars.getInt("HostPort");
        me.FHostFlags = joinVars.get("flags");
        me.FPrivateRoom = joinVars.getBoolean("Private");
        me.FMode = joinVars.get("Mode");
        me.joinTags = joinVars;
        me.setupWindow();
        return me;
    }

    /**
     * Checks that the app's web files exist and picks the stylesheet. It then loads the chat view
     * and editor pages, reads the room's mode flags and wires mouse, scroll and load listeners. If
     * the integrity check fails, it shows a reinstall message and stops.
     */
    private void setupWindow() {
        //check integrity of app home/dir:
        String home = s.homedir + "home";
        File check = new File(home + "/js/chateditor.js");
        if (!check.exists() || !Utils.FileExists(home + "/css/style.css")) {
            VBox sp = new VBox();
            sp.getStyleClass().add("FTDialog");
            sp.setPrefHeight(200);
            sp.setPrefWidth(300);
            sp.getChildren().add(new Label(Main.i18n.tr("Norlenix needs to be re-installed!")));
            sp.getChildren().add(new Label(Main.i18n.tr("Important Files are missing")));
            GarnoNo.showModalMessage(sp);
            return;
        }

        // Stores the theme this join uses as the room's saved Theme.
        if (!rooms.get(FChannel, "Theme").equals(FCSS)) {
            rooms.put(FChannel, "Theme", FCSS);
        }
        // A per-room "override" setting wins; without one, the global Chat.Override option
        // applies.
        this.FOverride = rooms.isProperty(FChannel, "override") ? rooms.getBoolean(FChannel, "override") : o.Chat.Override;
        this.FHideImages = rooms.getBoolean(FChannel, "hideImages");
        Boolean blnBreakCache = false;
        String CSS = FCSS;
        String strFile = home + "/css/" + CSS + ".css";
        // With override on, a room preset copied into home data is preferred, then
        // data/custom.css. Either way, the URL later gets a random query so the WebView reloads
        // it.
        if (FOverride) {
            if (rooms.isProperty(FChannel, "preset")
                    && Utils.FileExists(home + "/css/presets/" + rooms.get(FChannel, "preset") + ".css")) {
                Utils.CopyFile(home + "/css/presets/" + rooms.get(FChannel, "preset") + ".css", (s.home + "data"));
                strFile = s.home + "data/" + rooms.get(FChannel, "preset") + ".css";
            } else if (Utils.FileExists(s.home + "data/custom.css")) {
                CSS = "custom";
                strFile = s.home + "data/custom.css";
            }
            checkCustomIcons();
            blnBreakCache = true;
        }

        // Falls back to the bundled style.css when no CSS name is set or the chosen file is
        // missing.
        if (CSS.isEmpty() || !Utils.FileExists(strFile)) {
            CSS = "style";
            strFile = home + "/css/" + CSS + ".css";
        }

        if (blnBreakCache) {
            Integer nCSSPar = (int) (Math.random() * 5000);
            strFile = strFile + "?id=" + nCSSPar.toString();
        }

        this.FontColor = WM.windows.get("Style-" + this.FCSS, "FontColor");
        Log.debug("Chat::setupWindow  CSS=%s,  color=%s, Mode=%s", CSS, FontColor, FMode);

        String sInit = "<html><head><link rel='stylesheet' type='text/css' href='file:/{CSS}'>"
                + "<link rel='stylesheet' type='text/css' href='file:/{HOME}/css/global.css'>"
                + "<script type='text/javascript' src='file:/{HOME}/js/jquery.js'></script>"
                + "<script type='text/javascript' src='file:/{HOME}/js/chatview.js'></script>"
                + "</head><body id='content' onLoad='pageScroll()'></body></html>";
        sInit = sInit.replace("{HOME}", home);
        if (!OSUtils.isWindows()) {
            sInit = sInit.replace("file:/", "file:");
        }
        // {CSS} is replaced after the file:/ rewrite, so only the leading scheme in the template
        // changes, not the stylesheet path.
        sInit = sInit.replace("{CSS}", strFile);
        this.chatView.getEngine().loadContent(sInit);

        sInit = "<html><head><link rel='stylesheet' type='text/css' href='file:/{CSS}'>"
                + "<link rel='stylesheet' type='text/css' href='file:/{HOME}/css/global.css'>"
                + "<script type='text/javascript' src='file:/{HOME}/js/jquery.js'></script>"
                + "<script type='text/javascript' src='file:/{HOME}/js/chateditor.js'></script>"
                + "</head><body contenteditable='true' id='editor'></body></html>";
        sInit = sInit.replace("{HOME}", home);
        if (!OSUtils.isWindows()) {
            sInit = sInit.replace("file:/", "file:");
        }
        sInit = sInit.replace("{CSS}", strFile);
        this.editView.getEngine().loadContent(sInit);
        // Mode flag "l" allows saving and logging links, and flag "i" allows invites.
        this.FAllowLog = Base.isMode(FMode, "l");
        this.FAllowInvites = Base.isMode(FMode, "i");

        this.chatView.getEngine().getLoadWorker().stateProperty()
                .addListener((observable, oldValue, newState) -> onChatLoadStateChanged(observable, oldValue, newState));
        editView.getEngine().getLoadWorker().stateProperty()
                .addListener((observable, oldValue, newState) -> onEditLoadStateChanged(observable, oldValue, newState));
        setupMessages();
        setupColorPicker();
        chatView.setOnScroll(event -> onChatScroll(event));
        editView.setOnMousePressed(event -> onEditMousePressed(event));
        chatView.setOnMousePressed(event -> onChatMousePressed(event));
        chatWindow.setOnMousePressed(event -> onWindowMousePressed(event));
        // First window only: the editor starts 80 high, and later windows reuse the shared height.
        if (s.editorHeight == 0) {
            s.editorHeight = 80;
        }
        pnlEditor.setMaxHeight(s.editorHeight);
        pnlEditor.setPrefHeight(s.editorHeight);
        // After about 0.2 in delayRun's units the cap rises to 400, so the editor opens at the
        // saved height but can then grow.
        Tools.delayRun(0.2, ()
                -> {
            pnlEditor.setMaxHeight(400);
        }
        );
        s.nodeClient.resetIdleTime();
    }

}
