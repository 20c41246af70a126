/*
 * Stand-in for the Jockey JS bridge library: a handler the page does not wait on.
 * The stand-in runs it like any other JockeyHandler.
 */
package com.jockeyjs;

public abstract class JockeyAsyncHandler extends JockeyHandler {
}
