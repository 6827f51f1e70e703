/*
 * Starts and tracks exports of profiling results: drilldown rows, summary/detail results, all-VF
 * results and an Excel workbook built from summary info plus the all-VF results. Each export first
 * gets a unique file under profileResultsExportPath from getCommonFileObject. Asynchronous exports
 * submit an ExportTask subclass to the pool and store its Future in exportTaskMap under the file
 * name, which is also the job id; getExportStatus and abortExport look jobs up there. The *Data
 * variants run the export on the caller's thread, then start a thread that streams the file into a
 * PipedStream and deletes it. setProfileResultManagerDAO must be called before
 * setTargetConnection, which uses the DAO.
 */
package com.valmeto.profiling.services.apiimpl;

import com.valmeto.core.exception.IllegalArgumentException;
import com.valmeto.ds.common.BufferBlock;
import com.valmeto.ds.common.DsUtils;
import com.valmeto.imf.semanticframework.metadata.utils.ObjectUtils;
import com.valmeto.metadata.common.codepage.CodePage;
import com.valmeto.metadata.common.sourcespec.SourceSpec;
import com.valmeto.metadata.common.sourcespec.datasourceoperation.DSOSourceSpec;
import com.valmeto.metadata.profile.DataDomainInferenceFunction;
import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.ProfileDefinition;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.VerbosePolicy;
import com.valmeto.pcsf.servicesframework.PipedStream;
import com.valmeto.profiling.services.api.ExportManager;
import com.valmeto.profiling.services.api.InsufficientConnectionPermissionException;
import com.valmeto.profiling.services.api.InvalidConnectionException;
import com.valmeto.profiling.services.api.InvalidOperationException;
import com.valmeto.profiling.services.apiimpl.dao.DataAccessException;
import com.valmeto.profiling.services.apiimpl.dao.ProfileResultManagerDAO;
import com.valmeto.profiling.services.apiimpl.export.OpenXMLFormatUtil;
import com.valmeto.profiling.services.apiimpl.export.ProfileExportUtil;
import com.valmeto.profiling.services.apiimpl.export.ProfilePublisher;
import com.valmeto.profiling.services.apiimpl.export.ProfileSummaryInfo;
import com.valmeto.profiling.services.model.AbstractResultsDrilldownFilter;
import com.valmeto.profiling.services.model.ExportFileFormat;
import com.valmeto.profiling.services.model.ExportFormat;
import com.valmeto.profiling.services.model.ExportStatus;
import com.valmeto.profiling.services.model.JoinResultsDrilldownFilter;
import com.valmeto.profiling.services.model.ModelIFactory;
import com.valmeto.profiling.services.model.ModelIPackage;
import com.valmeto.profiling.services.model.ProfileExportContext;
import com.valmeto.profiling.services.model.ProfileExportDetail;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.ResultsSummaryDetailFilter;
import com.valmeto.profiling.services.model.Status;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.model.persist.result.FieldRunFunctionResult;
import com.valmeto.profiling.services.model.persist.result.verbose.VerboseDetailData;
import com.valmeto.profiling.services.model.persist.result.verbose.VerboseSummaryData;
import com.valmeto.profiling.services.util.DataProfileValidator;
import com.valmeto.profiling.services.util.LinkedHashMapImpl;
import com.valmeto.profiling.services.util.ProfileUtil;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;
import com.valmeto.profiling.services.util.result.ColumnProfileResultsUtil;
import com.valmeto.profiling.services.util.result.ProfileDDSummaryInfo;
import com.valmeto.tools.export.PublishDocument;
import com.valmeto.tools.export.PublishDocumentFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Exports Profile Results
 * 
 */
public class ExportManagerImpl implements ExportManager {
	
	private static final ProfilingLogger log = ProfilingLogger.getLogger(ExportManagerImpl.class);
	
	/**
	 * Injected through setProfileResultManagerDAO, which also hands it to the mapping executor;
	 * setTargetConnection and every result lookup dereference it, so it must be set first.
	 */
	private ProfileResultManagerDAO profileResultManagerDAO;
	
	/** Holds the mapping executor instance */
	private DrilldownMappingExecutor mappingExecutor;
	
	/** Holds the default Profile Export path */
	private String profileResultsExportPath;
	
	/**
	 * Five core threads, up to fifty threads, and a queue of five; idle extra threads end after
	 * 100 seconds. The first five submissions each start a core thread, the next five wait in the
	 * queue, and further ones start extra threads up to fifty. A submission beyond that is refused
	 * with the pool's default RejectedExecutionException, which the export methods wrap in a
	 * RuntimeException.
	 */
	private ThreadPoolExecutor executer = new ThreadPoolExecutor(5, 50, 100L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(5));
	
	/**
	 * Maps a job id (the unique export file name without extension) to its Future; wrapped as
	 * synchronized because request threads add entries while status calls read and remove them.
	 */
	private Map<String, Future<?>> exportTaskMap = Collections.synchronizedMap(
			new LinkedHashMapImpl<String, Future<?>>(5, (float) 0.75, true, 500));
	
