/*
 * Stand-in for the Baidu location SDK's class q, only as far as AsyncRunner (a stray piece of that
 * SDK) reaches it: the task a with its fields h and g, and the accessor access$5100, which does nothing here.
 */
package com.baidu.location.c;

class q {

    static class a {
        q h;
        Object g;
    }

    static void access$5100(q outer, Object task) {
    }
}
