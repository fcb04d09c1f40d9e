/*
 * Sends one HTTP request through a JAX-RS client and returns the response body as a single string.
 * Headers and query parameters come from the keys of JSON objects, POST and PUT send the body as
 * JSON text, and every other request type is a GET. Only a null url raises IOException; any later
 * failure is printed and yields null, while a non-200 status still returns the body.
 */
package brabelix.second.opinion.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class DPHttpClient {

	public enum RequestType {
		GET, POST, PUT
	}
	
	public static String SendRequest(RequestType requestType, String url, JSONObject headerParams, JSONObject queryParams, JSONObject requestBody) 
    										 throws IOException {
		String requestResponse = null;
		
		if(url == null)
			throw new IOException("Invalid request. url cannot be null");
		
		WebTarget target ;
		
		System.out.println(requestType + "  " + url);
		
		try {
			Client client = ClientBuilder.newClient();

			target = client.target(url);

			if(queryParams != null) {
				
				System.out.println("Query Params: " + queryParams.toString());
				
				Iterator<String> keys = queryParams.keys();

				while( keys.hasNext() ) {
					String key = keys.next();				
					target = target.queryParam(key, queryParams.get(key));
				}
			}

			Invocation.Builder invocationBuilder = target.request();

			if(headerParams != null) {
				
				//Only the header names are logged, values may hold credentials
				System.out.println("Header Params: " + headerParams.keySet());
				
				Iterator<String> keys = headerParams.keys();

				while( keys.hasNext() ) {
					String key = keys.next();			
					invocationBuilder.header(key, headerParams.get(key));
				}
			}

			Invocation inv;

			switch(requestType){
				case POST:
					// POST and PUT need a non-null requestBody; without one, keySet throws, the
					// catch below handles it and null is returned.
					System.out.println("Request Body: " + requestBody.keySet());
					inv  = invocationBuilder.buildPost(Entity.entity(requestBody.toString(), 
							MediaType.APPLICATION_JSON));
					break;

				case PUT:
					System.out.println("Request Body: " + requestBody.keySet());
					inv  = invocationBuilder.buildPut(Entity.entity(requestBody.toString(), 
							MediaType.APPLICATION_JSON));
					break;

				default:
					inv  = invocationBuilder.buildGet();
					break;
			}

			Response response = inv.invoke();

			System.out.println("Response received: " + response);

			// Non-200 statuses are only logged; the body is still read so callers can inspect
			// error replies.
			if (response.getStatus() != 200) {
				System.out.printf("%s %s request failed with status %d\n", url, requestType, response.getStatus()); 
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(response.readEntity(InputStream.class)));
			
			StringBuffer responseBody = new StringBuffer();
			String inputLine;
			
			// readLine drops line breaks, so a body with the lines a and b comes back as ab.
			while ((inputLine = reader.readLine()) != null) {
				responseBody.append(inputLine);
			}
			
			requestResponse = responseBody.toString();
			
			reader.close();
			response.close();
		} catch (Exception e) {
			System.out.println(e.getMessage()); 
			e.printStackTrace();
		}

		return requestResponse;
	}
	
}
