/*
 * Single shared factory, reached through ModelIPackage.getFactory, that makes each listed model
 * type by calling create on that type's ICLASS handle.
 */
package com.valmeto.profiling.services.model;

/** Makes new model objects. */
public class ModelIFactory {
	public static final ModelIFactory I_INSTANCE = new ModelIFactory();

	/**
	 * Private, so I_INSTANCE is the only factory there can be.
	 */
	private ModelIFactory() {
	}

	/**
	 * Each create method returns whatever ICLASS.create gives. Adding a model type here requires
	 * that type to declare its own ICLASS field.
	 */
	public ProfileStatus createProfileStatus() {
		return ProfileStatus.ICLASS.create();
	}

	public ProfileInfo createProfileInfo() {
		return ProfileInfo.ICLASS.create();
	}

	public ProfileMappingInfo createProfileMappingInfo() {
		return ProfileMappingInfo.ICLASS.create();
	}

	public ProfileExportDrilldownInfo createProfileExportDrilldownInfo() {
		return ProfileExportDrilldownInfo.ICLASS.create();
	}

	public ExportStatus createExportStatus() {
		return ExportStatus.ICLASS.create();
	}

	public ExportFormat createExportFormat() {
		return ExportFormat.ICLASS.create();
	}

	public ProfileResultsIdentifier createProfileResultsIdentifier() {
		return ProfileResultsIdentifier.ICLASS.create();
	}

	public ResultsSummaryDetailSortOption createResultsSummaryDetailSortOption() {
		return ResultsSummaryDetailSortOption.ICLASS.create();
	}

	public FilterValue createFilterValue() {
		return FilterValue.ICLASS.create();
	}

	public FilterRowDetails createFilterRowDetails() {
		return FilterRowDetails.ICLASS.create();
	}

	public FilterColumnValue createFilterColumnValue() {
		return FilterColumnValue.ICLASS.create();
	}
}
