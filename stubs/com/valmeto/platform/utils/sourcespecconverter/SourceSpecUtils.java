// Stand-in for the host's source spec utilities: makes source specs and reads the fields they give.
package com.valmeto.platform.utils.sourcespecconverter;

import com.valmeto.metadata.common.sourcespec.SourceSpec;
import com.valmeto.metadata.relational.datarecord.RelationalRecord;

public interface SourceSpecUtils {
	/** A source spec that reads the table. */
	SourceSpec createSourceSpec(RelationalRecord relationalRecord);

	/** The fields the source spec gives, typed in the platform type system. */
	SourceSpecSignature extractSignature(SourceSpec sourceSpec);
}
