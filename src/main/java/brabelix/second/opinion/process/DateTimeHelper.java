/*
 * Flowable service task that turns two epoch-millisecond strings from its field expressions into
 * date-time strings and stores them as the process variables startDate and endDate.
 */
package brabelix.second.opinion.process;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.Expression;
import org.flowable.engine.delegate.JavaDelegate;

public class DateTimeHelper implements JavaDelegate{

    public Expression startDateInMilliseconds;
    public Expression endDateInMilliseconds;
    public Expression startDate;
    public Expression endDate;
 

    public void execute(DelegateExecution execution) {

        System.out.println("Current date time.... " + new Date().getTime());

        String start = (String) this.startDateInMilliseconds.getValue(execution);
        String end = (String) this.endDateInMilliseconds.getValue(execution);

        // Each value must be a numeric string; anything else makes parseLong throw
        // NumberFormatException.
        Date startDate = new Date(Long.parseLong(start));
        Date endDate = new Date(Long.parseLong(end));

        // The pattern has no zone or milliseconds and uses the JVM default zone, so 0 formats as
        // 1970-01-01T00:00:00 under UTC.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        
        execution.setVariable("startDate", dateFormat.format(startDate));
        execution.setVariable("endDate", dateFormat.format(endDate));

    }
}
