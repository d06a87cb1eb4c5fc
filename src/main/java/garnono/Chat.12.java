package garnono;

import java.awt.MouseInfo;
import java.awt.Point;
import java.net.URLDecoder;
import java.util.Comparator;
import java.util.HashMap;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventDispatchChain;
import javafx.event.EventDispatcher;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.client.P2PFileClient;
import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.network.files.FileTransfer;
import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.ChatUser;
import org.norlenix.gui.popup.PopupIcons;

public class Chat implements Initializable {

    final Image imgOwner = new Image(Chat.class.getResourceAsStream("images/universal.png"));
    final Image imgOperator = new Image(Chat.class.getResourceAsStream("images/yin-yang.png"));
    final Image imgHelper = new Image(Chat.class.getResourceAsStream("images/helproom.png"));
    final Image imgWall = new Image(Chat.class.getResourceAsStream("images/wall.png"));
    final Image imgSemiWall = new Image(Chat.class.getResourceAsStream("images/semiwall.png"));
    final Image imgWhisper = new Image(Chat.class.getResourceAsStream("images/whisper.png"));
    final Image imgGag = new Image(Chat.class.getResourceAsStream("images/16gag.png"));
    final Image imgAway = new Image(Chat.class.getResourceAsStream("images/away.png"));
    final Image imgBusy = new Image(Chat.class.getResourceAsStream("images/busy.png"));
    final Image imgBot = new Image(Chat.class.getResourceAsStream("images/bot.png"));
    private PopupIcons popup;
    private String FChannel;
    private String FWhisperLock = "";
    private Boolean FHTML = false;
    private Boolean FAllowInvites = true;
    final Status s = Status.getInstance();
    static final DownloadManager DM = DownloadManager.getInstance();
    @FXML
    private RadioMenuItem rmMedium;
    @FXML
    private RadioMenuItem rmSmall;
    @FXML
    private WebView chatView;
    @FXML
    private WebView editView;
    HashMap<String, String> retrievedLists = new HashMap();
    final ContextMenu cmChat = new ContextMenu();
    final ContextMenu cmEdit = new ContextMenu();

