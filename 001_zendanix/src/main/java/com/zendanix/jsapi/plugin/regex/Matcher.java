package com.zendanix.jsapi.plugin.regex;

/**
 * Matcher is the API to the actual comparison object, {@link java.util.regex.Matcher}.
 */
public abstract interface Matcher
{
    /**
     * True only when the entire input matches, not just a substring.
     */
    public boolean matches();
}
