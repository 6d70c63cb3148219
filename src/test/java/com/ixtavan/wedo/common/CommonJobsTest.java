/*
 * Exercises the common package's jobs against the WedoApplication context: CacheClient on real
 * Redis, LoginUtil and RequestContext on mock servlet requests, FileUtil on an in-memory stream,
 * and GSXService and OneCourseUtils on remote calls that StandInServer answers. StandInServer is
 * started once before every test. Cache keys and tokens carry a random UUID so they cannot meet
 * rows left by another run, and each test deletes what it wrote. LoginUtil keeps one current user
 * that tests share, so every login test first clears it with setCurrentUser(null).
 */
package com.ixtavan.wedo.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtavan.wedo.WedoApplication;
import com.ixtavan.wedo.common.annotation.LoginNeedless;
import com.ixtavan.wedo.common.cache.CacheClient;
import com.ixtavan.wedo.common.enums.PermissionCode;
import com.ixtavan.wedo.common.model.BaseLoginUser;
import com.ixtavan.wedo.common.model.OneCourseTestRespDto;
import com.ixtavan.wedo.common.util.FileUtil;
import com.ixtavan.wedo.common.util.LoginUtil;
import com.ixtavan.wedo.common.util.OneCourseUtils;
import com.ixtavan.wedo.common.util.RequestContext;
import com.ixtavan.wedo.common.util.http.GSXService;
import com.ixtavan.wedo.common.util.sms.RestfulResult;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.annotation.Resource;
import javax.servlet.http.Cookie;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.springframework.web.method.HandlerMethod;

import standin.StandInServer;

/**
 * Jobs of the common package through the start's context, the real Redis and the stand-in server.
 */
@SpringJUnitConfig(WedoApplication.class)
class CommonJobsTest {

    /**
     * Injected by name; the same client is passed to LoginUtil below, so a token written here is
     * the one LoginUtil reads.
     */
    @Resource
    private CacheClient defaultCache;

    /**
     * Static and run once, before any test, because the GSXService and OneCourseUtils tests call
     * the server it starts.
     */
    @BeforeAll
    static void startStandIn() {
        StandInServer.start();
    }

    @Test
    void cacheKeepsCountsAndRemovesValues() {
        String key = "test_" + UUID.randomUUID();
        defaultCache.set(key, "v1", 60);
        assertEquals("v1", defaultCache.get(key));
        assertTrue(defaultCache.exists(key));
        // setIfAbsent answers false on an existing key and does not overwrite, which the next
        // assertion confirms by still reading v1.
        assertFalse(defaultCache.setIfAbsent(key, "v2", 60));
        assertEquals("v1", defaultCache.get(key));
        // incr on a missing key counts from zero: 0+1=1, then 1+1=2, then 2+5=7.
        assertEquals(1L, defaultCache.incr(key + "_n", 1L));
        assertEquals(2L, defaultCache.incr(key + "_n", 1L));
        assertEquals(7L, defaultCache.incr(key + "_n", 5L));
        // getAndSet hands back the previous value: null on first write, then the 3 written before.
        assertNull(defaultCache.getAndSet(key + "_g", 3));
        assertEquals(3, defaultCache.getAndSet(key + "_g", 4));
        defaultCache.delete(key + "_g");
        defaultCache.delete(key);
        defaultCache.evict(key + "_n");
        // After delete and evict nothing is left, so setIfAbsent then succeeds with v3.
        assertFalse(defaultCache.exists(key));
        assertNull(defaultCache.get(key));
        assertTrue(defaultCache.setIfAbsent(key, "v3", 60));
        assertEquals("v3", defaultCache.get(key));
        defaultCache.delete(key);
    }

    @Test
    void loginTokenFromCookieOrParameterKeepsTheUserUntilLogout() throws Exception {
        BaseLoginUser user = new BaseLoginUser();
        user.setUserId(7L);
        user.setUserName("Li");
        user.setPermissions(Collections.singleton(PermissionCode.REPORT.getName()));
        // The token is the user's base key plus a random suffix and lives as long as
        // LoginUtil.timeout(user) gives.
        String token = LoginUtil.getLoginTokenBaseKey(7L) + UUID.randomUUID();
        defaultCache.set(token, user, LoginUtil.timeout(user));

        // Clears any user left on this thread, so the assertions see only what this request loads.
        LoginUtil.setCurrentUser(null);
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setCookies(new Cookie("botai_front_ut", token));
        LoginUtil.initCurrentUser(request, defaultCache);
        assertEquals(7L, LoginUtil.getCurrentUser().getUserId());
        // The user holds only the REPORT name, so MESSAGE is refused.
        assertTrue(LoginUtil.hasPermission(PermissionCode.REPORT));
        assertFalse(LoginUtil.hasPermission(PermissionCode.MESSAGE));

        LoginUtil.setCurrentUser(null);
        MockHttpServletRequest apiRequest = new MockHttpServletRequest();
        apiRequest.setParameter("botai_front_ut", token);
        // Same token, now read from a request parameter of the same name instead of the cookie.
        LoginUtil.initCurrentApiUser(apiRequest, defaultCache);
        assertEquals("Li", LoginUtil.getCurrentUser().getUserName());

        MockHttpServletResponse response = new MockHttpServletResponse();
        // RequestContext.init takes the request id from this response header, as the next
        // assertions show.
        response.setHeader(RequestContext.REQUEST_ID, "r-1");
        RequestContext.init(apiRequest, response);
        assertSame(apiRequest, RequestContext.getOriginHttpRequest());
        assertEquals("r-1", RequestContext.getRequestId());

        // Logout deletes the cached token and answers a cookie of max age 0 under the same name.
        LoginUtil.removeCurrentApiUser(apiRequest, response, defaultCache, "localhost");
        assertNull(defaultCache.get(token));
        assertEquals(0, response.getCookie("botai_front_ut").getMaxAge());
        RequestContext.clean();
        assertNull(RequestContext.getOriginHttpRequest());
    }

