/*
 * Builds one clickable icon cell for the icon popup: a JavaFX Group that holds the icon's
 * ImageView and a rounded highlight rectangle. createPopupIconItem wires three mouse handlers that
 * all talk to the shared PopupIcons.currentInstance. Hover shows the highlight and the icon name.
 * A primary click reports the URL and name back to the popup. A secondary click builds a context
 * menu for delete, rename and, where allowed, set as avatar.
 */
package org.norlenix.gui.popup;

import garnono.Main;

import javafx.scene.Group;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.gui.InputQuery;
import org.norlenix.gui.WindowManager;

public class PopupIconsItem extends Group {

    public ImageView imgItem;
    final Rectangle bgRect = new Rectangle();
    public String iconName;
    public String strURL;
    double imgSize;
    /**
     * Hover scale factor, used only for icons smaller than 48; a 32 px image grows to about 53 px.
     */
    private final double ZOOM = 1.66;

    /**
     * Shared Status singleton: the avatar action reads allowHTML from its properties and writes
     * pic and ImageHash into it.
     */
    private static final Status status = Status.getInstance();

    /**
     * Leaves strURL, iconName and imgSize at their defaults, while the handlers read these fields
     * when events fire, so they must be assigned before the item is shown.
     */
    PopupIconsItem() {
        imgItem = new ImageView();
    }

    PopupIconsItem(String URL, String iconName, ImageView imgView, double imgSize) {
        this.strURL = URL;
        this.iconName = iconName;
        imgItem = imgView;
        this.imgSize = imgSize;

    }

    /**
     * Clears the children first, so calling this again rebuilds the same two nodes rather than
     * adding duplicates, then returns this Group ready to be added to a parent.
     */
    public Group createPopupIconItem() {
        this.getChildren().clear();
        this.setOnMouseEntered(event -> {
            // Only small icons zoom; imgSize 48 or more keeps scale 1.
            Boolean blnZoom = imgSize < 48.0;
            bgRect.setFill(Color.AZURE);
            bgRect.setOpacity(0.4);
            // The highlight is 4 px larger than the image, so a 32 px icon gets a 36 px rectangle,
            // about 60 px once the zoom is applied.
            bgRect.setWidth(imgSize + 4);
            bgRect.setHeight(imgSize + 4);
            bgRect.setArcHeight(5);
            bgRect.setArcWidth(5);
            if (blnZoom) {
                bgRect.setScaleX(ZOOM);
                bgRect.setScaleY(ZOOM);
            }
            // imgItem is added before bgRect below, so without this reordering the
            // semi-transparent rectangle would be drawn over the icon.
            bgRect.toBack();
            imgItem.toFront();
            PopupIcons.currentInstance.displayIconName(iconName);
            if (blnZoom) {
                imgItem.setScaleX(ZOOM);
                imgItem.setScaleY(ZOOM);
            }
        });
        // The secondary button opens the context menu, and every other button selects the icon.
        this.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.SECONDARY)) {
                Boolean inRecent = PopupIcons.currentInstance.currentPane == 0;
                // The check ignores case, so both "http" and "HTTP" prefixes mark the icon as
                // custom.
                Boolean isCustom = strURL.toLowerCase().startsWith("http");
                ContextMenu mnu = new ContextMenu();
                // Delete is offered only on pane 0 or for custom icons; when both hold, the
                // recent-icon deletion is the one used.
                if (inRecent || isCustom) {
                    MenuItem itm = new MenuItem(Main.i18n.tr("Delete"));
                    itm.setOnAction(e -> {
                        Log.debug("... about to delete: " + strURL);
                        if (inRecent) {
                            PopupIcons.deleteRecentIcon(strURL);
                        } else {
                            PopupIcons.deleteCustomIcon(strURL);
                        }
                    });
                    mnu.getItems().addAll(itm);
                }
                MenuItem itm2 = new MenuItem(Main.i18n.tr("Rename"));
                itm2.setOnAction(e -> {
                    // Hides the popup before showing the name dialog, which is parented to the
                    // popup's stage.
                    PopupIcons.currentInstance.hide();
                    InputQuery.create(Main.i18n.tr("Enter the New Icon's name"), iconName, PopupIcons.currentInstance.getStage(), new InputQuery.InputQueryValidateCallback() {
                        @Override
                        public void onResult(Boolean bOk, String strNewName) {
                            if (bOk) {
                                Log.debug("... about to rename: %s, to  %s", strURL, strNewName);
                                if (isCustom) {
                                    PopupIcons.renameCustomIcon(strURL, strNewName);
                                } else {
                                    PopupIcons.renameIcon(strURL, strNewName);
                                }
                            }
                            // Runs whether the dialog was confirmed or cancelled, returning focus
                            // to the last chat either way.
                            WindowManager.getInstance().FocusLastChat();
                        }

                        @Override
                        public String onValidate(String value) {
                            Log.debug("..validating: %s", value);
                            // A non-empty result string is the error shown to the user, and ""
                            // accepts the input; an empty value, or the icon's current name,
                            // always passes.
                            if ((!value.isEmpty() && !value.equals(iconName)) && PopupIcons.isIcon(value)) {
                                return Main.i18n.tr("Icon {0} Already Exists", value);
                            }
                            return "";
                        }
                    });
                    InputQuery.acceptEmpty();

                });
                mnu.getItems().addAll(itm2);

                // Set as Avatar needs both the allowHTML property and a custom URL.
                if (status.properties.getBoolean("allowHTML") && isCustom) {
                    MenuItem itm3 = new MenuItem(Main.i18n.tr("Set as Avatar"));
                    itm3.setOnAction(e -> {
                        // Any URL containing ".gif", in any case and at any position, is rejected.
                        if (strURL.toLowerCase().contains(".gif")) {
                            Main.ErrorNotify(Main.i18n.tr("Gif format not supported for Avatars"));
                        } else {
                            // Only the first token that StringParser yields from the URL is stored
                            // as the picture and as the image hash.
                            StringParser sp = new StringParser(strURL);
                            String sURL = sp.GetToken();
                            Options.getInstance().UseAlwaysGravatar = false;
                            status.pic = sURL;
                            status.ImageHash = sURL;
                            // An unnamed icon is still set as the avatar, but no confirmation
                            // message is shown.
                            if (!iconName.isEmpty()) {
                                Main.MessageNotify(Main.i18n.tr("{0} set as your Avatar", iconName));
                            }
                        }
                    });
                    mnu.getItems().addAll(itm3);
                }
                mnu.show(PopupIcons.currentInstance, event.getScreenX(), event.getScreenY());
            } else {
                PopupIcons.currentInstance.clicked(strURL, iconName);
            }
        });
        // Undoes every hover change, hiding the rectangle by opacity rather than removing it, and
        // clears the name display.
        this.setOnMouseExited(event -> {
            bgRect.setOpacity(0.0);
            bgRect.setScaleX(1.0);
            bgRect.setScaleY(1.0);
            imgItem.setScaleX(1.0);
            imgItem.setScaleY(1.0);
            PopupIcons.currentInstance.displayIconName("");
        });
        this.getChildren().addAll(imgItem, bgRect);
        return this;
    }

}
