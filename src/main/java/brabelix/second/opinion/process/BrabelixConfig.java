/*
 * Binds the keys of BrabelixConfig.properties to getters through the Owner library, each getter
 * returning the text stored under its @Key. Only the capture URL falls back to a built-in value
 * when its key is absent, so the other getters give null when theirs is missing.
 */
package brabelix.second.opinion.process;

import org.aeonbits.owner.Config;

/**
 * Settings read from BrabelixConfig.properties on the classpath.
 */
@Config.Sources("classpath:BrabelixConfig.properties")
public interface BrabelixConfig extends Config {

    @Key("brabelix.api.host")
    String getBrabelixApiHost();

    @Key("brabelix.admin.host")
    String getBrabelixAdminHost();

    @Key("brabelix.patient.web.host")
    String getBrabelixPatientWebHost();

    @Key("brabelix.backoffice.host")
    String getBrabelixBackofficeHost();

    @Key("brabelix.bpm.username")
    String getBrabelixBpmUserName();

    @Key("brabelix.bpm.password")
    String getBrabelixBpmPassword();

    @Key("razorpay.key.id")
    String getRazorpayKeyId();

    @Key("razorpay.key.secret")
    String getRazorpayKeySecret();

    /**
     * Capture URL with %s for the payment id.
     */
    @Key("razorpay.payment.capture.url")
    @DefaultValue("https://api.razorpay.com/v1/payments/%s/capture")
    String getRazorpayPaymentCaptureUrl();
}
