/*
 * Flowable service task that marks a user available or unavailable and then tells them by SMS and
 * email. The available expression must yield the string "0" or "1". "0" stores userActive 2 and
 * sends a message naming the start and end dates, while "1" stores userActive 1. Any other string
 * does nothing.
 */
package brabelix.second.opinion.process;

import java.io.IOException;

import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.Expression;
import org.flowable.engine.delegate.JavaDelegate;
import org.json.JSONObject;

public class UserAvailability implements JavaDelegate {

	public Expression available;
	public Expression userId;
	public Expression startDate;
	public Expression endDate;
	/**
	 * Token fetched once at class load and shared by every execution.
	 */
	private static JSONObject accessToken = CaseAccessToken.getAccessToken();

	@Override
	public void execute(DelegateExecution execution) {

		String userAvailable = (String)available.getValue(execution);
		Integer targetUserId = (Integer)userId.getValue(execution);
		

		// A null value throws NullPointerException, and a non-String value fails the cast above.
		if(userAvailable.equals("0")) {
			setUserAvailability(targetUserId,0);
			StringBuilder message = new StringBuilder();
			message.append("Hello! We have recorded your unavailability in the AskBrabelix platform from ");
			// Dates are appended in their toString form; a null date prints as "null".
			message.append(startDate.getValue(execution));
			message.append(" to ");
			message.append(endDate.getValue(execution));
			message.append(". ");
			message.append("Cases will not be assigned to you during this period.");
			message.append("\nRegards!\nThe Brabelix Team");
			// setUserAvailability throws when the update got no reply, so no message is sent then.
			Notifications.sendSMS(targetUserId, message.toString());
			Notifications.sendEmail(targetUserId, "Your information has been updated on the AskBrabelix Platform", message.toString());
		}
		else if(userAvailable.equals("1")){
			setUserAvailability(targetUserId,1);
			StringBuilder message = new StringBuilder();
			message.append("Hello! We are marking you available in the AskBrabelix platform. Cases will now be assigned to you.");
			message.append("\nRegards!\nThe Brabelix Team");
			Notifications.sendSMS(targetUserId, message.toString());
			Notifications.sendEmail(targetUserId, "Your information has been updated on the AskBrabelix Platform", message.toString());
		}

	}

	private void setUserAvailability(Integer userId,Integer userAvailable) {

		System.out.println("setUserAvailability for user " + userId.toString() + "to " + userAvailable.toString());
		JSONObject headerParams = new JSONObject();
		headerParams.put("Authorization", (String) accessToken.get("token"));
		// The x-select header quotes the user id as a string, e.g. {"userid":"42"}, while the body
		// sends it as a number.
		headerParams.put("x-select", "{\"userid\":\"" + userId + "\"}");

		JSONObject requestBody = new JSONObject();
		requestBody.put("userid", userId);
		// Available maps to userActive 1, unavailable to userActive 2
		if(userAvailable.intValue() == 1) {
			requestBody.put("userActive", 1);
		}
		else if(userAvailable.intValue() == 0) {
			requestBody.put("userActive", 2);
		}
		else {
			// Not reached from execute, which only passes 0 or 1; in that case the body would go
			// out without userActive.
			System.out.println("ERROR!! Unrecognised user status");
		}

		try {
			if(DPHttpClient.SendRequest(DPHttpClient.RequestType.PUT, Constants.SET_USER_STATUS, headerParams, null, requestBody) == null)
				throw new IOException("Failed to set the status of user " + userId);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
