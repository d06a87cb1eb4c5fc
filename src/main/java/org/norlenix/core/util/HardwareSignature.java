package org.norlenix.core.util;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.norlenix.core.others.MD5Util;

/**
 * Signature of the machine the program runs on, sent with the authentication data
 */
public class HardwareSignature {
    private static String hwid = null;

    // MD5 of the machine id (Linux) or, without one, of the system and user names
    public static synchronized String hwid1() {
        if (hwid == null) {
            String strMachine = "";
            try {
                strMachine = new String(Files.readAllBytes(Paths.get("/etc/machine-id")), StandardCharsets.UTF_8).trim();
            } catch (Exception ex) {
                Log.debug("HardwareSignature::hwid1  no machine id: %s", ex.getMessage());
            }
            if (strMachine.isEmpty()) {
                strMachine = System.getProperty("os.name") + System.getProperty("os.arch") + System.getProperty("user.name") + System.getProperty("user.home");
            }
            hwid = MD5Util.md5Hex(strMachine);
        }
        return hwid;
    }
}
