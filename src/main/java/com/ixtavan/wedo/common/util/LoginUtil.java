/*
 * Keeps the logged-in user for the current thread and manages the cached session behind the
 * front-end token. The init methods take a token from the request, look it up in a CacheClient,
 * and if the cached value is a BaseLoginUser they put it in the inheritable thread-local and store
 * it again with the front session timeout. getCurrentUser and hasPermission read that thread-local
 * afterwards, so they see a user only after an init or setCurrentUser call on this thread or a
 * parent thread. removeCurrentApiUser deletes the cache entry and clears the cookie.
 */
package com.ixtavan.wedo.common.util;

import com.ixtavan.wedo.common.annotation.LoginNeedless;
import com.ixtavan.wedo.common.cache.CacheClient;
import com.ixtavan.wedo.common.constant.TianXiaoConstant;
import com.ixtavan.wedo.common.enums.PermissionCode;
import com.ixtavan.wedo.common.model.BaseLoginUser;
import com.ixtavan.wedo.common.util.http.CookieWrapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.method.HandlerMethod;

public class LoginUtil {

    private static final Logger log = LoggerFactory.getLogger(LoginUtil.class);
    private static final Logger logger = LoggerFactory.getLogger(LoginUtil.class);

    /**
     * Inheritable, so a thread started after a user is set begins with the parent's user
     * reference.
     */
    public static final ThreadLocal<BaseLoginUser> currentUser =
            new InheritableThreadLocal<BaseLoginUser>();

    /**
     * Reads only from the request through CookieWrapper.
     */
    public static String getCookieValue(HttpServletRequest req, HttpServletResponse res, String cookieName) {
        return CookieWrapper.getCookieValue(req, cookieName);
    }

    public static void setCurrentUser(BaseLoginUser user) {
        currentUser.set(user);
    }

    public static BaseLoginUser getCurrentUser() {
        return currentUser.get();
    }

    /**
     * True when LoginNeedless is on the handler's bean class, its direct superclass or the handler
     * method itself, checked in that order. Ancestors above the direct superclass are not checked,
     * and handlers that are not HandlerMethod return false.
     */
    public static boolean hasLoginNeedless(Object handler) {
        if (!(handler instanceof HandlerMethod)) {
            return false;
        }
        HandlerMethod handlerMethod = (HandlerMethod) handler;

        Class<?> type = handlerMethod.getBeanType();
        LoginNeedless loginNeedless = type.getAnnotation(LoginNeedless.class);
        if (loginNeedless == null) {
            loginNeedless = type.getSuperclass()
                    .getAnnotation(LoginNeedless.class);
        }
        if (loginNeedless == null) {
            loginNeedless = handlerMethod
                    .getMethodAnnotation(LoginNeedless.class);
        }
        return loginNeedless != null;
    }

    /**
     * Takes the token from the cookie only. A blank token or a missing cache entry leaves the
     * thread-local as it was, and a cached value of another type only logs an error.
     */
    public static void initCurrentUser(HttpServletRequest req, CacheClient loginCache) {
        String key = CookieWrapper.getCookieValue(req, "botai_front_ut");
        if (StringUtils.isNotBlank(key)) {
            Object user = loginCache.get(key);
            if (user != null) {
                if ((user instanceof BaseLoginUser)) {
                    BaseLoginUser baseUser = (BaseLoginUser) user;

                    LoginUtil.setCurrentUser(baseUser);
                    // Stores the same entry again with FRONT_SESSION_TIMEOUT, so each
                    // authenticated request renews the session timeout.
                    loginCache.set(key, user, TianXiaoConstant.FRONT_SESSION_TIMEOUT);
                } else {
                    logger.error("The user is not front system.");
                }
            }
        }
    }


    /**
     * Takes the key from the request parameter only, then stores the given user both as the
     * current user and in the cache under that key.
     */
    public static void refreshUserCache(HttpServletRequest req, CacheClient defultCache, BaseLoginUser baseUser){
        String key = req.getParameter("botai_front_ut");
        LoginUtil.setCurrentUser(baseUser);
        defultCache.set(key, baseUser, TianXiaoConstant.FRONT_SESSION_TIMEOUT);
    }

    /**
     * Same as initCurrentUser, except the request parameter wins over the cookie: a parameter of
     * "abc" with a cookie of "xyz" looks up "abc".
     */
    public static void initCurrentApiUser(HttpServletRequest req, CacheClient loginCache) {
        String key = req.getParameter("botai_front_ut");
        if (StringUtils.isBlank(key)) {
            key = CookieWrapper.getCookieValue(req, "botai_front_ut");
        }
        if (StringUtils.isNotBlank(key)) {
            Object user = loginCache.get(key);
            if (user != null) {
                if ((user instanceof BaseLoginUser)) {
                    BaseLoginUser baseUser = (BaseLoginUser) user;

                    LoginUtil.setCurrentUser(baseUser);
                    loginCache.set(key, user, TianXiaoConstant.FRONT_SESSION_TIMEOUT);
                } else {
                    logger.error("The user is not front system.");
                }
            }
        }
    }


    /**
     * Finds the key in the same order as initCurrentApiUser. A blank key changes nothing, so the
     * cookie is left in place.
     */
    public static void removeCurrentApiUser(HttpServletRequest request,
                                            HttpServletResponse response, CacheClient loginCache, String domain) {
        String key = request.getParameter("botai_front_ut");
        if (StringUtils.isBlank(key)) {
            key = CookieWrapper.getCookieValue(request, "botai_front_ut");
        }
        if (StringUtils.isNotBlank(key)) {
            loginCache.delete(key);
            CookieWrapper.clearCookie(response, "botai_front_ut", domain);
        }
    }


    /**
     * Returns FRONT_SESSION_TIMEOUT whatever user is passed.
     */
    public static long timeout(BaseLoginUser autoLogin) {
        long timeout = TianXiaoConstant.FRONT_SESSION_TIMEOUT;
        return timeout;
    }


    /**
     * Returns -1 whatever user is passed.
     */
    public static int expire(BaseLoginUser autoLogin) {
        int expire = -1;
        return expire;
    }

    /**
     * AES-encrypts the decimal text of userId with a fixed key through the AES helper, and passes
     * on any exception it throws.
     */
    public static String getLoginTokenBaseKey(long userId)
            throws Exception {
        return AES.Encrypt(userId + "", "CHANGE_ME_16BYTE");
    }
    
    /**
     * True only when a current user exists, its permission collection is non-empty and it contains
     * permission.getName(); permissions are matched by name string.
     */
    public static boolean hasPermission(PermissionCode permission){
    	BaseLoginUser loginUser = currentUser.get();
		if (loginUser != null && CollectionUtils.isNotEmpty(loginUser.getPermissions()) && loginUser.getPermissions().contains(permission.getName())) {
			return true;
		}
    	return false;
    }
}
