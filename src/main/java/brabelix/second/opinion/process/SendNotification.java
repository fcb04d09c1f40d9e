/*
 * Flowable service task that sends case notifications by SMS, email and push. execute evaluates
 * the recipient kind, case id, user id, topic and three channel flags from injected field
 * expressions and hands them to one of three notify methods. notifyPatient and notifySpecialist
 * fetch the ticket and take the addressee and the message values from its first result row,
 * choosing the texts by topic. notifyBOAdmin instead loads a role's user list and sends to each
 * active member. Failures inside the dispatch are caught and printed in execute rather than
 * rethrown.
 */
package brabelix.second.opinion.process;

import java.io.IOException;

import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.Expression;
import org.flowable.engine.delegate.JavaDelegate;
import org.json.JSONArray;
import org.json.JSONObject;

public class SendNotification implements JavaDelegate {

	/**
	 * Field expressions injected by the engine from the task definition; each is evaluated against
	 * the current execution in execute.
	 */
	public Expression caseId;
	public Expression userId;
	public Expression sendTo;
	public Expression topic;
	/**
	 * The three channel flags are read as strings and a channel is used only when its value equals
	 * "1" ignoring case, so "0", "true" or "yes" all leave it off.
	 */
	public Expression sms;
	public Expression email;
	public Expression pushnotification;
	/**
	 * Fetched once when the class loads and shared by every call; this class never refreshes it,
	 * and the same token string is sent as the Authorization header of both lookups.
	 */
	private static String accessToken = CaseAccessToken.getAccessToken().getString("token");

	/**
	 * Replaces the five HTML-special characters with entities so ticket values can be placed
	 * inside the HTML email body, e.g. "A&B<1>" becomes "A&amp;B&lt;1&gt;". Null input returns
	 * null.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': escaped.append("&amp;"); break;
			case '<': escaped.append("&lt;"); break;
			case '>': escaped.append("&gt;"); break;
			case '"': escaped.append("&quot;"); break;
			case '\'': escaped.append("&#39;"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}


	/**
	 * Looks up one ticket through DPHttpClient and returns the parsed response only when it holds
	 * a non-null "results" entry; an empty reply, a reply without results, or an IOException all
	 * give null. Callers still check that results is non-empty.
	 */
	private JSONObject getTicketDetails(String ticketId, Integer ticketCreatorId) {

		JSONObject ticketDetails = null;

		JSONObject headerParams = new JSONObject();
		headerParams.put("Authorization", accessToken);
		// The x-select header is JSON text built by concatenation, e.g. ticket "T1" and creator 7
		// give {"inTicketPkey":"T1","userid":7}; a null creator becomes "userid":null.
		headerParams.put("x-select", "{\"inTicketPkey\":\"" + ticketId + "\",\"userid\":" + ticketCreatorId + "}");

		try {
			String responseBody = DPHttpClient.SendRequest(DPHttpClient.RequestType.GET, Constants.GET_TICKET_DETAILS,
					headerParams, null, null);

			if(responseBody != null && !responseBody.isEmpty()) {
				// A non-empty body that is not valid JSON throws JSONException, which the
				// IOException handler does not catch, so it reaches execute.
				ticketDetails = new JSONObject(responseBody);
			}

			if (ticketDetails == null || !ticketDetails.has("results") || ticketDetails.isNull("results")) {
				System.out.println("!!! ERROR !!! Failed to retrieve ticket details for ticket" + ticketId);
				System.out.println("getTicketDetails Response" + responseBody);
				// Clearing the object here means the caller cannot tell a response without results
				// from a failed request.
				ticketDetails = null;
			}
		} catch (IOException e) {
			System.out.println(e.getStackTrace());
		}


		return ticketDetails;

	}


	/**
	 * Same pattern as getTicketDetails but against the content-node associations endpoint,
	 * filtered by sourceNodeUUID set to the ticket id; returns null on an empty reply, missing
	 * results or IOException.
	 */
	private JSONObject getContentNodeAssociations(String ticketId, Integer ticketCreatorId) {

		JSONObject nodeAssociations = null;

		JSONObject headerParams = new JSONObject();
		headerParams.put("Authorization", accessToken);
		headerParams.put("x-select", "{\"sourceNodeUUID\":\"" + ticketId + "\"}");

		try {
			String responseBody = DPHttpClient.SendRequest(DPHttpClient.RequestType.GET, Constants.GET_CONTENT_NODE_ASSOCIATIONS,
					headerParams, null, null);

			if(responseBody != null && !responseBody.isEmpty()) {
				nodeAssociations = new JSONObject(responseBody);
			}

			if (nodeAssociations == null || !nodeAssociations.has("results") || nodeAssociations.isNull("results")) {
				System.out.println("!!! ERROR !!! Failed to retrieve content node associations for ticket" + ticketId);
				System.out.println("getNodeAssociations Response" + responseBody);
				nodeAssociations = null;
			}
		} catch (IOException e) {
			System.out.println(e.getStackTrace());
		}

		return nodeAssociations;

	}


