package net.sf.torvavia.cloud.stream.binder.postgres;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.sf.torvavia.particoord.PartitionCoordinator;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * An application as the binder's users write it: the PartitionCoordinator bean and two consumers,
 * sink1 and sink2, that record what they receive as "sink:payload".
 */
@SpringBootConfiguration
@EnableAutoConfiguration
public class BinderTestApplication {

	public static final String URL = "jdbc:postgresql://" + System.getenv().getOrDefault("PGHOST", "127.0.0.1") + ":"
			+ System.getenv().getOrDefault("PGPORT", "5433") + "/postgres";

	/** Destination and group names of this run, so that runs on one database do not meet. */
	public static final String RUN = Long.toString(System.currentTimeMillis(), 36);

	@Bean
	public PartitionCoordinator partitionCoordinator() {
		return new PartitionCoordinator();
	}

	@Bean
	public List<String> received() {
		return new CopyOnWriteArrayList<>();
	}

	@Bean
	public Consumer<String> sink1(List<String> received) {
		return payload -> received.add("sink1:" + payload);
	}

	@Bean
	public Consumer<String> sink2(List<String> received) {
		return payload -> received.add("sink2:" + payload);
	}

	static ConfigurableApplicationContext start(String... properties) {
		return new SpringApplicationBuilder(BinderTestApplication.class).web(WebApplicationType.NONE)
				.properties("spring.datasource.url=" + URL, "spring.datasource.username=postgres",
						"spring.cloud.stream.binding-retry-interval=0")
				.properties(properties).run();
	}
}
