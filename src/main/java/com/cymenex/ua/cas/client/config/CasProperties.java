package com.cymenex.ua.cas.client.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

@Component
@Configuration
public class CasProperties {

    //sso服务地址
    @Value("${cas.server.url:}")
    private String casServerUrl;

    //sso认证成功后跳转的地址
    @Value("${cas.client.auth-url:}")
    private String casAuthUrl;

    //CAS service地址，设置后覆盖认证成功跳转地址
    @Value("${cas.client.service:}")
    private String service;

    //当客户端需要明确指定它的名称（通常配合CAS服务端使用）时使用
    @Value("${cas.client.serverName:}")
    private String serverName;

    //系统名（用于UA登陆）
    @Value("${cas.client.source:}")
    private String source;

    //是否启用CAS认证过滤器，默认启用
    @Value("${cas.client.authentication-filter-enabled:true}")

    private boolean authenticationFilterEnabled;

    //是否将认证信息保存在session中，默认启用
    @Value("${cas.client.use-session:true}")

    private boolean useSession;

    @Value("${cas.client.pattern:/*}")

    private String casPattern;

    /**
     * When non-empty, it goes to the authentication filter as a regular expression for paths that
     * skip the CAS login redirect. When empty, no path is excluded.
     */
    @Value("${cas.client.ignore-pattern:}")
    private String casIgnorePattern;


    /**
     * Setters change only this bean. Filter init parameters are copied when the registration beans
     * are created, so a later change reaches the controller's per-request reads but not the
     * filters.
     */
    public String getCasServerUrl() {
        return casServerUrl;
    }

    public void setCasServerUrl(String casServerUrl) {
        this.casServerUrl = casServerUrl;
    }

    public String getCasAuthUrl() {
        return casAuthUrl;
    }

    public void setCasAuthUrl(String casAuthUrl) {
        this.casAuthUrl = casAuthUrl;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isAuthenticationFilterEnabled() {
        return authenticationFilterEnabled;
    }

    public void setAuthenticationFilterEnabled(boolean authenticationFilterEnabled) {
        this.authenticationFilterEnabled = authenticationFilterEnabled;
    }

    public boolean isUseSession() {
        return useSession;
    }

    public void setUseSession(boolean useSession) {
        this.useSession = useSession;
    }

    public String getCasPattern() {
        return casPattern;
    }

    public void setCasPattern(String casPattern) {
        this.casPattern = casPattern;
    }

    public String getCasIgnorePattern() {
        return casIgnorePattern;
    }

    public void setCasIgnorePattern(String casIgnorePattern) {
        this.casIgnorePattern = casIgnorePattern;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }
}
