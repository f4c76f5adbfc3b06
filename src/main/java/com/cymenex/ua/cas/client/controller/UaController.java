/*
 * Serves two GET endpoints under /ua/sso for the CAS round trip. The auth endpoint logs the
 * session id and the user name from the CAS assertion kept in the session. It then redirects the
 * browser to the given redirectUrl when isAllowedRedirect accepts it, and otherwise to the
 * configured auth URL. Accepted targets are relative paths, or http(s) URLs whose host equals this
 * request's server name or the host of the auth URL or the service URL, as read through hostOf.
 * The logout endpoint ends the local session and sends the browser to the CAS server URL.
 */
package com.cymenex.ua.cas.client.controller;

import com.cymenex.ua.cas.client.config.CasProperties;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.validation.Assertion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 单点登录认证
 *
 */
@RestController
@RequestMapping("/ua/sso")
public class UaController {

    private static final Logger log = LoggerFactory.getLogger(UaController.class);

    /**
     * 属性配置
     */
    @Autowired
    private CasProperties casProperties;

    /**
     * CAS登录
     */
    @GetMapping("/auth")
    public void auth(String redirectUrl, HttpServletRequest request, HttpServletResponse response) throws IOException {
        log.info("登录认证");
        HttpSession session = request.getSession();
        // The ticket validation filter stores this assertion in the session when use-session is
        // on. Without it (filters off, use-session off or an ignored path) there is no user to log.
        Assertion assertion = (Assertion) session.getAttribute(AbstractCasFilter.CONST_CAS_ASSERTION);

        // A missing assertion only makes the logged user id null. The redirect below still
        // happens, so this endpoint never refuses a caller by itself.
        String userId = assertion == null ? null : assertion.getPrincipal().getName();
        log.info("sessionId：{}", session.getId());
        log.info("userId：{}", userId);

        redirectUrl = StringUtils.isEmpty(redirectUrl) || !isAllowedRedirect(redirectUrl, request)
                ? casProperties.getCasAuthUrl() : redirectUrl;
        log.info("redirectUrl：{}", redirectUrl);

        response.sendRedirect(redirectUrl);
    }


    /**
     * A URL that cannot be parsed is rejected. A URL with neither scheme nor authority, such as
     * /home, is accepted. "//host/x" has an authority but no scheme, so it reaches the scheme
     * check and fails there. So does "mailto:x", whose host is null.
     */
    private boolean isAllowedRedirect(String url, HttpServletRequest request) {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            return false;
        }
        if (uri.getScheme() == null && uri.getRawAuthority() == null) {
            return true;
        }
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null
                || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            return false;
        }
        // The host comparison ignores case and port. hostOf returns null for an empty or malformed
        // setting, and equalsIgnoreCase(null) is false, so an unset auth URL or service never
        // matches.
        return host.equalsIgnoreCase(request.getServerName())
                || host.equalsIgnoreCase(hostOf(casProperties.getCasAuthUrl()))
                || host.equalsIgnoreCase(hostOf(casProperties.getService()));
    }

    private String hostOf(String url) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        try {
            return new URI(url).getHost();
        } catch (URISyntaxException e) {
            return null;
        }
    }


    /**
     * CAS登出
     */
    @GetMapping("/logout")
    public void logout(HttpServletRequest request, HttpServletResponse response) {

        // getSession creates a session when none exists, so invalidate always has one to end. The
        // redirect goes to the CAS server URL exactly as configured, with no path appended. Any
        // exception, such as an IOException from sendRedirect, is only logged, and the response
        // stays as it was.
        try {
            HttpSession session = request.getSession();
            log.info("sessionId：{}", session.getId());
            session.invalidate();
            response.setHeader("Content-type", "text/html;charset=UTF-8");
            response.sendRedirect(casProperties.getCasServerUrl());

        } catch (Exception e) {
            log.error("单点登出登出异常: ", e);
        }

    }

}