    private static String markupEscape(String value) {
        String v = String.valueOf(value);
        StringBuilder sb = new StringBuilder(v.length());
        for (char c : v.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String scriptEscape(String value) {
        String v = String.valueOf(value);
        StringBuilder sb = new StringBuilder(v.length());
        for (char c : v.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == ' ') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    public class UserFormatCell extends TableCell<ChatUser, String> {

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            setText(item);
            setGraphic(null);
            if (item != null) {
                ChatUser u = (ChatUser) getTableRow().getItem();
                if (u == null || u.user == null) {
                    return;
                }
                setOpacity(1.0);
                Node genIcon = null;
                if (u.user.isGagged()) {
                    genIcon = new ImageView(imgGag);
                    setGraphic(genIcon);
                } else if (u.user.isAway()) {
                    genIcon = new ImageView(imgAway);
                    setGraphic(genIcon);
                } else if (u.user.isBusy()) {
                    genIcon = new ImageView(imgBusy);
                    setGraphic(genIcon);
                } else {
                    setGraphic(null);
                }
                if (Base.isMode(u.user.Mode, "u")) {
                    setOpacity(0.7);
                    if (genIcon != null) {
                        genIcon.setOpacity(0.7);
                    }
                }

            }
        }
    }

    public class IconFormatCell extends TableCell<ChatUser, String> {

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            setGraphic(null);
            if (item != null) {
                ChatUser u = (ChatUser) getTableRow().getItem();
                if (u == null || u.user == null) {
                    return;
                }
                Node genIcon = null;
                if (u.user.isFirewalled()) {
                    StackPane st = new StackPane();
                    genIcon = st;
                    Boolean fullWall = false;
                    if (u.getName().equals(FWhisperLock)) {
                        st.getChildren().add(new ImageView(imgWhisper));
                    } else if (u.user.isOwner()) {
                        st.getChildren().add(new ImageView(imgOwner));
                    } else if (Base.isMode(u.user.Mode, "o")) {
                        st.getChildren().add(new ImageView(imgOperator));
                    } else if (u.user.isHelper()) {
                        st.getChildren().add(new ImageView(imgHelper));
                    } else {
                        fullWall = true;
                    }
                    if (fullWall) {
                        st.getChildren().add(new ImageView(imgWall));
                    } else {
                        st.getChildren().add(new ImageView(imgSemiWall));
                    }
                } else if (u.getName().equals(FWhisperLock)) {
                    genIcon = new ImageView(imgWhisper);
                } else if (u.user.isOwner()) {
                    genIcon = new ImageView(imgOwner);
                } else if (Base.isMode(u.user.Mode, "o")) {
                    genIcon = new ImageView(imgOperator);
                } else if (u.user.isHelper()) {
                    genIcon = new ImageView(imgHelper);
                } else if (u.bot) {
                    genIcon = new ImageView(imgBot);
                }
                setGraphic(genIcon);
                if (Base.isMode(u.user.Mode, "u") && genIcon != null) {
                    genIcon.setOpacity(0.7);
                }
            }
        }
    }

    public class EditViewmenuEventDispatcher implements EventDispatcher {

        private final EventDispatcher originalDispatcher;

        public EditViewmenuEventDispatcher(EventDispatcher originalDispatcher) {
            this.originalDispatcher = originalDispatcher;
        }

        @Override
        public Event dispatchEvent(Event event, EventDispatchChain tail) {
            if (event instanceof MouseEvent) {
                MouseEvent mouseEvent = (MouseEvent) event;
                if (MouseButton.SECONDARY == mouseEvent.getButton()) {
                    mouseEvent.consume();
                    cmEdit.show(editView.getScene().getWindow(), mouseEvent.getScreenX(), mouseEvent.getScreenY());
                }
            }
            return originalDispatcher.dispatchEvent(event, tail);
        }
    }

    public class ChatViewmenuEventDispatcher implements EventDispatcher {

        private final EventDispatcher originalDispatcher;

        public ChatViewmenuEventDispatcher(EventDispatcher originalDispatcher) {
            this.originalDispatcher = originalDispatcher;
        }

        @Override
        public Event dispatchEvent(Event event, EventDispatchChain tail) {
            if (event instanceof DragEvent) {
                return null;
            }
            if (event instanceof MouseEvent) {
                MouseEvent mouseEvent = (MouseEvent) event;
                if (MouseButton.SECONDARY == mouseEvent.getButton()) {
                    mouseEvent.consume();
                    cmChat.show(chatView.getScene().getWindow(), mouseEvent.getScreenX(), mouseEvent.getScreenY());
                }
            }
            return originalDispatcher.dispatchEvent(event, tail);
        }
    }

    class UserComparator implements Comparator {

        @Override
        public int compare(Object u1, Object u2) {
            ChatUser user1 = (ChatUser) u1;
            ChatUser user2 = (ChatUser) u2;
            if (Base.isMode(user1.user.Mode, "ow")) {
                return -1;
            } else if (Base.isMode(user2.user.Mode, "ow")) {
                return 1;
            }
            if (Base.isMode(user1.user.Mode, "o")) {
                if (!Base.isMode(user2.user.Mode, "o")) {
                    return -1;
                } else {
                    return stringCompare(user1.getName(), user2.getName());
                }
            }
            if (Base.isMode(user2.user.Mode, "o")) {
                if (!Base.isMode(user1.user.Mode, "o")) {
                    return 1;
                } else {
                    return stringCompare(user1.getName(), user2.getName());
                }
            }
            if (Base.isMode(user1.user.Mode, "H")) {
                if (!Base.isMode(user2.user.Mode, "H")) {
                    return -1;
                } else {
                    return stringCompare(user1.getName(), user2.getName());
                }
            }
            if (Base.isMode(user2.user.Mode, "H")) {
                if (!Base.isMode(user1.user.Mode, "H")) {
                    return 1;
                } else {
                    return stringCompare(user1.getName(), user2.getName());
                }
            } else {
                return stringCompare(user1.getName(), user2.getName());
            }
        }

        private int stringCompare(String str1, String str2) {

            return (str1.toLowerCase().compareTo(str2.toLowerCase()));

        }
    }

    public class JavaApplication {

        ContextMenu mnuCapture = new ContextMenu();

        public void click(String href) {
            String decoded;
            try {
                decoded = URLDecoder.decode(href, "UTF-8");
            } catch (Exception ex) {
                Log.error("JavaApplication::click: decoding exception: " + ex.getMessage());
                decoded = href;
            }
            Log.debug("JavaApplication::click:  intercepted: " + decoded);
            if (decoded.trim().startsWith("ftopia:list:")) {
                String strList = decoded.substring(12);
                Lists.OpenList(strList, FChannel, false);
                return;
            }
            if (decoded.trim().startsWith("ftopia:search:")) {
                String strSearch = decoded.substring(14);
                activateSearchTab(strSearch);
                return;
            }
            if (decoded.trim().startsWith("ftopia:file:")) {
                String strFile = decoded.substring(12);
                DM.downloadLink(strFile);
                return;
            }
            if (!FAllowInvites && decoded.contains("chat:")) {
                Main.MessageNotify(Main.i18n.tr("This room does not allow links to other rooms"), getStage());
                return;
            }
            if (decoded.trim().startsWith("ftopia:audio:")) {
                String strVoice = decoded.substring(13);
                playVoicePost(strVoice);
                return;
            }
            if (decoded.trim().startsWith("ftopia:audiosave:")) {
                String strVoice = decoded.substring(17);
                saveVoicePost(strVoice);
                return;
            }
            Main.handleURL(decoded);

        }

        public void hidePost(String strUser, int nLine) {
            Log.debug("Chat: Hiding post %d from %s", nLine, strUser);
            if (isRoomModerator() && !GarnoNo.ShiftDown) {
                SendLine(StringParser.Tokens("<sep>", "PURGE", strUser, nLine));
            } else if (nLine != 0) {
                String html = Main.i18n.tr("Post hidden from {0}- click so see", markupEscape(strUser));
                String showCall = "javascript:ftShow(\"" + scriptEscape(strUser) + "\"," + nLine + ")";
                String sHtml = "<div id=\"link\"><a href=\"" + markupEscape(showCall) + "\">" + html + "</a></div>";
                Platform.runLater(() -> {
                    JSViewRun("hideFromView('" + scriptEscape(strUser) + "', " + nLine + ", '" + scriptEscape(sHtml) + "')");
                });

            }
        }

        public void scrolling() {

            JSViewRun("tempFreeze=true");
        }

        public void captureImage(String strURL, String strName, String strOrigin) {
            Log.debug("Capturing: %s, %s  from %s", strName, strURL, strOrigin);
            Point p = MouseInfo.getPointerInfo().getLocation();
            mnuCapture.getItems().clear();
            MenuItem itm = new MenuItem(Main.i18n.tr("Save Emoticon"));
            itm.setOnAction((ActionEvent event) -> {
                Utils.RunInThread(() -> {
                    PopupIcons.addCustomIcon(strName, strURL, strOrigin, getStage());
                });

                FocusEditor(false);

            });
            mnuCapture.getItems().add(itm);
            mnuCapture.hide();
            mnuCapture.show(chatView, p.getX(), p.getY());

        }

        public void log(String text) {

            Log.debug("Javascript: " + text);
        }
    }

    public class JavaApplicationEdit {

        public void sendtext() {
            try {
                handleSendAction(null);
            } catch (Exception e) {
                Log.error(e);
            }
        }

        //checks backspace
        public boolean checkspecial(String html, int lastl) {

            String stripped = Utils.stripHTML(html);
            int nTextSize = stripped.length();
            return nTextSize == 0 && lastl == 8;
        }

        public boolean checkclipboard(String text) {

            if (text == null || text.isEmpty()) {
                return false;
            }
            Clipboard clipboard = Clipboard.getSystemClipboard();
            if (clipboard.getContentTypes().contains(DataFormat.HTML) || clipboard.getContentTypes().contains(DataFormat.PLAIN_TEXT)) {

                String clb;
                if (!clipboard.hasHtml()) {
                    clb = (String) clipboard.getContent(DataFormat.PLAIN_TEXT);
                    //strip empty lines
                    clb = clb.replaceAll("(?m)^[ \t]*\r?\n", "");
                    final ClipboardContent content = new ClipboardContent();
                    content.putString(clb);
                    clipboard.setContent(content);
                } else {
                    clb = (String) clipboard.getContent(DataFormat.HTML);
                    if (!Main.isFTClipboardData(clb)) {
                        if (!s.properties.getBoolean("allowHTML") && isPublic()) {
                            clb = Utils.stripHTML(clb);
                            Log.debug("checkclipboard: striped html = " + clb);
                            final ClipboardContent content = new ClipboardContent();
                            content.putString(clb);
                            clipboard.setContent(content);
                        } else {
                            FHTML = true;
                            try {
                                clb = Utils.toSafeHtml(clb);
                            } catch (Exception ex) {
                                Main.ErrorNotify(ex.getMessage(), getStage());
                                //after notification it is over
                                return true;
                            }
                            if (!clb.contains("</fhtml>") && isPublic()) {
                                clb = "<fhtml usr=" + s.getNick() + ">" + clb + "</fhtml>";
                            }
                            final ClipboardContent content = new ClipboardContent();
                            content.putHtml(clb);
                            clipboard.setContent(content);
                        }

                    }
                }
                return checktext(text + clb, "");
            }
            // clipboard holds neither HTML nor plain text
            return true;
        }

        public boolean checktext(String html, String lastl) {
            //check for line type emoticons

            String stripped = Utils.stripHTML(html).trim();
            String lastWord = Utils.getLastWord(stripped) + lastl;
            if (checkemoticons(html)) {
                return true;
            }

            int lines = stripped.split(System.getProperty("line.separator")).length;
            if (lines > 15) {
                AlertMsg(Main.i18n.tr("Too many Lines !"));
                return true;
            }
            int nTextSize = stripped.length();
            if (!FHTML && nTextSize > 1500) {
                AlertMsg(Main.i18n.tr("Line too long !"));
                JSEditRun("closepaste=true;");
                return true;
            }
            JSEditRun("closepaste=false;");

            //We intercept _
            //check the stem of the last string with form :string:
            String checkWord = "";
            if (lastWord.startsWith("_") && lastWord.length() > 3) {
                checkWord = lastWord.substring(1);
            } else if (lastWord.startsWith(":") && lastWord.endsWith(":") && lastWord.length() > 2) {
                checkWord = lastWord.substring(1, lastWord.length() - 1);
            }
            if (!checkWord.isEmpty()) {
                String strURL = PopupIcons.findIcon(checkWord);
                if (strURL != null) {
                    Log.debug("Icon image found: " + strURL);
                    Boolean sizeable = strURL.contains("basic/") || strURL.contains("bonus/") || strURL.contains("emoji");
                    String home = s.homedir + "home/img/emoticons/";
                    home = home.replace("\\", "/");
                    strURL = strURL.replace("{HOME}", home);
                    String imgNode;
                    if (strURL.toLowerCase().startsWith("http")) {
                        StringParser sp = new StringParser(strURL);
                        String sURL = sp.GetToken();
                        String sOrigin = sp.GetToken();
                        if (!s.properties.getBoolean("allowHTML") && isPublic()) {
                            imgNode = "<img src=\"" + sURL + "\" class=\"freezeframe\" data-origin=\"" + sOrigin + "\" title=\"" + checkWord + "\" style=\"max-height:128\"/>";
                        } else {
                            imgNode = "<img src=\"" + sURL + "\" class=\"freezeframe\" title=\"" + checkWord + "\" data-origin=\"" + sOrigin + "\" style=\"max-height:600\" />";
                        }
                    } else {
                        if (rmSmall.isSelected() && sizeable) {
                            imgNode = "<img class=\"ftimg\" src=\"" + strURL + "\" title=\"" + checkWord + "\" height=20 width=20/>";
                        } else if (rmMedium.isSelected() && sizeable) {
                            imgNode = "<img class=\"ftimg\" src=\"" + strURL + "\" title=\"" + checkWord + "\" height=24 width=24/>";
                        } else {
                            imgNode = "<img class=\"ftimg\" src=\"" + strURL + "\" title=\"" + checkWord + "\"/>";
                        }
                    }

                    final String script = "chatImageReplace('" + lastWord + "','" + imgNode + "')";

                    JSEditRun(script);
                    popup.add2Recent(strURL, checkWord);
                    return true;
                }
            }
            if ((stripped + lastl).equalsIgnoreCase("/su")) {
                String home = s.homedir + "home/css/img/";
                home = home.replace("\\", "/");
                String strImg = "file:/" + home + "console.png";
                if (!OSUtils.isWindows()) {
                    strImg = strImg.replace("file:/", "file:");
                }
                String imgNode = "<img class=ftimg src=\"" + strImg + "\"/>";
                String script = "chatImageReplace('/su','" + imgNode + "')";
                JSEditRun(script);
                return true;
            }
            if ((stripped + lastl).equalsIgnoreCase("/wh")) {
                String home = s.homedir + "home/css/img/";
                home = home.replace("\\", "/");
                String strImg = "file:/" + home + "whisper.png";
                if (!OSUtils.isWindows()) {
                    strImg = strImg.replace("file:/", "file:");
                }
                String imgNode = "<img class=ftimg alt='Whisper' src='" + strImg + "'/>";
                String script = "chatImageReplace(\"/wh\",\"" + imgNode + "\")";
                JSEditRun(script);
                return true;
            }

            return false;
        }

        public void log(String text) {

            Log.debug("Javascript: " + text);
        }

        public void setup() {
            Log.debug("Chat: setup called from JS!!");
            Platform.runLater(() -> {
                setupEditor();
            });
        }

    }

    public class ListTransferFutureImpl implements P2PFileClient.FileTransferFuture {

        private final String strUser;
        private final P2PFileClient listclient;

        public ListTransferFutureImpl(String strUser, P2PFileClient listclient) {
            this.strUser = strUser;
            this.listclient = listclient;
        }

        @Override
        public void onTransferError(FileTransfer transfer) {
            Platform.runLater(() -> {
                SystemMsg(Main.i18n.tr("Error getting the list from {0}", strUser));
            });
        }

        @Override
        public void onTransferComplete(FileTransfer transfer) {
            Main.setTransfersDirty();
            Platform.runLater(() -> {
                String strList = (transfer.tags.get("list").startsWith(strUser) ? "" : strUser + " ") + transfer.tags.get("list");
                String strPartial = transfer.tags.getBoolean("partial") ? Main.i18n.tr("Incomplete") : "";
                if (transfer.tags.getBoolean("isMeta")) {
                    strList += ".ftmeta";
                }
                SystemMsg(String.format(Main.i18n.tr("List arrived") + ": <span class=chatlink><a href=\"ftopia:list:%s\" title=\"" + Main.i18n.tr("click to view") + "\">%s</a> </span> %s", markupEscape(strList), markupEscape(strList), strPartial));
                Lists.OpenList(strList, FChannel, false);
                retrievedLists.put(strUser, strList);

            });
        }

        @Override
        public void onServerReady() {
            if (!DM.checkTransferReady(strUser, listclient)) {
                DM.checkLocalQueue(strUser, listclient);
            }
        }
    }

    public class NameComparator implements Comparator<Label> {

        @Override
        public int compare(Label t, Label t1) {
            return (t.getText().toLowerCase().compareTo(t1.getText().toLowerCase()));
        }

    }

}
