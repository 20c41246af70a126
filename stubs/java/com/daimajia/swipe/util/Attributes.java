/*
 * Stand-in for the AndroidSwipeLayout library's Attributes: how many rows of a list may be open
 * at once (Single: opening one closes the others).
 */
package com.daimajia.swipe.util;

public class Attributes {

    public enum Mode {
        Single, Multiple
    }
}