	/**
	 * Builds the texts for one patient-facing topic from the ticket's first result row and sends
	 * them to the requester on each enabled channel. Fields missing from the row keep their
	 * defaults, so the requester id falls back to 0 and names print as empty strings.
	 */
	private void notifyPatient(String ticketId, Integer ticketCreatorId, String topic,
			boolean sendSms, boolean sendEmail, boolean sendPushNotification) {

		/*
		 *  Look up the requester from the ticket and notify them according to the topic
		 */
		Integer requesterId = 0;
		String requesterName = "";
		String patientName = "";
		String reportUrl = "";
		String phoneNumber = "";
		String timeToContact = "";
		String smsMessage = "";
		String emailSubject = "";
		String emailBody = "";
		String pushNotificationSubject = "";
		String pushNotificationBody = "";

		JSONObject ticketDetails = getTicketDetails(ticketId,ticketCreatorId);

		JSONObject ticketCustomFields = null;

		// Only the first row of results is used; an empty array is treated like a failed lookup
		// and nothing is sent.
		if(ticketDetails != null && ticketDetails.has("results") 
				&& !ticketDetails.isNull("results")
				&& ticketDetails.getJSONArray("results").length() > 0) {

			if (ticketDetails.getJSONArray("results").getJSONObject(0).has("requester_id")
					&& !ticketDetails.getJSONArray("results").getJSONObject(0).isNull("requester_id")) {
				requesterId = ticketDetails.getJSONArray("results").getJSONObject(0).getInt("requester_id");
			}

			if (ticketDetails.getJSONArray("results").getJSONObject(0).has("req_firstname")
					&& !ticketDetails.getJSONArray("results").getJSONObject(0).isNull("req_firstname")) {
				requesterName = ticketDetails.getJSONArray("results").getJSONObject(0).getString("req_firstname");
			}

			if (ticketDetails.getJSONArray("results").getJSONObject(0).has("json_value")
					&& !ticketDetails.getJSONArray("results").getJSONObject(0).isNull("json_value")) {

				// json_value holds the ticket's custom fields as a JSON string, so it is parsed a
				// second time here; invalid text throws JSONException up to execute.
				String jsonValue = ticketDetails.getJSONArray("results").getJSONObject(0).getString("json_value");

				// The escaped quotes are turned back into plain ones before parsing.
				jsonValue = jsonValue.replace("\\\"", "\"");
				ticketCustomFields = new JSONObject(jsonValue);
			}

			if (ticketCustomFields != null) {
				// Without a patientName key the name stays an empty string in the email.
				if (ticketCustomFields.has("patientName")) {
					patientName = ticketCustomFields.getString("patientName");
				}
			}

			String msgToFormat = null;
			// Topics match case-insensitively, e.g. "CaseReceived" selects casereceived; a null
			// topic throws NullPointerException, caught in execute. An unrecognised topic leaves
			// all texts empty, and the enabled channels below still run with them.
			switch (topic.toLowerCase()) {

			case "casereceived":

				msgToFormat = "Case %s has been received by Brabelix. Please upload the relevant medical documents so "
						+ "the specialist can review your case.";
				// SMS and push texts take the raw ticket id, while email body values pass through
				// escapeHtml because they are placed in HTML.
				smsMessage = String.format(msgToFormat, ticketId);

				msgToFormat = "Case Received - Brabelix Case %s";
				emailSubject = String.format(msgToFormat, ticketId);

				msgToFormat = "Dear %s, " + 
						"<br><br>" + 
						"Thankyou for choosing Brabelix for a second opinion.Your case with the following" + 
						" details has been registered.Please upload the relevant medical documents so "+
						"the specialist can review your case.<br><br>" + 
						"Case number: %s<br>" + 
						"Patient's name: %s" + 
						"<br><br>Thank you! <br>Team Brabelix";
				emailBody = String.format(msgToFormat, escapeHtml(requesterName), escapeHtml(ticketId), escapeHtml(patientName));
				msgToFormat = "Case %s has been received by Brabelix. Please upload the relevant medical "
						+ "documents so the specialist can review your case.";
				pushNotificationSubject = String.format(msgToFormat, ticketId);

				break;

			case "waitingsubmission":

				msgToFormat = "Case %s is waiting for you to upload medical documents.";
				smsMessage = String.format(msgToFormat, ticketId);

				msgToFormat = "Case Waiting Submission - Brabelix Case %s";
				emailSubject = String.format(msgToFormat, ticketId);

				msgToFormat = "Dear %s, " + 
						"<br><br>" + 
						"Please complete uploading your medical documents and submit the case to "+
						"Brabelix so the specialist can have a better understanding of your case and "
						+ "give an opinion.<br><br>" + 
						"Case number: %s<br>" + 
						"Patient's name: %s" + 
						"<br><br>Thank you! <br>Team Brabelix";
				emailBody = String.format(msgToFormat, escapeHtml(requesterName), escapeHtml(ticketId), escapeHtml(patientName));

				msgToFormat = "Case %s is waiting for you to upload medical documents.";
				pushNotificationSubject = String.format(msgToFormat, ticketId);

				break;

			case "tatstart":

				msgToFormat = "We have received your medical documents for case %s.Our experts are reviewing your case now.";
				smsMessage = String.format(msgToFormat, ticketId);

				msgToFormat = "Documents received - Brabelix Case %s";
				emailSubject = String.format(msgToFormat, ticketId);

				msgToFormat = "Dear %s, " + 
						"<br><br>" + 
						"We have received the medical documents uploaded for the following case. Our experts are reviewing your case now." + 
						"<br><br>Case number: %s<br>" + 
						"Patient's name: %s" + 
						"<br><br>Thank you! <br>Team Brabelix";
				emailBody = String.format(msgToFormat, escapeHtml(requesterName), escapeHtml(ticketId), escapeHtml(patientName));

				msgToFormat = "Brabelix has received your medical documents for case %s";
				pushNotificationSubject = String.format(msgToFormat, ticketId);
				
				break;

			case "caseneedsattention":

				// Only this topic makes the second lookup; if it returns null the list stays empty
				// and the email shows [] under the documents heading.
				JSONObject contentNodeAssociations = getContentNodeAssociations(ticketId,ticketCreatorId);

				JSONObject contentNodeProperties = null;

				JSONArray documentsWithIssues = new JSONArray();
				if(contentNodeAssociations != null && contentNodeAssociations.has("results") 
						&& !contentNodeAssociations.isNull("results")
						&& contentNodeAssociations.getJSONArray("results").length() > 0) {

					// Only the first association row is read; its prop_value is escaped JSON text,
					// unescaped and parsed like json_value above.
					if (contentNodeAssociations.getJSONArray("results").getJSONObject(0).has("prop_value")
							&& !contentNodeAssociations.getJSONArray("results").getJSONObject(0).isNull("prop_value")) {
						String jsonValue = contentNodeAssociations.getJSONArray("results").getJSONObject(0).getString("prop_value");

						jsonValue = jsonValue.replace("\\\"", "\"");

						// Create a new JSONObject using the json value
						contentNodeProperties = new JSONObject(jsonValue);

						// json_value must be a JSON object here, since getJSONObject throws
						// otherwise; its urlArr lists the uploaded documents.
						if(contentNodeProperties.has("json_value") && !contentNodeProperties.isNull("json_value")) {

							//Get the urlArr JSONArray and check flags in backoffice
							if(contentNodeProperties.getJSONObject("json_value").has("urlArr")
									&& contentNodeProperties.getJSONObject("json_value").getJSONArray("urlArr").length() > 0) {

								JSONArray urlArray = contentNodeProperties.getJSONObject("json_value").getJSONArray("urlArr");
								for(int i = 0 ; i < urlArray.length(); i++) {

									if(urlArray.getJSONObject(i).has("backoffice") && !urlArray.getJSONObject(i).isNull("backoffice")) {
										JSONObject backOfficeNotes = urlArray.getJSONObject(i).getJSONObject("backoffice");
										// Entries without a backoffice or flag object are skipped;
										// any other keys on the flag do not matter. For example,
										// urlArr [{Name:a.pdf, flag {allok:true}}, {Name:b.pdf,
										// flag {blurred:true}}] yields only b.pdf.
										if(backOfficeNotes.has("flag") && !backOfficeNotes.isNull("flag")
												&& !backOfficeNotes.getJSONObject("flag").has("allok")) {
											// Documents whose flag is not marked "allok" need attention
											JSONObject document = new JSONObject();
											// Category is read from json_value, not from the
											// document, so every listed entry carries the same
											// category; a missing Category or Name throws
											// JSONException.
											document.put("Category", contentNodeProperties.getJSONObject("json_value").getString("Category"));
											document.put("Name", urlArray.getJSONObject(i).getString("Name"));
											documentsWithIssues.put(document);
										}
									}
								}
							}
						}
					}
				}

				msgToFormat = "Brabelix case %s needs your attention.Please visit your case from the 'My Cases' tab "
						+ "to provide the additional information required.";
				smsMessage = String.format(msgToFormat, ticketId);

				msgToFormat = "Attention Required - Brabelix Case %s";
				emailSubject = String.format(msgToFormat, ticketId);
				msgToFormat = "Dear %s, " + 
						"<br><br>" + 
						"Our specialist has reviewed your case, and based on the"
						+ " document review, your case requires some additional"
						+ " information. Please visit your case from the 'My Cases' tab to provide them." + 
						"<br><br>Case number: %s" + 
						"<br><br>Documents with issues: <br> %s" + 
						"<br><br>Our team member will contact you at %s between"
						+ " %s to give you further details about the documents required." + 
						"<br><br>Thank you! <br>Team Brabelix";

				// The list is inserted as escaped JSON text, for example
				// [{"Category":"X","Name":"Y"}] with the quotes turned into &quot;.
				emailBody = String.format(msgToFormat, escapeHtml(requesterName), escapeHtml(ticketId),
						escapeHtml(documentsWithIssues.toString()), escapeHtml(phoneNumber), escapeHtml(timeToContact));

				msgToFormat = "Brabelix case %s needs your attention.Please visit your case from the 'My Cases' tab to provide the additional information required.";
				pushNotificationSubject = String.format(msgToFormat, ticketId);

				break;

			case "reportready":

				// A missing secondOpinion leaves the link empty, but a secondOpinion without a
				// string reporturl throws JSONException, which ends the whole call in execute
				// before any channel is used.
				if (ticketCustomFields != null) {
					if (ticketCustomFields.has("secondOpinion")) {
						JSONObject secondOpinion = ticketCustomFields.getJSONObject("secondOpinion");
						reportUrl = secondOpinion.getString("reporturl");
					}
				}

				msgToFormat = "Second opinion report is ready for Brabelix case %s";
				smsMessage = String.format(msgToFormat, ticketId);

				msgToFormat = "Second Opinion Report ready - Brabelix Case %s";
				emailSubject = String.format(msgToFormat, ticketId);
				msgToFormat = "Dear %s, " + 
						"<br><br>" + 
						"Greetings from Brabelix! After reviewing %s's case with Case Id %s"
						+ "and the documents uploaded by you, our specialist has given an opinion.Please find "
						+ "the link to the Second Opinion report below.You can also view the case report in \u201cMy cases\u201d, "
						+ "under your registered mobile number" + 
						"<br><br>Second opinion report: %s" + 
						"<br><br>Thank you! <br>Team Brabelix";
				emailBody = String.format(msgToFormat, escapeHtml(requesterName), escapeHtml(patientName),
						escapeHtml(ticketId), escapeHtml(reportUrl));

				msgToFormat = "Second opinion report is ready for Brabelix case %s";
				pushNotificationSubject = String.format(msgToFormat, ticketId);

				break;

			default:
				break;
			}

			// Channels are tried in the order SMS, email, push, each only when its flag is set,
			// all addressed to requesterId.
			if(sendSms) {
				Notifications.sendSMS(requesterId, smsMessage);
			}
			if(sendEmail) {
				Notifications.sendEmail(requesterId, emailSubject, emailBody);
			}
			if(sendPushNotification) {
				// An empty push body is passed as null rather than as an empty string.
				if(pushNotificationBody != null && !pushNotificationBody.isEmpty()) {
					Notifications.sendPushNotification(requesterId, pushNotificationSubject, pushNotificationBody);
				}
				else {
					Notifications.sendPushNotification(requesterId, pushNotificationSubject, null);
				}
			}
		}

		else {
			// Reached when the lookup returned null or an empty results array; no channel is used.
			System.out.println("!!!ERROR!!! Failed to retrieve ticket details");
		}
	}

