/*
 * Runs one profiling drilldown mapping in the transformation machine and gathers at most one page
 * of result rows into the caller-supplied list instead of exporting them. execute() builds the
 * mapping, reports RUNNING to the status callback, configures and creates the machine, and then
 * calls executeMappinginLDTM. That method reads rows from a pipe fed by the machine and, once the
 * page is full, sets isInternalStopDone and calls stop() on another thread. stop() cancels the
 * shared future and shuts down the factory. The logger passed to the machine is whatever
 * getLogFileName() created earlier; if that has not run, null is passed.
 */
package com.valmeto.profiling.services.apiimpl.workflow;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.session.Session;
import com.valmeto.metadata.common.types.Type;
import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.platform.edtm.metadata.monitoring.ExecutionState;
import com.valmeto.platform.utils.namerefresolver.NameResolutionException;
import com.valmeto.platform.utils.namerefresolver.impl.NameRefTransformerImpl;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.LightWeightMapping;
import com.valmeto.profiling.services.apiimpl.DTMFactoryManager;
import com.valmeto.profiling.services.apiimpl.ProfileExecutionUtil;
import com.valmeto.profiling.services.apiimpl.ProfileSessionLogger;
import com.valmeto.profiling.services.apiimpl.ProfileStatusCallback;
import com.valmeto.profiling.services.model.ProfileExportDrilldownInfo;
import com.valmeto.profiling.services.model.ProfileInfo;
import com.valmeto.profiling.services.model.ProfileMappingInfo;
import com.valmeto.profiling.services.model.Status;
import com.valmeto.profiling.services.util.DPProperties;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;
import com.valmeto.sdk.dtm.ComplexValueHandler;
import com.valmeto.sdk.dtm.ComplexValueInputs;
import com.valmeto.sdk.dtm.ExecutionContext;
import com.valmeto.sdk.dtm.Future;
import com.valmeto.sdk.dtm.OptimizerCtx;
import com.valmeto.sdk.dtm.Parameter;
import com.valmeto.sdk.dtm.ParameterBinding;
import com.valmeto.sdk.dtm.SerializedValueObject;
import com.valmeto.sdk.dtm.SimpleValueOutputs;
import com.valmeto.sdk.dtm.TransformationMachine;
import com.valmeto.sdk.dtm.TransformationMachineConfiguration;
import com.valmeto.sdk.dtm.TransformationMachineFactory;
import com.valmeto.sdk.dtm.TransformationMachineLicense;
import com.valmeto.sdk.dtm.statistics.EdtmMappingExecutionStats;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Logger;

/**
 * This implementation will be used for the cases where the results of drilldown
 * are not exported to a file, instead, the results are limited and returned
 * synchronously with setting the thread internally to stop.
 * 
 */
public class TransientTaskImpl implements Task {
    private static ProfilingLogger log = ProfilingLogger.getLogger(TransientTaskImpl.class);
    /**
     * Cast to a raw List and filled with one List<Object> per output row, so the caller must
     * supply a mutable List.
     */
    private final Object             resultObject;
    /**
     * Both task lists start empty and are returned as the live lists, not copies.
     */
    private final List<Task>      parentTasks;
    private final List<Task>      childrenTasks;
    private final TransformationMachineFactory LDTM_FACTORY ;
    private final ProfileStatusCallback        profileStatusCallback;
    private final ExecutionContext             dtmExecutioncontext;  
    private final LightWeightMapping           lwMapping;    
    private final NameRefTransformerImpl       nameRefResolver;
    /**
     * Volatile because executeMappinginLDTM assigns it on the executing thread while stop() reads
     * it from other threads.
     */
    private volatile Future<SimpleValueOutputs>            ldtmFutureOut;
    private final ProfileInfo                  profileInfo;
    private boolean                            taskCompleted;
    /**
     * Set once the page fills; execute() then treats a later exception as the expected result of
     * its own cancellation.
     */
    private boolean                            isInternalStopDone;
    private boolean                            taskAdded;
    private ProfileSessionLogger               sessionLogger = null;
    private Logger                             logger = null;

