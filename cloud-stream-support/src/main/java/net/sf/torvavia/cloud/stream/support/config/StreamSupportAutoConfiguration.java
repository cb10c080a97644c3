/*
 * Registers the StreamFunctionAutoRegistrar bean and passes it the binding service properties
 * through its setter. The container supplies the registrar's bean factory separately, because the
 * registrar is BeanFactoryAware.
 */
package net.sf.torvavia.cloud.stream.support.config;

import net.sf.torvavia.cloud.stream.support.function.StreamFunctionAutoRegistrar;

import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class StreamSupportAutoConfiguration {
    @Bean
    public StreamFunctionAutoRegistrar streamFunctionAutoRegistrar(BindingServiceProperties bindingServiceProperties) {
        StreamFunctionAutoRegistrar registrar = new StreamFunctionAutoRegistrar();
        registrar.setBindingServiceProperties(bindingServiceProperties);
        return registrar;
    }
}
