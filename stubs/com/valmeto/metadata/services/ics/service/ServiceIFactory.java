// Stand-in for the host's catalogue service metadata: the factory of service infos.
package com.valmeto.metadata.services.ics.service;

public enum ServiceIFactory {
	I_INSTANCE;

	public ServiceInfo createServiceInfo() {
		return new ServiceInfo();
	}
}
