// Stand-in for the partition coordination service, for a single process: every partition that
// is registered is authorized to this process.
package net.sf.torvavia.particoord;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.IntStream;

public class PartitionCoordinator {

	private final List<Consumer<PartitionAuthorizationChangeEvent>> listeners = new CopyOnWriteArrayList<>();

	private final Map<List<String>, Integer> partitionCounts = new ConcurrentHashMap<>();

	public void registerListener(Consumer<PartitionAuthorizationChangeEvent> listener) {
		listeners.add(listener);
	}

	/**
	 * A (scope, service) named for the first time, or with a higher count than before, is
	 * authorized partitions 0 to partitionCount-1; a lower or equal count changes nothing.
	 * Listeners are told outside any lock, since they take locks of their own.
	 */
	public void registerPartitions(String scope, String service, int partitionCount) {
		boolean[] raised = { false };
		partitionCounts.compute(List.of(scope, service), (key, count) -> {
			raised[0] = count == null || partitionCount > count;
			return raised[0] ? partitionCount : count;
		});
		if (raised[0]) {
			PartitionAuthorizationChangeEvent event = new PartitionAuthorizationChangeEvent(scope, service,
					IntStream.range(0, partitionCount).boxed().toList());
			listeners.forEach(listener -> listener.accept(event));
		}
	}
}
