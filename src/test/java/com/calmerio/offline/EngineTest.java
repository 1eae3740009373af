/*
 * Drives the diagnostic endpoints against the small encrypted knowledge graph in the test assets.
 * It covers ranking by complaint text, severity and referral from danger signs and vitals, age and
 * sex limits, reruns by symptom id, search, treatment support and post-test actions. Each test
 * stores activation keys, starts MainActivity and signs in before calling the API. The last test
 * stores a wrong key to show that the engine stays unready.
 */
package com.calmerio.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class EngineTest extends AppTestBase {
    /**
     * The complaint names fever and headache, Malaria's two symptoms, for a 30-year-old woman. The
     * patient fields let a diagnosis register the patient too. The body holds a single closing
     * brace, so replace("}", ...) appends fields just before it.
     */
    static final String FEVER = "{\"complaint\":\"Fever and headache since Monday\",\"age\":30,\"sex\":\"female\","
            + "\"patient_id\":\"P-0000abcd\",\"first_name\":\"Ada\",\"surname\":\"Obi\",\"provider_id\":\"DR-1\"}";

    /**
     * Returns the first name in top_diagnoses; getJSONObject(0) throws if the list is empty.
     */
    static String top(JSONObject result) throws Exception {
        return result.getJSONArray("top_diagnoses").getJSONObject(0).getString("name");
    }

    @Test
    public void diagnoseRanksTheMatchingConditionAndSavesTheEncounter() throws Exception {
        storeActivation(KG_KEY);
        startMainActivity();
        signIn();
        // Both diagnose paths are run with the same body, and each run saves its own encounter.
        for (String path : new String[]{"/api/v2/diagnose", "/api/encounter/diagnose"}) {
            JSONObject result = json("POST", path, FEVER);
            assertEquals("Malaria", top(result));
            assertEquals("Malaria", result.getString("diagnosis"));
            // Only fever and headache match, so words such as "Monday" in the complaint count for
            // nothing.
            assertEquals(2, result.getJSONArray("matched_symptoms").length());
            JSONObject saved = json("GET", "/api/encounters/" + result.getString("encounter_id"), null);
            assertEquals("Malaria", saved.getString("diagnosis"));
            assertEquals("P-0000abcd", saved.getString("patient_id"));
        }
        // The names from the diagnose body become patient Ada Obi, and the two runs leave two
        // pending sync items.
        assertEquals("Ada Obi", json("GET", "/api/patients/P-0000abcd", null).getString("name"));
        assertEquals(2, new EncryptedDbHelper(app(), DB_KEY).getPendingSyncItems(10).size());
    }

    @Test
    public void dangerSignsAndVitalsRaiseSeverityAndReferral() throws Exception {
        storeActivation(KG_KEY);
        startMainActivity();
        signIn();
        JSONObject plain = json("POST", "/api/v2/diagnose", FEVER);
        assertEquals("moderate", plain.getString("severity"));
        assertFalse(plain.getBoolean("referral_needed"));

        // SpO2 88 is under the 92 limit while 37.0 is under 39.5. Low oxygen is therefore the only
        // sign detected, and on its own it makes the case severe with referral.
        JSONObject lowOxygen = json("POST", "/api/v2/diagnose",
                FEVER.replace("}", ",\"vitals\":{\"spo2\":88,\"temperature\":37.0}}"));
        assertEquals("severe", lowOxygen.getString("severity"));
        assertTrue(lowOxygen.getBoolean("referral_needed"));
        assertEquals("low oxygen saturation", lowOxygen.getJSONArray("danger_signs_detected").getString(0));

        JSONObject convulsing = json("POST", "/api/v2/diagnose",
                FEVER.replace("}", ",\"danger_signs\":[\"Convulsions\"]}"));
        // The danger sign is sent as "Convulsions" and reported back lowercase.
        assertEquals("convulsions", convulsing.getJSONArray("danger_signs_detected").getString(0));
        assertEquals("severe", convulsing.getString("severity"));
    }

    @Test
    public void ageAndSexLimitConditions() throws Exception {
        storeActivation(KG_KEY);
        startMainActivity();
        signIn();
        // Threatened abortion is limited to females aged 12 to 50. It ranks first here, disappears
        // for a male, and yields an empty diagnosis at age 8.
        String bleeding = "{\"complaint\":\"vaginal bleeding\",\"age\":%s,\"sex\":\"%s\"}";
        assertEquals("Threatened abortion", top(json("POST", "/api/v2/diagnose", String.format(bleeding, 25, "female"))));
        assertEquals(0, json("POST", "/api/v2/diagnose", String.format(bleeding, 25, "male"))
                .getJSONArray("top_diagnoses").length());
        assertEquals("", json("POST", "/api/v2/diagnose", String.format(bleeding, 8, "female")).getString("diagnosis"));
    }

    @Test
    public void rerunRanksByTheChosenSymptoms() throws Exception {
        storeActivation(KG_KEY);
        startMainActivity();
        signIn();
        assertEquals("Malaria", top(json("POST", "/api/v2/diagnose", FEVER)));
        // Symptom ids replace the complaint text, and with these two ids the top result moves from
        // Malaria to Pneumonia.
        JSONObject rerun = json("POST", "/api/v2/rerun", "{\"symptom_ids\":[\"S1\",\"S3\"],\"age\":30,\"sex\":\"female\"}");
        assertEquals("Pneumonia", top(rerun));
        assertEquals("kg_rerun", rerun.getString("source"));
    }

    @Test
    public void searchSupportAndTestResultsComeFromTheKnowledgeGraph() throws Exception {
        storeActivation(KG_KEY);
        startMainActivity();
        signIn();
        JSONArray found = json("GET", "/api/diagnoses/search?q=mal", null).getJSONArray("results");
        assertEquals(1, found.length());
        assertEquals("Malaria", found.getJSONObject(0).getString("name"));
        // "mal" finds Malaria, but the single letter "m" returns nothing, even though it appears
        // in two names.
        assertEquals(0, json("GET", "/api/diagnoses/search?q=m", null).getJSONArray("results").length());

        // At age 4 only the child dose is returned. At age 30 with an empty sex, the adult dose
        // comes first.
        JSONArray child = json("GET", "/api/diagnoses/Malaria/clinical-support?age=4&sex=male", null)
                .getJSONArray("treatments");
        assertEquals(1, child.length());
        assertEquals("Artemether-lumefantrine (child dose)", child.getJSONObject(0).getString("name"));
        assertEquals("Artemether-lumefantrine (adult dose)", json("GET",
                "/api/diagnoses/Malaria/clinical-support?age=30&sex=", null)
                .getJSONArray("treatments").getJSONObject(0).getString("name"));

        // The RDT result maps to its action through the knowledge graph; encounter E-1 is never
        // created in this test.
        JSONObject tested = json("POST", "/api/encounters/E-1/test-result",
                "{\"test_name\":\"Malaria RDT\",\"result\":\"positive\"}");
        assertEquals("Start artemether-lumefantrine", tested.getJSONArray("post_test_actions").getString(0));
    }

    @Test
    public void aWrongKgKeyLeavesTheEngineNotReady() throws Exception {
        // A key that cannot decrypt the assets leaves the engine unready. Sign-in still works, the
        // start toast warns, status reports false, and diagnose answers an error.
        storeActivation("not-the-kg-key");
        startMainActivity();
        signIn();
        assertEquals("Engine not ready — please activate first", ShadowToast.getTextOfLatestToast());
        assertFalse(json("GET", "/api/apk/status", null).getBoolean("engine_ready"));
        assertEquals("Engine not ready. Please activate first.", json("POST", "/api/v2/diagnose", FEVER).getString("error"));
    }
}
