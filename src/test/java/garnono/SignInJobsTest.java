/*
 * Runs the whole program end to end and checks what it left behind. run starts a StandInServer
 * with one account already registered, launches Run.main in a child JVM through ProgramRun, and
 * reads the child's reports into result. The child drives the GUI through registration, a password
 * reset, the port test, a password change with a new login, a server outage and the exit, and it
 * reports after each step. When the child reports "drop", the callback stops the server and starts
 * a new one with the same data folder and ports, and the child's reconnection steps wait for that.
 * The test methods only read result, exitCode and the server's store, so they count on run having
 * finished.
 */
package garnono;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.norlenix.test.ProgramRun.closeModal;
import static org.norlenix.test.ProgramRun.field;
import static org.norlenix.test.ProgramRun.fireLink;
import static org.norlenix.test.ProgramRun.labelOf;
import static org.norlenix.test.ProgramRun.menu;
import static org.norlenix.test.ProgramRun.report;
import static org.norlenix.test.ProgramRun.text;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.fxml.FXMLLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norlenix.core.model.Status;
import org.norlenix.gui.dialogs.LoginDialog;
import org.norlenix.gui.dialogs.RegistrationDialog;
import org.norlenix.stubs.StandInServer;
import org.norlenix.test.ProgramRun;
import org.norlenix.test.TestSupport;

/**
 * Signing in from the program's start (GarnoNo.main in a second JVM, against the stand-in servers of this one):
 * registration (a taken nick refused, a forgotten password answered), the port test, a password change after
 * which the old password is refused and the new one logs in, the connection lost and found again, quitting.
 */
class SignInJobsTest {

    @TempDir
    static Path home;

    /**
     * The drop callback replaces this instance, so the tests and stopServers see whichever server
     * is running at the end.
     */
    static StandInServer server;
    /**
     * The child's reports, keyed by the names used in Run.steps. Boolean reports are compared as
     * the strings "true" or "false".
     */
    static final Map<String, String> result = new ConcurrentHashMap<>();
    /**
     * Zero only if "Exit Program" ended the child. If the menu did not end it, steps calls
     * System.exit(2) after ten seconds.
     */
    static int exitCode;

    @BeforeAll
    static void run() throws Exception {
        // stand-in servers of its own, so that a rerun registers alice again
        server = new StandInServer(Files.createTempDirectory("standin").toFile(), 0, 0, 0);
        // The ports in use are read back later with getRegPort, getNodePort and getRoomsPort, so
        // the restart can reuse them.
        server.start();
        // bob registered before
        TestSupport.account(server, "bob", "bobpw").email = "bob@mail.example";
        // The child gets the home folder, the registration port and a free local port.
        Process process = ProgramRun.program(Run.class, home, server.getRegPort(), ProgramRun.freePort()).start();
        // The callback is called with each reported key, and only "drop" causes any action.
        ProgramRun.read(process, "SignInJobsTest-program", "", result, key -> {
            if (key.equals("drop")) {
                // the servers go away and come back on the same ports
                File data = server.store.folder;
                // The ports are read before stop so that the new server listens where the child
                // will reconnect.
                int[] ports = { server.getRegPort(), server.getNodePort(), server.getRoomsPort() };
                server.stop();
                // The outage lasts long enough for the child to see it. The child's "dropped" wait
                // allows ten seconds.
                Thread.sleep(2000);
                server = new StandInServer(data, ports[0], ports[1], ports[2]);
                server.start();
            }
        });
        // A child still running after twenty seconds is killed.
        if (!process.waitFor(20, TimeUnit.SECONDS))
            process.destroyForcibly();
        exitCode = process.exitValue();
    }

    @AfterAll
    static void stopServers() {
        server.stop();
    }

    @Test
    void registrationRefusesATakenNickThenRegistersAndConnects() {
        assertEquals("The nick bob is already taken", result.get("taken"));
        assertEquals("true", result.get("registered"));
        assertEquals("true", result.get("nodelist"));
    }

    @Test
    void aForgottenPasswordIsAnswered() {
        assertEquals("E-mail was sent to RESET the password", result.get("reset"));
        // The reset answer leaves at least one mail in the store's outbox folder.
        assertTrue(new File(server.store.folder, "outbox").list().length > 0);
    }

    @Test
    void thePortTestPassesAndAnswersNoWhileDisconnected() {
        assertEquals("true", result.get("portcheck"));
        assertEquals("true", result.get("portcheckOffline"));
    }

    @Test
    void afterAPasswordChangeTheOldOneIsRefusedAndTheNewOneLogsIn() {
        assertEquals("true", result.get("changed"));
        assertEquals("true", result.get("disconnected"));
        // The actual text is passed as the failure message, so a different refusal shows up in the
        // report.
        assertTrue(result.get("oldRefused").startsWith("Could not log to the Network"), result.get("oldRefused"));
        assertEquals("true", result.get("newLogged"));
    }

    @Test
    void theConnectionComesBackWhenTheServersDoThenTheProgramQuits() {
        assertEquals("true", result.get("dropped"));
        assertEquals("true", result.get("reconnected"));
        // A missing "done" means steps stopped before its end.
        assertNotNull(result.get("done"), "the program did not get to the end: see target/SignInJobsTest-program.out");
        assertEquals(0, exitCode);
        // The server must have counted online time for the registered nick.
        assertTrue(server.store.account("alice").timeOnline > 0);
    }

    /** The program's start in the child JVM, and what a user does with it there. */
    public static class Run {