	/**
	 * Mirrors notifyPatient for the assigned specialist: the addressee is assignee_id (0 if
	 * absent), the name is assignee_firstname, and reportDueDate comes from the custom fields.
	 * Only the caseassigned topic produces texts.
	 */
	private void notifySpecialist(String ticketId, Integer ticketCreatorId, String topic,
			boolean sendSms, boolean sendEmail, boolean sendPushNotification) {

		/*
		 *  Look up the assigned specialist from the ticket and notify them according to the topic
		 */
		Integer specialistUserId = 0;
		String specialistName = "";
		String reportDueDate = "";
		String smsMessage = "";
		String emailSubject = "";
		String emailBody = "";
		String pushNotificationSubject = "";
		String pushNotificationBody = "";

		JSONObject ticketDetails = getTicketDetails(ticketId,ticketCreatorId);

		if(ticketDetails != null && ticketDetails.has("results") 
				&& !ticketDetails.isNull("results")
				&& ticketDetails.getJSONArray("results").length() > 0) {

			if (ticketDetails.getJSONArray("results").getJSONObject(0).has("assignee_id")
					&& !ticketDetails.getJSONArray("results").getJSONObject(0).isNull("assignee_id")) {
				specialistUserId = ticketDetails.getJSONArray("results").getJSONObject(0).getInt("assignee_id");
			}

			if (ticketDetails.getJSONArray("results").getJSONObject(0).has("assignee_firstname")
					&& !ticketDetails.getJSONArray("results").getJSONObject(0).isNull("assignee_firstname")) {
				specialistName = ticketDetails.getJSONArray("results").getJSONObject(0).getString("assignee_firstname");
			}

			if (ticketDetails.getJSONArray("results").getJSONObject(0).has("json_value")
					&& !ticketDetails.getJSONArray("results").getJSONObject(0).isNull("json_value")) {

				String jsonValue = ticketDetails.getJSONArray("results").getJSONObject(0).getString("json_value");

				jsonValue = jsonValue.replace("\\\"", "\"");
				// A parse failure of the custom fields throws JSONException out to execute,
				// skipping all channels.
				JSONObject ticketCustomFields = new JSONObject(jsonValue);

				if (ticketCustomFields.has("reportDueDate")) {
					reportDueDate = ticketCustomFields.getString("reportDueDate");
				}

			}

			String msgToFormat = null;
			// As in notifyPatient, any other topic still sends empty texts on the enabled
			// channels.
			switch (topic.toLowerCase()) {

			case "caseassigned":

				msgToFormat = "Brabelix case %s is assigned to you. Please visit the case from the ToDo tab in the app to give your expert opinion.";
				smsMessage = String.format(msgToFormat, ticketId);

				msgToFormat = "Brabelix Case %s is assigned to you";
				emailSubject = String.format(msgToFormat, ticketId);

				msgToFormat = "Dear %s, " + 
						"<br><br>" + 
						"Case %s is assigned to you" +
						"Please visit the case from the ToDo tab in the "
						+ "app to give your expert opinion." + 
						"<br><br>Second opinion due date: %s" + 
						"<br><br>Thank you! <br>Team Brabelix";
				emailBody = String.format(msgToFormat, escapeHtml(specialistName), escapeHtml(ticketId), escapeHtml(reportDueDate));

				msgToFormat = "Brabelix case %s is assigned to you. Please visit the case from the ToDo tab in the app to give your expert opinion.";
				pushNotificationSubject = String.format(msgToFormat, ticketId);

				break;

			default:
				break;
			}

			if(sendSms) {
				Notifications.sendSMS(specialistUserId, smsMessage);
			}
			if(sendEmail) {
				Notifications.sendEmail(specialistUserId, emailSubject, emailBody);
			}
			if(sendPushNotification) {
				if(pushNotificationBody != null && !pushNotificationBody.isEmpty()) {
					Notifications.sendPushNotification(specialistUserId, pushNotificationSubject, pushNotificationBody);
				}
				else {
					Notifications.sendPushNotification(specialistUserId, pushNotificationSubject, null);
				}
			}
		}

		else {
			System.out.println("!!!ERROR!!! Failed to retrieve ticket details");
		}
	}

