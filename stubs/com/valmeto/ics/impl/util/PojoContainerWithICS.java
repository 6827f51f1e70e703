// Stand-in for the host's catalogue service container: loads the catalogue adapters, keeps a workspace folder and hands out the catalogue service while it is started.
package com.valmeto.ics.impl.util;

import com.valmeto.ics.adapters.relational.RelationalAdapter;
import com.valmeto.ics.services.CatalogMetadataService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PojoContainerWithICS {
	private String workspaceFolderName;
	private List<String> adapterClassNames = new ArrayList<String>();
	private CatalogMetadataService service;

	public void setWorkspaceFolderName(String workspaceFolderName) {
		this.workspaceFolderName = workspaceFolderName;
	}

	public void setJvmGlobalAdapterClassNames(List<String> adapterClassNames) {
		this.adapterClassNames = new ArrayList<String>(adapterClassNames);
	}

	/** Creates the workspace folder and the adapters; the relational adapter is the only kind there is. */
	public void start() throws Exception {
		if (workspaceFolderName != null) {
			new File(workspaceFolderName).mkdirs();
		}
		RelationalAdapter relationalAdapter = null;
		for (String className : adapterClassNames) {
			Object adapter = Class.forName(className).newInstance();
			if (adapter instanceof RelationalAdapter) {
				relationalAdapter = (RelationalAdapter) adapter;
			}
		}
		if (relationalAdapter == null) {
			throw new IllegalStateException("No relational catalogue adapter is configured");
		}
		service = new CatalogMetadataService(relationalAdapter);
	}

	public CatalogMetadataService getCatalogMetadataService() {
		if (service == null) {
			throw new IllegalStateException("The catalogue container is not started");
		}
		return service;
	}

	public void stop() {
		service = null;
	}
}
