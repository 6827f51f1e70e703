package com.valmeto.profiling.services.apiimpl.workflow;

import com.valmeto.profiling.services.apiimpl.ThreadStopListener;

/**
 * Workflow is used to execute mapping tasks in the DTM.
 */
public interface Workflow {

    /**
     * Starts the workflow with the given task.
     * 
     * @param task
     */
    void startWorkflow(Task task);

    /**
     * Stops all the task 
     */
    void stopWorkflow();

    /**
     * Stops up to the given number of the workflow's threads.
     * 
     * @param numberOfThreads
     */
    boolean stopTasks(int numberOfThreads);
    
    /**
     * Dynamically adds number of threads.
     * 
     * @param numberOfThreads
     */
    int addThreads(int numberOfThreads);
    
    /**
     * Gives the number of parallel sessions
     */
    int getNumberOfParallelSessions();
    
    /**
     * Gets the exception that has occurred during the execution of the Task.
     */
    Throwable getException();
    
    /**
     * Gets the number of threads used.
     */
    int getNumberofThreadsUsed();
    
    /**
     * @param threadStopListener
     */
    void setThreadStopListener(ThreadStopListener threadStopListener);
}
