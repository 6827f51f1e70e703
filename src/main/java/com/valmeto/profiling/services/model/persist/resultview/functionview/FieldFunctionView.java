package com.valmeto.profiling.services.model.persist.resultview.functionview;

import com.valmeto.profiling.services.model.persist.resultview.sourceview.ProfileableFieldView;

/**
 * A function on a field, with the view of that field.
 */
public interface FieldFunctionView extends FunctionDefinitionView {
	ProfileableFieldView getProfileableFieldView();
}
