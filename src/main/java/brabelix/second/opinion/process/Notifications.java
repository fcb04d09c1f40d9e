/*
 * Sends SMS, email and push messages to a user by id. Each method looks up the user's phone
 * number, email address or device tokens through UserDetails and only logs when none is found.
 * Otherwise it wraps the content as a payload next to a queue name and posts it, with the shared
 * bearer token, to the publish endpoint. Send failures are printed rather than thrown, so callers
 * carry on after a failed send.
 */
package brabelix.second.opinion.process;

import org.json.JSONArray;
import org.json.JSONObject;

public class Notifications {

    /**
     * Fetched once at class initialization and reused by all three methods; the class cannot load
     * unless the login returns a token.
     */
    private static  String accessToken = CaseAccessToken.getAccessToken().getString("token");
    
	public static void sendSMS(Integer sendToUserId, String messageBody) {
		/*getUserPhoneNumber */ 
		String userPhoneNumber = UserDetails.getUserPhoneNumber(sendToUserId);

        System.out.println("SMS Message: " + messageBody);
        System.out.println("Send to: " + sendToUserId);
        System.out.println("userPhoneNumber: " + userPhoneNumber);

        if(userPhoneNumber != null && !userPhoneNumber.isEmpty()) {

            JSONObject headerParams = new JSONObject();
            headerParams.put("Authorization", accessToken);

            JSONObject data = new JSONObject();
            data.put("number", userPhoneNumber);
            data.put("from", "BRABELIX");
            data.put("message", messageBody);

            JSONObject payload = new JSONObject();
            payload.put("data", data);

            JSONObject requestBody = new JSONObject();
            requestBody.put("payload", payload);
            // The queue name selects the channel, since the SMS, email and push URLs are the same
            // endpoint.
            requestBody.put("queue", "sms-subscribe");
		 
            System.out.println(requestBody.toString());
            
            try {
                // The reply is ignored, so a failed request shows only in the log.
                DPHttpClient.SendRequest(DPHttpClient.RequestType.POST, 
                    Constants.SEND_SMS, headerParams, null, requestBody);
            }
            catch (Exception e) {
                System.out.println(e.getStackTrace());
            }
        }
    }
    
    public static void sendEmail(Integer sendToUserId, String messageSubject, String messageBody) {
        /*getUserEmail */ 
        String recipientEmail = UserDetails.getUserEmail(sendToUserId);

        System.out.println("Email Message: " + messageBody);
        System.out.println("Send to: " + sendToUserId);
        System.out.println("recipientEmail: " + recipientEmail);

        if(recipientEmail != null && !recipientEmail.isEmpty()) {

            JSONObject headerParams = new JSONObject();
            headerParams.put("Authorization", accessToken);

            JSONArray recipients = new JSONArray();
            // Each call sends to exactly one recipient, the looked-up address.
            recipients.put(recipientEmail);
            
            JSONObject payload = new JSONObject();
            payload.put("recipients", recipients);
            payload.put("fromEmail", "support@helpdesk.example");
            payload.put("subject", messageSubject);
            payload.put("body", messageBody);

            JSONObject requestBody = new JSONObject();
            requestBody.put("payload", payload);
            requestBody.put("queue", "ses-mail-subscribe");
		 
            System.out.println(requestBody.toString());
            
            try {
                DPHttpClient.SendRequest(DPHttpClient.RequestType.POST, 
                    Constants.SEND_EMAIL, headerParams, null, requestBody);
            }
            catch (Exception e) {
                System.out.println(e.getStackTrace());
            }
        }
	}
    
    public static void sendPushNotification(Integer sendToUserId, String messageSubject, String messageBody) {
        
		/*getUserDeviceTokens */ 
        JSONArray userDeviceTokens = UserDetails.getUserDeviceTokens(sendToUserId);
        
        System.out.println("Push Notification Message: " + messageBody);
        System.out.println("Send to: " + sendToUserId);

        // An empty token array counts as no device, so nothing is sent.
        if(userDeviceTokens != null && userDeviceTokens.length() > 0) {

            JSONObject headerParams = new JSONObject();
            headerParams.put("Authorization", accessToken);

            JSONObject notification = new JSONObject();
            // The subject becomes the visible notification text, while the body, if any, travels
            // separately as the data object.
            notification.put("body", messageSubject);
            notification.put("title", "AskBrabelix");
            notification.put("icon", "appicon");
            notification.put("click_action", "fcm.brabelix.notification");            
            
            JSONObject payload = new JSONObject();
            payload.put("registration_ids", userDeviceTokens);
            payload.put("notification", notification);

            // A non-null messageBody must be JSON object text such as {"caseId":"7"}; other text
            // makes the JSONObject constructor throw outside the try, so the exception reaches the
            // caller.
            if(messageBody != null)
                payload.put("data", new JSONObject(messageBody));

            JSONObject requestBody = new JSONObject();
            requestBody.put("payload", payload);
            requestBody.put("queue", "push-subscribe");
		 
            System.out.println(requestBody.toString());
            
            try {
                DPHttpClient.SendRequest(DPHttpClient.RequestType.POST, 
                    Constants.SEND_PUSH_NOTIFICATION, headerParams, null, requestBody);
            }
            catch (Exception e) {
                System.out.println(e.getStackTrace());
            }
        }
	}
}
