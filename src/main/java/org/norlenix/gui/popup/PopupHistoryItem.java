/*
 * Renders one row of the event history list: an avatar or a type icon, the event text, an
 * elapsed-time label, and a delete icon shown only while the pointer is over the row. The text is
 * worded by `event.result`, for example "sent" or "offered", and declined file, friend and invite
 * events are dimmed. Message, friend, wall and profile rows highlight on hover. On click they pass
 * the event to `Main.me.ProccessHistoryEvent` and hide `parent`. Delete removes the event from
 * `NodeClient.EventHistory`, asks `parent` to redisplay the history, and hides the popup after a
 * delay once the history is empty. The static images are loaded once and shared by every row.
 */
package org.norlenix.gui.popup;

import garnono.GarnoNo;
import garnono.Main;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.EventInfo;
import org.norlenix.core.network.client.NodeClient;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.Tools;

public class PopupHistoryItem extends VBox {

    /**
     * Used as both the minimum and maximum width, so the text always wraps at exactly 256 pixels.
     */
    final Integer CELL_WIDTH = 256;
    private Label eventItem;
    private Label eventTime;

    public EventInfo event;
    public PopupEvents parent;
    // HBox for icon, text and delete button.
    final HBox hb1 = new HBox();
    final VBox vb1 = new VBox();

    /**
     * Static images are loaded once when the class is first used and shared across rows; `imgTime`
     * is also used by the event popup cards.
     */
    final static Image imgNotice = new Image(PopupHistoryItem.class.getResourceAsStream("/garnono/images/information.png"));
    final static Image imgError = new Image(PopupHistoryItem.class.getResourceAsStream("/garnono/images/error.png"));
    final static Image imgFt = new Image(PopupHistoryItem.class.getResourceAsStream("/garnono/images/ftblue32.png"));
    final static Image imgTime = new Image(PopupHistoryItem.class.getResourceAsStream("/garnono/images/16busy.png"));
    final static Image imgDel1 = new Image(PopupHistoryItem.class.getResourceAsStream("/garnono/images/close1.png"));
    final static Image imgDel2 = new Image(PopupHistoryItem.class.getResourceAsStream("/garnono/images/close2.png"));
    static Contacts contacts = Contacts.getInstance();

