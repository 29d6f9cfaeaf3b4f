/*
 * Fakes the servlet request, response, session and dispatcher as dynamic proxies that answer from
 * the public maps and fields, and useHome sets up a server home for each test. Tests fill params,
 * headers or session before a call and read attributes, body, contentType and forwardedTo
 * afterwards. Each request() call builds new proxies over the same maps, so state carries across
 * calls on one SSOFakes.
 */
package com.calvodex.ads.fw.sso;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A request and response of the servlet API over maps, and a server home of its own for each test.
 */
public class SSOFakes {

    public final Map<String, String> params = new LinkedHashMap<>();
    public final Map<String, String> headers = new HashMap<>();
    public final Map<String, Object> session = new HashMap<>();
    public final Map<String, Object> attributes = new HashMap<>();
    public final StringWriter body = new StringWriter();
    public String contentType;
    public String forwardedTo;

    /**
     * A copy of the shipped server/conf in the directory, with the given files (name, text, name, text ...)
     * written over it, set as server.home.
     */
    public static void useHome(Path home, String... files) throws Exception {
        // The shipped conf is read from server/conf relative to the working directory, not from
        // server.home. Files.copy without REPLACE_EXISTING throws if a file is already there, so a
        // second call needs a new directory.
        Path conf = Files.createDirectories(home.resolve("conf"));
        try (var shipped = Files.list(Paths.get("server", "conf"))) {
            for (Path file : (Iterable<Path>) shipped::iterator) {
                Files.copy(file, conf.resolve(file.getFileName()));
            }
        }
        // Arguments come in name, text pairs, and an odd count fails on files[i + 1]. Parent
        // directories such as lib are created, and the text replaces any copied file of that name.
        for (int i = 0; i < files.length; i += 2) {
            Path file = home.resolve(files[i]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, files[i + 1]);
        }
        System.setProperty("server.home", home.toString());
    }

    /**
     * Dispatches on the method name only, so overloads such as getSession() and
     * getSession(boolean) share one answer; args is null for methods without parameters.
     */
    private static <T> T fake(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> answer.apply(method.getName(), args)));
    }

    public HttpServletRequest request() {
        HttpSession httpSession = fake(HttpSession.class, (name, args) -> switch (name) {
            case "getAttribute" -> session.get(args[0]);
            case "setAttribute" -> session.put((String) args[0], args[1]);
            case "invalidate" -> { session.clear(); yield null; }
            // Any method not listed throws UnsupportedOperationException naming it, which exposes
            // a call from the code under test that the fake does not cover.
            default -> throw new UnsupportedOperationException(name);
        });
        // A one-element array lets both lambdas share the path; any dispatcher method, forward or
        // include, copies the latest getRequestDispatcher path into forwardedTo.
        String[] path = new String[1];
        RequestDispatcher dispatcher = fake(RequestDispatcher.class, (name, args) -> forwardedTo = path[0]);
        return fake(HttpServletRequest.class, (name, args) -> switch (name) {
            case "getParameter" -> params.get(args[0]);
            case "getParameterNames" -> Collections.enumeration(params.keySet());
            case "getSession" -> httpSession;
            case "getAttribute" -> attributes.get(args[0]);
            case "setAttribute" -> attributes.put((String) args[0], args[1]);
            case "getRequestDispatcher" -> { path[0] = (String) args[0]; yield dispatcher; }
            case "getHeader" -> headers.get(args[0]);
            case "getLocale" -> Locale.ENGLISH;
            case "getScheme" -> "http";
            case "getServerName" -> "127.0.0.1";
            case "getServerPort" -> 8060;
            default -> throw new UnsupportedOperationException(name);
        });
    }

    public HttpServletResponse response() {
        PrintWriter writer = new PrintWriter(body, true);
        return fake(HttpServletResponse.class, (name, args) -> switch (name) {
            case "setContentType" -> contentType = (String) args[0];
            case "setCharacterEncoding" -> null;
            case "getWriter" -> writer;
            default -> throw new UnsupportedOperationException(name);
        });
    }
}
