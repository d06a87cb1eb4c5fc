/*
 * Builds one card in the event popup for a pending event: a bold text label with the sender's
 * avatar or a logo, a row with the sender name and elapsed time, and a row of Discard, Accept and
 * No buttons. The constructor picks the text and the visible buttons by event type, parsing
 * `event.Data` or `event.ExtraInfo` as needed. Each button records a choice in `event.result` and
 * then calls back into `parent`. The constructor does not set `parent`, so it must be assigned
 * before any click. `createPopupEventItem` must be called to add the label and rows to this box,
 * and `update` refreshes the time label.
 */
package org.norlenix.gui.popup;

import garnono.Main;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.EventInfo;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;
import org.norlenix.gui.Tools;

public class PopupEventsItem extends VBox {

    /**
     * Main event text; its graphic slot holds the avatar or logo, so text and icon share one
     * label.
     */
    private Label eventItem;
    private Label eventTime;
    private final Button btnDiscard;
    private Button btnAccept = new Button(Main.i18n.tr("OK"));
    private Button btnNo = new Button(Main.i18n.tr("No"));
    /**
     * Public and shared with the owning popup; the button handlers write the user's choice into
     * it.
     */
    public EventInfo event;
    /**
     * Not assigned here; every click handler calls it, so it must be set before the card is shown.
     */
    public PopupEvents parent;
    // HBox for user name and time.
    final HBox hb1 = new HBox();
    // HBox for Buttons.
    final HBox hb2 = new HBox();
    final VBox vb1 = new VBox();
    static Contacts contacts = Contacts.getInstance();

