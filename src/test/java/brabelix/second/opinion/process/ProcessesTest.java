/*
 * Starts each BPMN process by id through RunProcess and checks what the local HTTP server recorded
 * as a result: messages posted to the SMS, email and push queues, ticket and user fields it
 * changed, and payments it captured. The server starts and the default zone becomes UTC once
 * before all tests, and the published list is emptied before each one. RunProcess keeps one engine
 * per JVM, so every test runs on the same deployment. Expected phones, addresses and counts are
 * those of the server's data.
 */
package brabelix.second.opinion.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * Each process in processes.bpmn20.xml started through RunProcess, against the stand-in in stubs/.
 */
public class ProcessesTest {

    /**
     * These are the queue names as sent in each publish body's "queue" field, and published(queue)
     * matches them exactly, so a misspelt name finds no message.
     */
    private static final String SMS = "sms-subscribe", EMAIL = "ses-mail-subscribe", PUSH = "push-subscribe";

    @BeforeClass
    public static void startStandIn() throws IOException {
        // Before any delegate class loads and logs in
        StandInServer.start();
        // The date test expects midnight for 0 ms, which is how the epoch reads in UTC; at
        // UTC+05:30, for instance, the same instant is 05:30.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @Before
    public void forgetMessages() {
        // The list is static on the server and outlives each test, so without this only() and the
        // emptiness checks would count messages from earlier tests.
        StandInServer.published.clear();
    }

    private static Map<String, Object> run(String processId, String variables) {
        // Values keep their JSON type in the map, so "statusId":"5" arrives as a String and
        // "userId":21 as an Integer.
        return RunProcess.run(processId, new JSONObject(variables).toMap());
    }

    private static String notification(String caseId, int userId, String sendTo, String topic, String sms,
            String email, String push) {
        // The channel flags are the strings "1" and "0", the push flag goes under
        // "pushnotification", and the arguments run sms, email, push.
        return new JSONObject().put("caseId", caseId).put("userId", userId).put("sendTo", sendTo).put("topic", topic)
                .put("sms", sms).put("email", email).put("pushnotification", push).toString();
    }

    /** The one message published to the queue. */
    private static JSONObject only(String queue) {
        List<JSONObject> payloads = StandInServer.published(queue);
        assertEquals(queue, 1, payloads.size());
        return payloads.get(0);
    }

    private static int userActive(int userId) {
        // Reads the field back from the server's in-memory data, which the userStatus call
        // changes; the test expects 1 after marking available and 2 after marking away.
        return StandInServer.find("users", "id", userId).getInt("user_active");
    }

    // One test a process

    @Test
    public void assignsTheCaseToTheActiveUserWithFewestPendingTasks() {
        // Specialist 12 has no tickets but is away; 11 has one ticket, 10 two
        assertEquals("11", run("assignTask", "{\"roleTypeId\":\"2\",\"caseId\":\"C102\"}").get("taskAssignee"));

        JSONObject sms = only(SMS).getJSONObject("data");
        assertEquals("+919800000011", sms.getString("number"));
        assertEquals("Dear Brabelix Specialist, Case C102 has been assigned to you. Please visit "
                + "http://127.0.0.1:8089/backoffice/ to process the case.", sms.getString("message"));
        assertEquals("dr.sunita@brabelix.example", only(EMAIL).getJSONArray("recipients").getString(0));

        // Role 4 has no user: nobody is assigned and nothing is sent
        StandInServer.published.clear();
        // taskAssignee comes back null, whether it was never set or set to null, and the emptied
        // list shows that nothing was published.
        assertNull(run("assignTask", "{\"roleTypeId\":\"4\",\"caseId\":\"C102\"}").get("taskAssignee"));
        assertTrue(StandInServer.published.isEmpty());
    }

    @Test
    public void notifiesThePatientOnEveryChannel() {
        run("sendNotification", notification("C100", 20, "patient", "reportReady", "1", "1", "1"));

        assertEquals("+919800000020", only(SMS).getJSONObject("data").getString("number"));
        JSONObject email = only(EMAIL);
        assertEquals("asha@patient.example", email.getJSONArray("recipients").getString(0));
        assertTrue(email.getString("body").contains("http://127.0.0.1:8089/patient/reports/C100.pdf"));
        assertEquals("device-asha", only(PUSH).getJSONArray("registration_ids").getString(0));
    }

    @Test
    public void notifiesTheSpecialistWithTheReportDueDate() {
        run("sendNotification", notification("C100", 20, "specialist", "caseAssigned", "1", "1", "0"));

        assertEquals("+919800000010", only(SMS).getJSONObject("data").getString("number"));
        JSONObject email = only(EMAIL);
        assertEquals("dr.ravi@brabelix.example", email.getJSONArray("recipients").getString(0));
        assertTrue(email.getString("body").contains("Second opinion due date: 2026-12-20"));
    }

    @Test
    public void notifiesEveryActiveAdmin() {
        run("sendNotification", notification("C100", 20, "admin", "newCase", "0", "1", "0"));

        // Admin 3 is away
        List<JSONObject> emails = StandInServer.published(EMAIL);
        // Two of the three admins are active, so two emails; the order asserted is the order in
        // which they were published.
        assertEquals(2, emails.size());
        assertEquals("priya.admin@brabelix.example", emails.get(0).getJSONArray("recipients").getString(0));
        assertEquals("arjun.admin@brabelix.example", emails.get(1).getJSONArray("recipients").getString(0));
        assertTrue(emails.get(0).getString("body").contains("http://127.0.0.1:8089/admin/"));
    }

    @Test
    public void setsTheCaseStatus() {
        run("setCaseStatus", "{\"caseId\":\"C101\",\"statusId\":\"5\",\"userId\":21}");

        assertEquals(5, StandInServer.find("tickets", "ticket_id", "C101").getInt("status_id"));
    }

    @Test
    public void marksAUserAvailableThenAway() {
        run("userAvailability", "{\"available\":\"1\",\"userId\":12}");
        assertEquals(1, userActive(12));
        assertEquals("+919800000012", only(SMS).getJSONObject("data").getString("number"));

        StandInServer.published.clear();
        run("userAvailability", "{\"available\":\"0\",\"userId\":12,\"startDate\":\"2026-12-20\",\"endDate\":\"2026-12-27\"}");
        assertEquals(2, userActive(12));
        assertTrue(only(EMAIL).getString("body").contains("from 2026-12-20 to 2026-12-27."));
    }

    @Test
    public void capturesTheCasePaymentInPaise() {
        // Case C100 says paymentAmount 250
        StandInServer.authorizePayment("pay_C100", 25000);

        // The ticket gives 250 rupees and the payment was authorized for 25000 paise; a capture is
        // recorded only when the amount sent equals that, so 250 × 100 = 25000 must reach the
        // capture call.
        run("capturePayment", "{\"caseId\":\"C100\",\"userId\":20,\"paymentTransactionId\":\"pay_C100\"}");

        assertEquals(Integer.valueOf(25000), StandInServer.capturedPayments.get("pay_C100"));
    }

    @Test
    public void turnsEpochMillisecondsIntoDates() {
        // 86400000 ms is 24 × 60 × 60 × 1000, exactly one day, so the end date falls one day after
        // the start.
        Map<String, Object> variables = run("dateTimeHelper",
                "{\"startDateInMilliseconds\":\"0\",\"endDateInMilliseconds\":\"86400000\"}");

        assertEquals("1970-01-01T00:00:00", variables.get("startDate"));
        assertEquals("1970-01-02T00:00:00", variables.get("endDate"));
    }

    // The rules the processes rest on

    @Test
    public void eachChannelFlagSendsOnItsOwnChannelOnly() {
        String[] queues = {SMS, EMAIL, PUSH};
        // Each pass turns on exactly one flag: pass 0 SMS, pass 1 email, pass 2 push.
        for (int on = 0; on < queues.length; on++) {
            StandInServer.published.clear();
            run("sendNotification", notification("C100", 20, "patient", "tatStart",
                    on == 0 ? "1" : "0", on == 1 ? "1" : "0", on == 2 ? "1" : "0"));

            // Exactly one message in total, and only() then checks that it reached this pass's
            // queue.
            assertEquals(1, StandInServer.published.size());
            only(queues[on]);
        }
    }

    @Test
    public void aUserWithNoPhoneGetsTheEmailButNoSms() {
        run("sendNotification", notification("C101", 21, "patient", "caseReceived", "1", "1", "0"));

        assertTrue(StandInServer.published(SMS).isEmpty());
        assertEquals("vikram@patient.example", only(EMAIL).getJSONArray("recipients").getString(0));
    }

    @Test
    public void caseNeedsAttentionListsOnlyTheFlaggedDocuments() {
        run("sendNotification", notification("C100", 20, "patient", "caseNeedsAttention", "0", "1", "0"));

        String body = only(EMAIL).getString("body");
        // The document list appears in the body as JSON with its quotes HTML-escaped to &quot;,
        // holding only the one flagged Radiology file.
        assertTrue(body, body.contains("[{&quot;Category&quot;:&quot;Radiology&quot;,&quot;Name&quot;:&quot;mri-brain.pdf&quot;}]"));
    }

    @Test
    public void anUnknownRecipientGetsNothing() {
        run("sendNotification", notification("C100", 20, "doctor", "caseReceived", "1", "1", "1"));

        assertTrue(StandInServer.published.isEmpty());
    }

    @Test
    public void aNonNumericStatusFailsTheProcess() {
        try {
            // "closed" cannot be parsed as a number, and the NumberFormatException propagates out
            // of RunProcess.run.
            run("setCaseStatus", "{\"caseId\":\"C102\",\"statusId\":\"closed\",\"userId\":20}");
            fail("the process ended");
        }
        catch (NumberFormatException e) {
            // The ticket keeps its stored status_id of 1, so the edit never reached the server.
            assertEquals(1, StandInServer.find("tickets", "ticket_id", "C102").getInt("status_id"));
        }
    }
}