	/** Holds the task repository connection */
	private TargetConnectInfo targetConnection;
	
	public ExportManagerImpl() {
		super();
		// No DAO is set on the executor at this point; setProfileResultManagerDAO supplies it.
		mappingExecutor = DrilldownMappingExecutor.getInstance();
	}
	
	/** Sets the profile result manager DAO */
	public void setProfileResultManagerDAO(ProfileResultManagerDAO resultDAO) {
		this.profileResultManagerDAO = resultDAO;
		// Keeps the mapping executor on the same DAO as this manager, so drilldown and summary
		// mappings read the same repository.
		mappingExecutor.setProfileResultManagerDAO(profileResultManagerDAO);
	}
	
	/** Gets the profile result manager DAO */
	public ProfileResultManagerDAO getProfileResultManagerDAO() {
		return profileResultManagerDAO;
	}
	
	@Override
	public void setTargetConnection(TargetConnectInfo targetConnection) throws InvalidConnectionException {
		// Validation runs before the DAO is touched, so a malformed connection info never reaches
		// the DAO.
		DataProfileValidator.validateTargetConnectInfo(targetConnection);
		try {
			this.profileResultManagerDAO.setTargetConnection(targetConnection);
        } catch (SQLException ice) {
        	log.error(ice);
            throw new InvalidConnectionException(IdpMsg.INVALID_CONNECTION);
        }
		// Assigned only after the DAO accepts the connection; on an SQLException the previous
		// connection stays recorded here.
		this.targetConnection = targetConnection;
	}
	
	/** To get the target connections */
	public TargetConnectInfo getTargetConnection() {
		return targetConnection;
	}
	
