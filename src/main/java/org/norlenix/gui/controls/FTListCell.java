/*
 * Builds a card for one FTList as three stacked rows, with one of two layouts chosen by FMine.
 * With FMine false it shows the author and the name with the author prefix stripped, then an
 * avatar with the description and tags, then the update time with info and checksum badges,
 * loading the metadata first if needed. With FMine true it shows an icon stack with the name, a
 * read-only tags view, and a row with the update time and info. Overlay icons for uncached and
 * rendering lists are layered onto that icon stack. The images are static and shared by every
 * cell.
 */
package org.norlenix.gui.controls;

import garnono.Main;
import garnono.Messages;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.FTList;
import org.norlenix.gui.Tools;
import org.norlenix.gui.WindowManager;

public class FTListCell extends VBox {

    /**
     * Loaded from the classpath once, when the class initialises, and shared by every cell instead
     * of being read per cell.
     */
    static final Image imgList = new Image(FTListCell.class.getResourceAsStream("/garnono/images/list.png"));
    static final Image imgMeta = new Image(FTListCell.class.getResourceAsStream("/garnono/images/list-meta.png"));
    static final Image imgDefault = new Image(FTListCell.class.getResourceAsStream("/garnono/images/listDefault.png"));
    static final Image imgReceived = new Image(FTListCell.class.getResourceAsStream("/garnono/images/listReceived.png"));
    static final Image imgDynamic = new Image(FTListCell.class.getResourceAsStream("/garnono/images/16refresh.png"));
    static final Image imgBusy = new Image(FTListCell.class.getResourceAsStream("/garnono/images/busytaskred.png"));
    static final Image imgMetaDefault = new Image(FTListCell.class.getResourceAsStream("/garnono/images/list-meta-default.png"));
    static final Image imgCheck = new Image(FTListCell.class.getResourceAsStream("/garnono/images/16checksum2.png"));

