package com.valmeto.profiling.services.model;

/** The model package; it hands out the factory of its objects. */
public class ModelIPackage {
	public static final ModelIPackage I_INSTANCE = new ModelIPackage();

	private ModelIPackage() {
	}

	public ModelIFactory getFactory() {
		return ModelIFactory.I_INSTANCE;
	}
}
