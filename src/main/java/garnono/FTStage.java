/*
 * Builds the main undecorated window: the given root pane is wrapped in a NotificationPane, which
 * is wrapped in an Undecorator that becomes the scene root on a transparent stage. A dimming
 * StackPane added to the root acts as a modal overlay. showModalMessage adds content to it and
 * fades it in over 500 ms, and hideModalMessage runs the single static close callback, fades it
 * out and clears its children. The notify methods set the text and icon, show the pane and
 * schedule a hide, sharing the bnotifHiding flag so only one hide timer is pending at a time.
 */
package garnono;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.control.action.Action;
import org.norlenix.core.model.Status;
import org.norlenix.gui.Tools;
import org.norlenix.gui.others.undecorator.Undecorator;

/**
 * Norlenix GUI Stage class based on Undecorator.
 * This is the main window "Stage" for norlenix GUI
 * 
 */
public final class FTStage extends Stage 
{
    
    /**
     * Overlay for modal content. It stays a child of root for the stage's lifetime; showing and
     * hiding only toggles visibility, opacity and its children.
     */
    private StackPane modalDimmer = new StackPane();
    /**
     * True while the pointer is over the current modal node, so clicks on that node do not close
     * the overlay.
     */
    private Boolean FModalNode=false;
    private NotificationPane notifPane;
    Pane root;
    final  Image imgGeneric = new Image(getClass().getResourceAsStream("images/ftblue48.png"));
    Undecorator undecorator;
    private Node modalNode;
    /**
     * Static, so every FTStage shares one callback. hideModalMessage runs it once and then clears
     * it.
     */
    static private ModalCallback FModalCallBack = null;

    public FTStage(Pane newRoot, String title)
    {            
         root = newRoot;
 
        // ------------setup stage and icon-----------------------
        getIcons().add(imgGeneric);
        
        // ------------Setup notification Pane---------------------
        notifPane = new NotificationPane(root);
        notifPane.getStyleClass().add("NotifPane");
        notifPane.setShowFromTop(false);
        
        // ------------Setup modal dimmer---------------------
        root.setId("main");
        modalDimmer.setId("ModalDimmer");           
         // A click on the dim area outside the modal node closes the overlay. When the pointer is
         // over the node, the event is left unconsumed and the overlay stays.
         modalDimmer.setOnMouseClicked(event -> {
                if(FModalNode)
                    return;
                event.consume();                  
                 hideModalMessage();
         });
        if(root.lookup("ModalDimmer")==null) 
            root.getChildren().add(modalDimmer);

        
        // -----------------setup stage decorator--------------------
        setTitle(title);   
        // Hidden until showModalMessage makes it visible.
        modalDimmer.setVisible(false);
        // Nesting is undecorator > notifPane > root, so notifications appear inside the custom
        // window frame.
        undecorator = new Undecorator(this,notifPane);
        undecorator.getStylesheets().add("garnono/css/undecorator.css");
        Scene scene = new Scene(undecorator);
        setScene(scene); 
        GarnoNo.setStyle(scene,undecorator);
        root.setOnKeyPressed(GarnoNo.globalKeyEventHandler);
        // Releasing any key clears all three modifier flags in GarnoNo, not just the one for the
        // released key.
        root.setOnKeyReleased((KeyEvent event)->{
            GarnoNo.ControlDown=false;
            GarnoNo.ShiftDown=false;
            GarnoNo.AltDown=false;
        });

        // A transparent fill plus the TRANSPARENT stage style leaves no native decoration, so only
        // what the undecorator draws is visible.
        scene.setFill(Color.TRANSPARENT);
        initStyle(StageStyle.TRANSPARENT);
        
        // ------------Setup window size limits-----------------
        setMinWidth(500);
        setMinHeight(400);
        undecorator.setMinSize(500,400);   
        undecorator.installAccelerators(scene);
    }
    
     
     /**
      * Sets the undecorator's minimize state and iconifies the stage; restore reverses both steps.
      */
     public void minimize()
     {
        undecorator.minimizeProperty().set(true);
        setIconified(true);
     }