    @Test
    void aStreamIsReadWithItsLineBreaks() throws Exception {
        // Both the CRLF and the trailing newline survive the read.
        assertEquals("a\r\nb\n", FileUtil.read(new ByteArrayInputStream("a\r\nb\n".getBytes(StandardCharsets.UTF_8)), "UTF-8"));
    }

    @Test
    void blankOrUnknownTokenLeavesNoUser() {
        // Neither a blank cookie token nor an unknown parameter token sets a user, and with no
        // user hasPermission is false.
        LoginUtil.setCurrentUser(null);
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setCookies(new Cookie("botai_front_ut", " "));
        LoginUtil.initCurrentUser(request, defaultCache);
        request.setParameter("botai_front_ut", "no-such-token");
        LoginUtil.initCurrentApiUser(request, defaultCache);
        assertNull(LoginUtil.getCurrentUser());
        assertFalse(LoginUtil.hasPermission(PermissionCode.REPORT));
    }

    /**
     * The annotation sits on the class here and on one method in ClosedHandler, so both places are
     * read.
     */
    @LoginNeedless
    static class OpenHandler {
        public void open() {
        }
    }

    static class ClosedHandler {
        public void closed() {
        }

        @LoginNeedless
        public void open() {
        }
    }

    @Test
    void loginNeedlessIsReadFromTheClassOrTheMethod() throws Exception {
        assertTrue(LoginUtil.hasLoginNeedless(new HandlerMethod(new OpenHandler(), "open")));
        assertTrue(LoginUtil.hasLoginNeedless(new HandlerMethod(new ClosedHandler(), "open")));
        assertFalse(LoginUtil.hasLoginNeedless(new HandlerMethod(new ClosedHandler(), "closed")));
        // Anything that is not a HandlerMethod counts as not annotated.
        assertFalse(LoginUtil.hasLoginNeedless("not a handler method"));
    }

    @Test
    void remoteWebServiceKeepsWhatIsSavedUnderASignedToken() {
        String key = UUID.randomUUID().toString();
        TreeMap<String, String> save = new TreeMap<String, String>();
        save.put("key", key);
        save.put("name", "王小明");
        // A code of 0 is what the test takes as success.
        assertEquals(0, GSXService.doService("student", "save", save).getCode());

        TreeMap<String, String> get = new TreeMap<String, String>();
        get.put("key", key);
        RestfulResult<Map<String, String>> result = GSXService.doService("student", "get", get);
        assertEquals(0, result.getCode());
        assertEquals("王小明", result.getData().get("name"));

        // A token the service never issued is refused.
        GSXService.authToken = "forged";
        GSXService.loginTime = System.currentTimeMillis();
        TreeMap<String, String> forged = new TreeMap<String, String>();
        forged.put("key", key);
        assertTrue(GSXService.doService("student", "get", forged).getCode() != 0);
        GSXService.loginTime = -1;
    }

    @Test
    void oneCourseResultsComeBackPagedForASignedRequest() {
        String uId = "u-" + UUID.randomUUID();
        for (int i = 0; i < 3; i++) {
            // Three results for one uId, scores 90, 91 and 92.
            StandInServer.addOneCourseResult(uId, Collections.<String, Object>singletonMap("score", 90 + i));
        }
        // Page 2 with size 2 over 3 results starts at the third item, so it holds one row while
        // totalCount stays 3.
        OneCourseTestRespDto page = OneCourseUtils.getTestResult("{\"uId\":\"" + uId + "\",\"pageIndex\":\"2\",\"pageSize\":\"2\"}");
        assertNotNull(page);
        assertEquals(3, page.getTotalCount());
        assertEquals(2, page.getCurrentIndex());
        assertEquals(1, page.getList().size());
        // A request the API refuses yields no result.
        assertNull(OneCourseUtils.getTestResult("{\"pageIndex\":\"1\"}"));
    }
}
