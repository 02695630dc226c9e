/*
 * Adapts a java.util.regex.Matcher to this package's Matcher; matches requires the whole input to
 * match.
 */
package com.zendanix.jsapi.plugin.regex;

public class MatcherImpl implements Matcher
{
    private java.util.regex.Matcher matcher;

    public MatcherImpl(java.util.regex.Matcher matcher)
    {
        this.matcher = matcher;
    }

    public boolean matches()
    {
        return matcher.matches();
    }
}
