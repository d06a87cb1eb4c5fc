/*
 * Stand-in for outside window-decoration code (an "Undecorator" that draws the title bar and
 * window buttons of a transparent, undecorated Stage). No registry serves it, so this small
 * replacement, in plain JavaFX, has only the members garnono.FTStage calls.
 */
package org.norlenix.gui.others.undecorator;

import javafx.animation.FadeTransition;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

/**
 * Wraps the client area in a BorderPane under a title bar whose buttons minimize, maximize, toggle
 * full screen or close the stage, and a double-click on the bar toggles maximized. Dragging the
 * bar moves the window unless it is maximized, and the corner grip resizes it. Setting the
 * minimize property iconifies the stage, and de-iconifying resets the property to false. Closing
 * runs the stage's close-request handler first and closes only if the handler leaves the event
 * unconsumed.
 */
public class Undecorator extends StackPane {

    private final Stage stage;
    private final BooleanProperty minimize = new SimpleBooleanProperty(false);
    private final Button btnFullScreen = new Button("\u2922");
    private double dragX, dragY;

    public Undecorator(Stage stage, Region clientArea) {
        this.stage = stage;
        getStyleClass().add("undecorator");

        Label title = new Label();
        title.textProperty().bind(stage.titleProperty());
        title.getStyleClass().add("undecorator-title");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button btnMin = new Button("_");
        Button btnMax = new Button("\u25a1");
        Button btnClose = new Button("\u2715");
        btnMin.setOnAction(e -> minimize.set(true));
        btnMax.setOnAction(e -> stage.setMaximized(!stage.isMaximized()));
        btnFullScreen.setOnAction(e -> stage.setFullScreen(!stage.isFullScreen()));
        btnClose.setOnAction(e -> close());
        for (Button b : new Button[] {btnMin, btnMax, btnFullScreen, btnClose}) {
            b.getStyleClass().add("undecorator-button");
            b.setFocusTraversable(false);
        }

        HBox bar = new HBox(6, title, spacer, btnMin, btnMax, btnFullScreen, btnClose);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.getStyleClass().add("undecorator-bar");
        bar.setOnMousePressed(e -> {
            dragX = e.getScreenX() - stage.getX();
            dragY = e.getScreenY() - stage.getY();
        });
        bar.setOnMouseDragged(e -> {
            if (stage.isMaximized()) return;
            stage.setX(e.getScreenX() - dragX);
            stage.setY(e.getScreenY() - dragY);
        });
        bar.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) stage.setMaximized(!stage.isMaximized());
        });

        // resize handle at the bottom-right corner
        Region grip = new Region();
        grip.getStyleClass().add("undecorator-resize");
        grip.setPrefSize(12, 12);
        grip.setMaxSize(12, 12);
        grip.setCursor(Cursor.SE_RESIZE);
        grip.setOnMouseDragged(e -> {
            stage.setWidth(Math.max(getMinWidth(), e.getScreenX() - stage.getX()));
            stage.setHeight(Math.max(getMinHeight(), e.getScreenY() - stage.getY()));
        });
        StackPane.setAlignment(grip, Pos.BOTTOM_RIGHT);

        BorderPane frame = new BorderPane(clientArea);
        frame.setTop(bar);
        frame.getStyleClass().add("undecorator-frame");
        getChildren().addAll(frame, grip);

        minimize.addListener((obs, oldValue, newValue) -> {
            if (newValue) stage.setIconified(true);
        });
        stage.iconifiedProperty().addListener((obs, oldValue, newValue) -> {
            if (!newValue) minimize.set(false);
        });
    }

    // asks the stage to close, as its window system close button would
    private void close() {
        EventHandler<WindowEvent> handler = stage.getOnCloseRequest();
        WindowEvent event = new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST);
        if (handler != null) handler.handle(event);
        if (!event.isConsumed()) stage.close();
    }

    public BooleanProperty minimizeProperty() {
        return minimize;
    }

    public void installAccelerators(Scene scene) {
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.M, KeyCombination.SHORTCUT_DOWN), () -> minimize.set(true));
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.F11), () -> {
            if (btnFullScreen.isVisible()) stage.setFullScreen(!stage.isFullScreen());
        });
    }

    public void hideFullScreenButton() {
        btnFullScreen.setVisible(false);
        btnFullScreen.setManaged(false);
    }

    public void setFadeOutTransition() {
        FadeTransition fade = new FadeTransition(Duration.millis(400), this);
        fade.setFromValue(1.0);
        fade.setToValue(0.0);
        fade.setOnFinished(e -> {
            stage.hide();
            setOpacity(1.0);
        });
        fade.play();
    }
}
