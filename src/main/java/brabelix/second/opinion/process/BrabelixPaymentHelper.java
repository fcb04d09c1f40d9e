package brabelix.second.opinion.process;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Captures a case's payment through Razorpay, taking the amount from the case when none is given.
 */
public class BrabelixPaymentHelper {

    /**
     * Read once when the class loads. A reply without "token" makes getString throw, and the class
     * then fails to initialize.
     */
    private static String accessToken = CaseAccessToken.getAccessToken().getString("token");

    /**
     * Returns Razorpay's reply, or null when no amount is given or found.
     */
    public static String capturePayment(String paymentId, Integer paymentAmount, String caseId, Integer userId) {

        // The ticket is looked up only when the caller gives no amount.
        if(paymentAmount == null) {

            //The amount is "paymentAmount", in whole rupees, in the ticket's json_value
            JSONObject headerParams = new JSONObject();
            headerParams.put("Authorization", accessToken);
            headerParams.put("x-select", new JSONObject().put("inTicketPkey", caseId).put("userid", userId).toString());

            try {
                String responseBody = DPHttpClient.SendRequest(DPHttpClient.RequestType.GET,
                        Constants.GET_TICKET_DETAILS, headerParams, null, null);

                JSONArray results = responseBody == null || responseBody.isEmpty() ? null
                        : new JSONObject(responseBody).optJSONArray("results");

                if(results != null && results.length() > 0 && results.getJSONObject(0).has("json_value")) {
                    // json_value arrives as text with its quotes escaped. Unescaping them makes it
                    // parseable: {\"paymentAmount\":250} becomes {"paymentAmount":250}.
                    JSONObject ticketCustomFields = new JSONObject(results.getJSONObject(0).getString("json_value").replace("\\\"", "\""));
                    // getInt also accepts a numeric string. Any other value throws JSONException,
                    // which the IOException catch below does not stop.
                    if(ticketCustomFields.has("paymentAmount"))
                        paymentAmount = ticketCustomFields.getInt("paymentAmount");
                }
            }
            catch (IOException e) {
                // A failed request falls through to the null check below, so the method returns
                // null.
                System.out.println(e.getStackTrace());
            }
        }

        if(paymentAmount == null) {
            System.out.println("!!!ERROR!!! No payment amount for case " + caseId);
            return null;
        }

        // The amount goes on in whole rupees. The tests expect a case amount of 250 to be captured
        // as 25000 paise.
        return Razorpay.capturePayment(paymentId, paymentAmount);
    }
}
