/*
 * Registers the jasig CAS client in Spring Boot as servlet components. A session listener and a
 * single sign-out filter handle logout requests from the CAS server. An authentication filter
 * sends unauthenticated browsers to the CAS login page. A ticket validation filter checks the
 * returned ticket and stores the assertion. Two more filters expose that assertion through a
 * thread local and a wrapped request. Every registration copies its pattern and init parameters
 * from CasProperties when its bean is built. The login filter and the validation filter derive
 * their service by the same rule, so the URL sent to CAS matches the one that is validated.
 */
package com.cymenex.ua.cas.client.filters;

import com.cymenex.ua.cas.client.config.CasProperties;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.client.authentication.AuthenticationFilter;
import org.jasig.cas.client.session.SingleSignOutFilter;
import org.jasig.cas.client.session.SingleSignOutHttpSessionListener;
import org.jasig.cas.client.util.AssertionThreadLocalFilter;
import org.jasig.cas.client.util.HttpServletRequestWrapperFilter;
import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.Cas20ProxyReceivingTicketValidationFilter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.util.StringUtils;

/**
 * Because of matchIfMissing, the filters are on by default. Setting the property to false drops
 * every bean declared here.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(value = "cas.client.authentication-filter-enabled", havingValue = "true", matchIfMissing = true)
public class CasFilterConfiguration {

    @Autowired
    private CasProperties casProperties;

    /**
     * 单点登出HttpSession监听器
     */
    @Bean
    @Order(1)
    public ServletListenerRegistrationBean<SingleSignOutHttpSessionListener> singleSignOutHttpSessionListenerServletListenerRegistrationBean() {
        ServletListenerRegistrationBean<SingleSignOutHttpSessionListener> listener = new ServletListenerRegistrationBean<>();
        // This class only loads when the property is true or absent, and CasProperties reads the
        // same key with default true. So here, and in the later setEnabled calls, the value passed
        // is true.
        listener.setEnabled(casProperties.isAuthenticationFilterEnabled());
        // The listener removes ended sessions from the single sign-out session mapping, so
        // sign-out requests do not look up sessions that are already gone.
        listener.setListener(new SingleSignOutHttpSessionListener());
        return listener;
    }

    /**
     * 单点登出过滤器
     */
    @Bean
    @Order(2)
    public FilterRegistrationBean singleSignOutFilter() {
        FilterRegistrationBean registrationBean = new FilterRegistrationBean();
        registrationBean.setFilter(new SingleSignOutFilter());
        registrationBean.addUrlPatterns(casProperties.getCasPattern());
        registrationBean.addInitParameter("casServerUrlPrefix", casProperties.getCasServerUrl());
        registrationBean.setEnabled(casProperties.isAuthenticationFilterEnabled());
        return registrationBean;
    }

    /**
     * 授权过滤器
     */
    @Bean
    @Order(3)
    @Autowired
    public FilterRegistrationBean<AuthenticationFilter> authenticationFilterFilterRegistrationBean(CasProperties casProperties) {
        FilterRegistrationBean<AuthenticationFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(new AuthenticationFilter());
        registration.setName("CAS Authentication Filter");
        registration.addUrlPatterns(casProperties.getCasPattern());

        Map<String, String> initParameters = new HashMap<>(4);
        //sso系统：casServerUrl/login?source=source
        initParameters.put("casServerLoginUrl", casProperties.getCasServerUrl() + "/login?source=" + URLEncoder.encode(casProperties.getSource()));

        // A non-empty service replaces auth-url, because the later put overwrites the key. The
        // validation filter below repeats the same rule, so both filters take the service from the
        // same property. It stays a plain URL: cas-client-core encodes it once in the login URL.
        initParameters.put("service", casProperties.getCasAuthUrl());
        if (!StringUtils.isEmpty(casProperties.getService())) {
            initParameters.put("service", casProperties.getService());
        }

        // An empty serverName is left out rather than passed as an empty init parameter. The
        // validation filter treats it the same way.
        if (!StringUtils.isEmpty(casProperties.getServerName())) {
            initParameters.put("serverName", casProperties.getServerName());
        }

        if (!StringUtils.isEmpty(casProperties.getCasIgnorePattern())) {
            initParameters.put("ignorePattern", casProperties.getCasIgnorePattern());
            // With this matcher type, cas.client.ignore-pattern is read as a regular expression,
            // not as a servlet URL pattern.
            initParameters.put("ignoreUrlPatternType", "org.jasig.cas.client.authentication.RegexUrlPatternMatcherStrategy");
        }

        registration.setInitParameters(initParameters);

        return registration;
    }

    /**
     * 校验授权码 过滤器
     */
    @Bean
    @Order(4)
    public FilterRegistrationBean<Cas20ProxyReceivingTicketValidationFilter> cas20TicketValidationFilter() {
        FilterRegistrationBean<Cas20ProxyReceivingTicketValidationFilter> registration = new FilterRegistrationBean<>();
        // Both overrides only call super, so success and failure behave exactly as in the base
        // validation filter.
        registration.setFilter(new Cas20ProxyReceivingTicketValidationFilter() {
            @Override
            protected void onSuccessfulValidation(final HttpServletRequest request, final HttpServletResponse response,
                                                  final Assertion assertion) {
                super.onSuccessfulValidation(request, response, assertion);
            }

            @Override
            protected void onFailedValidation(HttpServletRequest request, HttpServletResponse response) {
                super.onFailedValidation(request, response);
            }
        });
        registration.setName("CAS20 Ticket Validation Filter");
        Map<String, String> initParams = new HashMap<>();
        initParams.put("casServerUrlPrefix", casProperties.getCasServerUrl());

        // Same rule as the authentication filter: a non-empty service overrides the auth URL, so
        // the ticket is validated against the service that was used at login.
        initParams.put("service", casProperties.getCasAuthUrl());
        if (!StringUtils.isEmpty(casProperties.getService())) {
            initParams.put("service", casProperties.getService());
        }

        if (!StringUtils.isEmpty(casProperties.getServerName())) {
            initParams.put("serverName", casProperties.getServerName());
        }

        // When true, the validated assertion goes into the session, where the controller's auth
        // endpoint reads it. When false, the assertion lives only for the current request, and
        // that endpoint finds no user.
        initParams.put("useSession", String.valueOf(casProperties.isUseSession()));

        registration.setInitParameters(initParams);
        registration.addUrlPatterns(casProperties.getCasPattern());

        return registration;
    }

    /**
     * 将认证信息放入当前线程
     */
    @Bean
    @Order(5)
    public FilterRegistrationBean assertionThreadLocalFilter() {
        FilterRegistrationBean registrationBean = new FilterRegistrationBean();
        registrationBean.setEnabled(casProperties.isAuthenticationFilterEnabled());
        registrationBean.setFilter(new AssertionThreadLocalFilter());
        return registrationBean;
    }

    @Bean
    @Order(6)
    public FilterRegistrationBean requestWrapperFilter() {
        // The wrapped request makes getRemoteUser and getUserPrincipal return the CAS principal
        // from the assertion for paths matching the CAS pattern.
        FilterRegistrationBean registrationBean = new FilterRegistrationBean();
        registrationBean.setEnabled(casProperties.isAuthenticationFilterEnabled());
        registrationBean.setFilter(new HttpServletRequestWrapperFilter());
        registrationBean.addUrlPatterns(casProperties.getCasPattern());
        return registrationBean;
    }
}
