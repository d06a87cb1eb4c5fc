package garnono;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.norlenix.test.ProgramRun.report;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.gui.dialogs.LoginDialog;
import org.norlenix.test.ProgramRun;
import org.norlenix.test.TestSupport;

/**
 * The program started as the README starts it (GarnoNo.main), twice on one data folder, each in its own JVM:
 * the first start shows the window with the login dialog, is given empty login fields, moves the window,
 * changes a setting and quits; the second start comes back with them.
 */
class GarnoNoStartTest {

    @TempDir
    static Path home;

    static Map<String, String> first;
    static Map<String, String> second;

    @BeforeAll
    static void startTwice() throws Exception {
        int port = ProgramRun.freePort();
        first = start("first", port);
        second = start("second", port);
    }

    @Test
    void startShowsTheMainWindowWithTheLoginDialog() {
        assertEquals("true", first.get("shown"));
        assertEquals("|Rooms", first.get("mainTab"));
        assertEquals("[|Windows, |ContactsList, |Lists, |Messages, |MediaPlayer]", first.get("sidebars"));
        assertEquals("true", first.get("login"));
    }

    @Test
    void loginRefusesAnEmptyNickOrPassword() {
        assertEquals("All fields must be filled", first.get("emptyPassword"));
        assertEquals("All fields must be filled", first.get("emptyNick"));
        assertEquals("false", first.get("connecting"));
    }

    @Test
    void quittingKeepsTheWindowAndTheSettingsForTheNextStart() {
        assertEquals("130.0 90.0 900.0 640.0", second.get("geometry"));
        assertEquals("true", second.get("tabsBottom"));
        assertEquals(Side.BOTTOM.toString(), second.get("tabsSide"));
    }

    // runs the program in a new JVM on the test's data folder and gives back what it reported
    static Map<String, String> start(String step, int port) throws Exception {
        File out = home.resolve(step + ".out").toFile();
        ProcessBuilder pb = ProgramRun.java(Run.class.getName(), step);
        pb.environment().put("NORLENIX_HOME", home.toString());
        pb.environment().put("NORLENIX_PORT", String.valueOf(port));
        pb.redirectOutput(out);
        Process process = pb.start();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        Map<String, String> result = new HashMap<>();
        for (String line : Files.readAllLines(out.toPath(), StandardCharsets.UTF_8))
            ProgramRun.put(line, "", result);
        assertTrue(result.containsKey("done"), "the " + step + " start did not end:\n" + Files.readString(out.toPath()));
        return result;
    }

    /** The program's start in the child JVM, and what the test does with it there. */
    public static class Run {

        public static void main(String[] args) {
            ProgramRun.orExit(() -> steps(args));
        }

        static void steps(String[] args) throws Exception {
            new Thread(() -> GarnoNo.main(new String[0])).start();
            // nothing here touches Main before the start has loaded the saved status (Main keeps the instance it finds)
            boolean shown = TestSupport.waitFor(() -> GarnoNo.stg != null && GarnoNo.stg.isShowing(), 40000);
            report("shown", shown);
            if (args[0].equals("first")) {
                report("login", TestSupport.waitFor(() -> LoginDialog.instance != null && GarnoNo.isModalVisible(), 10000));
                // the window system's late answers to the first show would undo a resize made before them
                Thread.sleep(1000);
                TestSupport.onFx(() -> {
                    report("mainTab", Main.getTabMain().getTabs().get(0).getId());
                    for (Node pane : GarnoNo.stg.getScene().getRoot().lookupAll(".tab-pane")) {
                        List<String> ids = ((TabPane) pane).getTabs().stream().map(Tab::getId).toList();
                        if (ids.contains("|Windows")) report("sidebars", ids);
                    }

                    Node dialog = LoginDialog.instance.lblInfo;
                    while (!dialog.getStyleClass().contains("FTDialog")) dialog = dialog.getParent();
                    TextField nick = (TextField) dialog.lookup("#username");
                    TextField password = (TextField) dialog.lookup("#password");
                    nick.setText("alice");
                    password.setText("");
                    LoginDialog.instance.btnLogin.fire();
                    report("emptyPassword", LoginDialog.instance.lblInfo.getText());
                    LoginDialog.instance.lblInfo.setText("");
                    nick.setText("");
                    password.setText("secret");
                    LoginDialog.instance.btnLogin.fire();
                    report("emptyNick", LoginDialog.instance.lblInfo.getText());
                    report("connecting", Status.getInstance().nodeClient.isConnected() || Status.getInstance().RetryServer);

                    GarnoNo.stg.setX(130);
                    GarnoNo.stg.setY(90);
                    GarnoNo.stg.setWidth(900);
                    GarnoNo.stg.setHeight(640);
                    Options.getInstance().TabsBottom = true;
                    return null;
                });
                // the window takes its new size when the window system answers
                TestSupport.waitFor(() -> GarnoNo.stg.getWidth() == 900 && GarnoNo.stg.getHeight() == 640, 5000);
                report("done", true);
                TestSupport.onFx(() -> {
                    Main.close();
                    return null;
                });
            } else {
                TestSupport.onFx(() -> {
                    report("geometry", GarnoNo.stg.getX() + " " + GarnoNo.stg.getY() + " " + GarnoNo.stg.getWidth() + " " + GarnoNo.stg.getHeight());
                    report("tabsBottom", Options.getInstance().TabsBottom);
                    report("tabsSide", Main.getTabMain().getSide());
                    return null;
                });
                report("done", true);
                System.exit(0);
            }
        }
    }
}
