/*
 * Controller for an embedded browser that runs an OAuth token login and passes the resulting
 * profile to the registration dialog. initialize loads the authorization page and watches every
 * finished page load. A redirect to a page outside the login host has its access token taken from
 * the URL fragment, and a profile request is loaded with it. When that response page loads, its
 * text is parsed as JSON into FBResponse, handed to RegistrationDialog.me, and the stage is
 * closed.
 */
package org.norlenix.gui.dialogs;

import com.fasterxml.jackson.databind.ObjectMapper;

import garnono.FTStage;

import java.net.URL;
import java.net.URLDecoder;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.norlenix.core.model.FBResponse;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.Utils;

public class FBLoggingDialog implements Initializable {
    @FXML
    private WebView browser;

    private WebEngine webEngine;

    /**
     * Static stage closed after the profile arrives; setStage must be called before the profile
     * page finishes loading.
     */
    private static FTStage stage;

    public static void setStage(FTStage stg) {
        stage = stg;
    }

    /**
     * Any failure while parsing or decoding is only logged, and registration is then not called.
     */
    private void proccessFBResponse(String strResponse) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            FBResponse response = mapper.readValue(strResponse, FBResponse.class);
            // The email and picture URL arrive URL-encoded; the picture URL is also XML-unescaped
            // after decoding.
            response.email = response.email == null ? "" : URLDecoder.decode(response.email, "UTF-8");
            response.picture.data.url = Utils.unescapeXML(URLDecoder.decode(response.picture.data.url, "UTF-8"));
            // Relies on the registration dialog's controller already existing in its static me.
            RegistrationDialog.me.facebookRegistration(response);
        } catch (Exception ex) {
            Log.error("FBLoggingDialog::proccessFBResponse  error: " + ex);
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        webEngine = browser.getEngine();
        webEngine.load(Utils.webURL("https://www.facebook.com/dialog/oauth?client_id=YOUR_FB_APP_ID&response_type=token&scope=public_profile,email&redirect_uri=https://www.app-site.example/fb.html"));
        Log.debug("FB Login initiated");
        webEngine.getLoadWorker().stateProperty().addListener(
                (ObservableValue<? extends Worker.State> observable, Worker.State oldState, Worker.State newState) -> {
                    // Only completed loads are examined, so redirects and failed loads are
                    // ignored.
                    if (newState == Worker.State.SUCCEEDED) {
                        String strUri = webEngine.getLocation();
                        // The profile response is shown as a page; its body HTML is stripped to
                        // leave the JSON text.
                        if (strUri.startsWith(Utils.webURL("https://graph.facebook.com/me"))) {
                            String strHtml = (String) webEngine.executeScript("document.body.innerHTML");
                            String strResponse = Utils.stripHTML(strHtml);
                            proccessFBResponse(strResponse);
                            // The stage is closed even when parsing failed, because errors are
                            // caught inside proccessFBResponse.
                            stage.close();
                            return;     // EXIT from here!
                        }
                        // Pages still on the login host are where the user signs in, so no token
                        // is looked for there.
                        if (!strUri.startsWith(Utils.webURL("https://www.facebook.com/dialog"))) {
                            int tp = strUri.indexOf("#access_token=");
                            if (tp > 0) {                             // a valid token!
                                tp += "#access_token=".length();
                                String strToken = strUri.substring(tp);
                                int ta = strToken.indexOf("&");
                                if (ta > 0) {                           // There was MORE after !
                                    strToken = strToken.substring(0, ta);
                                }
                                // OK, we can now request actual information from the response
                                webEngine.load(Utils.webURL("https://graph.facebook.com/me?fields=name,email,picture.type(large)&access_token=" + strToken));
                            }
                        }
                    }
                });
    }


}
