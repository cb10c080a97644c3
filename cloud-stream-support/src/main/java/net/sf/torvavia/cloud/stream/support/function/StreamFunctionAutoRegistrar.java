/*
 * Rewrites the StreamFunctionProperties bean's function definition so that it also names functions
 * inferred from binding names. When that bean finishes initialization, putDefinition merges the
 * existing ';'-separated definition with each binding-key prefix that matches a bean name. It then
 * writes the result into the private definition field. Both the container-set bean factory and the
 * setter-injected binding properties must be present by then.
 */
package net.sf.torvavia.cloud.stream.support.function;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.cloud.stream.function.StreamFunctionProperties;
import org.springframework.core.env.Environment;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * 自动注册Function，已有的手工注册的不会处理
 * 处理非约定的命名方式，如 ayncSender-out-0或ayncSender-in-0
 *
 */
public class StreamFunctionAutoRegistrar implements
        BeanPostProcessor, BeanFactoryAware {

    BindingServiceProperties bindingServiceProperties;

    BeanFactory beanFactory;

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName)
            throws BeansException {
        // Every other bean passes through unchanged.
        if (bean instanceof StreamFunctionProperties) {
            putDefinition((StreamFunctionProperties) bean);
        }
        return bean;
    }

    private void putDefinition(StreamFunctionProperties prop) {
        // A set removes duplicates between declared and inferred names, but its iteration order
        // decides the order of the joined result.
        Set<String> functions = new HashSet<String>();
        // Spring Cloud Stream copies spring.cloud.function.definition into these properties only
        // after this runs, and only while they hold none, so the set definition is read from there.
        String definition = StringUtils.hasText(prop.getDefinition()) ? prop.getDefinition()
                : beanFactory.getBean(Environment.class).getProperty("spring.cloud.function.definition");
        if (StringUtils.hasText(definition)) {
            String[] funs = definition.split(";");
            Stream.of(funs).forEach(s -> functions.add(s));
        }

        bindingServiceProperties.getBindings().forEach((k, v) -> {
            // The key "ayncSender-out-0" gives idx 10 and the name "ayncSender". Keys without '-'
            // give -1, and keys starting with '-' give 0, so both are skipped.
            int idx = k.indexOf("-");
            if (idx < 1)
                return;
            String fun = k.substring(0, idx);
            // A prefix is added only when a bean with exactly that name exists.
            if (beanFactory.containsBean(fun)) {
                functions.add(fun);
            }
        });

        try {
            Field field = StreamFunctionProperties.class.getDeclaredField("definition");
            ReflectionUtils.makeAccessible(field);
            // If nothing was found, the definition becomes the empty string.
            field.set(prop, functions.stream().collect(Collectors.joining(";")));
        } catch (Exception e) {
            // A reflection failure is rethrown unchecked and propagates out of post-processing.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }

    public void setBindingServiceProperties(BindingServiceProperties bindingServiceProperties) {
        this.bindingServiceProperties = bindingServiceProperties;
    }
}
