/*
 * A Spring Boot application that provides a PartitionCoordinator bean and two printing Consumer
 * beans, and uses StreamBridge from main.
 */
package net.sf.torvavia.example;

import java.util.function.Consumer;

import net.sf.torvavia.particoord.PartitionCoordinator;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.stream.function.StreamBridge;
import org.springframework.context.annotation.Bean;

/**
 * Sends each argument to the destination greetings, where the consumers first and second, each
 * in its own group, print it.
 */
@SpringBootApplication
public class ExampleApplication {

	public static void main(String[] args) {
		// The context is fully started before any send, so both consumer bindings exist when the
		// arguments go out. Spring options in args are sent as messages too.
		StreamBridge streamBridge = SpringApplication.run(ExampleApplication.class, args).getBean(StreamBridge.class);
		for (String arg : args) {
			streamBridge.send("greetings", arg);
		}
	}

	@Bean
	public PartitionCoordinator partitionCoordinator() {
		return new PartitionCoordinator();
	}

	@Bean
	public Consumer<String> first() {
		return text -> System.out.println("first received: " + text);
	}

	@Bean
	public Consumer<String> second() {
		return text -> System.out.println("second received: " + text);
	}
}
