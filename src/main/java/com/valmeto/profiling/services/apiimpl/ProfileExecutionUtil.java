/*
 * Static helpers that prepare a profiling run on the DTM: an execution context, a list of mapping
 * parameter bindings, and a session for a mapping. Every method reads switches from the shared
 * DPProperties singleton and takes base objects from the DTMFactoryManager singleton, then adjusts
 * them. getExecutionContext accepts a null sampling policy, and the export jobs always pass null.
 * getSession changes the mapping it receives before asking for a session.
 */
package com.valmeto.profiling.services.apiimpl;

import com.valmeto.imf.utils.ObjectCloner;
import com.valmeto.metadata.common.mapping.Characteristic;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.partitionstrategy.PartitionStrategy;
import com.valmeto.metadata.common.partitionstrategy.detailed.impl.DetailedPartitioningStrategyImpl;
import com.valmeto.metadata.common.session.Session;
import com.valmeto.metadata.common.typesystem.typelibrary.TypeLibrary;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.profiling.services.model.persist.result.model.SamplingType;
import com.valmeto.profiling.services.util.DPProperties;
import com.valmeto.sdk.dtm.ExecutionContext;
import com.valmeto.sdk.dtm.ParameterBinding;
import com.valmeto.sdk.dtm.TracingLevelEnum;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ProfileExecutionUtil {
	/**
	 * Applied to every session built by getSession; the HH24 and MI tokens are passed through as
	 * text and are never parsed here.
	 */
	private static final String SESSSION_DEFAULT_DATE_FORMAT = "MM/DD/YYYY HH24:MI:SS";
	/**
	 * This returns the ExecutionContext based on the Sampling Policy
	 * @param samplingPolicy
	 * @return
	 */
	public static ExecutionContext getExecutionContext(SamplingPolicy samplingPolicy) {
		ExecutionContext dtmContext = DTMFactoryManager.getInstance().getLDTMConfig().getExecutionContext();
		
		// With no policy, or a type other than the literal "First N Sampling" or the FIRST_N name,
		// no row limit is set. Example: a FIRST_N policy with value 100 gives 100 test rows and
		// keeps the target data.
		if (null != samplingPolicy
				 && (samplingPolicy.getSamplingType().equals("First N Sampling") || samplingPolicy.getSamplingType().equals(SamplingType.FIRST_N
						.toString()))) {
			//set the number of test rows
			dtmContext.setNumTestRows(samplingPolicy.getSamplingValue());
			dtmContext.setDiscardTargetData(false);
		} 
		
		DPProperties properties =  DPProperties.getInstance();
		// Both flags default to "false" and match case-insensitively, so "TRUE" enables them. They
		// are only ever switched on here, never off.
		if("true".equalsIgnoreCase(properties.getProperty("EnablePerfFeedback","false"))){
			dtmContext.setPerfFeedbackEnabled(true);
		}	
		if("true".equalsIgnoreCase(properties.getProperty("DumpMappingXml","false"))){
			dtmContext.setDumpMappingToXML(true);
		}
		// Tracing is forced to terse for every context, whatever the sampling policy.
		dtmContext.setOverrideTracing(TracingLevelEnum.terse);
		return dtmContext;
	}

	/**
	 * This method adds the additional properties for mapping in this list.
	 * 
	 * @param paramBindings
	 */
	public static void setAdditionalParameterBindings(
			List<ParameterBinding> paramBindings) {
		// The caller's list is appended to, never cleared. Three fixed invalid-column bindings
		// come first, then the options from the three manager maps, then the optional
		// reserved-words file.
		ParameterBinding pb = (ParameterBinding) ParameterBinding.ICLASS.create();
	  	pb.setName("FailRowOnInvalidColumn");
	  	pb.setValue("No");
	  	paramBindings.add(pb);
	  	// special handling
	  	ParameterBinding specialHandling = (ParameterBinding) ParameterBinding.ICLASS.create();
	  	specialHandling.setName("TreatInvalidColumnAsNull");
	  	specialHandling.setValue("Yes");
	  	paramBindings.add(specialHandling);
	  	//special handling in non-relational
	  	ParameterBinding nonRelationalSpecialHandling = (ParameterBinding) ParameterBinding.ICLASS.create();
	  	nonRelationalSpecialHandling.setName("NonRelationalTreatInvalidColumnAsNull");
	  	nonRelationalSpecialHandling.setValue("Yes");
	  	paramBindings.add(nonRelationalSpecialHandling);
	  	
		// Get the Address Manager properties and set
		Map<String,String> amProperties = DTMFactoryManager.getInstance().getAddressManagerProperties();
		for (String propName: amProperties.keySet()) {
			ParameterBinding propFromConfigXml = (ParameterBinding) ParameterBinding.ICLASS.create();
			// Each map key gets a prefix, so a key "Timeout" becomes
			// "AddressManagerOptions.Timeout". Bindings follow the map's keySet iteration order.
			propFromConfigXml.setName("AddressManagerOptions." + propName);
			propFromConfigXml.setValue(amProperties.get(propName));
			paramBindings.add(propFromConfigXml);
		}
		Map<String,String> qasProperties = DTMFactoryManager.getInstance().getQASProperties();
		for (String propName: qasProperties.keySet()) {
			ParameterBinding propFromConfigXml = (ParameterBinding) ParameterBinding.ICLASS.create();
			propFromConfigXml.setName("QASOptions." + propName);
			propFromConfigXml.setValue(qasProperties.get(propName));
			paramBindings.add(propFromConfigXml);
		}
		
		Map<String,String> identityProperties = DTMFactoryManager.getInstance().getIdentityProperties();
		for (String propName: identityProperties.keySet()) {
			ParameterBinding propFromConfigXml = (ParameterBinding) ParameterBinding.ICLASS.create();
			propFromConfigXml.setName("IdentityOptions." + propName);
			propFromConfigXml.setValue(identityProperties.get(propName));
			paramBindings.add(propFromConfigXml);
		}	
		
		ParameterBinding paramBinding;
		String filePath;
		filePath = DPProperties.getInstance().getProperty("ReservedWordsFile");
		// Null and single-character values are skipped, because the length must exceed 1.
		if (null != (filePath) && filePath.length() > 1) {
			paramBinding = (ParameterBinding) ParameterBinding.ICLASS.create();
			paramBinding.setName("ReservedWordsFile");
			paramBinding.setValue(filePath); 
			paramBindings.add(paramBinding);				
		}
		
	}

	/**
	 * This method returns the session object for the given mapping.
	 * 
	 * @param mapping, -
	 *            the mapping for which to return the session.
	 * @param loadBalance, -
	 *            true, if the session needs to be load balanced
	 * @return Returns the session.
	 */
	public static Session getSession(Mapping mapping, boolean loadBalance) {
		DPProperties dpProperties = DPProperties.getInstance();		
		// The mapping passed in is changed: a fresh type library named "MyTypeLib" is attached to
		// it before the session is requested.
		TypeLibrary typeLib = (TypeLibrary) TypeLibrary.ICLASS.create();
	    typeLib.setName("MyTypeLib");
	    mapping.setDefinedLibraries(typeLib);
		Session session = DTMFactoryManager.getInstance().getSession(mapping,
				loadBalance);
		session.setDefaultDateFormat(SESSSION_DEFAULT_DATE_FORMAT);
		// This defaults to "true", so partition strategies are applied unless the property is set
		// to something else. Each PartitionStrategy characteristic is cloned with depth argument 4
		// and passed to the session in turn. The clone must be a DetailedPartitioningStrategyImpl,
		// or the cast throws.
		if("true".equalsIgnoreCase(dpProperties.getProperty("EnablePartitionPoints","true"))){
			Collection<Characteristic> characteristics = mapping
					.getCharacteristics();
			for (Characteristic characteristic : characteristics) {
				if (characteristic instanceof PartitionStrategy) {
					ObjectCloner objectCloner = new ObjectCloner();
					PartitionStrategy containerStatisicsCollectionStrategy = (PartitionStrategy)(objectCloner.clone(characteristic,4));
					session.setPartitionStrategy((DetailedPartitioningStrategyImpl) containerStatisicsCollectionStrategy);
				}
			}
		}
		// Unlike the other switches, this comparison is case-sensitive, so "TRUE" leaves high
		// precision off.
		if ("true".equals(dpProperties.getProperty("HighPrecisionEnabled", "false")))
			session.setHighPrecisionEnabled(true);
		
		String maxSessionSize = dpProperties.getProperty("MaxSessionSize");
		// A missing or blank value keeps the session default. Surrounding whitespace is ignored,
		// but any non-numeric value throws NumberFormatException.
		if (maxSessionSize != null && maxSessionSize.trim().length() > 0) 
		{
			session.setMaximumAutoMemBytes(Long.parseLong(maxSessionSize.trim()));
		}

		return session;
	}
	
	

}
