/*
 * Wraps an embedded Jetty server and one session-enabled servlet context at a given path, so
 * callers can register servlets, filters, listeners and static files before calling start.
 * setWebAppDir instead installs a separate WebAppContext as the server handler, reusing only that
 * context path.
 */
package org.melvevia.jettify;

import java.net.URL;
import java.util.EventListener;

import javax.servlet.Filter;
import javax.servlet.Servlet;

import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.DefaultServlet;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.jetty.webapp.WebAppContext;

/**
 * Helper class for configuring and starting jetty server from code
 */
public class JettyServer {
    public final Server server;
    public final Context root;

    public JettyServer() {
        // Defaults to the root context path on port 8088.
        this("/", 8088);
    }

    public JettyServer(int port) {
        this("/", port);
    }

    public JettyServer(String context, int port) {
        server = new Server(port);
        root = new Context(server, context , Context.SESSIONS);
    }

    public void setWebAppDirInClassPath(String webAppDirInClassPath) {
        // For example, "webapp" resolves to a file: or jar: URL; a missing resource gives null,
        // and the next line throws NullPointerException.
        URL warUrl = this.getClass().getClassLoader().getResource(webAppDirInClassPath);
        setWebAppDir(warUrl.toExternalForm());
    }

    public void setWebAppDir(String webAppDir) {
        String contextPath = root.getContextPath();
        server.setHandler(new WebAppContext(webAppDir, contextPath));
    }

    public void addServlet(Servlet servlet, String servletPath) {
        root.addServlet(new ServletHolder(servlet), servletPath);
    }

    public void addFilter(Filter filter, String filterPath) {
        root.addFilter(new FilterHolder(filter), filterPath, Handler.DEFAULT);
    }

    public void addListener(EventListener listener) {
        root.addEventListener(listener);
    }

    public void setResourceBase(String webappDir) {
        root.setResourceBase(webappDir);
        // Maps DefaultServlet at "/" to serve files from the resource base, with directory
        // listings turned off.
        root.addServlet(DefaultServlet.class, "/").setInitParameter("dirAllowed", "false");
    }

    public void start() throws Exception {
        server.start();
    }

    public void stop() throws Exception {
        server.stop();
    }
}
