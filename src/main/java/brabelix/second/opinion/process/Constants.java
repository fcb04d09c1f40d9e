/*
 * Builds the Brabelix API endpoint URLs from the configured hosts and returns each configured host
 * with a trailing slash guaranteed. The endpoint strings are computed once, when the class is
 * initialized.
 */
package brabelix.second.opinion.process;

import java.util.HashMap;

import org.aeonbits.owner.ConfigCache;

public class Constants {

    /**
     * Static fields initialize in textual order, so this field must stay above the endpoint
     * constants; they call getBrabelixApiHost during initialization and would otherwise find a
     * null config.
     */
    private static BrabelixConfig brabelixConfig = ConfigCache.getOrCreate(BrabelixConfig.class,
        new HashMap<>());
    
   public static String getBrabelixApiHost(){

        String brabelixApiHost = brabelixConfig.getBrabelixApiHost();
    
        // A host configured as h becomes h/, so LOGIN resolves to h/login rather than hlogin; a
        // host already ending in a slash is kept as it is.
        if(!brabelixApiHost.endsWith("/"))
            brabelixApiHost = brabelixApiHost + "/";

       return brabelixApiHost;
   }

   public static String getBrabelixAdminHost(){

       String brabelixAdminHost = brabelixConfig.getBrabelixAdminHost();
   
       if(!brabelixAdminHost.endsWith("/"))
        brabelixAdminHost = brabelixAdminHost + "/";

      return brabelixAdminHost;
   }

   public static String getBrabelixPatientWebHost(){

       String brabelixPatientWebHost = brabelixConfig.getBrabelixPatientWebHost();
   
       if(!brabelixPatientWebHost.endsWith("/"))
        brabelixPatientWebHost = brabelixPatientWebHost + "/";

      return brabelixPatientWebHost;
   }

   public static String getBrabelixBackofficeHost(){

    String brabelixBackofficeHost = brabelixConfig.getBrabelixBackofficeHost();

    if(!brabelixBackofficeHost.endsWith("/"))
        brabelixBackofficeHost = brabelixBackofficeHost + "/";
        
    return brabelixBackofficeHost;
    }
   
    //API endpoints
    public static final String LOGIN = getBrabelixApiHost() + "login";
    public static final String GET_TICKET_DETAILS = getBrabelixApiHost() + "api/v2/ticket/getTicketDetails";
    public static final String EDIT_TICKET = getBrabelixApiHost() + "api/v2/ticket/edit";

    /**
     * SMS, email and push all post to the same publish endpoint; Notifications tells them apart by
     * the queue field of the request body.
     */
    public static final String SEND_SMS = getBrabelixApiHost() + "api/v1/publish";
    public static final String SEND_EMAIL = getBrabelixApiHost() + "api/v1/publish";
    public static final String SEND_PUSH_NOTIFICATION = getBrabelixApiHost() + "api/v1/publish";
    public static final String GET_USER =  getBrabelixApiHost() + "api/v2/user";
    public static final String GET_USERS_IN_ROLE =  getBrabelixApiHost() + "api/v2/user/adminSearch";
    public static final String SET_USER_STATUS =  getBrabelixApiHost() + "api/v2/userStatus";
    public static final String GET_CONTENT_NODE_ASSOCIATIONS = getBrabelixApiHost() + "api/v2/content/nodeAssociation";
    public static final String GET_ROLE_DETAILS = getBrabelixApiHost() + "api/v2/user/metadata";
    public static final String GET_USER_TASK_COUNT =  getBrabelixApiHost() + "api/bpm/user";

}
