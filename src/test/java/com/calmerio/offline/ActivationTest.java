/*
 * Checks the activation endpoint's two refusals while no keys are stored. An empty PIN answers 400
 * with an "error", and a PIN the licence server rejects answers 400 with a "detail". In both cases
 * the status and the keystore stay unactivated.
 */
package com.calmerio.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calmerio.offline.stubs.ActivationServer;

import org.json.JSONObject;
import org.junit.Test;


public class ActivationTest extends AppTestBase {
    @Test
    public void activationNeedsAPinAndTheLicenceServerRefuses() throws Exception {
        ActivationServer licenceServer = new ActivationServer(port("calmerio.activation_server"));
        try {
            startMainActivity();
            Object[] empty = http("POST", "/api/apk/activate", "{\"pin\":\"\"}");
            assertEquals(400, empty[0]);
            assertEquals("PIN is required", new JSONObject((String) empty[1]).getString("error"));

            // With a non-empty PIN the answer switches from "error" to a "detail" starting
            // "Activation failed", so the PIN check passed and the refusal came afterwards.
            Object[] refused = http("POST", "/api/apk/activate", "{\"pin\":\"123456\"}");
            assertEquals(400, refused[0]);
            assertTrue(new JSONObject((String) refused[1]).getString("detail").startsWith("Activation failed"));
            assertFalse(json("GET", "/api/apk/status", null).getBoolean("activated"));
            assertFalse(new KeystoreManager(app()).isActivated());
        } finally {
            licenceServer.stop();
        }
    }
}
