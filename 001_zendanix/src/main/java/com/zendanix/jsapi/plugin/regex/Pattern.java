package com.zendanix.jsapi.plugin.regex;

/**
 * Pattern is the abstraction of regular expression check.
 */
public abstract interface Pattern
{
    /**
     * Returns a Pattern whose matcher method uses this regex.
     */
    public Pattern compile(String regex);
    public Matcher matcher(String input);
    public boolean matches(String regex, String input);
}