    public TransientTaskImpl(LightWeightMapping lwMapping,
            ExecutionContext dtmExecutioncontext,
            ProfileStatusCallback profileStatusCallback,
            NameRefTransformerImpl nameRefResolver, ProfileInfo profileInfo, Object resultObject ) {
        this.parentTasks = new ArrayList<Task>();
        this.childrenTasks = new ArrayList<Task>();  
        // Each task gets a factory from the manager, and both the end of execute() and stop() shut
        // it down.
        LDTM_FACTORY =  DTMFactoryManager.getInstance().getDTMFactory();
        this.profileStatusCallback = profileStatusCallback;
        this.dtmExecutioncontext = dtmExecutioncontext;
        this.lwMapping = lwMapping;
        this.nameRefResolver = nameRefResolver;
        this.profileInfo = profileInfo;
        this.resultObject = resultObject;
        this.taskCompleted = false;
    }

      
    @Override
    public ExecutionState execute() {        
        ProfileMappingInfo mappingInfo = null;
        try {
            Mapping mapping = lwMapping.generateMapping();              
            mappingInfo = getMappingInfo(profileInfo);

            IMFRuntime imfRuntime = IMFRuntime.getInstance();

            // A mapping without an identity gets a UUID first, so identityToString below never
            // receives a null identity.
            if (imfRuntime.getIObjectInfo(mapping).getIdentity() == null) {
                IMFRuntime.getInstance().assignUUID(mapping);
            }
            
            String mappingId = imfRuntime.identityToString(
                    imfRuntime.getIObjectInfo(mapping).getIdentity());
            
            if (mappingInfo != null) {
                mappingInfo.setMappingId(mappingId);
                mappingInfo.setMappingName(mapping.getName());
                mappingInfo.setStatus(Status.RUNNING);
                
                this.profileStatusCallback
                        .notifyProfileMappingStatusChangeListeners(mappingInfo);
            }
                        
            
            // Names are resolved on the mapping before the session is built from it.
            nameRefResolver.resolveNames(Arrays.asList(new Object[] { mapping }));
            Session session = ProfileExecutionUtil.getSession(mapping,false);            
                        
            // Execute the session against the DTM.
            log.debug(IdpMsg.START_DTM.
                    getInfaMessage().getMessageWithCode());            
            TransformationMachineConfiguration ldtmConfig = DTMFactoryManager.getInstance().getLDTMConfig();
            
            // An optimizer context is attached only when the mapping enables DTM optimization;
            // otherwise the config is left as obtained.
            if (ProfileCommonUtility.isDTMOptimizationEnabled(mapping)) {
                ldtmConfig.setOptCtx(new OptimizerCtx(2));
            }
            
            Integer testRows = ProfileCommonUtility.getDTMTestRows(mapping);

            // The test-row limit is applied only when the mapping defines one; null leaves the
            // context's own setting.
            if(testRows!=null){
                dtmExecutioncontext.setNumTestRows(testRows);
            }
            ldtmConfig.setValidate(false);                                   
            // Only an existing binding named DataMovementMode is overwritten, with the property
            // value or "Unicode" by default; the loop stops at the first match and adds nothing if
            // none exists.
            String dataMovementMode = DPProperties.getInstance()
                    .getProperty("DataMovementMode", "Unicode");
            List<ParameterBinding> paramBindings = dtmExecutioncontext.getParameterBindings();
            for (ParameterBinding param : paramBindings) {
                if ("DataMovementMode".equals(param.getName())) {
                    param.setValue(dataMovementMode);
                    break;
                }
            }
            // The license stays null unless the mapping asks for the DQ override.
            TransformationMachineLicense license=null;
            if (ProfileCommonUtility.isDQOverrideLicense(mapping)) {
                license =  DTMFactoryManager.getInstance().getLDTMLicense();
            }
            ProfileExecutionUtil.setAdditionalParameterBindings(paramBindings);
            ldtmConfig.setExecutionContext(dtmExecutioncontext);
            TransformationMachine txMachine = LDTM_FACTORY.createInstance(session, logger,
                    ldtmConfig, null, null,license);            
            try {
                executeMappinginLDTM(session,txMachine);
            } finally {
                // Runs even when execution throws, so the first error catalog code and message
                // from the statistics still reach the callback before the exception propagates.
                if (ldtmFutureOut != null) {                  
                    EdtmMappingExecutionStats statistics = (EdtmMappingExecutionStats)ldtmFutureOut.getStatistics();
                    if (statistics != null) {
                        profileStatusCallback.populateErrorStatusCode(
                                statistics.getFirstErrorCatalogNameAndCode(),
                                statistics.getFirstErrorMessage());
                    }                    
                }
            }            
            this.profileStatusCallback.updateStatus(Status.SUCCESS);
            
        } catch (RejectedExecutionException exception) {
            throw exception;
        } catch (Exception exception) {
            // Exceptions before an internal stop mark FAILURE and are rethrown wrapped. After the
            // page-full stop, they are only logged and the run is reported SUCCESS.
            if (!isInternalStopDone) {
                profileStatusCallback.updateStatus(Status.FAILURE);
                // Only a NameResolutionException whose message contains that code has its message
                // copied to the callback.
                if (exception instanceof NameResolutionException
                        && exception
                                .getLocalizedMessage()
                                .contains("Namerefresolver_0051")) {
                    profileStatusCallback.updateErrorMessage(exception
                            .getLocalizedMessage());
                }
                throw new RuntimeException(exception);
            } else {
               log.error(exception);
               profileStatusCallback.updateStatus(Status.SUCCESS);
            }
        } finally { 
            // Whatever the outcome, the task is marked complete. Either the session logger or the
            // manager-owned logger is closed, but never both, and the factory is shut down.
            this.taskCompleted = true;
            if(sessionLogger != null) {
                sessionLogger.close();
            }else if(logger !=null) {
                DTMFactoryManager.getInstance().closeLoggger(logger);
            }
            DTMFactoryManager.getInstance().shutdownDTMFactory(LDTM_FACTORY);
        }
        
        // This value is returned so that caller can ensure that task execution
        // is complete.
        return ExecutionState.Succeeded;
    }
    