     public void restore()
     {
        undecorator.minimizeProperty().set(false);
        setIconified(false);
     }
     
     public void setIcon(Image imgIcon)
     {
         // A null image is ignored and the current icons stay. Otherwise the single new icon
         // replaces every existing one.
         if(imgIcon==null) return;
         getIcons().clear();
        getIcons().add(imgIcon);
     }
     
     public void setMinStageSize(double width, double height)
     {
        setMinWidth(width);
        setMinHeight(height);
        undecorator.setMinSize(width,height);
     }
     public void setHideFullScreen()
     {
        undecorator.hideFullScreenButton();
     }
     
    /**
     * Re-applies the theme at runtime: it clears all stylesheets, re-adds the undecorator base
     * sheet, then adds the current theme sheet through setStyle.
     */
    public void applyStyle() 
     {
        getScene().getStylesheets().clear();
        undecorator.getStylesheets().clear();
        undecorator.getStylesheets().add("garnono/css/undecorator.css");
        getScene().getStylesheets().clear();
        setStyle(getScene(),undecorator);
     }
    /**
     * Chooses the theme name from GarnoNo.getFXTheme unless the Status properties contain
     * forcedTheme. For example, a theme "dark" adds "garnono/css/dark.css" to the scene and, when
     * the undecorator is not null, to it as well.
     */
    static void setStyle(Scene scene,Undecorator undecorator) 
    {
        Status s=Status.getInstance();
       String strTheme=GarnoNo.getFXTheme();

        // a forced theme overrides the default theme
        if(s.properties.tagExists("forcedTheme"))
            strTheme = s.properties.get("forcedTheme");
      
        scene.getStylesheets().add("garnono/css/" + strTheme + ".css");
        if(undecorator!=null) 
            undecorator.getStylesheets().add("garnono/css/" + strTheme + ".css");
    }    
        
   public void fadeOut()
   {
        undecorator.setFadeOutTransition();
   }

   public void blinkStage()
   {
       if(isFocused()) return;

   }
   
   public Parent getRoot()
   {
       return root;
   }
   
   public Node getModalNode()
   {
       return modalNode;
   }
   
    /**
     * Returns true from the moment the fade-in starts until the fade-out finishes, not only while
     * the overlay is fully opaque.
     */
    public Boolean isModalVisible()
    {
        return (modalDimmer.isVisible());
    }
    
    /**
     * Replaces any earlier callback. It fires on the next hideModalMessage call that finds the
     * overlay visible.
     */
    public void setOnClose(ModalCallback consumer)
    {
        FModalCallBack=consumer;
    }   
    
    /**
     * True while a delayed hide is pending. Notifications that arrive meanwhile replace the text
     * but add no new timer. For example, a message at t=0 with delay 10 and another at t=8 are
     * both hidden at t=10.
     */
    Boolean bnotifHiding=false;
     
    public void MessageNotify(String strMessage)
    {
            // Uses a delay of 10, the same value ErrorNotify uses.
            MessageNotify(strMessage,10);
    }
    public void MessageNotify(String strMessage, double delay)
    {
        notifPane.setText(strMessage);
        notifPane.setGraphic(new ImageView(Main.me.imgNotifInfo)); 
        notifPane.show();
        if(bnotifHiding) return;
        bnotifHiding=true;
         Tools.delayRun(delay, () -> {
                notifPane.hide();
                bnotifHiding=false;
        });      
    }    
    
