/*
 * Boots the update service through Spring Boot and passes the command-line arguments on to
 * SpringApplication; the class annotation decides which packages supply beans.
 */
package com.telvirel.update;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 升级服务启动类，只注册 rest 与 util 下的组件
 */
@SpringBootApplication(scanBasePackages = {"com.telvirel.update.rest", "com.telvirel.update.util"})
public class TfUpdateApplication {

    public static void main(String[] args) {
        SpringApplication.run(TfUpdateApplication.class, args);
    }
}
