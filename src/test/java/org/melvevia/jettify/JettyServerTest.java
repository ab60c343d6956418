/*
 * Tests run a JettyServer on context path /app and port 18088 and check it by fetching pages over
 * real HTTP. Each test registers servlets, filters, listeners or a static file directory before
 * calling start, then compares the response bodies with the expected text. JUnit builds a new test
 * instance for each method, so every test gets a fresh server, and the @After method stops it to
 * free the port for the next test. The last test only expects a NullPointerException when the
 * named classpath directory does not exist.
 */
package org.melvevia.jettify;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.GenericServlet;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.After;
import org.junit.Test;

/**
 * Runs each job of JettyServer through real HTTP requests
 */
public class JettyServerTest {
    /**
     * All tests bind the same fixed port, so they cannot run in parallel.
     */
    private final JettyServer jetty = new JettyServer("/app", 18088);

    @After
    public void stop() throws Exception {
        // This also runs after a test that already stopped the server itself, so a second stop
        // must not throw.
        jetty.stop();
    }

    private static String get(String path) throws IOException {
        // No keep-alive: a connection kept from a stopped server would hang the next test's GET.
        URLConnection connection = new URL("http://localhost:18088" + path).openConnection();
        connection.setRequestProperty("Connection", "close");
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body would throw NoSuchElementException instead.
            return in.useDelimiter("\\A").next();
        }
    }

    @Test
    public void servletFilterAndListenerRunOnTheContextPath() throws Exception {
        // Listener callbacks append here, and the contents are checked only after the explicit
        // stop.
        final StringBuilder heard = new StringBuilder();
        jetty.addServlet(new GenericServlet() {
            public void service(ServletRequest req, ServletResponse resp) throws IOException {
                resp.getWriter().print(req.getAttribute("filtered") + " servlet");
            }
        }, "/hello");
        jetty.addFilter(new Filter() {
            public void init(FilterConfig config) {
            }

            public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
                    throws IOException, ServletException {
                // The attribute is set before passing the request down the chain, so the servlet
                // printing "filter" shows the filter ran first; otherwise the servlet would print
                // "null servlet".
                req.setAttribute("filtered", "filter");
                chain.doFilter(req, resp);
            }

            public void destroy() {
            }
        }, "/*");
        jetty.addListener(new ServletContextListener() {
            public void contextInitialized(ServletContextEvent event) {
                heard.append("start ");
            }

            public void contextDestroyed(ServletContextEvent event) {
                heard.append("stop");
            }
        });
        jetty.start();
        assertEquals("filter servlet", get("/app/hello"));
        // Stopping here, not in @After, makes contextDestroyed run before the assertion reads the
        // builder.
        jetty.stop();
        assertEquals("start stop", heard.toString());
    }

    @Test
    public void resourceBaseServesFilesBesideServlets() throws Exception {
        jetty.addServlet(new GenericServlet() {
            public void service(ServletRequest req, ServletResponse resp) throws IOException {
                resp.getWriter().print("servlet");
            }
        }, "/hello");
        jetty.setResourceBase("src/test/resources/webapp");
        jetty.start();
        // The test expects the static file and the /hello servlet to both be served under /app.
        assertEquals("hi", get("/app/hello.txt"));
        assertEquals("servlet", get("/app/hello"));
    }

    @Test
    public void webAppDirInClassPathServesFiles() throws Exception {
        jetty.setWebAppDirInClassPath("webapp");
        jetty.start();
        assertEquals("hi", get("/app/hello.txt"));
    }

    @Test(expected = NullPointerException.class)
    public void missingWebAppDirInClassPathThrows() {
        jetty.setWebAppDirInClassPath("no-such-dir");
    }
}
