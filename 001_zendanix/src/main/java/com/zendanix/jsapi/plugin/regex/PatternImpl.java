/*
 * Wraps java.util.regex.Pattern; compile must run before matcher, which uses the most recently
 * compiled pattern.
 */
package com.zendanix.jsapi.plugin.regex;

public class PatternImpl implements Pattern
{
    private java.util.regex.Pattern pattern;

    public Pattern compile(String regex)
    {
        pattern = java.util.regex.Pattern.compile(regex);
        return this;
    }

    public Matcher matcher(String input)
    {
        java.util.regex.Matcher matcher = pattern.matcher(input);
        return new MatcherImpl(matcher);
    }

    public boolean matches(String regex, String input)
    {
        // Independent of compile: the regex is compiled afresh on each call.
        return java.util.regex.Pattern.matches(regex, input);
    }
}
