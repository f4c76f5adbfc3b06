package com.cymenex.ua.cas.client;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * CAS客户端配置类
 */
@Configuration(proxyBeanMethods = false)
@ComponentScan("com.cymenex.ua.cas.client.**")
public class UaCasClientAutoConfiguration {


}