	/**
	 * Sends the newcase texts to the users returned by UserDetails.getUsersInRole(1); no ticket
	 * lookup is made, and the texts use only the ticket id.
	 */
	private void notifyBOAdmin(String ticketId, Integer ticketCreatorId, String topic,
			boolean sendSms, boolean sendEmail, boolean sendPushNotification) {

		/*
		 *  Notify every active user in the back-office admin role
		 */

		JSONObject userList = UserDetails.getUsersInRole(1);
		String smsMessage = "";
		String emailSubject = "";
		String emailBody = "";
		String pushNotificationSubject = "";
		String pushNotificationBody = "";
		String msgToFormat = null;

		// A missing or null results list means no one is notified and nothing is logged.
		if(userList != null && userList.has("results") && !userList.isNull("results")) {
			JSONArray adminUsers = userList.getJSONArray("results");
			for(int i = 0 ; i < adminUsers.length(); i++) {
				JSONObject admin = adminUsers.getJSONObject(i);

				// Only users whose user_active is the number 1 are notified; a missing field skips
				// the user, and a non-numeric one throws and ends the loop.
				if (admin.has("user_active") && admin.getInt("user_active") == 1) {

					// The texts depend only on ticket id and topic, so each active admin gets
					// identical messages.
					switch (topic.toLowerCase()) {

					case "newcase":

						msgToFormat = "Brabelix case %s has been created";
						smsMessage = String.format(msgToFormat, ticketId);

						msgToFormat = "New Brabelix Case %s created";
						emailSubject = String.format(msgToFormat, ticketId);

						msgToFormat = "Dear Brabelix Admin, " + 
								"<br><br>" + 
								"Case %s has been created in the system. You can monitor the case status at %s"
								+ "<br><br>Thank you! <br>Team Brabelix";
						emailBody = String.format(msgToFormat, escapeHtml(ticketId), Constants.getBrabelixAdminHost());

						msgToFormat = "Brabelix case %s has been created";						
						pushNotificationSubject = String.format(msgToFormat, ticketId);

						break;

					default:
						break;
					}

					if(sendSms) {
						// Each admin must have an id; getInt throws otherwise, and the exception
						// stops the loop so later admins get nothing.
						Notifications.sendSMS(admin.getInt("id"), smsMessage);
					}
					if(sendEmail) {
						Notifications.sendEmail(admin.getInt("id"), emailSubject, emailBody);
					}
					if(sendPushNotification) {
						if(pushNotificationBody != null && !pushNotificationBody.isEmpty()) {
							Notifications.sendPushNotification(admin.getInt("id"), pushNotificationSubject, pushNotificationBody);
						}
						else {
							Notifications.sendPushNotification(admin.getInt("id"), pushNotificationSubject, null);
						}
					}
				}
			}
		}


	}


