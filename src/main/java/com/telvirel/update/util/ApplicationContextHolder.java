/*
 * Keeps the Spring context in a static field when the container creates this component, so code
 * without injection can look up beans by type.
 */
package com.telvirel.update.util;

import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class ApplicationContextHolder implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    public static <T> Map<String, T> getBeanOfType(Class<T> type) {
        // Works only after Spring has set the field; until then applicationContext is null.
        return applicationContext.getBeansOfType(type);
    }
}