        /**
         * The child's shared program state. Every wait below polls its fields.
         */
        static final Status s = Status.getInstance();

        public static void main(String[] args) {
            ProgramRun.orExit(() -> steps(args));
        }

        static void steps(String[] args) throws Exception {
            ProgramRun.startProgram();

            // registration: from the login dialog's link
            TestSupport.onFx(() -> {
                // The "Register" link is found by its text under the login window's root and fired
                // on the FX thread.
                fireLink(GarnoNo.stg.getScene().getRoot(), "Register");
                return null;
            });
            // This is read after onFx has returned, once the link's handler has run.
            RegistrationDialog reg = RegistrationDialog.me;
            TestSupport.onFx(() -> {
                text(reg, "username", "bob");
                text(reg, "password", "other");
                text(reg, "email", "bob@mail.example");
                text(reg, "emailverify", "bob@mail.example");
                ((Button) field(reg, "btnServer")).fire();
                return null;
            });
            // Waits for any label text, which here is the answer to the taken nick.
            TestSupport.waitFor(() -> !labelOf(reg).isEmpty(), 10000);
            report("taken", labelOf(reg));

            TestSupport.onFx(() -> {
                text(reg, "username", "alice");
                text(reg, "password", "pass1");
                text(reg, "email", "alice@mail.example");
                text(reg, "emailverify", "alice@mail.example");
                ((Button) field(reg, "btnServer")).fire();
                return null;
            });
            // A successful registration ends with the node client logged in.
            report("registered", TestSupport.waitFor(() -> s.nodeClient.isLogged(), 20000));
            // The node list file is expected under the home folder's data directory once the
            // client has connected.
            report("nodelist", new File(s.home + "data/nodelist.dat").exists());

            // the forgotten password of another user, from the same dialog
            TestSupport.onFx(() -> {
                text(reg, "username", "bob");
                text(reg, "email", "bob@mail.example");
                // The reset request is built from the nick and email entered just above.
                fireLink(GarnoNo.stg.getScene().getRoot(), "Forgot your password?");
                return null;
            });
            TestSupport.waitFor(() -> labelOf(reg).contains("RESET"), 10000);
            report("reset", labelOf(reg));
            // Closes the registration dialog before the menus are used.
            closeModal();

            // the port test: the node sends <FW> to this program's port
            s.FirewallPassed = false;
            menu("Port check");
            report("portcheck", TestSupport.waitFor(() -> s.FirewallPassed, 10000));
            closeModal();

            // change the password
            String authHash = s.AuthHash;
            menu("Change Password");
            TestSupport.onFx(() -> {
                Parent root = GarnoNo.stg.getScene().getRoot();
                ((TextField) root.lookup("#edtCurrent")).setText("pass1");
                ((TextField) root.lookup("#edtNewPass")).setText("newpass2");
                ((TextField) root.lookup("#edtRetype")).setText("newpass2");
                // The Change button is found by its text among the .button nodes two parents up
                // from the current password field.
                for (Node node : root.lookup("#edtCurrent").getParent().getParent().lookupAll(".button"))
                    if ("Change".equals(((Button) node).getText())) ((Button) node).fire();
                return null;
            });
            report("changed", TestSupport.waitFor(() -> !s.AuthHash.equals(authHash), 10000));
            closeModal();

            // log out, then in again: the old password is refused, the new one logs in
            menu("Disconnect");
            report("disconnected", TestSupport.waitFor(() -> !s.nodeClient.isConnected(), 10000));
            TestSupport.onFx(() -> {
                // A fresh login dialog is loaded from its FXML with the program's resource bundle
                // and shown modally.
                GarnoNo.showModalMessage(FXMLLoader.load(LoginDialog.class.getResource("LoginDialog.fxml"), Main.i18n.getResources()));
                text(LoginDialog.instance, "password", "pass1");
                LoginDialog.instance.btnLogin.fire();
                return null;
            });
            // Waits for the refusal text before it is read.
            TestSupport.waitFor(() -> LoginDialog.instance.lblInfo.getText().startsWith("Could not"), 10000);
            // Line breaks become spaces so that the reported value stays on one line.
            report("oldRefused", LoginDialog.instance.lblInfo.getText().replace('\n', ' '));
            TestSupport.onFx(() -> {
                text(LoginDialog.instance, "password", "newpass2");
                LoginDialog.instance.btnLogin.fire();
                return null;
            });
            report("newLogged", TestSupport.waitFor(() -> s.nodeClient.isLogged(), 10000));

            // the servers go away and come back
            report("drop", true);
            report("dropped", TestSupport.waitFor(() -> !s.nodeClient.isLogged(), 10000));
            // The allowance of forty seconds covers the parent's two-second pause plus the
            // client's reconnect attempts.
            report("reconnected", TestSupport.waitFor(() -> s.nodeClient.isLogged(), 40000));

            // the port test while disconnected: none is made, so the port is not known to be reachable
            menu("Disconnect");
            TestSupport.waitFor(() -> !s.nodeClient.isConnected(), 10000);
            menu("Port check");
            // The value is read right after the menu call, without a wait. The first port test
            // left FirewallPassed true, so "true" is reported only if disconnecting or the menu
            // cleared it.
            report("portcheckOffline", !s.FirewallPassed);

            // "done" is reported before the exit, because the exit ends the JVM.
            report("done", true);
            menu("Exit Program");
            // If "Exit Program" ended the JVM, exit code 0 is seen. Otherwise the child exits with
            // 2 and the exitCode test fails.
            Thread.sleep(10000);
            System.exit(2);
        }
    }
}
