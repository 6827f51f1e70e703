package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;

/**
 * The class object behind ICLASS of the model objects. It makes new objects through the framework's
 * IClass and returns them typed, as callers assign ICLASS.create() without a cast.
 */
public final class ModelClass<T> {
	private final Class<T> type;
	private final IClass iClass;

	public ModelClass(Class<T> type) {
		this.type = type;
		this.iClass = new IClass(type);
	}

	public T create() {
		return type.cast(iClass.create());
	}
}
