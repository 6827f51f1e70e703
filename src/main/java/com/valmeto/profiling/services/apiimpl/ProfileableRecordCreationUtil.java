/*
 * Builds a ProfileableRecord for one table reached through a relational connection. The public
 * constructProfileableRecord first calls fetchRelationalRecord. That method starts a short-lived
 * POJO catalog container, finds the schema and then the table's RelationalRecord, and adds the
 * connection type, name and annotations to it. It stops the container before returning. The
 * private overload then turns that record into a source spec with one ProfileableField per output
 * field. No state is kept between calls, and each call starts and stops its own container.
 */
package com.valmeto.profiling.services.apiimpl;

import com.valmeto.adapters.sdoadapter.relational.RelationalDSOAdapter;
import com.valmeto.core.exception.ConfigurationException;
import com.valmeto.ics.adapters.relational.RelationalAdapter;
import com.valmeto.ics.impl.util.PojoContainerWithICS;
import com.valmeto.ics.services.CatalogServiceSession;
import com.valmeto.ics.services.util.CommonOptionsUtil;
import com.valmeto.ics.services.util.UUIDUtil;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.imf.icore.IObjectInfo;
import com.valmeto.imf.semanticframework.metadata.utils.ObjectUtils;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.core.evaluator.StandardNameUtils;
import com.valmeto.metadata.common.jdbc.connectinfo.JDBCConnectInfo;
import com.valmeto.metadata.common.typesystem.TypeSystem;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.pwx.service.PWXGetOptions;
import com.valmeto.metadata.relational.connectinfo.DB2NativeConnectInfo;
import com.valmeto.metadata.relational.connectinfo.ODBCNativeConnectInfo;
import com.valmeto.metadata.relational.connectinfo.OracleNativeConnectInfo;
import com.valmeto.metadata.relational.connectinfo.PWXMetaConnectInfo;
import com.valmeto.metadata.relational.connectinfo.SQLServerNativeConnectInfo;
import com.valmeto.metadata.relational.connectivity.RelationalConnectivityType;
import com.valmeto.metadata.relational.datarecord.LogicalSchema;
import com.valmeto.metadata.relational.datarecord.RelationalRecord;
import com.valmeto.metadata.relational.service.RelationalOptions;
import com.valmeto.metadata.seed.relational.RelationalConnectivity;
import com.valmeto.metadata.services.ics.service.CommonOptions;
import com.valmeto.metadata.services.ics.service.ServiceInfo;
import com.valmeto.metadata.services.ics.service.UUID;
import com.valmeto.metadata.services.ics.service.XPathSearchQuery;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecUtils;
import com.valmeto.platform.utils.sourcespecconverter.impl.SourceSpecUtilsImpl;
import com.valmeto.profiling.services.util.ProfileUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProfileableRecordCreationUtil {

	
	// Uninstantiable
	private ProfileableRecordCreationUtil() {
		// Throws even when reached through reflection, so the class only offers static methods.
		throw new AssertionError();
	}

	/**
	 * 
	 * This API fetches the ProfileableRecord for the "tableName" passed in
	 * 
	 * @param connectInfo
	 * @param schemaName
	 * @param tableName
	 * @return
	 * @throws Exception
	 */
	public static ProfileableRecord constructProfileableRecord(
			ConnectInfo connectInfo, String schemaName, String tableName)
			throws Exception {
		// The record is fully prepared here, with connection, sanitised name, annotations and
		// UUID, before the conversion step reads its source spec.
		RelationalRecord relRecord = fetchRelationalRecord(connectInfo,
				schemaName, tableName);
		ProfileableRecord profileableRecord = constructProfileableRecord(relRecord); 

		return profileableRecord;
	}

	/**
	 * To fetch a RelationalRecord
	 * 
	 * @param connectInfo
	 * @param schemaName
	 * @param tableName
	 * @return
	 * @throws Exception
	 */
	private static RelationalRecord fetchRelationalRecord(
			ConnectInfo connectInfo, String schemaName, String tableName)
			throws Exception {

		// Only Oracle, SQL Server, DB2 and ODBC native connections supply a JDBC metadata
		// connection; any other ConnectInfo type leaves jdbcConn null, and that null is what the
		// ServiceInfo receives.
		JDBCConnectInfo jdbcConn = null;

		if (connectInfo instanceof OracleNativeConnectInfo) {
			jdbcConn = ((OracleNativeConnectInfo) connectInfo)
					.getMetadataConnectivity();
		} else if (connectInfo instanceof SQLServerNativeConnectInfo) {
			jdbcConn = ((SQLServerNativeConnectInfo) connectInfo)
					.getMetadataConnectivity();
		} else if (connectInfo instanceof DB2NativeConnectInfo) {
			jdbcConn = ((DB2NativeConnectInfo) connectInfo)
					.getMetadataConnectivity();
		} else if (connectInfo instanceof ODBCNativeConnectInfo) {
			jdbcConn = ((ODBCNativeConnectInfo) connectInfo)
					.getMetadataConnectivity();
		}

		ServiceInfo svcInfo = (ServiceInfo) ServiceInfo.ICLASS.create();
		svcInfo.setConnectInfo(jdbcConn);

		PojoContainerWithICS pojoContainerWithICS = new PojoContainerWithICS();
		// Under a server that sets catalina.base the workspace is <base>/bin/disLogs/ics;
		// otherwise it is the relative folder ./target/ics-workspace under the working directory.
		String catalinaBase = System.getProperty("catalina.base");
		if (catalinaBase != null) {
			// set the ICS workspace under the server's bin folder
			pojoContainerWithICS.setWorkspaceFolderName(catalinaBase+"/bin/disLogs/ics");
		}
		else {
			pojoContainerWithICS.setWorkspaceFolderName("./target/ics-workspace");
		}

		List<String> adapterClassNames = Arrays
				.asList("com.valmeto.ics.adapters.relational.RelationalAdapter");
		pojoContainerWithICS.setJvmGlobalAdapterClassNames(adapterClassNames);

		// load the adapter classes
		for (String adapterClassName : adapterClassNames) {
			// Class.forName loads and initialises each adapter class before the container starts;
			// the returned Class object itself is not used.
			@SuppressWarnings("unused")
			Class<?> clazz = Class.forName(adapterClassName);
		}

		// Declared outside the try so the finally block can close a session that was opened and
		// skip the close when createSession failed.
		CatalogServiceSession css = null;

		try {
			// start the POJO container
			pojoContainerWithICS.start();

			css = pojoContainerWithICS.getCatalogMetadataService()
					.createSession(svcInfo);

			LogicalSchema parentSchema = null;
			// The schema name is converted to the catalog's UUID string form before it is used as
			// the search name.
			schemaName = UUIDUtil.toUUIDString(Arrays.asList(schemaName));
			XPathSearchQuery criteria = (XPathSearchQuery) XPathSearchQuery.ICLASS
					.create();
			criteria.setName(schemaName);

			RelationalOptions relOptions = (RelationalOptions) RelationalOptions.ICLASS
					.create();
			relOptions.setFilter(criteria);
			relOptions.setCompareToIgnoreCase(true);
			relOptions.setFilter(criteria);
			// The first root instance is taken as the schema; an empty result makes get(0) throw
			// before any table lookup.
			List<Object> sobjects = css.getRootInstances(relOptions);
			parentSchema = (LogicalSchema) sobjects.get(0);

			// Get all RelationalRecords for the
			// selected schema

			UUID objectId = UUIDUtil.createUUID(null,
					RelationalAdapter.CLASSNAME_SCHEMA, UUIDUtil
							.toUUIDString(Arrays.asList(parentSchema.getName())));

			// The neighbour query matches every name ('*') whose type matches the regular
			// expression (.*Table), that is, type names ending in Table, among the schema's
			// relationalRecords.
			XPathSearchQuery filter = (XPathSearchQuery) XPathSearchQuery.ICLASS
					.create();
			String regexp = "(.*Table)";

			filter.setType(regexp);
			filter.setName("*");

			CommonOptions options = (CommonOptions) CommonOptions.ICLASS
					.create();
			options.setFilter(filter);

			List<Object> tableObjects = css.getNeighbors(objectId,
					"relationalRecords", options);

			List<RelationalRecord> rrList = new ArrayList<RelationalRecord>();

			// Each table is linked back to the parent schema before the name match.
			for (Object obj : tableObjects) {
				RelationalRecord rr = (RelationalRecord) obj;
				rr.setLogicalSchema(parentSchema);
				rrList.add(rr);
			}

			RelationalRecord selectedRecord = null;
			// The match is exact and case-sensitive; if several records share the name the last
			// one wins, and if none match selectedRecord stays null when it is passed to getUUID.
			for (RelationalRecord rr : rrList) {
				if (rr.getName().equals(tableName)) {
					selectedRecord = rr;
				}
			}

			// The matched table's external name becomes the key for the full fetch below.
			String externalName = UUIDUtil.getUUID(selectedRecord)
					.getObjectExternalName();

			UUID objectUUID = null;

			// PWX metadata connections address the table with the TABLE class name and
			// PWXGetOptions; all other connections use the RELATIONALRECORD class name and plain
			// CommonOptions.
			if (connectInfo instanceof PWXMetaConnectInfo)
				objectUUID = UUIDUtil.createUUID(null,
						RelationalAdapter.CLASSNAME_TABLE, externalName);
			else
				objectUUID = UUIDUtil.createUUID(null,
						RelationalAdapter.CLASSNAME_RELATIONALRECORD,
						externalName);

			options = (CommonOptions) (connectInfo instanceof PWXMetaConnectInfo ? PWXGetOptions.ICLASS
					.create() : CommonOptions.ICLASS.create());
			// With parents and children included, the returned object is cast to the owning
			// LogicalSchema, and its first relational record is taken as the table.
			CommonOptionsUtil.setIncludeParents(options);
			CommonOptionsUtil.setIncludeChildren(options);

			LogicalSchema schema = (LogicalSchema) css.getObject(objectUUID,
					options);
			RelationalRecord relationalRecord = (RelationalRecord) schema
					.getRelationalRecords().get(0);

			// The connection must be set here because the connectivity lookup below uses the IMF
			// class of getConnection(); the connection name is left blank.
			relationalRecord.setConnection(connectInfo);

			relationalRecord.setConnectionName("");

			RelationalConnectivityType connectivityType = RelationalConnectivity
					.getConnectivityTypeUtils()
					.lookupConnectivityTypeByConnectionType(
							IMFRuntime.getInstance()
									.getIClass(
											relationalRecord.getConnection())
									.getQualifiedName());

			TypeSystem typeSystem = connectivityType.getTypeSystem();

			relationalRecord = (RelationalRecord) (new RelationalDSOAdapter())
					.copyRecordToNMO(relationalRecord, typeSystem, connectInfo);

			// relationalRecord now refers to the object returned by copyRecordToNMO, so the
			// connection and connection type are set again on it.
			relationalRecord.setConnection(connectInfo);
			relationalRecord
					.setConnectionType(connectInfo != null ? ObjectUtils
							.getMetaClass(connectInfo).getQualifiedName()
							: null);

			IMFRuntime imfRuntime = IMFRuntime.getInstance();

			StringBuilder BUFFER = new StringBuilder();

			// sanitizeName writes the cleaned name into BUFFER, which then replaces the record
			// name.
			StandardNameUtils.sanitizeName(RelationalRecord.Properties.NAME,
					relationalRecord.getName(), BUFFER);

			relationalRecord.setName(BUFFER.toString());

			// This value replaces the meta-class name set just above, and it is the one written to
			// the connectionType annotation.
			relationalRecord.setConnectionType(connectivityType
					.getConnectionType());

			// The connection's IMF identity is turned into a string and stored below under
			// connection/$identity.
			IObjectInfo iObjectInfo = IMFRuntime.getInstance().getIObjectInfo(
					relationalRecord.getConnection());

			String connectionId = IMFRuntime.getInstance().identityToString(
					iObjectInfo.getIdentity());

			IObjectInfo objectInfo = imfRuntime.getIObjectInfo(relationalRecord);

			// Four annotations in the com.valmeto.tools.model namespace carry the connection
			// identity, connection type, physical name and owner name on the record's object info.
			objectInfo.setAnnotation("com.valmeto.tools.model",
					"connection/$identity", connectionId);

			objectInfo.setAnnotation("com.valmeto.tools.model",
					"connectionType", relationalRecord.getConnectionType());

			objectInfo.setAnnotation("com.valmeto.tools.model",
					"physicalName", relationalRecord.getPhysicalName());

			objectInfo.setAnnotation("com.valmeto.tools.model",
					"ownerName", relationalRecord.getOwnerName());

			// The UUID is assigned last, after the name has been sanitised.
			IMFRuntime.getInstance().assignUUID(relationalRecord);

			return relationalRecord;
		} catch (ConfigurationException ex) {
			throw new Exception (ex);
		}
		finally {
			// Runs on both success and failure: it closes the session if one was opened, then
			// stops the container, unless close itself throws.
			if (css != null) {
				css.close();
			}

			pojoContainerWithICS.stop();
		}
	}

	/**
	 * Creates a new record from the relational record's source spec, with one field per source
	 * output field.
	 */
	private static ProfileableRecord constructProfileableRecord(
			RelationalRecord relationalRecord) {

		// The record gets an object id and is marked new before its source spec is attached.
		ProfileableRecord record = (ProfileableRecord) ObjectUtils
				.createObject(ProfileableRecord.ICLASS);
		ObjectUtils.assignObjectId(record);
		ObjectUtils.setNew(record, true/* isNew */);
		SourceSpecUtils sourceSpecUtil = new SourceSpecUtilsImpl();
		record.setSourceSpec(sourceSpecUtil.createSourceSpec(relationalRecord));
		ProfileableField field = null;

		// create the fields
        SourceSpecSignature signature = sourceSpecUtil.extractSignature(record.getSourceSpec());
        // Decides whether each field takes the output field's mangled name or its physical name.
        boolean useMangledName = ProfileUtil.isUseMangledName(record.getSourceSpec());
        for (SourceSpecSignature.SourceOutputField outputField : signature.getSourceOutputFields()) {
            field = (ProfileableField) ProfileableField.ICLASS.create();
            ObjectUtils.assignObjectId(field);
            IMFRuntime.getInstance().assignUUID(field);
            String name = useMangledName ? outputField.getName() : outputField.getPhysicalName();
            field.setName(name);
            boolean profileable = true;
            String fieldType = outputField.getType().getName();
            // Columns of type binary, text or ntext are still added as fields but marked not
            // profileable; for example a varchar column stays profileable while an ntext column
            // does not. The comparison is exact and case-sensitive.
            if (fieldType.equals("binary") || fieldType.equals("text") || fieldType.equals("ntext")) {
                profileable = false;
            }
            field.setProfileable(profileable);
            // Each generated field is non-group-by, non-virtual and verbose.
            field.setGroupBy(false);
            field.setVirtual(false);
            field.setVerbose(true);
            // The field is added to the record and linked back to it, so both sides of the
            // relation are set.
            record.getProfileableFields().add(field);
            field.setProfileableRecord(record);
        }

        // The record name is derived from the source spec, not from tableName.
        record.setName(ProfileUtil.getSourceNameFromSourceSpec(record.getSourceSpec()));

		record.getDrilldownFilters().clear();

		// The record's UUID is assigned after all fields are attached.
		IMFRuntime.getInstance().assignUUID(record);
		return record;
	}
}
