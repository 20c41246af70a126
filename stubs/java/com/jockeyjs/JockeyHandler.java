/*
 * Stand-in for the Jockey JS bridge library: the handler of one page event, run on the main thread
 * with the event's JSON payload (an empty map when the page sent none).
 */
package com.jockeyjs;

import java.util.Map;

public abstract class JockeyHandler {

    protected abstract void doPerform(Map<Object, Object> payload);
}
