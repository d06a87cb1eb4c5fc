/*
 * Drop-down popup anchored under a notifications button. It lists either pending events from
 * NodeClient.EventList or past ones from NodeClient.EventHistory, and the historyShowing flag
 * decides which. Show picks the mode and positions the popup, while add and discard keep the list,
 * the header text and the button's count badge in step through setInfo. Clicking an item runs the
 * registered CallbackEvent and then discards the item, which moves its event from the pending list
 * into history. Delayed hides re-check historyShowing, so switching to history in the meantime
 * keeps the popup open.
 */
package org.norlenix.gui.popup;

import garnono.GarnoNo;
import garnono.Main;

import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Popup;
import javafx.stage.Window;

import org.norlenix.core.model.EventInfo;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.client.NodeClient;
import org.norlenix.core.util.Log;
import org.norlenix.gui.Tools;

public class PopupEvents extends Popup {
   private  ScrollPane pane;
   private  final VBox panecontent = new VBox();
   private  final Label info = new Label();
   private  final Text sep = new Text(" - ");
   private  final Text sep2 = new Text(" - ");
   /**
    * Static icons shared by every instance: the plain globe backs the count badge, and the dimmed
    * one is shown when nothing is pending.
    */
   private  static final ImageView imgNotifs = new ImageView(new Image(PopupEvents.class.getResourceAsStream("/garnono/images/globe.png")));
   private  static final ImageView imgNotifsD = new ImageView(new Image(PopupEvents.class.getResourceAsStream("/garnono/images/globed.png")));
   private  final Hyperlink clearAll = new Hyperlink(Main.i18n.tr("Clear all"));
   private  final Hyperlink history = new Hyperlink(Main.i18n.tr("History"));
   public   Button owner;
   /**
    * Preferred size given to the scroll pane in prepareWindow.
    */
   private  final Double paneHeight = 515.0;
   private  final Double paneWidth = 365.0;
   private  static final Status s = Status.getInstance();

   public interface CallbackEvent {
      public void onSelection(EventInfo event);
   };

   final HBox header = new HBox();
   /**
    * True while the pane lists history items rather than pending events; read by setInfo, clearAll
    * and the delayed hide callbacks.
    */
   Boolean historyShowing = false;
   private CallbackEvent FCallBack = null;

   public PopupEvents(Button owner){
      super();
      this. owner = owner;
      setup();
      setInfo();
   }

   private void setup(){
      // The last step sets the owner's graphic, so a null owner fails here.
      assert owner != null;

      this.setAutoHide(true);

      pane = new ScrollPane() ;
      pane.setHmax(400);
      pane.setContent(panecontent);

      info.setFont(Font.font("Trebuchet",FontWeight.NORMAL,16));

      clearAll.setFocusTraversable(false);
      clearAll.setOnAction(e -> {
         // In history mode, clearing empties both the view and the stored history, then hides the
         // popup after a delay.
         if (historyShowing) {
            panecontent.getChildren().clear();
            NodeClient.EventHistory.clear();
            Tools. delayRun(1, ()-> { hide(); });

         } else {
            // Pending mode takes items from the end of the pane one at a time, moving each event
            // into history and deleting it from the pending list. Because doAdd inserts at index
            // 0, the last child holds the first event of EventList, so history receives the events
            // in list order. The loop casts every child, relying on pending mode holding only
            // event items.
            while (panecontent.getChildren().size() > 0) {
               PopupEventsItem evt = (PopupEventsItem) panecontent.getChildren().get(panecontent.getChildren().size() - 1);
               panecontent.getChildren().remove(panecontent.getChildren().size() - 1);
               NodeClient.EventHistory.getEvents().add(evt.event);
               NodeClient.EventList.deleteEvent(evt.event);
            }
            // The hide is delayed and skipped if history was opened in the meantime.
            Tools. delayRun(2, ()-> { if (! historyShowing) hide(); });
         }
         setInfo();
      });

      history.setFocusTraversable(false);
      history.setOnAction(e -> {
         // Switches the pane to history, then lets each new item refresh itself.
         displayHistory();
         update();
      });

      // Both separators are fully transparent and only space out the header links.
      sep.setFill(Color.AQUAMARINE);
      sep.setOpacity(0.0);

      sep2.setFill(Color.AQUAMARINE);
      sep2.setOpacity(0.0);

      header.getChildren().addAll(info, sep, clearAll, sep2, history);
      header.getStyleClass().add("popupevents");
      header.setPrefHeight(20);
      pane.getStyleClass().add("popupevents");

      owner.setGraphic(imgNotifsD);
   }

   public void Show() {

      // History opens by default only when nothing is pending but history has entries: for
      // example, 0 pending and 4 past opens history, while 1 pending opens events.
      historyShowing = (Count() == 0) && (NodeClient.EventHistory.count() > 0);
      if (! historyShowing) displayEvents(); else displayHistory();

      prepareWindow();

      Window win = owner.getScene(). getWindow();
      Point2D center = centerOf(owner);
      pane.setOpacity(0.95);

      // The popup is placed 210 to the left of and 15 below the button's screen center; with the
      // center at (420, 260), its corner goes to (210, 275).
      double x = center.getX() - 210;
      double y = center.getY() + 15;
      setOpacity(0.95);
      super.show(win, x, y);
      // The tray icon returns to normal once the list has been opened.
      GarnoNo.instance.setTrayNormal();
   }

   public int Count()
   {
      return NodeClient.EventList.count();
   }