    /**
     * The action is added to the pane's action list and uses a fixed delay of 12. The onHidden
     * handler set here empties the action list each time the pane hides.
     */
    public void MessageNotify(String strMessage, Action action)
    {
        notifPane.setText(strMessage);
        notifPane.setGraphic(new ImageView(Main.me.imgNotifInfo)); 
        notifPane.show();
        notifPane.getActions().add(action);
        if(bnotifHiding) return;    
        bnotifHiding=true;
        Tools.delayRun(12.0, () -> {
                notifPane.hide();
                bnotifHiding=false;
        });
        notifPane.setOnHidden((Event event)-> {
              notifPane.getActions().clear();
        });
    }  
    /**
     * Same flow as MessageNotify, but with the error icon and a fixed delay of 10.
     */
    public void ErrorNotify(String strMessage)
    {
        notifPane.setText(strMessage);
        notifPane.setGraphic(new ImageView(Main.me.imgNotifError));
        notifPane.show();
        if(bnotifHiding) return;     
        bnotifHiding=true;
        Tools.delayRun(10.0, () -> {
                notifPane.hide();
                bnotifHiding=false;
       });       
    }
  
    /**
     * Anchoring to all four edges makes the dimmer fill the root when the root is an AnchorPane.
     */
    public void showModalMessage(Node node)
    {
        AnchorPane.setTopAnchor(modalDimmer,0.0);
        AnchorPane.setLeftAnchor(modalDimmer,0.0);
        AnchorPane.setRightAnchor(modalDimmer,0.0);
        AnchorPane.setBottomAnchor(modalDimmer,0.0);
        
         node.setOnMouseEntered(event -> {
                FModalNode=true;
        });
        node.setOnMouseExited(event -> {
             FModalNode=false;
       });
         
         
        // The node is wrapped in a VBox whose maximum size is set to the node's preferred size, so
        // the StackPane centres it instead of stretching it across the window.
        VBox sp = new VBox();
        sp.getChildren().add(node);
        sp.setSpacing(10);
        // Escape pressed while focus is inside the overlay closes it through hideModalMessage.
        modalDimmer.addEventFilter(KeyEvent.KEY_PRESSED, (KeyEvent event) -> {
            if(KeyCode.ESCAPE.equals(event.getCode())) {
                hideModalMessage();
            }
        });
        sp.setMaxSize(node.prefWidth(-1),node.prefHeight(-1));   
        modalDimmer.getChildren().add(sp);
        StackPane.setAlignment(sp, Pos.CENTER);

        // The fade-in runs only if the overlay was hidden. If it is already showing, the new
        // content is simply stacked on the existing children.
        if(!modalDimmer.isVisible())
        {
            modalDimmer.setOpacity(0.0);
            modalDimmer.setVisible(true);
                // Caching is on only for the 500 ms opacity animation and is turned off in the end
                // frame. modalNode is also assigned only at that point, so getModalNode still
                // returns the old value during the fade.
                modalDimmer.setCache(true);            
                Timeline timeline = new Timeline();
                timeline.getKeyFrames().addAll(new KeyFrame(Duration.millis(500),(ActionEvent event) -> {
                        modalDimmer.setCache(false);
                        modalNode=node;
                      },  new KeyValue (modalDimmer.opacityProperty(), 1,Interpolator.EASE_BOTH)));
                timeline.play(); 
        }
    }
  
  
    /**
     * Does nothing when the overlay is already hidden. The callback runs before the fade starts,
     * and modalNode is cleared at once. After 500 ms the dimmer is hidden and all of its children
     * are removed, so the next showModalMessage starts from an empty overlay.
     */
    public void hideModalMessage()
    {
       if(!modalDimmer.isVisible()) return; 
       if(FModalCallBack!=null)
            FModalCallBack.onClose();
       
        FModalCallBack = null;
        modalNode=null;
        modalDimmer.setCache(true);            
        Timeline timeline = new Timeline();
        timeline.getKeyFrames().addAll(new KeyFrame(Duration.millis(500),(ActionEvent event) -> {
                modalDimmer.setCache(false);
                modalDimmer.setVisible(false);
                modalDimmer.getChildren().clear();
              },  new KeyValue (modalDimmer.opacityProperty(), 0,Interpolator.EASE_BOTH)));
        timeline.play(); 
    }

    /**
     * Receives notice that the modal overlay is closing; register one with setOnClose.
     */
    public interface ModalCallback 
    {
        void onClose();
    }
    
}
