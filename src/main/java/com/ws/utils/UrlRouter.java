/*
 * Keeps an ordered list of routes, each a string prefix or a regex, and passes a JSON message to
 * the handler of the first route, in the order added, that matches the message's uri. Adding and
 * the matching scan share the router's lock, but the handler runs after the lock is released.
 */
package com.ws.utils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Hands a JSON message to the first route whose prefix or pattern matches its "uri" field.
 */
public class UrlRouter {

    public interface RouteHandler {
        void handle(JSONObject data);
    }

    private static class Route {
        final String prefix;
        final Pattern pattern;
        final RouteHandler handler;

        Route(String prefix, Pattern pattern, RouteHandler handler) {
            this.prefix = prefix;
            this.pattern = pattern;
            this.handler = handler;
        }

        boolean matches(String uri) {
            // A prefix route matches by startsWith; a pattern route must match the whole uri, not
            // just a part of it.
            return prefix != null ? uri.startsWith(prefix) : pattern.matcher(uri).matches();
        }
    }

    private final List<Route> routes = new ArrayList<>();

    public UrlRouter() {
    }

    public synchronized void add(String prefix, RouteHandler handler) {
        routes.add(new Route(prefix, null, handler));
    }

    public synchronized void add(Pattern pattern, RouteHandler handler) {
        routes.add(new Route(null, pattern, handler));
    }

    public boolean dispatch(JSONObject data) {
        String uri = data.optString("uri", null);
        // A message without a uri key is not dispatched, and false is returned.
        if (uri == null)
            return false;
        Route found = null;
        synchronized (this) {
            for (Route r : routes) {
                if (r.matches(uri)) {
                    found = r;
                    break;
                }
            }
        }
        if (found == null)
            return false;
        // The handler is called outside the lock, so other threads can add routes or dispatch
        // while it runs. An exception from it reaches the caller of dispatch.
        found.handler.handle(data);
        return true;
    }
}
