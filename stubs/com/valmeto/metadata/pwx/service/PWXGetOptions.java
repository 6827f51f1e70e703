// Stand-in for the host's mainframe access metadata: options of a catalogue request through the mainframe access layer.
package com.valmeto.metadata.pwx.service;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.services.ics.service.CommonOptions;

public class PWXGetOptions extends CommonOptions {
	private static final long serialVersionUID = 1L;
	public static final IClass ICLASS = new IClass(PWXGetOptions.class);
}
