/*
 * Flowable service task that reads a payment transaction id, a case id and a user id from its
 * field expressions and passes them, with null as the second argument, to
 * BrabelixPaymentHelper.capturePayment.
 */
package brabelix.second.opinion.process;

import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.Expression;
import org.flowable.engine.delegate.JavaDelegate;

public class CapturePayment implements JavaDelegate{

    public Expression caseId;
    public Expression userId;
    public Expression paymentTransactionId;

    public void execute(DelegateExecution execution) {

        //Payment transaction id
        String paymentTransactionId = (String) this.paymentTransactionId.getValue(execution);
        
        //case id
        String caseId = (String) this.caseId.getValue(execution);

        //User id
        Integer userId = (Integer) this.userId.getValue(execution);
            
        //Payment Capture Process

        BrabelixPaymentHelper.capturePayment(paymentTransactionId, null, 
            caseId, userId);
    }
}