   private void prepareWindow() {
      DropShadow ds = new DropShadow();
      ds.setOffsetY(4.0f);
      ds.setColor(Color.color(0.4f, 0.4f, 0.4f));
      pane.setEffect(ds);
      pane.setPrefSize(paneWidth, paneHeight);

      setInfo();

      // Content is rebuilt on each showing, with the header above the scroll pane in a fresh VBox.
      getContent(). clear();
      VBox vb = new VBox();
      vb.getChildren(). addAll(header,pane);

      getContent().addAll(vb);
      update();
   }

   public void setInfo() {
      if (historyShowing) {
         info.setText("  "+Main.i18n.tr("Past Notifications ({0})", NodeClient.EventHistory.count()));
      } else {
         if (Count() == 0)
            info.setText("    " + Main.i18n.tr("No more notifications."));
         else
            info.setText("  "+Main.i18n.trn("You have 1 Notification", "You have {0} Notifications", Count(), Count()));
         history.setVisible(true);
      }
      // The badge is the dimmed globe when nothing is pending. Otherwise a new StackPane puts the
      // count label over the globe, pushed up and right by negative margins. Adding the static
      // imgNotifs moves it out of the previous StackPane, since a JavaFX node has only one parent.
      if (Count() == 0) {
         owner.setGraphic(imgNotifsD);
         sep.setVisible(false);
      } else {
         sep.setVisible(true);
         StackPane sp = new StackPane();
         Label lblNum = new Label("" + Count());
         lblNum. getStyleClass(). add("counter");
         lblNum. setScaleX(0.7);
         lblNum. setScaleY(0.7);
         StackPane.setMargin(lblNum, new Insets(-8,-25,0,0));
         sp. getChildren(). addAll(imgNotifs, lblNum);
         owner.setGraphic(sp);
      }
   }

   public void discard(PopupEventsItem eventItem) {
      panecontent.getChildren().remove(eventItem);
      Log.debug("PopupEvents:  event discarded for: " + eventItem.getEvent().User);
      EventInfo event = eventItem.event;
      // Only an event actually removed from the pending list is added to history, so discarding
      // one that is already gone does not duplicate it.
      if (NodeClient.EventList.deleteEvent(event))
         NodeClient.EventHistory.addEvent(event);
      GarnoNo.instance.setTrayNormal();
      setInfo();
      // close window
      if (!historyShowing)
         if (Count() == 0) {
            Tools. delayRun(2, ()-> { if (! historyShowing) hide(); });
         }
   }

   public void discard(EventInfo event) {
      // Stops at the first item whose event is equal; returning right after discard also ends the
      // loop over the child list that discard has just changed.
      for (Node node : panecontent.getChildren()) {
         if (node instanceof PopupEventsItem) {
            PopupEventsItem item = (PopupEventsItem) node;
            if (item.event.equals(event)) {
               discard(item);
               return;
            }
         }
      }
   }

   public void update() {
      // Each event or history item refreshes its own display; other nodes are skipped.
      for (Node node : panecontent.getChildren()) {
         if (node instanceof PopupEventsItem) {
            PopupEventsItem eventItem = (PopupEventsItem) node;
            eventItem.update();
         } else if (node instanceof PopupHistoryItem) {
            PopupHistoryItem eventItem = (PopupHistoryItem) node;
            eventItem.update();
         }
      }
   }

   public void displayHistory() {
      history.setVisible(false);
      historyShowing = true;
      panecontent.getChildren().clear();
      for (EventInfo evt : NodeClient.EventHistory.getEvents()) {
         // Inserting at 0 puts the last history entry on top, and the view then scrolls to the
         // top.
         panecontent.getChildren().add(0, new PopupHistoryItem(evt, this));
      }
      pane.setVvalue(pane.getVmin());
      setInfo();
   }

   public void clicked(PopupEventsItem eventItem) {
      Log.debug("PopupEvents:  about to proccess event for: " + eventItem.getEvent().User);
      // The callback sees the event before discard moves it to history.
      if (FCallBack != null) FCallBack.onSelection(eventItem.getEvent());
      discard(eventItem);
   }

   public void Register(CallbackEvent consumer)
   {
      FCallBack = consumer;
   }

   private void doAdd(EventInfo event) {
      PopupEventsItem item = new PopupEventsItem(event);
      item.parent = this;
      // The newest item lands at the top, sized 10 narrower than the content box.
      panecontent.getChildren(). add(0, item.createPopupEventItem());
      item.setPrefWidth(panecontent.getWidth() - 10);
   }

   private void displayEvents() {
      Log.debug("PopupEvents::displayEvents displaying %d events",NodeClient.EventList.count());
      panecontent.getChildren().clear();
      for (EventInfo evt : NodeClient.EventList.getEvents())
         doAdd(evt);
      pane.setVvalue(pane.getVmin());
      setInfo();
   }

   public void add(EventInfo event) {
      // The event itself is not inserted here. Pending mode is forced and, if the popup is open,
      // the list is rebuilt from NodeClient.EventList, so the event appears only if it is already
      // there. Silent events update the badge but leave the tray icon alone.
      historyShowing = false;
      if (isShowing()) displayEvents();
      setInfo();
      if (! event.silent)
         GarnoNo.instance.setTrayNotifications();
   }

   public static Point2D centerOf(Control control) {
      // The button's center is converted to screen coordinates by adding the window position to
      // its scene position; for example, a 40 by 20 button at scene (100, 50) in a window at (300,
      // 200) gives (420, 260).
      Point2D center = control.localToScene(control.getWidth() / 2, control.getHeight() / 2);
      Window window = control.getScene().getWindow();
      Point2D locationOnScreen = new Point2D(window.getX(), window.getY());
      Point2D where = new Point2D(center.getX() + locationOnScreen.getX(), center.getY() + locationOnScreen.getY());
      return where;
   };

}
