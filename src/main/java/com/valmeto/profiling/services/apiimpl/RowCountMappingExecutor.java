/*
 * Runs a generated row-count mapping for one ProfileableRecord on a transformation machine and
 * returns the count. getRowCount takes the configuration from DTMFactoryManager and builds a
 * session through getSession. It then reuses or creates a logger, creates the machine and reads
 * the result in fetchRowCount. Its finally block closes the logger and shuts down the factory.
 * getSession also adds a connection-pooling binding to the configuration's execution context, so
 * it must run before the machine is created from that configuration.
 */
package com.valmeto.profiling.services.apiimpl;

import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.partitionstrategy.detailed.impl.DetailedPartitioningStrategyImpl;
import com.valmeto.metadata.common.session.Session;
import com.valmeto.metadata.common.types.Type;
import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;
import com.valmeto.metadata.common.typesystem.typelibrary.TypeLibrary;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.platform.utils.namerefresolver.NameRefTransformer;
import com.valmeto.platform.utils.namerefresolver.NameResolutionException;
import com.valmeto.powercenter.sdk.dtm.MetadataUtils;
import com.valmeto.profiling.mapping.impl.MappingGeneratorImpl;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.sdk.dtm.ComplexValueHandler;
import com.valmeto.sdk.dtm.ComplexValueInputs;
import com.valmeto.sdk.dtm.ExecutionContext;
import com.valmeto.sdk.dtm.Parameter;
import com.valmeto.sdk.dtm.ParameterBinding;
import com.valmeto.sdk.dtm.SerializedValueObject;
import com.valmeto.sdk.dtm.TransformationMachine;
import com.valmeto.sdk.dtm.TransformationMachineConfiguration;
import com.valmeto.sdk.dtm.TransformationMachineFactory;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * Executes a single row-count mapping.
 */
public class RowCountMappingExecutor {
    /**
     * Both are fixed at construction: the record whose rows are counted and the resolver applied
     * to the generated mapping.
     */
    private final ProfileableRecord record;
    private final NameRefTransformer nameRefResolver;
    /**
     * Pattern set as the session's default date format in getSession.
     */
    private static final String SESSSION_DEFAULT_DATE_FORMAT = "MM/DD/YYYY HH24:MI:SS";
    
    
    /**
     * Instantiates row-count mapping executor.
     * @param record
     * @param nameRefResolver
     */
    public RowCountMappingExecutor (ProfileableRecord record, NameRefTransformer nameRefResolver) {
        this.record = record;
        this.nameRefResolver = nameRefResolver;
    }


    
    /**
     * Blocking/synchronous method to get row-count mapping result.
     * @return
     * @throws Exception
     */
    public int getRowCount() throws Exception {
        // The configuration is fetched first because getSession adds its pooling binding to this
        // configuration's execution context.
        TransformationMachineConfiguration config = DTMFactoryManager.getInstance().getLDTMConfig();
        Session session = getSession(config.getExecutionContext());

        //Get the logger and LDTM Configuration instances
        String fileLocation = ProfilingLogger.getLogDirectory() + File.separator + session.getName() + ".log";
        ProfileSessionLogger sessionLogger = null;
        // A logger the manager already holds for <log directory>/<session name>.log is reused. If
        // there is none, a ProfileSessionLogger is created and kept in sessionLogger, which later
        // selects the matching close.
        Logger logger = DTMFactoryManager.getInstance().getLogger(fileLocation);
        if (logger == null) {
            sessionLogger = new ProfileSessionLogger(fileLocation, fileLocation);
            logger = sessionLogger.getLogger();
        }

        // Validation is turned off for this run.
        config.setValidate(false);

        TransformationMachineFactory LDTM_FACTORY = DTMFactoryManager.getInstance().getDTMFactory();

        // Stays -1 when no factory is available; a run that yields no row returns 0 from
        // fetchRowCount instead.
        int rowCount = -1;

        //Get the Factory and create the TransformationMachine instance from the factory for the ETL process
        if (LDTM_FACTORY != null) {
            try {
                TransformationMachine txMachine = LDTM_FACTORY.createInstance(session, logger, config);

                rowCount = fetchRowCount(txMachine);
            } finally {
                // A logger created by this method is closed directly, while one obtained from the
                // manager is handed back through closeLoggger; the factory is shut down whether or
                // not the run threw.
                if(sessionLogger != null){
                    sessionLogger.close();
                }else if (logger != null) {
                    DTMFactoryManager.getInstance().closeLoggger(logger);
                }
                DTMFactoryManager.getInstance().shutdownDTMFactory(LDTM_FACTORY);
            }
        } else if (sessionLogger != null) {
            sessionLogger.close();
        }

        return rowCount;
    }

