package com.umeng.message.entity;

import java.util.Map;

/** Stand-in for Umeng push's message: the custom key-value extras that it carries. */
public class UMessage {
    public Map<String, String> extra;
}
