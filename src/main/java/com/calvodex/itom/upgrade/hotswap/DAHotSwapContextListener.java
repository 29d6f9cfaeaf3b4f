package com.calvodex.itom.upgrade.hotswap;

import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

/**
 * Web application context listener that records the web application's classloader
 * when the application starts.
 *
 * <p>The classloader is stored in {@link #classLoaders} keyed by the {@code WEB-INF/lib}
 * path so callers can resolve it later.</p>
 */
@WebListener
public class DAHotSwapContextListener implements ServletContextListener {

    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");

    /**
     * All recorded web application classloaders keyed by their {@code WEB-INF/lib} path.
     * Populated on web application start.
     */
    static Map<String, ClassLoader> classLoaders = new ConcurrentHashMap<>();

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        LOGGER.info("Web application started.");
        ServletContext servletContext = sce.getServletContext();

        String contextPath = servletContext.getContextPath();
        String realPath = servletContext.getRealPath(contextPath);
        ClassLoader webClassLoader = servletContext.getClassLoader();

        // Cuts from the last occurrence of the context path to the end, leaving the web
        // application's own directory. For example, "/srv/webapps/ui/ui" with context "/ui" gives
        // "/srv/webapps/ui".
        realPath = realPath.substring(0, realPath.lastIndexOf(contextPath));
        // Rebuilds the path as that directory's WEB-INF/lib, which is the key callers use to look
        // up the loader.
        realPath = java.nio.file.Paths.get(realPath, "WEB-INF", "lib").toString();

        LOGGER.log(Level.INFO, "Real Path :: {0}", realPath);
        LOGGER.log(Level.INFO, "Context Path :: {0}", contextPath);

        // The first loader recorded for a path wins, so a later start with the same path keeps the
        // earlier loader.
        classLoaders.putIfAbsent(realPath, webClassLoader);
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        LOGGER.fine("Web application is shutting down.");
    }
}
