package kd.bos.actiondispatcher;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.utils.EncryptUtil;

/**
 * Stand-in for the host's web-action dispatcher: an embedded Jetty that maps
 * {@code <contextpath>/{action}/{method}.do} to the module's actions, sets the request's
 * RequestContext (tenant, account, user) and calls {@code method(request, response)}. The caller
 * is the default user of the settings, or the one named by the {@code X-User-Id} header or by a
 * {@code kdedcba} session token.
 */
public final class DispatcherServer {

    private static final Log log = LogFactory.getLog(DispatcherServer.class);

    private static final Map<String, String> ACTIONS = Map.of(
            "attachment", "kd.bos.web.actions.AttachmentAction",
            "tempfile", "kd.bos.cache.tempfile.TempFileWebAction",
            "print", "kd.bos.web.actions.PrintAction");

    private DispatcherServer() {
    }

    public static void main(String[] args) throws Exception {
        start().join();
    }

    /** Starts on {@code host.port} (0 takes a free port, then written back to host.port). */
    public static Server start() throws Exception {
        HostSettings.load();
        Server server = new Server(Integer.parseInt(System.getProperty("host.port")));
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath(System.getProperty("host.contextpath", "/"));
        context.addServlet(new ServletHolder(new ActionServlet()), "/*");
        server.setHandler(context);
        server.start();
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        System.setProperty("host.port", String.valueOf(port));
        log.info("stand-in dispatcher listening on http://127.0.0.1:" + port + context.getContextPath());
        return server;
    }

    static final class ActionServlet extends HttpServlet {

        private final Map<String, Object> actions = new HashMap<>();

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String[] parts = String.valueOf(request.getPathInfo()).split("/");
            String className = parts.length == 3 ? ACTIONS.get(parts[1]) : null;
            if (className == null || !parts[2].endsWith(".do")) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            String methodName = parts[2].substring(0, parts[2].length() - 3);
            try {
                RequestContext.set(context(request));
                Object action = action(className);
                Method method = action.getClass().getMethod(methodName, HttpServletRequest.class, HttpServletResponse.class);
                method.invoke(action, request, response);
            } catch (NoSuchMethodException e) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            } catch (InvocationTargetException e) {
                fail(response, e.getCause());
            } catch (ReflectiveOperationException | RuntimeException e) {
                fail(response, e);
            } finally {
                RequestContext.set(null);
            }
        }

        private synchronized Object action(String className) throws ReflectiveOperationException {
            Object action = actions.get(className);
            if (action == null) {
                action = Class.forName(className).getDeclaredConstructor().newInstance();
                actions.put(className, action);
            }
            return action;
        }

        private static RequestContext context(HttpServletRequest request) {
            String userId = request.getHeader("X-User-Id");
            // from the query string only: reading parameters would consume a posted body the action reads itself
            String token = UrlUtil.getParam("?" + request.getQueryString(), EncreptSessionUtils.TOKEN_KEY);
            if (userId == null && token != null) {
                try {
                    userId = EncryptUtil.aesDecrypt(token);
                } catch (Exception e) {
                    log.warn("bad session token, default user kept");
                }
            }
            RequestContext rc = new RequestContext();
            rc.setTenantId(System.getProperty("host.tenant"));
            rc.setAccountId(System.getProperty("host.account"));
            String defaultUser = System.getProperty("host.user.id");
            rc.setUserId(userId == null ? defaultUser : userId);
            rc.setUserName(defaultUser.equals(rc.getUserId()) ? System.getProperty("host.user.name") : "user" + rc.getUserId());
            rc.setClientFullContextPath(kd.bos.url.UrlService.getDomainContextUrl() + "/");
            return rc;
        }

        private static void fail(HttpServletResponse response, Throwable e) throws IOException {
            log.error("action failed", e);
            if (response.isCommitted()) {
                return;
            }
            response.reset();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            Map<String, Object> result = new HashMap<>();
            result.put("status", "error");
            result.put("errorCode", e instanceof KDException && ((KDException) e).getErrorCode() != null
                    ? ((KDException) e).getErrorCode().getCode() : e.getClass().getSimpleName());
            result.put("description", e.getMessage());
            ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
        }
    }
}
