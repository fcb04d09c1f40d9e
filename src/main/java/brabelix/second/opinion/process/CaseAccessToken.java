/*
 * Logs in to the Brabelix API with the configured BPM user name and password. It returns a small
 * JSON object holding token, which is "Bearer " plus the returned jwt and is ready for an
 * Authorization header, and userid, taken from userdetails.id. Either key is left out when the
 * login reply lacks it, and each miss is logged.
 */
package brabelix.second.opinion.process;

import java.io.IOException;
import java.util.HashMap;

import org.aeonbits.owner.ConfigCache;
import org.json.JSONObject;

public class CaseAccessToken {

	private static BrabelixConfig brabelixConfig = ConfigCache.getOrCreate(BrabelixConfig.class,
	    new HashMap<>());

    public static JSONObject getAccessToken() {
		JSONObject accessToken = new JSONObject();

		JSONObject loginResponse = null;

    	JSONObject requestBody = new JSONObject();
    	requestBody.put("username", brabelixConfig.getBrabelixBpmUserName());
    	requestBody.put("password", brabelixConfig.getBrabelixBpmPassword());
        
        String responseBody;
		try {
			responseBody = DPHttpClient.SendRequest(DPHttpClient.RequestType.POST, Constants.LOGIN, 
                                                                  null, null, requestBody);
			// With no reply the returned object lacks the keys, as for a failed login
			if(responseBody != null && !responseBody.isEmpty()) {
				loginResponse = new JSONObject(responseBody);
				//Log only the response keys, the response carries the jwt
				System.out.println(loginResponse.keySet());
			}
        }
        catch (IOException e) {
            // On an I/O failure loginResponse stays null, so both error messages print and an
            // empty object is returned.
            System.out.println(e.getStackTrace());
        }
        
        //Get JWT Token
    	if(loginResponse != null && loginResponse.has("jwt")){

			StringBuilder token = new StringBuilder();
			token.append("Bearer ");
			token.append(loginResponse.getString("jwt"));
			accessToken.put("token", token.toString());
		}
		else {
			System.out.println("!!!ERROR!!! Failed to get jwt token");
        }
        
        //Get UserId
        if(loginResponse != null && loginResponse.has("userdetails")){
			JSONObject userDetails = loginResponse.getJSONObject("userdetails");
			// A userdetails object without an id adds no userid and logs nothing.
			if(userDetails.has("id"))
				accessToken.put("userid", userDetails.get("id"));
		}
		else {
			System.out.println("!!!ERROR!!! Failed to get userid");
		}

		return accessToken;

    }

}
