/*
 * Checks that spring.cloud.function.definition is filled from the binding names of the form
 * "name-in-0" that match a Consumer bean. The ghost binding has no bean, so it is left out. The
 * first context defines nothing itself, gets first and second, and delivers a message to each. The
 * second context sets kept, which stays and gets the bound functions added. received is static, so
 * it collects from every context in the class.
 */
package net.sf.torvavia.cloud.stream.support.function;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.sf.torvavia.particoord.PartitionCoordinator;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.stream.function.StreamBridge;
import org.springframework.cloud.stream.function.StreamFunctionProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

class StreamFunctionAutoRegistrarTest {

	private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

	@SpringBootConfiguration
	@EnableAutoConfiguration
	static class Application {

		/**
		 * Static so that the consumer beans of every started context append to one list.
		 */
		static final List<String> received = new CopyOnWriteArrayList<>();

		@Bean
		public PartitionCoordinator partitionCoordinator() {
			return new PartitionCoordinator();
		}

		@Bean
		public Consumer<String> first() {
			return payload -> received.add("first:" + payload);
		}

		@Bean
		public Consumer<String> second() {
			return payload -> received.add("second:" + payload);
		}

		@Bean
		public Consumer<String> kept() {
			return payload -> received.add("kept:" + payload);
		}
	}

	private static ConfigurableApplicationContext start(String... properties) {
		// The bindings for first, second and the beanless ghost are set on every start. Extra
		// properties are applied after them.
		return new SpringApplicationBuilder(Application.class).web(WebApplicationType.NONE)
				.properties("spring.datasource.url=jdbc:postgresql://" + System.getenv().getOrDefault("PGHOST", "127.0.0.1")
						+ ":" + System.getenv().getOrDefault("PGPORT", "5433") + "/postgres",
						"spring.datasource.username=postgres",
						"spring.cloud.stream.bindings.first-in-0.destination=first-" + RUN,
						"spring.cloud.stream.bindings.first-in-0.group=first-group-" + RUN,
						"spring.cloud.stream.bindings.second-in-0.destination=second-" + RUN,
						"spring.cloud.stream.bindings.second-in-0.group=second-group-" + RUN,
						"spring.cloud.stream.bindings.ghost-in-0.destination=ghost-" + RUN)
				.properties(properties).run();
	}

	private static List<String> definition(ConfigurableApplicationContext context) {
		// The definition is read back from StreamFunctionProperties and split on ";", so the
		// assertions ignore order.
		return List.of(context.getBean(StreamFunctionProperties.class).getDefinition().split(";"));
	}

	@Test
	void functionsAreDefinedFromTheirBindingNames() {
		try (var context = start()) {
			assertThat(definition(context)).containsExactlyInAnyOrder("first", "second");
			context.getBean(StreamBridge.class).send("first-" + RUN, "one");
			context.getBean(StreamBridge.class).send("second-" + RUN, "two");
			await().atMost(Duration.ofSeconds(30)).until(() -> Application.received.size() == 2);
			assertThat(Application.received).containsExactlyInAnyOrder("first:one", "second:two");
		}
		try (var context = start("spring.cloud.function.definition=kept")) {
			// A definition set by the application is kept, and first and second are added to it.
			assertThat(definition(context)).containsExactlyInAnyOrder("kept", "first", "second");
		}
	}
}
