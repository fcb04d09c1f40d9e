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
     * Sends one request with the token and the x-select filter when given. Returns the parsed
     * reply, or null when the call fails.
     */
    private static JSONObject sendRequest(DPHttpClient.RequestType requestType, String url,
            JSONObject select, JSONObject requestBody) {

        JSONObject headerParams = new JSONObject();
        // A new header object is built for every call, so one call's x-select never leaks into the
        // next.
        headerParams.put("Authorization", accessToken);
        // The filter travels as JSON text in a header, not as query parameters.
        if(select != null)
            headerParams.put("x-select", select.toString());

        try {
            String responseBody = DPHttpClient.SendRequest(requestType, url, headerParams, null, requestBody);

            // An empty reply counts as a failure. A body that is not JSON makes the constructor
            // throw JSONException, which is not caught here.
            if(responseBody != null && !responseBody.isEmpty())
                return new JSONObject(responseBody);
        }
        catch (IOException e) {
            System.out.println(e.getStackTrace());
        }

        return null;
    }

    /**
     * Returns the parsed reply, whose "results" list holds the role's users ("id", "user_active"),
     * or null when the call fails.
     */
    public static JSONObject getUsersInRole(Integer roleId) {
        // A null roleId leaves "roleid" out of the filter, since JSONObject.put drops null values.
        return sendRequest(DPHttpClient.RequestType.GET, Constants.GET_USERS_IN_ROLE,
                new JSONObject().put("roleid", roleId), null);
    }

    /**
     * Returns an object whose "users" list gives each of the given users ("id") with its
     * "pendingTaskCount", or null when the call fails.
     */
    public static JSONObject getPendingTaskCount(JSONArray users) {
        // Each entry of users needs at least an "id". No x-select is sent; the list goes in the
        // body.
        return sendRequest(DPHttpClient.RequestType.POST, Constants.GET_USER_TASK_COUNT,
                null, new JSONObject().put("users", users));
    }

    /**
     * Returns the first user that the user lookup answers, or null when there is none.
     */
    private static JSONObject getUser(Integer userId) {

        JSONObject reply = sendRequest(DPHttpClient.RequestType.GET, Constants.GET_USER,
                new JSONObject().put("userid", userId), null);
        JSONArray results = reply == null ? null : reply.optJSONArray("results");

        // Only the first match is used, even when the lookup returns several.
        if(results != null && results.length() > 0)
            return results.getJSONObject(0);

        // This is logged both when the call fails and when it returns no user.
        System.out.println("!!!ERROR!!! Failed to retrieve user " + userId);
        return null;
    }

    public static String getUserPhoneNumber(Integer userId) {
        JSONObject user = getUser(userId);
        // optString with a null default gives null when the field is missing or JSON null. This
        // keeps a missing phone from becoming the text "null".
        return user == null ? null : user.optString("phone_number", null);
    }

    public static String getUserEmail(Integer userId) {
        JSONObject user = getUser(userId);
        return user == null ? null : user.optString("email", null);
    }

    public static JSONArray getUserDeviceTokens(Integer userId) {
        JSONObject user = getUser(userId);
        // This is null when the user has no "device_tokens" or the field is not an array.
        return user == null ? null : user.optJSONArray("device_tokens");
    }
}
