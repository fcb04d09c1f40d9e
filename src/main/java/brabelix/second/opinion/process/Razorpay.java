/*
 * Captures a Razorpay payment by posting the amount, scaled by 100, to the configured capture URL.
 * It authenticates with HTTP Basic credentials built from the configured key id and secret, and
 * returns the raw reply or null.
 */
package brabelix.second.opinion.process;

import java.util.Base64;
import java.util.HashMap;

import org.aeonbits.owner.ConfigCache;
import org.json.JSONObject;

public class Razorpay {

    private static BrabelixConfig brabelixConfig = ConfigCache.getOrCreate(BrabelixConfig.class,
        new HashMap<>());

    private static String paymentCaptureUrl = brabelixConfig.getRazorpayPaymentCaptureUrl();

    public static String capturePayment(String paymentId, Integer paymentAmount){

        System.out.println("Capture Razorpay payment ....paymentId: " + paymentId
        + "paymentAmount: " + paymentAmount);

        String razorpayResponse = null;
        String url = null;

        // Without a non-empty payment id and a positive amount, no request is made and null is
        // returned.
        if(paymentId != null && !paymentId.isEmpty() && paymentAmount > 0){

            //Compile the Razorpay api url
            try{
                // The configured URL is a format template whose %s receives the payment id. If
                // formatting fails, url stays null, SendRequest throws IOException, the catch
                // below prints it and null is returned.
                url = String.format(paymentCaptureUrl, paymentId);
            }
            catch(Exception e){
                e.printStackTrace();
            }

            System.out.println("Payment capture Url >>>>>>>>>>>>>>>>>>>" + url);

            //Prepare the request

            Integer amount = paymentAmount * 100;
            
            JSONObject headerParams = new JSONObject();
            
            headerParams.put("content-type", "application/json");
            
            // Basic authorization
            String authString = brabelixConfig.getRazorpayKeyId() + ":"
                                    + brabelixConfig.getRazorpayKeySecret();
            
            // Basic authentication sends the base64 of keyId:keySecret, and getBytes uses the
            // platform default charset.
            String authStringEnc = Base64.getEncoder().encodeToString(authString.getBytes());
            
            headerParams.put("Authorization", "Basic " + authStringEnc);
            
            JSONObject requestBody = new JSONObject();
            // amount is paymentAmount times 100, so 500 is sent as the string 50000, in the
            // smallest currency unit that Razorpay expects.
            requestBody.put("amount", amount.toString());

            try {

                razorpayResponse = DPHttpClient.SendRequest(DPHttpClient.RequestType.POST, 
                                        url, headerParams, null, requestBody);

                System.out.println(">>>>>>>>>>>>>>>>>>>>>> Razorpay payment capture response >>>>>>>>>>" +  razorpayResponse);

            }
            catch (Exception e) {
                System.out.println(e.getStackTrace());
            }
        }
        
        return razorpayResponse;
    }
}