    /**
     * Creates the logger for the DTM session if none exists yet and returns
     * the name of its log file.
     */
    @Override
    public String getLogFileName() throws Exception {
        // The manager's logger is tried first; a ProfileSessionLogger, given the profile's log
        // file name for both arguments, is created only when the manager returns none. Later calls
        // reuse the stored logger. The name returned is the profile's file name for a session
        // logger, otherwise the manager's name for its logger.
        String logFile =null;
        if (logger == null) {
            logger = DTMFactoryManager.getInstance().getLogger(this.profileInfo.getLogFileName());
            if (logger == null) {
                sessionLogger = new ProfileSessionLogger(
                        this.profileInfo.getLogFileName(),
                        this.profileInfo.getLogFileName());
                logger =  sessionLogger.getLogger();
            }
        }
        if(sessionLogger != null) {
            logFile = this.profileInfo.getLogFileName();
        } else {
            logFile = DTMFactoryManager.getInstance().getLoggerName(logger); 
        }    
        return logFile;
    }
    

    @Override
    public List<Task> getChildrenTasks() {
        return this.childrenTasks;
    }


    @Override
    public List<Task> getParentTasks() {
        return this.parentTasks;
    }

    @Override
    public ProfileInfo getProfileInfo() {
        return this.profileInfo;
    }
    
    @Override
    public boolean isSynchronousTask() {
        // Whether the task is synchronous depends entirely on the lightweight mapping.
        return this.lwMapping.isSynchronousMapping();
    }

    @Override
    public boolean isTaskCompleted() {
        return this.taskCompleted;
    }
    
    @Override
    public boolean isTaskAdded() {
        return this.taskAdded;
    }
    
