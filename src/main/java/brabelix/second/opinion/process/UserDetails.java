package brabelix.second.opinion.process;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks up users, the users of a role and their pending task counts.
 */
public class UserDetails {

    /**
     * Fetched once when the class loads, so every lookup reuses the same token.
     */
    private static String accessToken = CaseAccessToken.getAccessToken().getString("token");

    /**
     * Returns the parsed reply, whose "results" list holds the role's users ("id", "user_active"),
     * or null when the call fails.
     */
    public static JSONObject getUsersInRole(Integer roleId) {

        JSONObject usersInRole = null;

        JSONObject headerParams = new JSONObject();
        headerParams.put("Authorization", accessToken);
        headerParams.put("x-select", new JSONObject().put("roleid", roleId).toString());

        try {
            String responseBody = DPHttpClient.SendRequest(DPHttpClient.RequestType.GET,
                    Constants.GET_USERS_IN_ROLE, headerParams, null, null);

            if(responseBody != null && !responseBody.isEmpty())
                usersInRole = new JSONObject(responseBody);
        }
        catch (IOException e) {
            System.out.println(e.getStackTrace());
        }

        return usersInRole;
    }

    /**
     * Returns an object whose "users" list gives each of the given users ("id") with its
     * "pendingTaskCount", or null when the call fails.
     */
    public static JSONObject getPendingTaskCount(JSONArray users) {

        JSONObject pendingTaskCount = null;

        JSONObject headerParams = new JSONObject();
        headerParams.put("Authorization", accessToken);

        JSONObject requestBody = new JSONObject();
        requestBody.put("users", users);

        try {
            String responseBody = DPHttpClient.SendRequest(DPHttpClient.RequestType.POST,
                    Constants.GET_USER_TASK_COUNT, headerParams, null, requestBody);

            if(responseBody != null && !responseBody.isEmpty())
                pendingTaskCount = new JSONObject(responseBody);
        }
        catch (IOException e) {
            System.out.println(e.getStackTrace());
        }

        return pendingTaskCount;
    }

    /**
     * Returns the first user that the user lookup answers, or null when there is none.
     */
    private static JSONObject getUser(Integer userId) {

        JSONObject headerParams = new JSONObject();
        headerParams.put("Authorization", accessToken);
        headerParams.put("x-select", new JSONObject().put("userid", userId).toString());

        try {
            String responseBody = DPHttpClient.SendRequest(DPHttpClient.RequestType.GET,
                    Constants.GET_USER, headerParams, null, null);

            if(responseBody != null && !responseBody.isEmpty()) {
                JSONArray results = new JSONObject(responseBody).optJSONArray("results");
                if(results != null && results.length() > 0)
                    return results.getJSONObject(0);
            }
        }
        catch (IOException e) {
            System.out.println(e.getStackTrace());
        }

        System.out.println("!!!ERROR!!! Failed to retrieve user " + userId);
        return null;
    }

    public static String getUserPhoneNumber(Integer userId) {
        JSONObject user = getUser(userId);
        return user == null ? null : user.optString("phone_number", null);
    }

    public static String getUserEmail(Integer userId) {
        JSONObject user = getUser(userId);
        return user == null ? null : user.optString("email", null);
    }

    public static JSONArray getUserDeviceTokens(Integer userId) {
        JSONObject user = getUser(userId);
        return user == null ? null : user.optJSONArray("device_tokens");
    }
}
