package com.calmerio.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {
    @Test
    public void mainScreenLoadsLocalServerAndAsksForActivation() throws Exception {
        startMainActivity();
        assertEquals("Engine not ready — please activate first", ShadowToast.getTextOfLatestToast());
        JSONObject status = json("GET", "/api/apk/status", null);
        assertFalse(status.getBoolean("activated"));
    }
}
