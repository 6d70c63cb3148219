package com.ixtavan.wedo.common.util.http;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CookieWrapper {

    /**
     * Value of the first cookie with this name; null when the request has none.
     */
    public static String getCookieValue(HttpServletRequest req, String name) {
        Cookie[] cookies = req.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (name.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Tells the browser to drop the cookie with this name, path "/" and domain.
     */
    public static void clearCookie(HttpServletResponse response, String name, String domain) {
        Cookie cookie = new Cookie(name, "");
        cookie.setPath("/");
        if (domain != null) {
            cookie.setDomain(domain);
        }
        cookie.setMaxAge(0);
        response.addCookie(cookie);
    }
}
