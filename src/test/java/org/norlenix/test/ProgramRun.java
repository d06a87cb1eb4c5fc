package org.norlenix.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.stage.Popup;
import javafx.stage.Window;

import garnono.Chat;
import garnono.GarnoNo;
import garnono.Main;
import org.norlenix.core.model.Status;
import org.norlenix.gui.ChatUser;
import org.norlenix.gui.dialogs.LoginDialog;

/**
 * The program in a second JVM, as the job tests run it: started with this JVM's class path and the NORLENIX_*
 * settings, its output lines "RESULT key=value" read into a map (the output kept in target/); and, inside that
 * JVM, what a test's child class does in the program's window and how it reports.
 */
public final class ProgramRun {

    /** The longest a job test waits for one program to end: past it the program is ended, and its test fails. */
    static final long LONGEST_RUN_MINUTES = 5;

    private ProgramRun() {
    }

    /** A free port of this machine. */
    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The main of that class in a new JVM with this JVM's class path, its errors joined to its output. */
    public static ProcessBuilder java(String mainClass, String... args) {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true);
    }

    /** The program (the main of a test's child class) on that data folder and a free port, against the stand-in registration server at regPort and the web stand-in at webPort. */
    public static ProcessBuilder program(Class<?> run, Path home, int regPort, int webPort, String... args) throws Exception {
        ProcessBuilder pb = java(run.getName(), args);
        pb.environment().put("NORLENIX_HOME", home.toString());
        pb.environment().put("NORLENIX_PORT", String.valueOf(freePort()));
        pb.environment().put("NORLENIX_REG_SERVER", "localhost:" + regPort);
        pb.environment().put("NORLENIX_WEB", "http://127.0.0.1:" + webPort);
        return pb;
    }

    /** The web stand-in on that port (its Ollama API on a free one), its data in the folder, its output to the file. */
    public static Process web(int webPort, Path data, File out) throws Exception {
        ProcessBuilder pb = java("org.norlenix.stubs.web.WebStandIn", String.valueOf(webPort), String.valueOf(freePort()));
        pb.environment().put("NORLENIX_WEB_DATA", data.toString());
        return pb.redirectOutput(out).start();
    }

    /** What the test does when the program reports a key (given as reported, without the prefix). */
    public interface Reaction {
        void on(String key) throws Exception;
    }

    /** Reads the program's output to its end: added to target/LOG.out, each "RESULT key=value" put in the map as prefix + key. */
    public static void read(Process process, String log, String prefix, Map<String, String> result) {
        read(process, log, prefix, result, key -> {
        });
    }

    /** As read(process, log, prefix, result), handing each reported key to the reaction once it is in the map. */
    public static void read(Process process, String log, String prefix, Map<String, String> result, Reaction reaction) {
        Thread deadline = new Thread(() -> {
            try {
                if (!process.waitFor(LONGEST_RUN_MINUTES, TimeUnit.MINUTES))
                    process.destroyForcibly();
            } catch (InterruptedException ignored) {
            }
        });
        deadline.setDaemon(true);
        deadline.start();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                PrintWriter out = new PrintWriter(new FileWriter("target/" + log + ".out", true), true)) {
            String line;
            while ((line = in.readLine()) != null) {
                out.println(line);
                String key = put(line, prefix, result);
                if (key != null)
                    reaction.on(key);
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Puts a line "RESULT key=value" in the map as prefix + key and gives back the key; null for any other line. */
    public static String put(String line, String prefix, Map<String, String> result) {
        if (!line.startsWith("RESULT "))
            return null;
        String[] kv = line.substring(7).split("=", 2);
        result.put(prefix + kv[0], kv[1]);
        return kv[0];
    }

    // ---------------------------------------------------------------- inside the program's JVM

    /** What a test's child class does in the program. */
    public interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps; when they throw, prints it and ends the JVM with 1, which the program's window would keep alive. */
    public static void orExit(Steps steps) {
        try {
            steps.run();
        } catch (Throwable ex) {
            ex.printStackTrace(System.out);
            System.exit(1);
        }
    }

    /** Tells the test a result, as a line "RESULT key=value" of the output. */
    public static void report(String key, Object value) {
        System.out.println("RESULT " + key + "=" + value);
    }

    /** TestSupport.onFx where what the task throws can't be thrown on. */
    public static <T> T fx(Callable<T> task) {
        try {
            return TestSupport.onFx(task);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** The field of that name of the object (or the static one of a class), private or not. */
    public static Object field(Object owner, String name) throws Exception {
        Class<?> cl = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = cl.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    /** Sets the text of a controller's text field, named as in the controller. */
    public static void text(Object controller, String name, String value) throws Exception {
        ((TextField) field(controller, name)).setText(value);
    }

    /** The text of a controller's lblInfo label, "" when it has none. */
    public static String labelOf(Object controller) {
        try {
            String text = TestSupport.onFx(() -> ((Label) field(controller, "lblInfo")).getText());
            return text == null ? "" : text;
        } catch (Exception ex) {
            return "";
        }
    }

    /** Starts the program as the README does (GarnoNo.main) and waits for its login dialog. */
    public static void startProgram() throws Exception {
        new Thread(() -> GarnoNo.main(new String[0])).start();
        TestSupport.waitFor(() -> Main.me != null && LoginDialog.instance != null && GarnoNo.isModalVisible(), 40000);
    }

    /** Logs in from the login dialog and reports "logged": whether the node took it. */
    public static void login(String nick, String password) throws Exception {
        fx(() -> {
            text(LoginDialog.instance, "username", nick);
            text(LoginDialog.instance, "password", password);
            LoginDialog.instance.btnLogin.fire();
            return null;
        });
        report("logged", TestSupport.waitFor(() -> Status.getInstance().nodeClient.isLogged(), 20000));
    }

    /** Fires the item of the main window's Tools menu. */
    public static void menu(String item) throws Exception {
        TestSupport.onFx(() -> {
            for (Node node : GarnoNo.stg.getScene().getRoot().lookupAll(".menu-button"))
                for (MenuItem mi : ((MenuButton) node).getItems())
                    if (item.equals(mi.getText())) mi.fire();
            return null;
        });
    }

    /** Fires the hyperlinks with that text in the dialog (on the FX thread). */
    public static void fireLink(Parent dialog, String text) {
        for (Node node : dialog.lookupAll(".hyperlink"))
            if (text.equals(((Hyperlink) node).getText())) ((Hyperlink) node).fire();
    }

    /** Closes the modal dialog and waits for it to fade out, as a user would before the next one. */
    public static void closeModal() throws Exception {
        TestSupport.onFx(() -> {
            GarnoNo.hideModalMessage();
            return null;
        });
        TestSupport.waitFor(() -> !GarnoNo.isModalVisible(), 5000);
        // a fade begun before this one (the program closing its dialog too) ends later and empties the next dialog
        Thread.sleep(1000);
    }

    /** Presses the button of that id on the notice (a popup) that shows, as the user does; false when none showed. */
    public static boolean pressOnNotice(String button) throws Exception {
        if (!TestSupport.waitFor(() -> fx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Popup && w.isShowing()
                && ((Popup) w).getScene().getRoot().lookup("#" + button) != null)), 15000))
            return false;
        fx(() -> {
            for (Window w : new ArrayList<>(Window.getWindows()))
                if (w instanceof Popup && w.isShowing()) {
                    Node node = ((Popup) w).getScene().getRoot().lookup("#" + button);
                    if (node != null)
                        ((Button) node).fire();
                }
            return null;
        });
        return true;
    }

    /** The names in the user list of the room's chat (none while it is not open). */
    public static List<String> users(String room) {
        return fx(() -> {
            Chat chat = Chat.allRooms.get(room);
            if (chat == null)
                return List.of();
            return ((List<?>) field(chat, "userList")).stream().map(u -> ((ChatUser) u).getName()).collect(Collectors.toList());
        });
    }
}