    /**
     * Unlike the popup card, this row receives its parent here, so its handlers can call it as
     * soon as they are attached.
     */
    public PopupHistoryItem(EventInfo event, PopupEvents parent) {
        this.event = event;
        this.parent = parent;

        eventItem = new Label();
        eventItem.setFont(Font.font("Arial", FontWeight.LIGHT, 14));
        eventItem.setWrapText(true);
        eventItem.setMinWidth(CELL_WIDTH);
        eventItem.setMaxWidth(CELL_WIDTH);

        eventTime = new Label();
        eventTime.getStyleClass().add("MessageTimestamp");
        eventTime.setStyle("-fx-alignment: center_left");
        eventTime.setMaxWidth(190);
        eventTime.setGraphic(new ImageView(imgTime));
        eventTime.setGraphicTextGap(5);

        ImageView icon;
        // Display Avatar or Logo:
        if ((!event.User.isEmpty()) && (!event.User.startsWith("<"))) {
            ImageView imgAvatar = new ImageView(new Image(contacts.getAvatar(event.User, 48), true));
            imgAvatar.setFitHeight(48);
            imgAvatar.setFitWidth(48);
            icon = imgAvatar;
        } else {
            switch (event.type) {
                case etNotif:
                    icon = new ImageView(imgNotice);
                    break;
                case etError:
                    icon = new ImageView(imgError);
                    break;
                default:
                    icon = new ImageView(imgFt);
            }
            icon.setFitHeight(48);
            icon.setFitWidth(48);
        }

        // Icon, then a column of text over time; the delete icon is appended to `hb1` later, so it
        // ends up at the far right.
        vb1.getChildren().addAll(eventItem, eventTime);
        vb1.setSpacing(5);
        hb1.getChildren().addAll(icon, vb1);
        hb1.setSpacing(10);
        final Separator sep = new Separator();
        this.getChildren().addAll(hb1, sep);
        this.setSpacing(4);
        this.setPadding(new Insets(3, 2, 3, 2));

        // Stays false for notices, errors, invites, files and unknown types, so those rows get no
        // hover or click behaviour.
        Boolean blnClickable = false;

        switch (event.type) {
            // Notices and errors share a case and both show the raw `Data` text.
            case etNotif:
            case etError:
                eventItem.setText(event.Data);
                break;
            case etInvite:
                TagValues tags1 = new TagValues(event.Data);
                if (tags1.getBoolean("PrivateChat")) {
                    eventItem.setText(Main.i18n.tr("{0} invited you to a Private Chat", event.User));
                } else {
                    eventItem.setText(Main.i18n.tr("{0} invited you to join: #{1}", event.User, event.ExtraInfo));
                }
                break;

            case etFile:
                // Parse all Files data:
                StringParser sp = new StringParser(event.Data);
                String strFile = sp.GetToken();
                Long lSize = sp.GetTokenLong();
                int num = 1;
                while (sp.hasnext()) {
                    num++;
                    sp.GetToken();
                    lSize += sp.GetTokenLong();
                }
                // Only `erYes` counts as received; any other result, including an unset one, is
                // worded as an offer. For example, two files after Yes read "sent you 2 files".
                if (event.result == EventInfo.EventResult.erYes) {
                    if (num == 1) {
                        eventItem.setText(Main.i18n.tr("{0} sent you a File: {1} ({2})", event.User, Utils.getFilename(strFile), Utils.readableFileSize(lSize)));
                    } else {
                        eventItem.setText(Main.i18n.tr("{0} sent you {1} files ({2}) - {3}", event.User, num, Utils.readableFileSize(lSize), Utils.getFilename(strFile)));
                    }
                } else {
                    if (num == 1) {
                        eventItem.setText(Main.i18n.tr("{0} offered you a File: {1} ({2})", event.User, Utils.getFilename(strFile), Utils.readableFileSize(lSize)));
                    } else {
                        eventItem.setText(Main.i18n.tr("{0} offered you {1} files ({2}): {3}", event.User, num, Utils.readableFileSize(lSize), Utils.getFilename(strFile)));
                    }
                }
                break;
            case etMessage:
                StringParser spNum = new StringParser(event.ExtraInfo);
                int nUser = spNum.GetTokenInt();
                int nOthers = spNum.GetTokenInt();
                String sUser = nUser < 2 ? "" : String.format("(%d)", nUser);
                String sOthers = nOthers < 1 ? "" : Main.i18n.tr("and {0} other(s)", nOthers);
                eventItem.setText(String.format("%s%s %s " + Main.i18n.trn("sent you a Message", "sent you a Message", nOthers + 1), event.User, sUser, sOthers));
                blnClickable = true;
                break;
            case etFriend:
                // Accepted requests read as an existing follow; anything else reads as a request.
                if (event.result == EventInfo.EventResult.erYes) {
                    eventItem.setText(Main.i18n.tr("{0} is following you in Contacts", event.User));
                } else {
                    eventItem.setText(Main.i18n.tr("{0} requested to follow you in Contacts", event.User));
                }
                blnClickable = true;
                break;
            case etWall: {
                TagValues tags = new TagValues(event.ExtraInfo);
                String text;
                // Uses the same rule as the popup card: up to three named users, or the sender
                // plus a count for four or more.
                if (tags.getInt("nUsers") < 4) {
                    text = tags.get("users");
                    // The user list ends with a separator that is cut off
                    if (text.isEmpty()) text = event.User;
                    else text = text.substring(0, text.length() - 1);
                    if (tags.getBoolean("isPost")) {
                        text += " " + Main.i18n.tr("{0} a message in #{1}", tags.getBoolean("isEdit") ? Main.i18n.tr("EDITED") : Main.i18n.tr("POSTED"), event.Data);
                    } else {
                        text += " " + Main.i18n.tr("commented in #{0}", event.Data);
                    }
                } else {
                    text = Main.i18n.tr("{0} and {1} others commented in #{2}", event.User, tags.getInt("nUsers"), event.Data);
                }
                if (tags.getInt("nMessages") > 1) {
                    text += " " + Main.i18n.tr("in {0} messages ({1} comments)", tags.getInt("nMessages"), tags.getInt("nComments"));
                }
                eventItem.setText(text);
                blnClickable = true;
                break;
            }
            case etProfile:
                eventItem.setText(Main.i18n.tr("The Profile from {0} arrived", event.User));
                blnClickable = true;
                break;
            default:
                Log.error("PopupEventsItem: UNKNOWN event type: " + event.type);
                break;
        } // switch
        // Declined file, friend and invite events are drawn at 65% opacity; other types stay
        // opaque whatever their result.
        if ((event.result == EventInfo.EventResult.erNo) && ((event.type == EventInfo.EventType.etFile) || (event.type == EventInfo.EventType.etFriend) || (event.type == EventInfo.EventType.etInvite)))
            this.setOpacity(0.65);
        if (blnClickable) {
            // The hover tint depends on the theme: 10% black on a light theme, 15% white on a dark
            // one. It is set on the whole row, although it listens on `hb1`.
            hb1.setOnMouseEntered(e -> {
                Color c = GarnoNo.isLightTheme() ? new Color(0, 0, 0, 0.1) : new Color(1, 1, 1, 0.15);
                setBackground(new Background(new BackgroundFill(c, null, null)));
            });
            hb1.setOnMouseExited(e -> setBackground(null));
            // The row's own click handler opens the event and then hides the popup.
            this.setOnMouseClicked(e -> {
                Log.debug("History item clicked from %s, type=%s", event.User, event.type);
                Main.me.ProccessHistoryEvent(event);
                parent.hide();
            });
        }

        // Helper Delete button
        ImageView btnDel;
        btnDel = new ImageView();
        btnDel.setImage(imgDel1);
        btnDel.setVisible(false);
        // Showing and hiding the delete icon uses the row's enter and exit handlers, separate from
        // the highlight handlers on `hb1`.
        this.setOnMouseEntered(e -> btnDel.setVisible(true));
        this.setOnMouseExited(e -> btnDel.setVisible(false));
        // Swaps between the two close images to give hover feedback on the delete icon itself.
        btnDel.setOnMouseEntered(e -> btnDel.setImage(imgDel2));
        btnDel.setOnMouseExited(e -> btnDel.setImage(imgDel1));
        
        btnDel.setOnMouseClicked(e -> {
            Log.debug("History item deleted from %s, type=%s", event.User, event.type);
            // Consuming the click keeps it from reaching the row's click handler, so deleting does
            // not also open the event.
            e.consume();
            // The event is deleted before the redisplay and before the count check, so the count
            // reflects the removal.
            NodeClient.EventHistory.deleteEvent(event);
            parent.displayHistory();
            // If this was the last event - close popup
            if (NodeClient.EventHistory.count() == 0) {
                // The popup is hidden after a short delay rather than at once when the last event
                // is removed.
                Tools.delayRun(1.0, () -> parent.hide());
            }
        });
        hb1.getChildren().addAll(btnDel);
    }

    public void update() {
        // Same rule as the popup card: under 10 seconds reads "Just now", otherwise the readable
        // distance followed by "ago".
        int secs = Utils.SecondsElapsed(event.Time);
        if (secs < 10) // less than 10 secs
        {
            eventTime.setText(Main.i18n.tr("Just now"));
        } else {
            String text = Tools.readableDistanceOfTime(secs);
            eventTime.setText(Main.i18n.tr("{0} ago", text));
        }
    }

    public EventInfo getEvent() {
        // The assert only runs when assertions are enabled; otherwise a null event is returned as
        // is.
        assert (event != null);
        return event;
    }
}
