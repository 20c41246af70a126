/*
 * Conversation type codes; for PERSONAL, incoming messages are keyed by sender.
 */
package com.velleRia.data;

/**
 * 会话类型
 */
public class CategoryId {
    public static final int PERSONAL = 1;
    public static final int GROUP = 2;
}
