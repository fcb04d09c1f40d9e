package brabelix.second.opinion.process;

import java.util.Map;
import java.util.TreeMap;

import org.flowable.engine.ProcessEngine;
import org.flowable.engine.ProcessEngineConfiguration;
import org.flowable.engine.history.HistoricVariableInstance;
import org.json.JSONObject;

/**
 * Starts one of the processes in processes.bpmn20.xml on an in-memory engine.
 * Usage: RunProcess processId '{"variable": value, ...}'
 */
public class RunProcess {

    /**
     * Built and deployed on first use, then shared by every process started in this JVM.
     */
    private static ProcessEngine processEngine;

    /**
     * Runs the process to its end and returns its variables. A failing task throws.
     */
    public static synchronized Map<String, Object> run(String processId, Map<String, Object> variables) {

        // The method is synchronized, so the engine is built and deployed exactly once, and runs
        // in this JVM never overlap.
        if(processEngine == null) {
            processEngine = ProcessEngineConfiguration.createStandaloneInMemProcessEngineConfiguration()
                    .buildProcessEngine();
            processEngine.getRepositoryService().createDeployment()
                    .addClasspathResource("processes.bpmn20.xml").deploy();
        }

        // The id is kept to read the variables afterwards. This relies on the instance running to
        // its end inside this call.
        String processInstanceId = processEngine.getRuntimeService()
                .startProcessInstanceByKey(processId, variables).getId();

        // A TreeMap keeps the returned variables sorted by name.
        Map<String, Object> processVariables = new TreeMap<>();
        // Variables are read from history because an ended instance has no runtime variables left.
        for (HistoricVariableInstance variable : processEngine.getHistoryService()
                .createHistoricVariableInstanceQuery().processInstanceId(processInstanceId).list()) {
            processVariables.put(variable.getVariableName(), variable.getValue());
        }
        return processVariables;
    }

    /**
     * args[0] is the process key and args[1] a JSON object of variables. Fewer arguments throw
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) {
        // JSON numbers become Integers and quoted values Strings, as the delegates cast them
        System.out.println("Process variables: " + run(args[0], new JSONObject(args[1]).toMap()));
        System.exit(0);
    }
}
