/*
 * Declares the executors that TaskManager and DeviceDiscoveryService inject by parameter name, and
 * the JMS message converter that carries a Task as JSON text from DeviceService to TaskManager.
 */
package com.cytatix;

import java.util.concurrent.Executor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jms.support.converter.JacksonJsonMessageConverter;
import org.springframework.jms.support.converter.MessageConverter;
import org.springframework.jms.support.converter.MessageType;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Executors for configuration, firmware and discovery work, and the JSON message converter.
 */
@Configuration
public class ScuConfiguration {

    @Bean
    public Executor configurationTaskExecutor() {
        return executor("configuration-", 8);
    }

    @Bean
    public Executor firmwareTaskExecutor() {
        return executor("firmware-", 4);
    }

    @Bean
    public Executor discoveryTaskExecutor() {
        return executor("discovery-", 32);
    }

    @Bean
    public MessageConverter jacksonJmsMessageConverter() {
        JacksonJsonMessageConverter converter = new JacksonJsonMessageConverter();
        converter.setTargetType(MessageType.TEXT);
        converter.setTypeIdPropertyName("_type");
        converter.setTrustedPackages("com.cytatix.model.task");
        return converter;
    }

    private static ThreadPoolTaskExecutor executor(final String threadNamePrefix, final int poolSize) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setThreadNamePrefix(threadNamePrefix);
        executor.setCorePoolSize(poolSize);
        executor.setMaxPoolSize(poolSize);
        executor.initialize();
        return executor;
    }
}
