/*
 * Exercises the clinic endpoints of the embedded server: provider registration, login and password
 * reset, the facility list, patients, encounters and stats, plus the answers for odd paths. Before
 * each test, storeActivation puts keys in place. Each test then starts MainActivity so the server
 * listens, and drives it through AppTestBase's http and json helpers. Patient and encounter calls
 * need the bearer token that signIn stores. Some tests seed rows straight through
 * EncryptedDbHelper with DB_KEY, the same database key storeActivation saves, and the server then
 * reports those rows.
 */
package com.calmerio.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class ClinicApiTest extends AppTestBase {
    /**
     * This is the valid registration body. Tests derive invalid variants by plain string
     * replacement on it, so each variant differs from it in one field.
     */
    static final String PROVIDER = "{\"username\":\"amina\",\"password\":\"Secret123\",\"name\":\"Dr Amina\","
            + "\"recovery_pin\":\"4321\",\"state\":\"Kano\"}";

    @Before
    public void activate() throws Exception {
        // Runs before every test, so each one starts activated as FAC-001 "Hope Clinic", which the
        // status test reads back.
        storeActivation(KG_KEY);
    }

    /**
     * Returns only the status code, the first element of http's {code, body, head} answer.
     */
    static int code(String method, String path, String body) throws Exception {
        return (Integer) http(method, path, body)[0];
    }

    /**
     * The provider endpoints report their validation messages in a "detail" field, which this
     * helper reads from a POST answer.
     */
    static String detail(String path, String body) throws Exception {
        return json("POST", path, body).getString("detail");
    }

    @Test
    public void registeredProviderLogsInAndShowsInStatus() throws Exception {
        startMainActivity();
        JSONObject registered = json("POST", "/api/providers/register", PROVIDER);
        // Only the prefixes of the token and provider id are fixed, so only the prefixes are
        // checked.
        assertTrue(registered.getString("token").startsWith("offline-token-"));
        assertTrue(registered.getString("provider_id").startsWith("DR-"));

        // Status reflects both the stored activation and the provider just registered.
        // engine_ready is true because storeActivation stored KG_KEY, the key the test assets are
        // encrypted with.
        JSONObject status = json("GET", "/api/apk/status", null);
        assertTrue(status.getBoolean("activated"));
        assertTrue(status.getBoolean("registered"));
        assertTrue(status.getBoolean("engine_ready"));
        assertEquals("Hope Clinic", status.getString("facility_name"));
        assertEquals("Dr Amina", status.getString("doctor_name"));

        JSONObject login = json("POST", "/api/providers/login", "{\"username\":\"amina\",\"password\":\"Secret123\"}");
        assertEquals(registered.getString("provider_id"), login.getString("provider_id"));
        // A wrong password and an unknown username both answer 401, so the code alone does not
        // tell which one failed.
        assertEquals(401, code("POST", "/api/providers/login", "{\"username\":\"amina\",\"password\":\"Wrong1234\"}"));
        assertEquals(401, code("POST", "/api/providers/login", "{\"username\":\"nobody\",\"password\":\"Secret123\"}"));
    }

    @Test
    public void registerChecksFieldsAndTakenUsernames() throws Exception {
        startMainActivity();
        String weak = "Password must be at least 8 characters with 1 uppercase, 1 lowercase, and 1 number.";
        // Replacing amina" with " turns "username":"amina" into "username":"", an empty username.
        assertEquals("Username is required.", detail("/api/providers/register", PROVIDER.replace("amina\"", "\"")));
        // "Sec1" is too short and "secret123" has no uppercase letter; both failures produce the
        // same combined message.
        assertEquals(weak, detail("/api/providers/register", PROVIDER.replace("Secret123", "Sec1")));
        assertEquals(weak, detail("/api/providers/register", PROVIDER.replace("Secret123", "secret123")));
        // A name made of one space is reported as missing, just like an absent name.
        assertEquals("Name is required.", detail("/api/providers/register", PROVIDER.replace("Dr Amina", " ")));
        assertEquals("Recovery PIN must be at least 4 digits.", detail("/api/providers/register", PROVIDER.replace("4321", "43")));
        // The same two-digit PIN body is posted a second time to check the status code behind the
        // message.
        assertEquals(400, code("POST", "/api/providers/register", PROVIDER.replace("4321", "43")));
        assertEquals(200, code("POST", "/api/providers/register", PROVIDER));
        // Repeating the valid registration with a username that is already taken answers 409
        // instead of 200.
        assertEquals(409, code("POST", "/api/providers/register", PROVIDER));
    }

    @Test
    public void passwordResetNeedsTheRecoveryPin() throws Exception {
        startMainActivity();
        json("POST", "/api/providers/register", PROVIDER);
        String reset = "/api/providers/reset-password";
        // Leaving out new_password gives the generic message, before any user or PIN is checked.
        assertEquals("All fields are required.", detail(reset, "{\"username\":\"amina\",\"recovery_pin\":\"4321\"}"));
        // The failures come back in this order: a short new password 400, an unknown user 404, a
        // wrong PIN 403. The right PIN then succeeds with 200.
        assertEquals(400, code("POST", reset, "{\"username\":\"amina\",\"recovery_pin\":\"4321\",\"new_password\":\"short\"}"));
        assertEquals(404, code("POST", reset, "{\"username\":\"nobody\",\"recovery_pin\":\"4321\",\"new_password\":\"NewPass123\"}"));
        assertEquals(403, code("POST", reset, "{\"username\":\"amina\",\"recovery_pin\":\"9999\",\"new_password\":\"NewPass123\"}"));
        assertEquals(200, code("POST", reset, "{\"username\":\"amina\",\"recovery_pin\":\"4321\",\"new_password\":\"NewPass123\"}"));
        assertEquals(200, code("POST", "/api/providers/login", "{\"username\":\"amina\",\"password\":\"NewPass123\"}"));
        // After the reset, the old password no longer logs in.
        assertEquals(401, code("POST", "/api/providers/login", "{\"username\":\"amina\",\"password\":\"Secret123\"}"));
        // Five wrong PINs in a row lock the reset, even for the right PIN
        for (int i = 0; i < 5; i++) {
            // The wrong PINs differ on each try, 9990 to 9994, so the lock counts failures rather
            // than repeats. The single wrong PIN at 267 was followed by a success and did not
            // cause the lock.
            assertEquals(403, code("POST", reset, "{\"username\":\"amina\",\"recovery_pin\":\"999" + i + "\",\"new_password\":\"NewPass123\"}"));
        }
        assertEquals(429, code("POST", reset, "{\"username\":\"amina\",\"recovery_pin\":\"4321\",\"new_password\":\"NewPass456\"}"));
    }

    @Test
    public void facilityNameComesFromAProviderWhenActivationStoredNone() throws Exception {
        // Overwrites the activation info stored before the test with FAC-002 and empty other
        // values, so no clinic name is on hand from activation.
        new KeystoreManager(app()).storeActivationInfo("", "FAC-002", "");
        // This provider row links Sunrise Clinic to the same facility id, FAC-002.
        new EncryptedDbHelper(app(), DB_KEY).saveProvider("DR-1", "bola", "x:y", "1111", "Dr Bola",
                "Sunrise Clinic", "FAC-002", "Lagos", "CHEW");
        startMainActivity();
        JSONObject facility = json("GET", "/api/facilities", null).getJSONArray("facilities").getJSONObject(0);
        assertEquals("FAC-002", facility.getString("id"));
        assertEquals("Sunrise Clinic", facility.getString("name"));
        // The keystore's clinic name matches the API answer after the request, not just the listed
        // facility.
        assertEquals("Sunrise Clinic", new KeystoreManager(app()).getClinicName());
    }

    @Test
    public void patientsAreRegisteredListedOpenedAndCounted() throws Exception {
        startMainActivity();
        // Before signIn the bearer token is empty, so both the patient list and patient
        // registration answer 401.
        assertEquals(401, code("GET", "/api/patients", null));
        assertEquals(401, code("POST", "/api/patients/register", "{\"name\":\"Musa\"}"));
        signIn();
        // Two body shapes are accepted: first_name with last_name, or a single name. Ada Obi comes
        // back with its two parts joined by a space.
        JSONObject ada = json("POST", "/api/patients/register",
                "{\"first_name\":\"Ada\",\"last_name\":\"Obi\",\"age\":34,\"sex\":\"female\",\"phone\":\"0801\"}");
        JSONObject musa = json("POST", "/api/patients/register", "{\"name\":\"Musa\",\"age\":8,\"sex\":\"male\"}");
        // Patient ids take the form P- followed by eight lowercase hex digits.
        assertTrue(ada.getString("patient_id").matches("P-[a-f0-9]{8}"));

        JSONArray patients = json("GET", "/api/patients", null).getJSONArray("patients");
        assertEquals(2, patients.length());
        assertEquals("Ada Obi", json("GET", "/api/patients/" + ada.getString("patient_id"), null).getString("name"));
        assertEquals(8, json("GET", "/api/patients/" + musa.getString("patient_id"), null).getInt("age"));
        // A missing patient is reported through an "error" field; only that message is checked,
        // not the status code.
        assertEquals("Patient not found", json("GET", "/api/patients/P-00000000", null).getString("error"));

        // This encounter is saved through the database during the test run, and it counts toward
        // encounters_today as well as the total.
        new EncryptedDbHelper(app(), DB_KEY).saveEncounter("E-1", ada.getString("patient_id"), "DR-1",
                "cough", "{}", "Pneumonia", "moderate", "Dr Amina", "FAC-001");
        JSONObject stats = json("GET", "/api/stats", null);
        assertEquals(2, stats.getInt("total_patients"));
        assertEquals(1, stats.getInt("total_encounters"));
        assertEquals(1, stats.getInt("encounters_today"));
    }

    @Test
    public void encountersAreListedOpenedSavedAndSignedOff() throws Exception {
        startMainActivity();
        // Reading a single encounter also needs the token.
        assertEquals(401, code("GET", "/api/encounters/E-1", null));
        signIn();
        EncryptedDbHelper db = new EncryptedDbHelper(app(), DB_KEY);
        db.saveEncounter("E-1", "P-aaaa0001", "DR-1", "fever", "{\"diagnosis\":\"Malaria\"}", "Malaria", "moderate", "Dr A", "FAC-001");
        db.saveEncounter("E-2", "P-bbbb0002", "DR-1", "cough", "{}", "Pneumonia", "moderate", "Dr A", "FAC-001");

        assertEquals(2, json("GET", "/api/encounters", null).getJSONArray("encounters").length());
        // The patient_id query narrows the list to that patient's single encounter.
        JSONArray forPatient = json("GET", "/api/encounters?patient_id=P-aaaa0001", null).getJSONArray("encounters");
        assertEquals(1, forPatient.length());
        assertEquals("E-1", forPatient.getJSONObject(0).getString("encounter_id"));
        // The singular /api/encounter/{id} path returns the stored result JSON as a nested
        // "result" object.
        assertEquals("Malaria", json("GET", "/api/encounter/E-1", null).getJSONObject("result").getString("diagnosis"));

        // working_dx_json is a JSON string carried inside the JSON body, so it is escaped twice in
        // Java source. Reading the encounter back gives it as a parsed working_dx object.
        json("PATCH", "/api/encounters/E-1/save-progress", "{\"working_dx_json\":\"{\\\"name\\\":\\\"Typhoid\\\"}\"}");
        assertEquals("Typhoid", json("GET", "/api/encounters/E-1", null).getJSONObject("working_dx").getString("name"));

        JSONObject signed = json("PATCH", "/api/encounters/E-1/sign-off",
                "{\"doctor_note\":\"Seen\",\"soap_plan\":\"ACT\",\"signed_by\":\"Dr A\"}");
        // Sign-off answers "signed_off", while the stored encounter then reads "signed".
        assertEquals("signed_off", signed.getString("status"));
        JSONObject encounter = json("GET", "/api/encounters/E-1", null);
        assertEquals("signed", encounter.getString("status"));
        assertEquals("Seen", encounter.getString("doctor_note"));
        assertEquals("Typhoid", encounter.getJSONObject("working_dx").getString("name"));
        // Two saves, a progress save and a sign-off leave only two pending items; the limit of 10
        // does not cut the list. The second item's payload carries signed_off true.
        List<JSONObject> queued = db.getPendingSyncItems(10);
        assertEquals(2, queued.size());
        assertTrue(new JSONObject(queued.get(1).getString("payload")).getBoolean("signed_off"));

        // Saving a signed encounter again keeps its sign-off
        db.saveEncounter("E-1", "P-aaaa0001", "DR-1", "fever", "{\"diagnosis\":\"Malaria\"}", "Malaria", "moderate", "Dr A", "FAC-001");
        // The resave brought back the original result JSON, yet the status and doctor note set at
        // sign-off remain.
        encounter = json("GET", "/api/encounters/E-1", null);
        assertEquals("signed", encounter.getString("status"));
        assertEquals("Seen", encounter.getString("doctor_note"));

        assertEquals("Encounter not found", json("GET", "/api/encounters/E-404", null).getString("error"));
    }

    @Test
    public void otherApiPathsAnswerAsTheCodeSays() throws Exception {
        startMainActivity();
        // The debug path is refused, and an unmatched /api path answers status "ok" rather than an
        // error.
        assertEquals("Not available", json("GET", "/api/debug/db", null).getString("error"));
        assertEquals("ok", json("GET", "/api/unknown/path", null).getString("status"));
        // An OPTIONS preflight answers 200 with an empty JSON object, and its CORS header names
        // the local page's origin.
        Object[] preflight = http("OPTIONS", "/api/patients", null);
        assertEquals(200, preflight[0]);
        assertEquals("{}", preflight[1]);
        assertTrue(((String) preflight[2]).contains("Access-Control-Allow-Origin: http://localhost:8080\r\n"));
    }
}
