// Stand-in for the host's parameter utilities: makes model resolvers. Objects of this host are always loaded, so resolving a source spec means checking that the object it reads is there.
package com.valmeto.common.paramutils;

import com.valmeto.metadata.common.sourcespec.SourceSpec;
import com.valmeto.metadata.common.sourcespec.dataobject.CDOSourceSpec;
import com.valmeto.metadata.common.sourcespec.datasourceoperation.DSOSourceSpec;
import com.valmeto.metadata.relational.sourcespec.TableSourceSpec;

public final class ModelResolverFactory {
	private ModelResolverFactory() {
	}

	public static ModelResolver createInstance() {
		return new ModelResolver() {
			@Override
			public void resolve(SourceSpec sourceSpec) throws ModelResolverException {
				if (sourceSpec == null) {
					throw new ModelResolverException("No source spec to resolve");
				}
				Object source = null;
				if (sourceSpec instanceof TableSourceSpec) {
					source = ((TableSourceSpec) sourceSpec).getSourceTable();
				} else if (sourceSpec instanceof DSOSourceSpec) {
					source = ((DSOSourceSpec) sourceSpec).getSourceDso();
				} else if (sourceSpec instanceof CDOSourceSpec) {
					source = ((CDOSourceSpec) sourceSpec).getSourceCdo();
				} else {
					return;
				}
				if (source == null) {
					throw new ModelResolverException("The object that the source spec reads is missing");
				}
			}
		};
	}
}