	@Override
	public void setProfileResultsExportPath(String profileResultsExportPath) {
		this.profileResultsExportPath = profileResultsExportPath;
		// Creates the folder and any parents when missing; a failure here is not reported to the
		// caller and only shows when an export later writes its file.
		try {
			File exportDirectory = new File(profileResultsExportPath);
			if (!exportDirectory.exists()) {
				// creates a directory
				exportDirectory.mkdirs();
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public void abortRequest(String requestId) {
		// Request ids are those returned by the mapping executor;
		// ExportTask.checkIfTaskCancelled(String) calls this to stop a mapping after its job was
		// cancelled.
		mappingExecutor.abortRequest(requestId);
	}
	
	@Override
	public ExportStatus abortExport(String jobIdentifier) {
		// Ids not in the map return null, including jobs already removed by getExportStatus after
		// they finished.
		Future<?> task = exportTaskMap.get(jobIdentifier);
		if (task == null) {
			return null;
		}
		
		log.debug("Cancelling export job");
		// cancel(true) interrupts the worker thread if it is running; the task also ends itself at
		// its next checkIfTaskCancelled call. CANCELLING is returned whatever cancel reports.
		boolean flag = task.cancel(true);
		log.debug("Export job cancellation =" + flag);
		
		ExportStatus exportStatus = ModelIPackage.I_INSTANCE.getFactory().createExportStatus();
		exportStatus.setStatus(Status.CANCELLING);
		return exportStatus;
	}
	
	@Override
	public ExportStatus getExportStatus(String jobIdentifier) {
		Future<?> task = exportTaskMap.get(jobIdentifier);
		ExportStatus exportStatus = ModelIPackage.I_INSTANCE.getFactory().createExportStatus();
		
		// An id not in the map is reported as SUCCESS; this is also what a second status call for
		// a finished job gets, since the first call removed its entry.
		if (task == null) {
			exportStatus.setStatus(Status.SUCCESS);
			return exportStatus;
		}
		
		try {
			// Cancellation is tested first because a cancelled Future also reports isDone, and
			// calling get on it would throw CancellationException, which is not caught here.
			if (task.isCancelled()) {
				exportStatus.setStatus(Status.CANCELLING);
				exportTaskMap.remove(jobIdentifier);
			} else if (task.isDone()) {
				exportTaskMap.remove(jobIdentifier);
				// get on a finished Future rethrows any exception from run wrapped in
				// ExecutionException, which turns a failed export into FAILURE with that message.
				task.get();
				exportStatus.setStatus(Status.SUCCESS);
			} else {
				exportStatus.setStatus(Status.RUNNING);
			}
			
		} catch (InterruptedException e) {
			log.error(e);
			throw new RuntimeException(e);
		} catch (ExecutionException e) {
			log.error(e);
			exportStatus.setStatus(Status.FAILURE);
			exportStatus.setErrorMessage(e.getMessage());
		}
		
		return exportStatus;
	}
	
	@Override
	public ProfileExportDetail exportDrilldownResults(
			AbstractResultsDrilldownFilter exportFilter,
			String fileName, ExportFormat exportFormat,
			CodePage codePageId, boolean includeHeader)
			throws InsufficientConnectionPermissionException,
			InvalidOperationException {

		ProfileExportDetail exportResults = null;
		String jobId = null;
		
		try {
			// The returned name may carry a nanoTime suffix when the requested file already
			// exists; that final name is the job id.
			CommonFileObject commonFileObject = getCommonFileObject(exportFormat.getExportFileFormat().toString(), fileName);
			jobId = commonFileObject.getFileName();

			// The task gets only the name and rebuilds the path from profileResultsExportPath when
			// it runs, matching the path built here.
			ExportDrilldownResultsTask exportTask = new ExportDrilldownResultsTask(exportFilter, commonFileObject.getFileName(), exportFormat, 
					codePageId, includeHeader);
			
			Future<?> futureTask = executer.submit(exportTask);
			// The Future is set after submit, so the task may already be running without it;
			// checkIfTaskCancelled treats a missing Future as not cancelled.
			exportTask.setFutureTask(futureTask);
			exportTaskMap.put(jobId, futureTask );
			
			// Returns at once with the planned file and job id; the file is written later by the
			// task, and callers poll getExportStatus with the job id.
			exportResults = ProfileExportUtil.getProfileExportDetail(commonFileObject.getFile(), jobId);
			return exportResults;
		} catch (Exception ex) {
			log.error(ex);
			// Any failure, including a refused submission, reaches the caller as a
			// RuntimeException rather than the declared checked exceptions.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Exports drilldown results data to a file and streams the file into the piped stream.
	 */
	public void exportDrilldownResultsData(final PipedStream<BufferBlock> pipedStream, AbstractResultsDrilldownFilter exportFilter, String fileName, 
			ExportFormat exportFormat, final CodePage codePageId, final boolean includeHeader) throws InsufficientConnectionPermissionException,
			InvalidOperationException {
		// The export itself runs on the calling thread; only the copy into the stream runs in the
		// background.
		try {
			CommonFileObject commonFileObject = getCommonFileObject(exportFormat.getExportFileFormat().toString(), fileName);
			
			// For a join filter whose verbose policy is VALID_ROWS, the rows come from the verbose
			// summary converted to detail and are written directly, with no mapping; other
			// policies and other filter types go through the mapping executor. The summary is
			// fetched for every join filter before the policy is checked.
			if(exportFilter instanceof JoinResultsDrilldownFilter) {
				List<VerboseSummaryData> verboseSmryList= profileResultManagerDAO
						.getRecordVerboseSummary(exportFilter, true);

				if (((JoinResultsDrilldownFilter) exportFilter)
						.getVerbosePolicy() == VerbosePolicy.VALID_ROWS) {
					List<VerboseDetailData> results =
							ProfileResultManagerUtil.convertVerboseSummaryToDetail(verboseSmryList);
					ProfileResultManagerUtil.createExportFile(commonFileObject.getFile(), results);
				} else {
					mappingExecutor.executeDrilldownExport(exportFilter,
							commonFileObject.getFile(), 
							exportFormat,
							codePageId, 
							includeHeader);
				}
			} else {
				mappingExecutor.executeDrilldownExport(exportFilter,
						commonFileObject.getFile(), 
						exportFormat,
						codePageId, 
						includeHeader);			
			}

			
			final String exportFileName = commonFileObject.getFile().toString();
						
			// Streams the finished file into the pipe and deletes it in finally, so the file is
			// removed whether or not the copy succeeds; copy errors are only logged.
			Runnable exportRunnable = new Runnable() {

				@Override
				public void run() {
					try {
						DsUtils.moveFileToStream(exportFileName, pipedStream);
					} catch (Exception e) {
						log.error(e);
					} finally {
						File file =new File(exportFileName);
						file.delete();
					}
				}
			};
			// The method returns without waiting for the copy; the consumer of the pipe sees when
			// it ends.
			Thread exportThread = new Thread(exportRunnable);
			exportThread.start();

		} catch (Exception ex) {
			log.error(ex);
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	public ProfileExportDetail exportProfileResultsSummary(ProfileExportContext profileExportContext, ProfileDefinition profileDefinition) throws Exception {
		// Only the first task of the definition is exported.
		ProfileTask profileTask = profileDefinition.getProfileTasks().get(0);
		return exportProfileResultsSummary(profileExportContext, profileTask);
	}
	
	@Override
	public ProfileExportDetail exportProfileResultsSummary(ProfileExportContext profileExportContext, ProfileTask profileTask) throws Exception {
		// Falls back to the JVM's working directory, which setProfileResultsExportPath also
		// creates if missing.
		if (profileResultsExportPath == null) {
			setProfileResultsExportPath(System.getProperty("user.dir"));
		}

		profileExportContext.setFileLocation(profileResultsExportPath);
		// May be null when the task has no data domain functions; it is passed on to
		// ColumnProfileResultsUtil unchanged.
		List<FieldRunFunctionResult> fieldresults = getProfileDDResults(profileTask);
		ProfileDDSummaryInfo profileDDSummaryInfo = ColumnProfileResultsUtil.getProfileDDSummary(fieldresults, profileTask);
		ProfileExportDetail profileExportDetail = ColumnProfileResultsUtil.exportProfileResultsSummary(profileExportContext, profileDDSummaryInfo);
		return profileExportDetail;
	}

	/**
	 * Export Summary and Detail results of all the functions.
	 */
	@Override
	public ProfileExportDetail exportSummaryDataToExcel(ProfileTaskIdentifier profileTaskIdentifier,
			ProfileableRecord profileableRecord, ProfileExportContext profileExportContext, CodePage exportFileCodePage,
			boolean isPurgePreviousResults, ResultsSummaryDetailFilter exportFilter)
					throws InsufficientConnectionPermissionException, InvalidOperationException {
		
		// Always writes .xlsx; the requested file name comes from the export context rather than
		// from a parameter.
		ProfileExportDetail exportResults = null;
		String fileName = profileExportContext.getExportFileName();
		String fileExtension = PublishDocument.EXCEL_FORMAT_XLSX;
		
		String jobId = null;
		
		try {
			CommonFileObject commonFileObject = getCommonFileObject(fileExtension, fileName);
			jobId = commonFileObject.getFileName();
			// The unique name is written back into the context so the task's final file uses the
			// same name as the job id.
			profileExportContext.setExportFileName(commonFileObject.getFileName());
			ExportSummaryDataToExcelTask exportTask = new ExportSummaryDataToExcelTask(profileTaskIdentifier, profileableRecord,
					profileExportContext, exportFileCodePage, isPurgePreviousResults, exportFilter);
			
			Future<?> task = executer.submit(exportTask);
			exportTask.setFutureTask(task);
			exportTaskMap.put(jobId, task);
			
			// Returns before the workbook exists; the task builds it in the background.
			exportResults = ProfileExportUtil.getProfileExportDetail(commonFileObject.getFile(), jobId);
			return exportResults;
		} catch (Exception ex) {
			log.error(ex);
			throw new RuntimeException(ex);
		}
	}

	@Override
	public ProfileExportDetail exportAllVFProfileResults(
			ResultsSummaryDetailFilter exportFilter,
			ProfileTaskIdentifier profileTaskIdentifier, String fileName,
			ExportFormat exportFormat, CodePage codePageId, boolean includeHeader) {
		
		// Runs synchronously through the mapping executor and is not tracked in exportTaskMap; the
		// detail carries the mapping request id instead of a job id. The Excel task calls this to
		// build its CSV input.
		ProfileExportDetail exportResults = null;
		try {
			CommonFileObject commonFileObject = getCommonFileObject(exportFormat.getExportFileFormat().toString(), fileName);

			String requestId = mappingExecutor.exportAllVFProfileResults(exportFilter, profileTaskIdentifier, commonFileObject.getFile(),
					exportFormat, codePageId, includeHeader);

			exportResults = ProfileExportUtil.getProfileExportDetail(commonFileObject.getFile(), requestId);
			return exportResults;
		} catch (Exception ex) {
			log.error(ex);
			throw new RuntimeException(ex);
		}
	}

	@Override
	public ProfileExportDetail exportSummaryDetailResults(
			ResultsSummaryDetailFilter exportFilter, String fileName,
			ExportFormat exportFormat, CodePage codePageId, boolean includeHeader)
			throws InsufficientConnectionPermissionException,
			InvalidOperationException {

		ProfileExportDetail exportResults = null;
		String jobId = null;
		
		try {
			CommonFileObject commonFileObject = getCommonFileObject(exportFormat.getExportFileFormat().toString(), fileName);
			jobId = commonFileObject.getFileName();

			// Same asynchronous pattern as exportDrilldownResults, but every filter goes through
			// the summary mapping.
			ExportSummaryDetailResultsTask exportTask = new ExportSummaryDetailResultsTask(exportFilter, commonFileObject.getFileName(), 
					exportFormat, codePageId, includeHeader);
			Future<?> task = executer.submit(exportTask);
			exportTask.setFutureTask(task);
			exportTaskMap.put(jobId, task);
			
			exportResults = ProfileExportUtil.getProfileExportDetail(commonFileObject.getFile(), jobId);
			return exportResults;
		} catch (Exception ex) {
			log.error(ex);
			throw new RuntimeException(ex);
		} 

	}

	public void exportSummaryDetailResultsData(final PipedStream<BufferBlock> pipedStream, ResultsSummaryDetailFilter exportFilter,
			String fileName, ExportFormat exportFormat,final CodePage codePageId, final boolean includeHeader) throws InsufficientConnectionPermissionException,
			InvalidOperationException {
		// Synchronous summary export followed by a background copy into the pipe, as in
		// exportDrilldownResultsData.
		try {
			CommonFileObject commonFileObject = getCommonFileObject(exportFormat.getExportFileFormat().toString(), fileName);
			
			mappingExecutor.executeSummaryExport(exportFilter, commonFileObject.getFile(), 
					exportFormat, codePageId, includeHeader);
			
			final String exportFileName = commonFileObject.getFile().toString();

			Runnable exportRunnable = new Runnable() {

				@Override
				public void run() {
					// Only IOException is caught here; another exception from the copy leaves run,
					// though finally still deletes the file.
					try {
						DsUtils.moveFileToStream(exportFileName, pipedStream);
					} catch (IOException e) {
						log.error(e);
					} finally {
						File file = new File(exportFileName);
						file.delete();
					}
				}};

				Thread exportThread = new Thread(exportRunnable);
				exportThread.start();
		} catch (Exception ex) {
			log.error(ex);
			throw new RuntimeException(ex);
		}
	}

	@Override
	public List<FieldRunFunctionResult> getFieldResults(ProfileTaskIdentifier profileTaskIdentifier, List<ProfileableField> fields) {
		// Each check raises the core null-argument exception; an empty field list is reported the
		// same way as a null one.
		if (profileTaskIdentifier == null) {
            throw IllegalArgumentException.createNullArgumentException("profileTaskIdentifier");
        }
        if (profileTaskIdentifier.getProfileTaskID() == null) {
            throw IllegalArgumentException.createNullArgumentException("profile task ID");
        }
        if (fields == null || fields.size() < 1) {
            throw IllegalArgumentException.createNullArgumentException("fieldNames");
        }
        
		return profileResultManagerDAO.getFieldResults(profileTaskIdentifier, fields);
	}
	
	@Override
	public List<FieldRunFunctionResult> getFieldResults(ProfileTaskIdentifier profileTaskIdentifier,
            List<ProfileableRecord> profileableRecords, List<String> functionNames) {
		// Checks only the records and function names; the identifier is passed to the DAO as
		// given, and an empty record list is allowed.
		if(profileableRecords == null) {
            throw IllegalArgumentException.createNullArgumentException("profileRecords");
        }
        if(functionNames == null || functionNames.size() < 1) {
            throw IllegalArgumentException.createNullArgumentException("functionNames");
        }
        
		return profileResultManagerDAO.getFieldResults(profileTaskIdentifier, profileableRecords, functionNames);
	}
	 
	@Override
	public List<FieldRunFunctionResult> getProfileDDResults(ProfileTask profileTask) throws Exception {
		// The identifier is derived from the task's metadata identity rather than supplied by the
		// caller.
		ProfileTaskIdentifier identifier = ProfileUtil.getProfileTaskIdentifier(ObjectUtils.getIdentity(profileTask));

        List<FunctionDefinition> functions = profileTask.getFunctionDefinitions();
        List<String> functionNames = new ArrayList<String>();
        // Collects the names of data domain inference functions that are not validate functions
        // themselves, each followed by its validate functions. For example, one such function
        // "dd1" with validate functions "v1" and "v2" gives ["dd1", "v1", "v2"]; other function
        // kinds add nothing.
        for (FunctionDefinition functionDefinition: functions) {
        	if (functionDefinition instanceof DataDomainInferenceFunction && !functionDefinition.isValidateFunction()) {
        		functionNames.add(functionDefinition.getName());
        		List<FunctionDefinition> validateFunctions = functionDefinition.getValidateFunctionDefinitions();
        		for (FunctionDefinition validateFunction : validateFunctions) {
        				functionNames.add(validateFunction.getName());
        			}
        		}
        	}

        List<ProfileableRecord> records = profileTask.getProfileableRecords();
        // The first record is the only one queried; an empty record list makes this get fail.
        ProfileableRecord profRecord = records.get(0);
        String flatFileName= null;
        
        // For each record with a DSO source spec, the source name (or, when empty, the first
        // record's flat file name) is set on the first record; with several such records the last
        // one processed wins.
        for(ProfileableRecord profileableRecord : records) {
        	SourceSpec spec = profileableRecord.getSourceSpec();
        	if(spec instanceof DSOSourceSpec) {
        		flatFileName = ProfileUtil.getSourceName(spec);
        		if (flatFileName == null || flatFileName.isEmpty()) {
        			flatFileName = ProfileUtil.getFlatFileName(profRecord);
        		}
        		ProfileUtil.setFlatFileName(profRecord,flatFileName);
        	}
        	
        }
    	List<FieldRunFunctionResult> profileDDResults = null;

        // Returns null, not an empty list, when no data domain functions were found.
        if (!functionNames.isEmpty()) {
        	profileDDResults = getFieldResults(identifier,
        				Arrays.asList(profRecord), functionNames);
        }
        
        return profileDDResults;
	}
	
	/**
	 * This method is used to get the Locale Object
	 */
	private Locale getLocale(ProfileExportContext profileExportContext) {
		
		String language = profileExportContext.getLocaleLanguage();
		String country = profileExportContext.getLocaleCountry();
		String variant = profileExportContext.getLocaleVariant();
		
		// Language is always used; the variant is used only together with a country. For example
		// language "fr", country "CA", variant null gives Locale("fr", "CA"), while a variant with
		// no country is dropped.
		if(country!=null && variant !=null) {
			return new Locale(language, country, variant);
		} else if(country!=null) {
			return new Locale(language, country);
		} else {
			return new Locale(language);
		}
	
	}

	/**
	 * Returns FieldRunFunctionResults.
	 * 
	 * @param profileTaskIdentifier
	 * @param profileableRecord
	 * @param isPurgePreviousResults
	 * @return List<FieldRunFunctionResult>
	 * @throws Exception 
	 */
	private List<FieldRunFunctionResult> getProfileRunResults(ProfileTaskIdentifier profileTaskIdentifier, ProfileableRecord profileableRecord, 
			boolean isPurgePreviousResults) throws Exception {
		
		List<FieldRunFunctionResult> fieldResults = null;
		try {
			// With the purge flag only fields marked profileable are requested; without it every
			// field of the record is. If no field is profileable, the empty list makes
			// getFieldResults throw.
			if (isPurgePreviousResults) {
				List<ProfileableField> fields = new ArrayList<ProfileableField>(profileableRecord.getProfileableFields().size());
				List<ProfileableField> allFields = profileableRecord.getProfileableFields();
				for (ProfileableField profileableField : allFields) {
					if (profileableField.isProfileable()) {
						fields.add(profileableField);
					}
				}
				fieldResults = getFieldResults(
						profileTaskIdentifier, fields);
	
			} else {
				fieldResults = getFieldResults(
						profileTaskIdentifier, profileableRecord.getProfileableFields());
			}
		} catch (DataAccessException ex) {
			// Data access errors pass through unlogged; every other exception is logged before
			// being rethrown.
			throw ex;
		} catch (Exception e) {
			log.error(e);
			throw e;
		}
		
		return fieldResults;
	}
	
	private CommonFileObject getCommonFileObject(String fileExtension, String fileName) {
		if (profileResultsExportPath == null)
		{
			setProfileResultsExportPath(System.getProperty("user.dir"));
		}
		
		// Builds <export path>/<name>.<extension>. For example "cust" with "csv", when cust.csv
		// already exists, becomes cust_<nanoTime>.csv, and the returned name is "cust_<nanoTime>"
		// without extension.
		File exportFile = new File(profileResultsExportPath + File.separator 
				+ fileName + "." + fileExtension);

		if (exportFile.exists()) {
			//to make the filename unique, currently using System.nanoTime.
			fileName = fileName + "_" + System.nanoTime();
			exportFile = new File(profileResultsExportPath + File.separator 
					+ fileName + "." + fileExtension);
		}
		// Runs after any renaming, so the final path is the one that is checked.
		checkInsideExportPath(exportFile);
		return new CommonFileObject(exportFile, fileName);
	}

	private void checkInsideExportPath(File exportFile) {
		try {
			// Both paths are compared in canonical form, which resolves ".." segments and links
			// before the prefix test.
			String basePath = new File(profileResultsExportPath + File.separator).getCanonicalPath();
			// The trailing separator keeps a sibling folder from passing: with base /data/exp, the
			// file /data/exp2/x.csv does not start with /data/exp/ and is rejected.
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			// For example a name "../other/x" under /data/exp resolves to /data/other/x.csv and
			// raises java.lang.IllegalArgumentException.
			if (!exportFile.getCanonicalPath().startsWith(basePath)) {
				throw new java.lang.IllegalArgumentException("Export file is outside the export folder: " + exportFile.getName());
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Pairs the export File with its name without extension; that name is used as the job id and
	 * handed to the tasks, which rebuild the path from it.
	 */
	private static class CommonFileObject {
		
		File file;
		String fileName;
		
		public CommonFileObject(File file, String fileName) {
			this.file = file;
			this.fileName = fileName;
		}
		
		public File getFile() {
			return file;
		}
		
		public String getFileName() {
			return fileName;
		}
		
	}

	
	/**
	 * Cancellation is cooperative: subclasses call the check methods between steps, and a
	 * cancelled Future makes them throw a RuntimeException that ends run. Being an inner class,
	 * each task uses the enclosing manager's export path, DAO and mapping executor.
	 */
	public abstract class ExportTask implements Runnable {
		
		protected Future<?> futureTask;
		
		public void setFutureTask(Future<?> futureTask) {
			this.futureTask = futureTask;
		}
		
		public void checkIfTaskCancelled() {
			
			// Before setFutureTask runs the Future is null, so the check passes.
			if (futureTask != null && futureTask.isCancelled()) {
				throw  new RuntimeException("Job cancelled");
			}
		}
		
		
		public void checkIfTaskCancelled(String requestIdForCancellation) {
			if (futureTask != null && futureTask.isCancelled()) {
				// Also stops the mapping request the task started, then ends the task.
				abortRequest(requestIdForCancellation);
				throw  new RuntimeException("Job cancelled");
			}
		}	}


	public class ExportDrilldownResultsTask extends ExportTask {

		AbstractResultsDrilldownFilter exportFilter;
		String fileName;
		String requestId;
		ExportFormat exportFormat;
		CodePage codePageId;
		boolean includeHeader;
		
		public ExportDrilldownResultsTask(
				AbstractResultsDrilldownFilter exportFilter,
				String fileName,  ExportFormat exportFormat, CodePage codePageId,
				boolean includeHeader) {
			super();
			this.exportFilter = exportFilter;
			this.fileName = fileName;
			this.exportFormat = exportFormat;
			this.codePageId = codePageId;
			this.includeHeader = includeHeader;
		}




		@Override
		public void run() {
			
			// Must match the path getCommonFileObject built, since the caller reported that file
			// to the client.
			File exportFile = new File(profileResultsExportPath + 
					File.separator + fileName + "." + exportFormat.getExportFileFormat().toString());
			// Checked before the DAO work so a job cancelled while queued does no work.
			checkIfTaskCancelled();
			if(exportFilter instanceof JoinResultsDrilldownFilter) {
				List<VerboseSummaryData> verboseSmryList= profileResultManagerDAO
						.getRecordVerboseSummary(exportFilter, true);

				if (((JoinResultsDrilldownFilter) exportFilter)
						.getVerbosePolicy() == VerbosePolicy.VALID_ROWS) {
					List<VerboseDetailData> results =
							ProfileResultManagerUtil.convertVerboseSummaryToDetail(verboseSmryList);
					try {
						ProfileResultManagerUtil.createExportFile(exportFile, results);
					} catch (Exception e) {
						log.error(e);
						throw new RuntimeException(e);
					}
					// The valid rows are the export, as in exportDrilldownResultsData: no mapping runs.
					return;
				} 
			}
			
			// Checked again before the mapping, which is the longest step.
			checkIfTaskCancelled();
			
			requestId = mappingExecutor.executeDrilldownExport(exportFilter,
					exportFile,
					exportFormat,
					codePageId, 
					includeHeader);
			
			// A cancel during the mapping interrupted the workflow's wait, which stopped the mapping;
			// this ends the task as cancelled.
			checkIfTaskCancelled(requestId);
		}
	}


	public class ExportSummaryDetailResultsTask extends ExportTask {

		ResultsSummaryDetailFilter exportFilter;
		String fileName;
		String requestId;
		ExportFormat exportFormat;
		CodePage codePageId;
		boolean includeHeader;

		public ExportSummaryDetailResultsTask(
				ResultsSummaryDetailFilter exportFilter,
				String fileName, ExportFormat exportFormat,CodePage codePageId,
				boolean includeHeader) {
			super();
			this.exportFilter = exportFilter;
			this.fileName = fileName;
			this.exportFormat = exportFormat;
			this.codePageId = codePageId;
			this.includeHeader = includeHeader;
		}



		@Override
		public void run() {
			// Rebuilds the same path getCommonFileObject produced for this job.
			File exportFile = new File(profileResultsExportPath + 
					File.separator + fileName + "." + exportFormat.getExportFileFormat().toString());
			// A job cancelled while still queued stops here without starting a mapping.
			checkIfTaskCancelled();
			requestId=mappingExecutor.executeSummaryExport(exportFilter,
					exportFile,
					exportFormat,
					codePageId, 
					includeHeader);
			
			checkIfTaskCancelled(requestId);
		}
	}

	public class ExportSummaryDataToExcelTask extends ExportTask {

		ProfileTaskIdentifier profileTaskIdentifier;
		ProfileableRecord profileableRecord;
		ProfileExportContext profileExportContext ;
		CodePage exportFileCodePage;
		boolean isPurgePreviousResults;
		ResultsSummaryDetailFilter exportFilter;
		
		public ExportSummaryDataToExcelTask(
				ProfileTaskIdentifier profileTaskIdentifier,
				ProfileableRecord profileableRecord,
				ProfileExportContext profileExportContext,
				CodePage exportFileCodePage, boolean isPurgePreviousResults,
				ResultsSummaryDetailFilter exportFilter) {
			super();
			this.profileTaskIdentifier = profileTaskIdentifier;
			this.profileableRecord = profileableRecord;
			this.profileExportContext = profileExportContext;
			this.exportFileCodePage = exportFileCodePage;
			this.isPurgePreviousResults = isPurgePreviousResults;
			this.exportFilter = exportFilter;
		}

		/**
		 * Builds the workbook in stages: exports all-VF results to a CSV, reads field results,
		 * builds summary info, has the publisher write temporary XML sheets, writes a template
		 * workbook, then combines template and sheets into the final file. Empty results or zero
		 * profiled rows fail the job. Cleanup in finally removes the CSV, template and temporary
		 * sheets in every case, and the final file only after a failure.
		 */
		@Override
		public void run() {
			ProfileExportDetail exportAllVFResults = null;
			String fileName = profileExportContext.getExportFileName();
			String fileExtension = PublishDocument.EXCEL_FORMAT_XLSX;
			String exportTemplateFileName = "ProfileExportTemplate";
			String allVFResultsFileName="AllVFResults";
			String tempXMLFileName  = fileName+"Sheet";
			boolean exceptionInExecution = false;
			
			FileOutputStream fileOutStream = null;
			FileOutputStream out           = null;
			File exportFile = null;
			File exportTemplateFile  = null;
			long startTime = System.currentTimeMillis();
			Locale locale  = getLocale(profileExportContext);
			ProfilePublisher publisher = null;
			
			// The all-VF results are exported as CSV without a header, as input for the publisher.
			ExportFileFormat fileFormatEnum = ExportFileFormat.CSV;
			ExportFormat exportFormat = ModelIFactory.I_INSTANCE.createExportFormat();
			exportFormat.setExportFileFormat(fileFormatEnum);

			// This check is outside the try, so a job cancelled before it starts leaves nothing to
			// clean up.
			checkIfTaskCancelled();
			// The CSV export is synchronous, so the file exists when the next steps run; its name
			// "AllVFResults" is made unique by getCommonFileObject.
			try {

				//Getting all the VF Results and exporting these to a csv file
				exportAllVFResults =  exportAllVFProfileResults(exportFilter, profileTaskIdentifier, allVFResultsFileName, 
						exportFormat, exportFileCodePage, false);
				
				log.debug("Time taken for CSV generation using mapping "+ (System.currentTimeMillis() -  startTime));
				List<FieldRunFunctionResult> fieldsResult= getProfileRunResults(profileTaskIdentifier , 
						profileableRecord, isPurgePreviousResults);			
				
				// An empty profile fails with a message code rather than producing a blank
				// workbook.
				if(fieldsResult==null || fieldsResult.size()==0) {
					throw new RuntimeException(IdpMsg.FAILED_TO_EXPORT_EMPTY_PROFILE.getMsgCode());
				}

				// A cancellation inside the try is caught below like any other failure, so partial
				// output is deleted.
				checkIfTaskCancelled();

				ProfileSummaryInfo profileSummaryInfo = ProfileExportUtil.getProfileSummaryInfo(fieldsResult, 
						profileableRecord, profileExportContext, locale);

				// Results may exist while no rows were profiled; that case fails the same way.
				if(profileSummaryInfo.getProfiledRows() == 0) {
					throw new RuntimeException(IdpMsg.FAILED_TO_EXPORT_EMPTY_PROFILE.getMsgCode());
				}

				checkIfTaskCancelled();

				PublishDocument document = PublishDocumentFactory.getDocument(fileExtension,  locale, false);
				// The publisher writes its temporary XML sheet files under the export path, with
				// names starting from the export file name plus "Sheet".
				publisher = new ProfilePublisher(profileSummaryInfo, profileResultsExportPath, tempXMLFileName,
						exportAllVFResults, locale, exportFileCodePage);
				publisher.publishDocument(document);

				checkIfTaskCancelled();

				// If a template file of that name already exists, a nanoTime suffix keeps this job
				// from overwriting it.
				exportTemplateFile  = new File(profileResultsExportPath + File.separator
						+ exportTemplateFileName + "." + fileExtension);

				if (exportTemplateFile.exists()) {
					exportTemplateFile = new File(profileResultsExportPath + File.separator
							+ exportTemplateFileName + "_" + System.nanoTime()+ "." + fileExtension);
				}

				fileOutStream = new FileOutputStream(exportTemplateFile);

				checkIfTaskCancelled();

				document.write(fileOutStream);

				fileOutStream.flush();

				// Matches the path reported to the client, because exportSummaryDataToExcel stored
				// the unique name in the context.
				exportFile = new File(profileResultsExportPath + File.separator + fileName + "." + fileExtension);

				checkIfTaskCancelled();

				out = new FileOutputStream(exportFile);
				// Passes the template, the publisher's temporary XML files and their sheet
				// references to OpenXMLFormatUtil.substitute, which writes the final workbook to
				// out.
				OpenXMLFormatUtil.substitute(exportTemplateFile, Arrays.asList(publisher.getTmpXMLFileArray()), 
						Arrays.asList(publisher.getSheetRefArray()), out);
			} 
			catch(Exception ex) {
				// Marks the run as failed so finally deletes the partly written export file.
				exceptionInExecution = true;
				log.error(ex);
				throw new RuntimeException(ex);
			} 
			finally {
				// Streams are closed before their files are deleted; any error during cleanup is
				// ignored so it cannot hide the original failure.
				try {
					if(fileOutStream!=null)  {fileOutStream.close();}

					if(out!=null) {out.close();}
					// The CSV path is rebuilt from the folder and name in the export detail.
					if(exportAllVFResults!=null) {
						File allVFResultsFile = new File(exportAllVFResults.getExportFilePath() 
								+ File.separator +exportAllVFResults.getExportFileName());
						boolean deleted = allVFResultsFile.delete();
						log.debug("file deleted "+ deleted);
					}

					if(exportTemplateFile != null) {
						exportTemplateFile.delete();
					}

					if(publisher!=null) {
						if(publisher.getTmpXMLFileArray()!=null)  {
							File[] tmpFileArray = publisher.getTmpXMLFileArray();
							for(File file: tmpFileArray) {
								file.delete();
							}
						}
					}
					// On success the final workbook is kept; only a failed run removes it.
					if(exceptionInExecution) {
						if(exportFile!=null) {
							exportFile.delete();
						}
					}
				} catch(Exception ex) {
				}
			}
			// Reached only on success, because the catch block rethrows.
			log.debug("Total Time taken for excel generation "+ (System.currentTimeMillis() -  startTime));

		}
	}
}