    /**
     * FMine is unboxed by the negation below, so it must be non-null. PANE_WIDTH sets the
     * preferred width of the cell and of each row. A null lst leaves an empty VBox with no
     * preferred size set.
     */
    public FTListCell(FTList lst, final Boolean FMine, double PANE_WIDTH) {
        super();
        if (lst == null) {
            return;
        }

        String item = lst.getName();
        StackPane sp = new StackPane();
        ImageView iView;
        if (!FMine) {
            iView = (new ImageView(imgReceived));
        } else {
            // Four icons are possible for own lists: the name equal to or different from the
            // "ListToSend" value stored under "#default" in Contacts, each in a meta and a plain
            // variant.
            if (item.equals(Contacts.getInstance().get("#default", "ListToSend"))) {
                iView = (new ImageView(lst.isMeta() ? imgMetaDefault : imgDefault));
            } else {
                iView = (new ImageView(lst.isMeta() ? imgMeta : imgList));
            }
        }

        sp.getChildren().add(iView);
        // 80 applies to the received layout; the own-list branch lowers the height to 55.
        setPrefHeight(80);
        setPrefWidth(PANE_WIDTH);

        if (!FMine) {
            // Metadata is loaded on demand, because every field read below (description, Author,
            // tags, room, nFiles, Date, checksum) comes from it.
            if (!lst.isMetaData()) {
                lst.loadMetadata(true);
            }
            String strDescription = lst.metadata.get("description");
            String strUser = lst.metadata.get("Author");
            String strList = item; //remove duplicate author from name
            // The comparison ignores case and strips the author prefix at most twice. Example:
            // name "bob bob notes" with Author "Bob" gives "bob notes" after the first cut and
            // "notes" after the second.
            if (!strUser.isEmpty() && strList.toLowerCase().startsWith(strUser.toLowerCase())) {
                strList = strList.substring(strUser.length()).trim();
                if (strList.toLowerCase().startsWith(strUser.toLowerCase())) {
                    strList = strList.substring(strUser.length()).trim(); //extra user name
                }
            }
            Label lblList = new Label(strList);
            lblList.getStyleClass().add("MessageUser");
            // With no author the name stands alone in the row, so it gets the larger 16 pt font.
            lblList.setFont(Font.font("Arial", FontWeight.BOLD, strUser.isEmpty() ? 16 : 14));
            lblList.setAlignment(Pos.BASELINE_LEFT);

            Label lblUser = new Label(strUser);
            // An empty author gets no minimum width, so an empty 80 px label does not push the
            // name to the right.
            lblUser.setMinWidth(strUser.isEmpty() ? 0 : 80);
            lblUser.setEllipsisString(".");
            lblUser.getStyleClass().add("MessageUser");
            lblUser.setFont(Font.font("Arial", FontWeight.EXTRA_BOLD, 16));

            HBox hb1 = new HBox();
            hb1.setSpacing(10);
            hb1.getChildren().addAll(lblUser, lblList);
            hb1.setPrefWidth(PANE_WIDTH);
            // The user label absorbs the extra row width and the name stays at its preferred size.
            HBox.setHgrow(lblUser, Priority.ALWAYS);
            HBox.setHgrow(lblList, Priority.NEVER);

            HBox hb2 = new HBox();
            hb2.setPrefWidth(PANE_WIDTH);
            hb2.setSpacing(5);
            ImageView imgAvatar = new ImageView(Messages.getAvatar(strUser));
            imgAvatar.setFitHeight(36);
            imgAvatar.setFitWidth(36);
            hb2.getChildren().add(imgAvatar);

            VBox vb2 = new VBox();
            // CRLF and LF line breaks become spaces, so the description wraps as one paragraph.
            Label lblDescription = new Label(strDescription.replaceAll("(\r\n|\n)", " "));
            lblDescription.getStyleClass().add("MessageText");
            lblDescription.setWrapText(true);
            vb2.getChildren().add(lblDescription);

            // Tags switch to the compact form when the cell is narrower than 350.
            TagsView tb = new TagsView(lst.metadata.get("tags"), PANE_WIDTH < 350);
            vb2.getChildren().add(tb);
            hb2.getChildren().add(vb2);

            String strInfo = lst.getInfoLine(Main.i18n.tr("Files"));
            String strRoom = lst.metadata.get("room");
            if (strRoom.isEmpty()) {
                // Falls back to the room stored for the window keyed "&" plus the list name.
                strRoom = WindowManager.getInstance().windows.get("&" + lst.getName(), "room");
            }
            // With zero files the info line is blanked everywhere it would appear below.
            if (lst.metadata.getInt("nFiles")  == 0) {
                strInfo = "";
            }

            // With a description, the full text also goes into a tooltip. Without one, the
            // description label is reused to show the info line plus "  #room" when a room is
            // known.
            if (!strDescription.isEmpty()) {
                lblDescription.setTooltip(new Tooltip(strDescription));
            } else {
                lblDescription.setText(strInfo + (strRoom.isEmpty() ? "" : "  #" + strRoom));
            }

            HBox hb3 = new HBox();
            hb3.setSpacing(10);
            hb3.setPrefWidth(PANE_WIDTH);
            Label lblDate;
            // Tools.isOlder picks "Updated on {0}" or "Updated {0} ago" wording. The exact
            // timestamp goes into the tooltip.
            if (Tools.isOlder(lst.metadata.getTimestamp("Date"))) {
                lblDate = new Label(Main.i18n.tr("Updated on {0}", Tools.readableDistanceOfTime(lst.metadata.getTimestamp("Date"))));
            } else {
                lblDate = new Label(Main.i18n.tr("Updated {0} ago", Tools.readableDistanceOfTime(lst.metadata.getTimestamp("Date"))));
            }
            lblDate.getStyleClass().add("MessageTimestamp");
            Tooltip tpDate = new Tooltip(Tools.getTimestamp(lst.metadata.getTimestamp("Date")));
            tpDate.setStyle("-fx-font-weight: 400; -fx-font-size: 14;");
            lblDate.setTooltip(tpDate);
            HBox.setHgrow(lblDate, Priority.NEVER);

            // The growing spacer pushes the info label and the checksum badge to the right edge of
            // the row.
            Region spacer = new Region();
            spacer.setPrefWidth(1);
            HBox.setHgrow(spacer, Priority.ALWAYS);

            hb3.getChildren().addAll(lblDate, spacer);

            // The info label appears only when there is a description, since otherwise its text is
            // already in the description label. A positive Value puts a score tooltip on it, ahead
            // of the room tooltip.
            if (!strDescription.isEmpty()) {
                Label lblInfo = new Label(strInfo);
                lblInfo.getStyleClass().add("MessageTimestamp");
                lblInfo.setStyle("-fx-font-weight: 800;");
                if (lst.Value.intValue() > 0) {
                    Tooltip tpScore = new Tooltip("Score: " + lst.Value);
                    tpScore.setStyle("-fx-font-weight: 800; -fx-font-size: 15;");
                    lblInfo.setTooltip(tpScore);
                } else if (!strRoom.isEmpty()) {
                    Tooltip tpRoom = new Tooltip("#" + strRoom);
                    tpRoom.setStyle("-fx-font-weight: 800; -fx-font-size: 15;");
                    lblInfo.setTooltip(tpRoom);
                }
                HBox.setHgrow(lblInfo, Priority.NEVER);
                hb3.getChildren().addAll(lblInfo);
            }
            // The badge shows if either the list's own flag or the metadata "checksum" entry is
            // set.
            if (lst.hasChecksum || lst.metadata.getBoolean("checksum")) {
                Label lblCheck = new Label();
                lblCheck.setGraphic(new ImageView(imgCheck));
                lblCheck.setTooltip(new Tooltip(Main.i18n.tr("Checksum enabled")));
                HBox.setHgrow(lblCheck, Priority.NEVER);
                HBox.setMargin(lblCheck, new Insets(0, 0, 0, 0));
                hb3.getChildren().add(lblCheck);
            }
            this.getChildren().addAll(hb1, hb2, hb3);

        } else {
            // Own lists use a shorter 55 px card with no avatar or description row.
            setPrefHeight(55);
            setPrefWidth(PANE_WIDTH);
            Label lblList = new Label(item);
            lblList.getStyleClass().add("MessageUser");
            lblList.setAlignment(Pos.TOP_LEFT);
            lblList.setFont(Font.font("Segoe UI", FontWeight.BOLD, 18));
            // The description appears only as a tooltip on the name here.
            if (!lst.metadata.get("description").isEmpty()) {
                lblList.setTooltip(new Tooltip(lst.metadata.get("description")));
            }

            HBox hb1 = new HBox();
            hb1.setPrefWidth(PANE_WIDTH);
            hb1.setSpacing(5);
            hb1.getChildren().addAll(sp, lblList);

            // Always the compact, non-editable tags view in this layout.
            TagsView tv = new TagsView(lst.metadata.get("tags"), true);
            tv.setEditable(false);

            HBox hb3 = new HBox();
            hb3.setSpacing(10);
            hb3.setPrefWidth(PANE_WIDTH);

            String strUpd;
            // Four wordings result from combining isOlder (dated vs. relative) with isCached
            // ("Updated" vs. "Used").
            if (Tools.isOlder(lst.metadata.getTimestamp("Date"))) {
                strUpd = lst.isCached() ? Main.i18n.tr("Updated on {0}", Tools.readableDistanceOfTime(lst.metadata.getTimestamp("Date")))
                        : Main.i18n.tr("Used on {0}", Tools.readableDistanceOfTime(lst.metadata.getTimestamp("Date"))); //messages that are in cache have already been updated
            } else {
                strUpd = lst.isCached() ? Main.i18n.tr("Updated {0} ago", Tools.readableDistanceOfTime(lst.metadata.getTimestamp("Date")))
                        : Main.i18n.tr("Used {0} ago", Tools.readableDistanceOfTime(lst.metadata.getTimestamp("Date")));
            }
            Label lblDate = new Label(strUpd);
            lblDate.getStyleClass().add("MessageTimestamp");
            Tooltip tpDate = new Tooltip(Tools.getTimestamp(lst.metadata.getTimestamp("Date")));
            tpDate.setStyle("-fx-font-weight: 400; -fx-font-size: 14;");
            lblDate.setTooltip(tpDate);

            // The count is labelled "Lists" for meta lists and "Files" otherwise.
            String strInfo = lst.getInfoLine(lst.isMeta() ? Main.i18n.tr("Lists") : Main.i18n.tr("Files"));
            Label lblInfo = new Label(strInfo);
            lblInfo.getStyleClass().add("MessageTimestamp");
            lblInfo.setStyle("-fx-font-weight: 800;");

            Region spacer = new Region();
            spacer.setPrefWidth(1);
            HBox.setHgrow(spacer, Priority.ALWAYS);
            HBox.setHgrow(lblInfo, Priority.NEVER);
            HBox.setHgrow(lblDate, Priority.NEVER);

            // Meta lists drop the date, leaving only the spacer, the info label and the optional
            // badge in the row.
            if (!lst.isMeta()) {
                hb3.getChildren().addAll(lblDate);
            }
            hb3.getChildren().addAll(spacer, lblInfo);
            if (lst.hasChecksum || lst.metadata.getBoolean("checksum")) {
                Label lblCheck = new Label();
                lblCheck.setGraphic(new ImageView(imgCheck));
                lblCheck.setTooltip(new Tooltip(Main.i18n.tr("Checksum enabled")));
                HBox.setHgrow(lblCheck, Priority.NEVER);
                HBox.setMargin(lblCheck, new Insets(0, 0, 0, 0));
                hb3.getChildren().add(lblCheck);
            }

            this.getChildren().addAll(hb1, tv, hb3);

            // FMine is always true in this branch, so the refresh overlay depends only on the list
            // being neither cached nor meta. It stacks on the base icon.
            if (FMine && !lst.isCached() && !lst.isMeta()) {
                sp.getChildren().add(new ImageView(imgDynamic));
            }

            // The busy overlay is added last, so it sits on top when both overlays apply.
            if (lst.isRendering()) {
                sp.getChildren().add(new ImageView(imgBusy));
            }
        }
    }
}