    @Override
    public void taskAdded(boolean flag) {
        this.taskAdded = flag;
    }

    
    /**
     * Only Task that has been submitted will be stopped
     */
    @Override
    public void stop() {
        log.debug(IdpMsg.INSIDE_STOP.
                getInfaMessage().getMessageWithCode());
        try {
            // A null future means nothing was submitted yet, but the finally block still shuts the
            // factory down.
            if (null != ldtmFutureOut) {
                // Cancellation is done while holding the future's own monitor.
                synchronized (ldtmFutureOut) {
                    ldtmFutureOut.cancel(true);
                }
            }
        } catch (Exception exception) {
           log.error(exception);
           throw new RuntimeException(exception);
        }
         finally{ 
            if (LDTM_FACTORY != null) {
                DTMFactoryManager.getInstance().shutdownDTMFactory(
                        LDTM_FACTORY);
            }                       
        }
    }

    
    @SuppressWarnings("unchecked")
    private void executeMappinginLDTM(Session session,TransformationMachine txMachine) throws Exception {
        // No complex inputs are supplied; the operation only produces output.
        ComplexValueInputs opin = null;
        // The machine writes encoded XML into oStream and the handler reads the same bytes from
        // the connected iStream.
        PipedInputStream iStream= new PipedInputStream();
        PipedOutputStream oStream=new PipedOutputStream(iStream);
        OutputStream outStream = txMachine.markOutputStreamAsEncodedXML(oStream);
        InputStream inStream = txMachine.markInputStreamAsEncodedXML(iStream);        
        log.info(IdpMsg.INVOKE_SUBMIT.
                getInfaMessage().getMessageWithCode());        
        // Storing the future here is what lets stop() cancel the run and lets execute() read its
        // statistics.
        this.ldtmFutureOut = txMachine.submitOperation(opin, outStream);
        this.profileStatusCallback.updateProcessedColumns(ProfileCommonUtility.getProcessedColumns(session.getMapping()));
        // Exactly one output parameter is expected; any other count is only logged, and index 0 is
        // still used below.
        if (txMachine.outputParameters().length != 1) {            
            log.error(IdpMsg.UNEXPECTED_STATE_OUTPUT_PARAMETER_MAPPING.
                    getInfaMessage().getMessageWithCode() +
                    txMachine.outputParameters().length);           
        }
        // get the single output parameter and its complex type
        ComplexValueHandler handler = txMachine.complexValueHandler();
        handler.setInputStream(inStream);
        Parameter onlyOutputField = txMachine.outputParameters()[0];
        ComplexType outputType = (ComplexType) onlyOutputField.basicType();    
        SerializedValueObject valueObject = handler.bindToComplexValue(onlyOutputField.feature());
        // With the default of "100", the loop breaks right after the 100th row is appended. A
        // non-numeric property throws NumberFormatException, which execute() handles as a failure.
        int pageSize = Integer.parseInt(DPProperties.getInstance()
                .getProperty("drilldown_page_size", "100").trim());
        // Each outer next() moves to a row, the nested object holds its fields, and one next() per
        // feature of the output type moves to each field value.
        while (valueObject.hasNext()) {
            List<Object> rowData = new ArrayList<Object>();
            valueObject.next();
            int numFeatures = outputType.getFeatures().size();
            valueObject.beginNestedComplexValueObject(); // rowType
            for (int iFeature = 0; iFeature < numFeatures; iFeature++) {
                valueObject.next(); // fieldName
                Type simpleType = valueObject.currentType();
                // Nulls stay null, integers become int, and string and text become String. Dates
                // use dateValue(), and decimal, double and big integer use numberValue(). Binary
                // becomes the literal "binary", and any other type is warned about and added as
                // null, so each row has exactly numFeatures entries.
                Object value = null;
                if (valueObject.isNullValue())
                    value = null;
                else if (Platform.integerDT.equals(simpleType))
                    value = valueObject.intValue();
                else if (Platform.stringDT.equals(simpleType)
                        || Platform.textDT.equals(simpleType))
                    value = valueObject.stringValue();
                else if (Platform.dateDT.equals(simpleType))
                    value = valueObject.dateValue();
                else if (Platform.decimalDT.equals(simpleType)
                        || Platform.doubleDT.equals(simpleType)
                        || Platform.bigIntegerDT.equals(simpleType))
                    value = valueObject.numberValue();
                else if (Platform.binaryDT.equals(simpleType))
                    value = "binary";                
                else {
                    log.warn(IdpMsg.HANDLE_DATATYPE.
                            getInfaMessage().getMessageWithCode() + simpleType.getName());
                }
                rowData.add(value);
            }
            valueObject.endCurrentComplexValueObject(); // end rowType
            ((List)this.resultObject).add(rowData);
            if (((List)this.resultObject).size() == pageSize) {
                // The page is full, stop the task internally.
                this.isInternalStopDone = true;
                // stop() runs on a separate thread, and join() waits until cancellation and
                // factory shutdown finish before the loop breaks.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TransientTaskImpl.this.stop();
                    }
                });
                t.start();
                t.join();
                break;
            }
        }
    }

    
    private ProfileMappingInfo getMappingInfo(ProfileInfo profInfo) {        
        // The info always starts as RUNNING with the profile's log file name. A profile id is set
        // only for export drilldown requests, taken from the request id.
        ProfileMappingInfo mappingInfo = ProfileMappingInfo.ICLASS.create();
        mappingInfo.setStatus(Status.RUNNING);
        mappingInfo.setLogFileName(profInfo.getLogFileName());
        if(profInfo instanceof ProfileExportDrilldownInfo) {
            mappingInfo.setProfileId((((ProfileExportDrilldownInfo)profInfo).getRequestId()));
        }
        return mappingInfo;
    }
}
