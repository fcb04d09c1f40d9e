/*
 * Flowable service task that updates a ticket's status. It reads case id, status id and user id
 * from injected field expressions and sends them as inTicketPkey, inStatusId and userid in a PUT
 * through DPHttpClient. Failures are rethrown unchecked, so the engine fails the task.
 */
package brabelix.second.opinion.process;

import java.io.IOException;

import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.Expression;
import org.flowable.engine.delegate.JavaDelegate;
import org.json.JSONObject;

public class SetCaseStatus implements JavaDelegate {

	public Expression caseId;
	public Expression statusId;
	public Expression userId;
	private static JSONObject accessToken = CaseAccessToken.getAccessToken();

	@Override
	public void execute(DelegateExecution execution) {

		String ticketId = (String) caseId.getValue(execution);
		String caseStatusId = (String) statusId.getValue(execution);
		Integer patientUserId = (Integer)userId.getValue(execution);
		// statusId must be a numeric string; Integer.parseInt throws on a value such as "3a"
		// before any request is made.
		setCaseStatusId(ticketId,patientUserId,Integer.parseInt(caseStatusId));

	}

	private void setCaseStatusId(String ticketId,Integer patientUserId,Integer caseStatusId) {

		JSONObject headerParams = new JSONObject();
		headerParams.put("Authorization", (String) accessToken.get("token"));

		JSONObject requestBody = new JSONObject();
		requestBody.put("inTicketPkey", ticketId);
		requestBody.put("inStatusId", caseStatusId);
		requestBody.put("userid", patientUserId);

		System.out.println("Set case status. Ticket: " + ticketId + "User: " + patientUserId +"StatusId: " + caseStatusId);

		try {
			// A request that got no reply fails the process. A rejected update whose error
			// status came with a body still goes unnoticed.
			if(DPHttpClient.SendRequest(DPHttpClient.RequestType.PUT, Constants.EDIT_TICKET, headerParams, null, requestBody) == null)
				throw new IOException("Failed to set the status of ticket " + ticketId);
		} catch (Exception e) {
			// Wrapping in RuntimeException lets the checked IOException leave execute.
			throw new RuntimeException(e);
		}		
	}



}