	/**
	 * Entry point the engine calls for each execution of the task. sendTo selects the branch
	 * case-insensitively (patient, specialist or admin); any other value does nothing.
	 */
	public void execute(DelegateExecution execution) {
		// sendTo and topic are evaluated outside the try, so an error while evaluating them
		// reaches the engine; a null recipient only fails inside the try.
		String recipient = (String) sendTo.getValue(execution);

		System.out.println("Sending notification to " + recipient + "Topic: " + topic.getValue(execution));

		// Everything from here on is caught. A cast failure, such as a flag expression yielding a
		// Boolean instead of a String, or a JSON error ends the task after the stack trace is
		// printed, and execute returns normally.
		try {
			switch (recipient.toLowerCase()) {

			case "patient":
				// The caseId expression must yield a String and userId an Integer; the casts throw
				// ClassCastException otherwise.
				notifyPatient((String) caseId.getValue(execution),(Integer) userId.getValue(execution),(String) topic.getValue(execution), 
						((String)sms.getValue(execution)).equalsIgnoreCase("1"),
								((String)email.getValue(execution)).equalsIgnoreCase("1"),
										((String)pushnotification.getValue(execution)).equalsIgnoreCase("1"));							
				break;

			case "specialist":
				notifySpecialist((String) caseId.getValue(execution),(Integer) userId.getValue(execution),(String) topic.getValue(execution), 
						((String)sms.getValue(execution)).equalsIgnoreCase("1"),
								((String)email.getValue(execution)).equalsIgnoreCase("1"),
										((String)pushnotification.getValue(execution)).equalsIgnoreCase("1"));							

				break;

			case "admin":
				notifyBOAdmin((String) caseId.getValue(execution),(Integer) userId.getValue(execution),(String) topic.getValue(execution), 
						((String)sms.getValue(execution)).equalsIgnoreCase("1"),
								((String)email.getValue(execution)).equalsIgnoreCase("1"),
										((String)pushnotification.getValue(execution)).equalsIgnoreCase("1"));							

				break;

			default:
				break;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
