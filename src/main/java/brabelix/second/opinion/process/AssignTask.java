/*
 * Picks an assignee for a Flowable task. execute reads a role id from the roleTypeId field
 * expression, and getRoleDetails looks up that role's name in the role metadata. UserDetails
 * supplies the role's users and their pending task counts, and sortJSONArray orders the counts so
 * the user with the fewest pending tasks comes first. That user's id goes into the process
 * variable taskAssignee, and the user gets an SMS and an email naming the case.
 */
package brabelix.second.opinion.process;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.Expression;
import org.flowable.engine.delegate.JavaDelegate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssignTask implements JavaDelegate {
    
    public Expression roleTypeId;

    /**
     * Login runs once, during class initialization, and the token is reused for every later
     * request; getString throws if the login reply gave no token, so loading the class needs a
     * successful login.
     */
    private static  String accessToken = CaseAccessToken.getAccessToken().getString("token");
    
    /**
     * Returns a new array with the same objects in ascending pendingTaskCount order; the input
     * array keeps its order because the objects are copied into a list first.
     */
    private JSONArray sortJSONArray(JSONArray inputArray) {

        //Add JSON values to a list so that it can be sorted
        List<JSONObject> jsonValues = new ArrayList<JSONObject>();

        for (int i = 0; i < inputArray.length(); i++) {
            jsonValues.add(inputArray.getJSONObject(i));
        }

        JSONArray sortedArray = new JSONArray();

        Collections.sort(jsonValues, new Comparator<JSONObject>() {

            private static final String KEY_NAME = "pendingTaskCount";

            @Override
            public int compare(JSONObject a, JSONObject b) {
                Integer valA = 0;
                Integer valB = 0;

                // Both counts start at 0. If a lacks the key, the first get throws and the pair
                // compares equal. If only b lacks it, b counts as 0, so a user with
                // pendingTaskCount 2 sorts after a user without a count.
                try {
                    valA = (Integer) a.get(KEY_NAME);
                    valB = (Integer) b.get(KEY_NAME);
                } 
                catch (JSONException e) {
                }

                return valA.compareTo(valB);
            }
        });

        for (int i = 0; i < inputArray.length(); i++) {
            sortedArray.put(jsonValues.get(i));
        }
        
        return sortedArray;
         
    }


	/**
	 * Returns the metadata entry whose id equals roleTypeId, or null when the request fails, there
	 * are no results, the first result has no metadata or no entry matches.
	 */
	JSONObject getRoleDetails(Integer roleTypeId) {
		JSONObject roleDetails = null;
		JSONObject results = null;
		//get role details
        JSONObject headerParams = new JSONObject();
        headerParams.put("Authorization", accessToken);
        
        //Filters
        headerParams.put("x-select", "{\"inType\":\"role\"}");
        
        String responseBody;
		try {
			responseBody = DPHttpClient.SendRequest(DPHttpClient.RequestType.GET, 
                    Constants.GET_ROLE_DETAILS, headerParams, null, null);
            
            if(responseBody != null && !responseBody.isEmpty())
                results = new JSONObject(responseBody);
                
            //Role Details
            if(results != null && results.has("results") && !results.isNull("results")) {
            
                if(results.getJSONArray("results").length() > 0
                    && results.getJSONArray("results").getJSONObject(0).has("metadata") 
                    && !results.getJSONArray("results").getJSONObject(0).isNull("metadata")) {

                        String jsonValue = results.getJSONArray("results").getJSONObject(0).getString("metadata");
                        // The metadata field holds a JSON array as a string with escaped quotes;
                        // unescaping it and wrapping it under a metadata key lets it be parsed as
                        // an array.
                        jsonValue = jsonValue.replace("\\\"", "\"");
                        JSONObject wrappedMetadata = new JSONObject("{\"metadata\":" + jsonValue + "}");	
                    
                        JSONArray roleMetadata = wrappedMetadata.getJSONArray("metadata");
                        JSONObject roleDetail = null;
                    
                        // Scanning from the end means the last entry wins when several share the
                        // id.
                        for (int i = roleMetadata.length() - 1 ; i >= 0; i--) {
                            roleDetail = roleMetadata.getJSONObject(i) ;
                            if(roleDetail.has("id") && roleDetail.getInt("id") == roleTypeId) {
                                roleDetails = roleDetail;
                                break;
                            }
                        }
                } else
                    return roleDetails;
            } else {
                System.out.println("!!! ERROR !!! Failed to retrieve role details");
                System.out.println("Server Response" + responseBody);
                return null;
            }
        }
        catch (IOException e) {
            System.out.println(e.getStackTrace());
        }

        return roleDetails;
	}

    public void execute(DelegateExecution execution) {

        //get roleType
        String roleTypeId = (String) this.roleTypeId.getValue(execution);
        String roleName = null;
        
        System.out.println(">>>>>>>>>>>>>>>roleTypeId>>>>>>>>>>>>>>>>>>>>> " + roleTypeId);
        //get role details
        JSONObject roleDetails = getRoleDetails(Integer.parseInt(roleTypeId));
        
        if(roleDetails != null && roleDetails.has("role_name") && !roleDetails.isNull("role_name")) 
            roleName = roleDetails.getString("role_name");
        
        System.out.println(">>>>>>>>>>>>>>>roleName>>>>>>>>>>>>>>>>>>>>> " + roleName);

        //Get user details
        JSONObject usersInRole = UserDetails.getUsersInRole(Integer.parseInt(roleTypeId));
        JSONArray activeUsersInRole = new JSONArray();

        //Active users in role
        if(usersInRole != null && usersInRole.has("results") && !usersInRole.isNull("results")) {
            // With counts 3, 0 and 5 for three active users, the sorted array starts with the user
            // at 0, and that user is assigned; a reply without results assigns nobody and logs
            // nothing.
            JSONArray userList = usersInRole.getJSONArray("results");
            
            for (int i = 0; i < userList.length(); i++) {
                JSONObject user = userList.getJSONObject(i);
                // Only users whose user_active is exactly 1 are kept, each reduced to an object
                // with just its id.
                if(user.has("user_active") && user.getInt("user_active") == 1)
                    activeUsersInRole.put(new JSONObject().put("id", user.getInt("id")));
            }
            //Get new pending task count for active users
            JSONObject pendingTaskCount = UserDetails.getPendingTaskCount(activeUsersInRole);
            //Sort active users by task count in ascending order
            JSONArray sortedArray = sortJSONArray(pendingTaskCount.getJSONArray("users"));
            // No active user in the role, or an empty list of counts: nobody is assigned
            if(sortedArray.length() == 0) {
                System.out.println("!!! ERROR !!! No active user to assign in role " + roleTypeId);
                return;
            }

            //Get the next assignee
            Integer taskAssigneeId = sortedArray.getJSONObject(0).getInt("id");
            //Assign task
            execution.setVariable("taskAssignee", taskAssigneeId.toString());

             //Notify
             String msgToFormat = "Dear Brabelix %s, Case %s has been assigned to you. Please visit %s " +
             "to process the case.";
             // The caseId process variable fills both the message and the email subject.
             String message = String.format(msgToFormat, roleName, execution.getVariable("caseId"), 
                     Constants.getBrabelixBackofficeHost());
             
             //SMS
             Notifications.sendSMS(taskAssigneeId, message);
             
             //Email
             Notifications.sendEmail(taskAssigneeId, "Brabelix case " + execution.getVariable("caseId"), message);    
            }
    }
}