    /**
     * build a session from a given record with row count mapping
     *
     * @return
     * @throws NameResolutionException
     */
    private Session getSession(ExecutionContext dtmContext) throws NameResolutionException {
        // Construct the default session
        TypeLibrary typeLib = (TypeLibrary) TypeLibrary.ICLASS.create();
        typeLib.setName("MyTypeLib");

        // The generated mapping is given an empty type library and has its name references
        // resolved before a session is built from it.
        Mapping mapping = MappingGeneratorImpl.createRowCountMapping(record);
        mapping.setDefinedLibraries(typeLib);

        nameRefResolver.resolveNames(Arrays.asList((Object)mapping));

        // disable connection pooling: binds EnableConnectionPooling to "No" in the execution
        // context of the configuration this run's machine is created with.
        ParameterBinding connPoolBinding = (ParameterBinding) ParameterBinding.ICLASS.create();
        connPoolBinding.setName("EnableConnectionPooling");
        connPoolBinding.setValue("No");
        dtmContext.getParameterBindings().add(connPoolBinding);

        Session session = MetadataUtils.createDefaultSession(mapping);
        // Checked only when assertions are enabled; otherwise a null session fails at the
        // setDefaultDateFormat call.
        assert (session != null);

        // set date format
        session.setDefaultDateFormat(SESSSION_DEFAULT_DATE_FORMAT);

        // set partition strategy
        session.setPartitionStrategy(new DetailedPartitioningStrategyImpl());

        return session;
    }

    /**
     * decode row count from LDTM output
     *
     * @param txMachine
     * @return
     * @throws Exception
     */
    private int fetchRowCount(TransformationMachine txMachine) throws Exception {
        // the operation takes no input values
        ComplexValueInputs opin = null;

        // The piped pair connects the machine's encoded XML output, wrapped around oStream, to the
        // value handler's input, wrapped around iStream.
        PipedInputStream iStream = new PipedInputStream();
        PipedOutputStream oStream = new PipedOutputStream(iStream);
        OutputStream outStream = txMachine.markOutputStreamAsEncodedXML(oStream);

        InputStream inStream = txMachine.markInputStreamAsEncodedXML(iStream);

        // submit the machine
        txMachine.submitOperation(opin, outStream);

        ComplexValueHandler handler = txMachine.complexValueHandler();

        handler.setInputStream(inStream);

        // Only the first output parameter is read; its complex type's feature count sets how many
        // values are read from the row.
        Parameter onlyOutputField = txMachine.outputParameters()[0];
        ComplexType outputType = (ComplexType) onlyOutputField.basicType();
        SerializedValueObject valueObject = handler.bindToComplexValue(onlyOutputField.feature());

        // When the output holds no value, 0 is returned.
        if (valueObject.hasNext()) {
            List<Object> rowData = new ArrayList<Object>();

            Type simpleType = null;
            Object value = null;
            valueObject.next();
            int numFeatures = outputType.getFeatures().size();

            // Steps into the nested row so each following next() moves to one feature.
            valueObject.beginNestedComplexValueObject();// assuming that the
            // given schema is a flat one

            for (int iFeature = 0; iFeature < numFeatures; iFeature++) {
                valueObject.next();
                simpleType = (Type) valueObject.currentType();
                // Each feature is decoded by its platform type: nulls stay null, integer,
                // string/text, date and numeric types use their matching accessor, and binary is
                // replaced by the string "binary".
                if (valueObject.isNullValue()) {
                    value = null;
                } else if (Platform.integerDT.equals(simpleType)) {
                    value = (valueObject.intValue());
                } else if (Platform.stringDT.equals(simpleType)
                        || Platform.textDT.equals(simpleType)) {
                    value = (valueObject.stringValue());
                } else if (Platform.dateDT.equals(simpleType)) {
                    value = (valueObject.dateValue());
                } else if (Platform.decimalDT.equals(simpleType)
                        || Platform.doubleDT.equals(simpleType)
                        || Platform.bigIntegerDT.equals(simpleType)) {
                    value = (valueObject.numberValue());
                } else if (Platform.binaryDT.equals(simpleType)) {
                    value = "binary";
                } else {
                    // Fails only with assertions enabled; otherwise value keeps whatever the
                    // previous feature set.
                    assert (false);
                }

                rowData.add(value);
            }

            // The row must hold two values with the count as an Integer at index 1; for example a
            // row [x, 42] returns 42. Without assertions, a row with fewer than two values, or a
            // null or non-Integer at index 1, makes the return line throw.
            assert (rowData.size() == 2);
            assert (rowData.get(1) instanceof Integer);
            // The nested value is closed before the count is returned.
            valueObject.endCurrentComplexValueObject();
            return (Integer) rowData.get(1);
        }

        return 0;
    }
}
