/*
 * Stand-in for the registration server (client type 1, RegUserClient): registers a new account
 * (205 AuthHash + node list), refuses a nick that is taken (209), gives the node list (241) and
 * resets a forgotten password (246). No mail can leave this machine: the reset mail is written to
 * the outbox folder in the stand-in's data folder.
 */
package org.norlenix.stubs;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

import org.norlenix.core.network.Base;
import org.norlenix.core.util.FastCrypt;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.Utils;

/**
 * Every login first gets SR_KEY2, then the password token picks the action: either of the two
 * bracketed markers asks for the node list or a reset, and any other value registers the nick or,
 * if the nick exists with the same hash, sends its AuthHash again. Requests after that are only
 * logged.
 */
public class RegistrationSession extends StandInConnection {

    public RegistrationSession(StandInServer server, Socket socket) {
        super(server, socket, Base.CT_USER_REG);
    }

    @Override
    protected String hostCode() {
        return "registration";
    }

    @Override
    protected void onAuth(StringParser auth) {
        String nick = auth.GetToken().trim();
        String pass = auth.GetToken();
        auth.GetToken(); // magic number
        auth.GetToken(); // hardware id
        auth.GetToken();
        auth.GetToken();
        auth.GetToken(); // theme
        String email = auth.GetToken().trim();

        send(Base.SR_KEY2, "");
        StandInStore store = server.store;

        if (pass.equals("<refresh_nodes>")) {
            send(241, server.nodeList());
            return;
        }
        if (pass.equals("<reset_password>")) {
            resetPassword(nick, email);
            return;
        }

        StandInStore.Account account = store.account(nick);
        if (account != null) {
            if (account.passHash.equals(pass)) {
                // the owner registering again from another machine
                send(205, StringParser.Tokens(account.authHash, server.nodeList()));
            } else {
                send(209, "The nick " + nick + " is already taken");
            }
            return;
        }
        if (!Utils.isValidNickName(nick)) {
            send(209, "The nick " + nick + " is not valid");
            return;
        }
        account = new StandInStore.Account();
        account.nick = nick;
        account.passHash = pass;
        account.email = email;
        account.authHash = FastCrypt.generateKey();
        account.address = store.freeAddress();
        store.data.accounts.put(nick.toLowerCase(), account);
        store.save();
        StandInServer.log("registered %s (%s), address %s", nick, email, account.address);
        send(205, StringParser.Tokens(account.authHash, server.nodeList()));
    }

    private void resetPassword(String nick, String email) {
        StandInStore.Account account = server.store.account(nick);
        if (account == null && !email.isEmpty()) {
            for (StandInStore.Account item : server.store.data.accounts.values()) {
                if (item.email.equalsIgnoreCase(email)) {
                    account = item;
                }
            }
        }
        if (account == null) {
            send(209, "No account for that nick or e-mail");
            return;
        }
        String password = FastCrypt.generateKey().substring(0, 10);
        account.passHash = FastCrypt.HashStr(password);
        account.authHash = FastCrypt.generateKey();
        server.store.save();

        File outbox = new File(server.store.folder, "outbox");
        outbox.mkdirs();
        File mail = new File(outbox, account.nick + "-" + System.currentTimeMillis() + ".txt");
        try {
            Files.writeString(mail.toPath(), "To: " + account.email + "\nSubject: your new password\n\n"
                    + "The password of " + account.nick + " is now: " + password + "\n");
        } catch (IOException ex) {
            StandInServer.log("cannot write %s: %s", mail, ex);
        }
        StandInServer.log("password of %s reset, mail in %s", account.nick, mail);
        send(246, "");
    }

    @Override
    protected void onMessage(int code, String data) {
        StandInServer.log("registration: request %d ignored", code);
    }
}