    public PopupEventsItem(EventInfo event) {

        this.setSpacing(8);
        this.event = event;
        eventItem = new Label();
        eventItem.setFont(Font.font("Arial", FontWeight.BOLD, 14));
        eventItem.setWrapText(true);
        eventItem.setMinWidth(330);

        eventTime = new Label();
        eventTime.getStyleClass().add("MessageTimestamp");
        eventTime.setStyle("-fx-alignment: center_left");
        eventTime.setMaxWidth(190);
        eventTime.setGraphic(new ImageView(PopupHistoryItem.imgTime));
        eventTime.setGraphicTextGap(5);

        final Label lblUser = new Label(event.User);
        lblUser.setFont(Font.font("Arial", FontWeight.BOLD, 14));
        hb1.getChildren().addAll(lblUser, eventTime);
        hb1.setSpacing(10);

        // Display Avatar or Logo:
        if ((!event.User.isEmpty()) && (!event.User.startsWith("<"))) {
            // The `true` flag loads the avatar in the background, so the card appears before the
            // image arrives.
            ImageView imgAvatar = new ImageView(new Image(contacts.getAvatar(event.User, 48), true));
            imgAvatar.setFitHeight(48);
            imgAvatar.setFitWidth(48);
            eventItem.setGraphic(imgAvatar);
        } else {
            eventItem.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/garnono/images/ftblue48.png"))));
            lblUser.setText("");
        }

        // Hidden by default; only the invite, file and friend cases make it visible.
        btnNo.setVisible(false);

        final PopupEventsItem me = this;
        btnDiscard = new Button(Main.i18n.tr("Discard"));
        btnDiscard.setFont(new Font("Arial", 11));
        btnDiscard.setStyle("-fx-padding: " + " 3 8 3 8"); // compact style
        btnDiscard.setOnAction(t -> {
            // The result is set before calling `discard`, so the parent already sees `erNo` when
            // it handles the card.
            event.result = EventInfo.EventResult.erNo;
            parent.discard(me);
        });

        switch (event.type) {
            case etInvite:
                TagValues tags1 = new TagValues(event.Data);
                if (tags1.getBoolean("PrivateChat")) {
                    eventItem.setText(event.User + " " + Main.i18n.tr("Invites you to a Private Chat\nAccept?"));
                } else {
                    eventItem.setText(event.User + " " + Main.i18n.tr("Invites you to join:\n #{0} \n.   Accept?", event.ExtraInfo));
                }
                btnAccept.setText(Main.i18n.tr("Yes"));
                btnNo.setVisible(true);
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
                if (num == 1) {
                    eventItem.setText(event.User + " " + Main.i18n.tr("wants to SEND you a File:\n {0}\n Size: {1}.    Accept?", Utils.getFilename(strFile), Utils.readableFileSize(lSize)));
                } else {
                    eventItem.setText(event.User + " " + Main.i18n.tr("wants to SEND you {0} Files:\n Total Size: {1}.    Accept? {2}\n ", num, Utils.readableFileSize(lSize), Utils.getFilename(strFile)));
                }
                btnAccept.setText(Main.i18n.tr("Yes"));
                btnNo.setVisible(true);
                break;
            case etMessage:
                // `ExtraInfo` holds two counts, messages from this user and other senders; "3 2"
                // gives the user's name followed by "(3)" and "and 2 other(s)".
                StringParser spNum = new StringParser(event.ExtraInfo);
                int nUser = spNum.GetTokenInt();
                int nOthers = spNum.GetTokenInt();
                String sUser = nUser < 2 ? "" : String.format("(%d)", nUser);
                String sOthers = nOthers < 1 ? "" : Main.i18n.tr("and {0} other(s)", nOthers);
                // `trn` gets nOthers + 1, so the plural form is chosen from the total number of
                // senders.
                eventItem.setText(String.format("%s%s %s " + Main.i18n.trn("sent you a Message", "sent you a Message", nOthers + 1), event.User, sUser,
                        sOthers));
                btnAccept.setText(Main.i18n.tr("Open"));
                break;
            case etFriend:
                eventItem.setText(event.User + " " + Main.i18n.tr("Wants to FOLLOW you in Contacts. \nAccept?"));
                btnAccept.setText(Main.i18n.tr("Yes"));
                btnNo.setVisible(true);
                break;
            case etWall: {
                TagValues tags = new TagValues(event.ExtraInfo);
                String text;
                // Three or fewer users are named one by one; four or more are summarised as the
                // sender plus a count.
                if (tags.getInt("nUsers") < 4) {  
                    text = tags.get("users");
                    // The user list ends with a separator that is cut off
                    if(text.isEmpty()) text= event.User;
                     else text = text.substring(0, text.length()-1);
                    if(tags.getBoolean("isPost"))
                        text += " " + Main.i18n.tr("{0} a message in #{1}", tags.getBoolean("isEdit") ? Main.i18n.tr("EDITED") : Main.i18n.tr("POSTED"), event.Data);
                    else
                        text += " " + Main.i18n.tr("commented in #{0}", event.Data);
                } else
                    text = Main.i18n.tr("{0} and {1} others commented in #{2}", event.User, tags.getInt("nUsers"), event.Data);

                // A message count is added only when the activity spans more than one message.
                if (tags.getInt("nMessages") > 1)
                    text += " " + Main.i18n.tr("in {0} messages ({1} comments)", tags.getInt("nMessages"), tags.getInt("nComments"));
                eventItem.setText(text);
                btnAccept.setText(Main.i18n.tr("View"));
                break;
            }
            case etNotif:
                eventItem.setText(event.Data);
                // Notifications can't be discarded, and the accept button keeps its default "OK"
                // label.
                btnDiscard.setVisible(false);
                break;
            case etProfile:
                eventItem.setText(Main.i18n.tr("The Profile from {0} arrived", event.User));
                btnAccept.setText(Main.i18n.tr("Open"));
                break;
              default:
                // An unknown type only logs; the label stays empty and the buttons keep their
                // defaults.
                Log.error("PopupEventsItem: UNKNOWN event type: " + event.type);
                break;
        } // switch

        // No reuses the Discard handler, so it also sets `erNo` and calls `discard`.
        btnNo.setOnAction(btnDiscard.getOnAction());
        btnNo.getStyleClass().add("lionbutton");
        btnNo.setStyle("-fx-padding: " + " 3 10 3 10"); // compact style

        btnAccept.getStyleClass().add("lionbutton");
        btnAccept.setStyle("-fx-padding: 3 10 3 10"); // compact style

        // Accept sets `erYes` before `clicked`, so the parent can tell it apart from a plain click
        // on the card.
        btnAccept.setOnMouseClicked(evt -> {
            event.result = EventInfo.EventResult.erYes;
            parent.clicked(me);
        });

        // Region (HBox) spacer
        Region spacer = new Region();
        HBox.setHgrow(spacer,
                Priority.ALWAYS);

        //For BOTH Buttons:
        HBox.setMargin(btnAccept, new Insets(-5d, 0, 0, 0));
        HBox.setMargin(btnNo, new Insets(-5d, 0, 0, 0));
        //For the first Button only:
        HBox.setMargin(btnDiscard, new Insets(0, 0, 0, 10));

        // Add buttons to the lower hbox
        hb2.getChildren().addAll(btnDiscard, spacer, btnAccept, btnNo);
        hb2.setSpacing(15);
        VBox.setMargin(hb2, new Insets(-3d, 0, 0, 0));
        VBox.setMargin(hb1, new Insets(-7d, 0, 0, 0));
    }

    public void update() {
        // Under 10 seconds shows "Just now"; at 45 seconds the text from
        // `readableDistanceOfTime(45)` is shown with "ago".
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
        assert (event != null);
        return event;
    }

    /**
     * Clicks anywhere on the card call `clicked` without touching `event.result`, so it keeps
     * whatever value it already had. The empty enter and exit handlers leave hovering with no
     * effect.
     */
    public VBox createPopupEventItem() {

        final PopupEventsItem me = this;
        this.setOnMouseEntered(event -> { });
        this.setOnMouseClicked(evt -> parent.clicked(me));
        this.setOnMouseExited(event -> { });

        Separator spacer = new Separator();
        // The separator goes last so that cards in a list are divided from one another.
        this.getChildren().addAll(eventItem, hb1, hb2, spacer);
        return this;
    }
}
