// Stand-in for the partition coordination service: the partitions of one (scope, service) that
// this process may consume.
package net.sf.torvavia.particoord;

import java.util.List;

public class PartitionAuthorizationChangeEvent {

	private final String scope;
	private final String service;
	private final List<Integer> authorizedPartitions;

	public PartitionAuthorizationChangeEvent(String scope, String service, List<Integer> authorizedPartitions) {
		this.scope = scope;
		this.service = service;
		this.authorizedPartitions = authorizedPartitions;
	}

	public String getScope() {
		return scope;
	}

	public String getService() {
		return service;
	}

	public List<Integer> getAuthorizedPartitions() {
		return authorizedPartitions;
	}
}
