package com.zendanix.jsapi.util;

import com.zendanix.jsapi.SABREManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * This class implements a class for a scrubbing a JSAPI trace of any substrings
 * that are potentially Primary Account Numbers (PANs).<br>
 * 
 * <p>
 * Many PANs are formatted with the digits in groups separated by spaces or
 * dashes. PANObfuscator is designed to locate potential PAN candidates,
 * accumulate digit sequences broken by the configured digit separators, and
 * verify each potential PAN candidate with the enabled verification methods
 * (for example the MOD-10/Luhn algorithm). This is to reduce the probability
 * of "false positive" results.<br>
 * 
 * <p>
 * The following configuration parameters determine the behavior of
 * PANObfuscator.
 * 
 * <li>jsapi.panobfuscator.verification.methods: This determines which
 * verification methods are to be employed by the scrubber when it encounters a
 * potential PAN candidate. This should be a comma seperated list of active
 * verification methods. Allowed values are: "regex", "luhn", "includeprefixregex",
 * "includesuffixregex", "excludeprefixregex", "excludesuffixregex".
 * Default value: "regex,luhn"
 * 
 * <p>
 * The prefix and suffix checks are enabled whenever the corresponding regular
 * expression below is set. They allow you to provide the trace scrubber
 * context before and after the potential PAN.
 * 
 * <p>
 * A potential PAN candidate is scrubbed from the output only if it passes
 * every enabled verification method.
 * 
 * <li>jsapi.panobfuscator.verification.method.regex.issuers: The names of
 * regular expression used to verify potential PAN candidates. This should be a
 * comma seperated list of names of properties that define regular
 * expressions. Regular expressions are used to verify the structure of a
 * candidate. The "regex" verification method must be enabled for this parameter
 * to be meaningful.
 * 
 * <li>jsapi.panobfuscator.verification.method.regex.[regexname]: The regular
 * expression named by <regexname> is used to verify the structure of a potential
 * PAN. Multiple properties may be defined, one for each potential PAN
 * structure.
 * 
 * <li>jsapi.panobfuscator.digitseparators: A comma separated list of digit
 * separators.
 * 
 * <li>jsapi.panobfuscator.digitseparators.occurrence: The maximum number of
 * digit separators to accumulate digit sequences. For example, if this value is
 * "3", then the sequence "4111-0932-0400-0111" will be handled as a candidate
 * PAN.<br>
 * On the other hand, if this value were "2", then the sequence
 * "4111-0932-0400-0111" would be omitted.<br>
 * Default value: 3
 * 
 * <li>jsapi.panobfuscator.verification.method.includeprefixregex: This regular
 * expression is used to determine if a PAN candidate is preceded by a specific
 * regular expression pattern.
 * 
 * <li>jsapi.panobfuscator.verification.method.excludeprefixregex: This regular
 * expression is used to determine if a PAN candidate is preceded by a specific
 * regular expresssion pattern.
 * 
 * <li>jsapi.panobfuscator.verification.method.includesuffixregex: This regular
 * expression is used to determine if a PAN candidate is followed by a specific
 * regular expression pattern.
 * 
 * <li>jsapi.panobfuscator.verification.method.excludesuffixregex: This regular
 * expression is used to determine if a PAN candidate is followed by a specific
 * regular expression pattern.
 * 
 * <p>
 * The properties passed to the mask methods may override the digit separator
 * and prefix/suffix settings using the keys without the "jsapi.panobfuscator."
 * prefix.
 */
public class PANObfuscator {

    /**
     * Accounting for the parse of a digit sequence. This is used to keep track
     * of where digit sequences started and ended.
     */
    private static class DigitSequence {
        /**
         * Half-open range into the trace: start is the first character and end is one past the
         * last, matching String.substring(start, end).
         */
        private int start;
        private int end;

        public DigitSequence() {
            this(0, 0);
        }

        public DigitSequence(int start, int end) {
            super();
            this.start = start;
            this.end = end;
        }

        /**
         * @return the length of this digit sequence
         */
        public int getLength() {
            // Clamped so an empty or inverted range reports 0 rather than a negative length.
            return end > start ? end - start : 0;
        }

        /**
         * @return the start
         */
        public int getStart() {
            return start;
        }

        /**
         * @return the end
         */
        public int getEnd() {
            return end;
        }

        /**
         * Compares this digit sequence record to another digit sequence
         * record's state.
         * 
         * @param digitSequence
         *            a digit sequence record
         * @return true if the start and end indices are equal, else false
         */
        public boolean equals(DigitSequence digitSequence) {
            boolean retVal = true;
            if (this.start != digitSequence.getStart())
                retVal = false;
            else if (this.end != digitSequence.getEnd())
                retVal = false;
            return retVal;
        }

        /**
         * Generates a string representation of this digit sequence.
         * 
         * @return this digit sequence's parse state
         */
        public String toString() {
            StringBuffer val = new StringBuffer();
            val.append("( start = ");
            val.append(this.getStart());
            val.append(", end = ");
            val.append(this.getEnd());
            val.append(" )");
            return val.toString();
        }
    } // DigitSequence

    /**
     * States of the scanner in findNextDigitSequence; POSTDIGIT records the sequence and stops the
     * scan.
     */
    static final private int STATE_PREDIGIT = 0;
    static final private int STATE_INDIGIT = 1;
    static final private int STATE_INDIGITSEPARATOR = 2;
    static final private int STATE_POSTDIGIT = 3;
    static final private String DIGIT_SEPARATORS_MAX_OCCURRENCE_DEFAULT = "3";
    static final private String LUHN_METHOD = "luhn";
    static final private String REGEX_METHOD = "regex";
    static final private String INLUDE_PREFIX_METHOD = "includeprefixregex";
    static final private String EXCLUDE_PREFIX_METHOD = "excludeprefixregex";
    static final private String INCLUDE_SUFFIX_METHOD = "includesuffixregex";
    static final private String EXCLUDE_SUFFIX_METHOD = "excludesuffixregex";
    static final private String VERIFICATION_METHODS_DEFAULT = REGEX_METHOD
            + "," + LUHN_METHOD;

    /**
     * Empty until the digit separators property is set; a later load with no such property keeps
     * whatever was set before.
     */
    static private String[] digitSeparators = new String[0];
    static private int digitSeparatorsMaxOccurrence;
    /**
     * The methods list only ever turns these flags on, so a method enabled by one load stays
     * enabled across later loads. The prefix and suffix flags are then overwritten by whether
     * their regex is set, and regexCheckEnabled is cleared when no issuers are configured.
     */
    static private boolean regexCheckEnabled = false;
    static private boolean luhnCheckEnabled = false;

    static private boolean includePrefixEnabled = false;
    static private boolean excludePrefixEnabled = false;
    static private boolean includeSuffixEnabled = false;
    static private boolean excludeSuffixEnabled = false;

    /**
     * Raw List of compiled Pattern objects; refilled only when the issuers property exists,
     * otherwise the previous patterns stay.
     */
    static private volatile List creditCardPatterns = new ArrayList();
    static private Pattern includePrefixPattern;
    static private Pattern excludePrefixPattern;
    static private Pattern includeSuffixPattern;
    static private Pattern excludeSuffixPattern;

    static {
        // Configuration is read once at class load; every mask call reads it again.
        loadProperties();
    }

    /**
     * This method loads the verification methods, regular expression
     * generators, and prefix/suffix settings.
     */
    public static void loadProperties() {
        loadProperties(null);
    }

    /**
     * This method loads the verification methods, regular expression
     * generators, and prefix/suffix settings.
     * 
     * @param props
     *            settings that override the JSAPI properties, or null
     */
    public static void loadProperties(Properties props) {

        // With an empty override set, every lookup below falls back to the SABREManager value.
        if (null == props) {
            props = new Properties();
        }

        String[] methodsList = SABREManager.getProperty(
                "jsapi.panobfuscator.verification.methods",
                VERIFICATION_METHODS_DEFAULT).split(",");

        // Names are compared case-insensitively but not trimmed, so "regex, luhn" enables regex
        // only; unknown names are ignored.
        boolean regexListed = false;
        for (int i = 0; i < methodsList.length; i++) {
            if (LUHN_METHOD.equalsIgnoreCase(methodsList[i])) {
                luhnCheckEnabled = true;
            } else if (REGEX_METHOD.equalsIgnoreCase(methodsList[i])) {
                regexListed = true;
            } else if (INLUDE_PREFIX_METHOD.equalsIgnoreCase(methodsList[i])) {
                includePrefixEnabled = true;
            } else if (EXCLUDE_PREFIX_METHOD.equalsIgnoreCase(methodsList[i])) {
                excludePrefixEnabled = true;
            } else if (INCLUDE_SUFFIX_METHOD.equalsIgnoreCase(methodsList[i])) {
                includeSuffixEnabled = true;
            } else if (EXCLUDE_SUFFIX_METHOD.equalsIgnoreCase(methodsList[i])) {
                excludeSuffixEnabled = true;
            }
        }

        String regexes = SABREManager
                .getProperty(
                        "jsapi.panobfuscator.verification.method.regex.issuers");
        // Without an issuers property the regex method is switched off even when listed, so
        // candidates are judged by the other methods only.
        if (null != regexes) {
            List patterns = new ArrayList();

            String[] regexList = regexes.split(",");
            for (int i = 0; i < regexList.length; i++) {
                String regexName = regexList[i];
                String regex = SABREManager
                        .getProperty("jsapi.panobfuscator.verification.method.regex."
                                + regexName);
                // Every listed name must resolve to a compilable expression; otherwise
                // Pattern.compile throws and the load stops with only part of the settings
                // updated.
                patterns.add(Pattern.compile(regex));
            }
            creditCardPatterns = patterns;
            if (regexListed) {
                regexCheckEnabled = true;
            }
        } else {
            regexCheckEnabled = false;
        }

        // The unprefixed key in props wins over the JSAPI property. A non-empty value enables the
        // check whatever the methods list says; an absent or empty one disables it even if listed.
        String includePrefixRegex = props.getProperty(
                "verification.method.includeprefixregex", SABREManager
                        .getProperty(
                                "jsapi.panobfuscator.verification.method"
                                        + ".includeprefixregex"));
        if (null != includePrefixRegex
                && 0 < includePrefixRegex.length()) {
            // Wrapped as ^.* ... $ with DOTALL so the expression must match at the very end of the
            // text before the candidate, across line breaks. For example "PAN=" accepts a
            // candidate preceded by "...PAN=" but not by "PAN= ".
            includePrefixPattern = Pattern.compile("^.*"
                    + includePrefixRegex + "$", Pattern.DOTALL);
            includePrefixEnabled = true;
        } else {
            includePrefixEnabled = false;
        }

        String excludePrefixRegex = props.getProperty(
                "verification.method.excludeprefixregex", SABREManager
                        .getProperty(
                                "jsapi.panobfuscator.verification.method"
                                        + ".excludeprefixregex"));
        if (null != excludePrefixRegex
                && 0 < excludePrefixRegex.length()) {
            excludePrefixPattern = Pattern.compile("^.*"
                    + excludePrefixRegex + "$", Pattern.DOTALL);
            excludePrefixEnabled = true;

        } else {
            excludePrefixEnabled = false;
        }

        String includeSuffixRegex = props.getProperty(
                "verification.method.includesuffixregex", SABREManager
                        .getProperty(
                                "jsapi.panobfuscator.verification.method"
                                        + ".includesuffixregex"));
        if (null != includeSuffixRegex
                && 0 < includeSuffixRegex.length()) {
            // Anchored at the start only: the expression must match right after the candidate, and
            // anything may follow it.
            includeSuffixPattern = Pattern.compile("^" + includeSuffixRegex
                    + ".*", Pattern.DOTALL);
            includeSuffixEnabled = true;

        } else {
            includeSuffixEnabled = false;
        }

        String excludeSuffixRegex = props.getProperty(
                "verification.method.excludesuffixregex", SABREManager
                        .getProperty(
                                "jsapi.panobfuscator.verification.method"
                                        + ".excludesuffixregex"));
        if (null != excludeSuffixRegex
                && 0 < excludeSuffixRegex.length()) {
            excludeSuffixPattern = Pattern.compile("^" + excludeSuffixRegex
                    + ".*", Pattern.DOTALL);
            excludeSuffixEnabled = true;
        } else {
            excludeSuffixEnabled = false;
        }

        // Split on commas, so a comma cannot itself be a separator. Entries act as single
        // characters in isDigitSeparator but as regular expressions in the replaceAll of
        // findNextPAN.
        String digitSeparatorsProp = props.getProperty("digitseparators",
                SABREManager.getProperty("jsapi.panobfuscator.digitseparators"));
        if (null != digitSeparatorsProp) {
            digitSeparators = digitSeparatorsProp.split(",");
        }

        String digitSeparatorsMaxOccurrenceProp = props.getProperty(
                "digitseparators.occurrence",
                SABREManager.getProperty(
                        "jsapi.panobfuscator.digitseparators.occurrence",
                        DIGIT_SEPARATORS_MAX_OCCURRENCE_DEFAULT));
        // A non-numeric value throws NumberFormatException here, after every other setting has
        // already been replaced.
        digitSeparatorsMaxOccurrence = Integer
                .parseInt(digitSeparatorsMaxOccurrenceProp);
    }

    /**
     * Finds digit sequences in the input.
     * 
     * @param input
     *            A JSAPI trace
     * @return the list of digit sequences found in the input
     */
    private static List findDigitSequences(String input) {

        List digitSequences = new ArrayList();

        DigitSequence digitSequence = null;

        // Each search resumes after the previous sequence; null means no digit remains.
        while (null != (digitSequence = findNextDigitSequence(input,
                digitSequence))) {
            digitSequences.add(digitSequence);
        }

        return digitSequences;
    }

    /**
     * Extracts the next digit-bounded sequence from the input. Digits within a
     * sequence may be broken by up to the configured maximum number of digit
     * separators.
     * 
     * @param input
     *            A JSAPI trace
     * @param lastDigitSequence
     *            the last digit sequence or null if first call for current
     *            input
     * @return the next digit sequence for the input
     */
    private static DigitSequence findNextDigitSequence(String input,
            DigitSequence lastDigitSequence) {

        DigitSequence nextDigitSequence = null;

        int start = 0;
        int end = 0;
        int accumulatedDigitSeparators = 0;
        int state = STATE_PREDIGIT;

        if (null != lastDigitSequence) {
            // Skip the character that ended the previous sequence; it is a non-digit or the
            // separator that exceeded the limit.
            start = lastDigitSequence.getEnd() + 1;
            end = start;
        }

        // start and end move together while no digit is found; once a digit is seen, end runs
        // ahead and start stays on that first digit.
        while (null != input && input.length() > 0
                && start < input.length()) {
            // STATE_PREDIGIT
            if (STATE_PREDIGIT == state) {
                if (Character.isDigit(input.charAt(start))) {
                    state = STATE_INDIGIT;
                } else {
                    state = STATE_PREDIGIT;
                    start++;
                }
            } else if (STATE_INDIGIT == state) {
                // STATE_INDIGIT and starting a potential PAN
                if (isDigitSeparator(input.charAt(end))) {
                    state = STATE_INDIGITSEPARATOR;
                    // The count covers all separators in the sequence, consecutive ones included.
                    // With the default of 3, "4111-0932-0400-0111" stays whole, while a fourth
                    // separator ends the sequence just before it.
                    accumulatedDigitSeparators++;
                    if (digitSeparatorsMaxOccurrence < accumulatedDigitSeparators) {
                        state = STATE_POSTDIGIT;
                        continue;
                    }
                } else if (Character.isDigit(input.charAt(end))) {
                    state = STATE_INDIGIT;

                } else {
                    // Any other character ends the sequence without advancing end. A separator
                    // just before it stays inside, so a sequence may end in separators.
                    state = STATE_POSTDIGIT;
                    continue;
                }
            } else if (STATE_INDIGITSEPARATOR == state) {
                // STATE_INSEPARATOR
                if (isDigitSeparator(input.charAt(end))) {
                    accumulatedDigitSeparators++;
                    if (digitSeparatorsMaxOccurrence < accumulatedDigitSeparators) {
                        state = STATE_POSTDIGIT;
                        continue;
                    }
                    state = STATE_INDIGITSEPARATOR;

                } else if (Character.isDigit(input.charAt(end))) {
                    state = STATE_INDIGIT;
                } else {
                    state = STATE_POSTDIGIT;
                    continue;
                }
            } else if (STATE_POSTDIGIT == state) {

                // Recorded only when start sits on a digit; end is exclusive.
                if (start <= end && start < input.length()
                        && Character.isDigit(input.charAt(start))) {
                    nextDigitSequence = new DigitSequence(start, end);
                }

                break;
            }

            end++;

            // Reaching the end of input closes an open sequence on the next pass instead of losing
            // it.
            if (end == input.length()) {
                state = STATE_POSTDIGIT;

            }
        }

        return nextDigitSequence;
    }

    /**
     * Finds potential PANs within a digit sequence.
     * 
     * @param input
     *            A JSAPI trace
     * @param digits
     *            the digits sequence
     * @return the list of PANs found within the digit sequence
     */
    private static List findPANs(String input, DigitSequence digits) {
        List foundPANs = new ArrayList();

        DigitSequence foundPAN = null;

        while (null != (foundPAN = findNextPAN(input, foundPAN, digits))) {
            foundPANs.add(foundPAN);
        }
        return foundPANs;
    }

    /**
     * Finds the next potential PAN within a digit sequence.
     * 
     * @param input
     *            A JSAPI trace
     * @param lastPAN
     *            the last candidate PAN found or null if first call for current
     *            input
     * @param digits
     *            the digits sequence
     * @return the next PAN or null
     */
    private static DigitSequence findNextPAN(String input,
            DigitSequence lastPAN, DigitSequence digits) {
        DigitSequence nextPAN = null;

        int start = digits.getStart();
        int end = digits.getEnd();

        if (null != lastPAN) {
            // Resume at the end of the previous PAN, so PANs found in one sequence never overlap.
            start = lastPAN.getEnd();
        }

        for (int i = start; i < input.length() && i <= end && null == nextPAN; i++) {

            // Windows start 13 characters long, the shortest possible PAN. Separators are stripped
            // before the length test, so "4111-1111-1111-1111" is a 19-character window holding 16
            // digits.
            for (int j = i + 13; j < input.length() + 1 && j <= end; j++) {
                String panCandidate = input.substring(i, j);

                for (int k = 0; k < digitSeparators.length; k++) {
                    panCandidate = panCandidate.replaceAll(digitSeparators[k],
                            "");
                }

                // Stripped candidates must hold 13 to 19 digits. && short-circuits, so the prefix
                // and suffix substrings are built only for candidates that already passed regex
                // and Luhn. The first j that passes wins, so the shortest valid PAN from each
                // start is taken.
                if (panCandidate.length() >= 13
                        && panCandidate.length() < 20
                        && regexCheck(panCandidate) && luhnCheck(panCandidate)
                        && prefixCheck(input, i) && suffixCheck(input, j)
                        && (null == lastPAN || (null != lastPAN
                                && i != lastPAN.getStart() && j != lastPAN
                                .getEnd()))) {
                    nextPAN = new DigitSequence(i, j);
                    return nextPAN;
                }
            }
        }
        return nextPAN;
    }

    /**
     * Checks the text preceding index i against the prefix patterns.
     */
    private static boolean prefixCheck(String input, int i) {
        boolean retval = true;

        if (includePrefixEnabled || excludePrefixEnabled) {
            // Everything before the candidate, from the start of the whole trace.
            String prefix = input.substring(0, i);

            // Both must hold: the include pattern, when set, must match, and the exclude pattern,
            // when set, must not.
            retval = isPrefixIncluded(prefix) && isPrefixExcluded(prefix);
        }

        return retval;
    }

    /**
     * Checks the text following index j against the suffix patterns.
     */
    private static boolean suffixCheck(String input, int j) {
        boolean retval = true;

        if (includeSuffixEnabled || excludeSuffixEnabled) {
            // Everything after the candidate to the end of the trace; both suffix conditions must
            // hold.
            String suffix = input.substring(j);

            retval = isSuffixIncluded(suffix) && isSuffixExcluded(suffix);
        }

        return retval;
    }

    /**
     * @return false if the include prefix pattern is enabled and does not match
     */
    private static boolean isPrefixIncluded(String prefix) {
        boolean retval = true;

        if (includePrefixEnabled) {
            Matcher matcher = includePrefixPattern.matcher(prefix);

            if (!matcher.matches()) {
                retval = false;
            }
        }

        return retval;
    }

    /**
     * @return false if the exclude prefix pattern is enabled and matches
     */
    private static boolean isPrefixExcluded(String prefix) {
        boolean retval = true;

        // True means the candidate survives: the exclude pattern is off or does not match.
        if (excludePrefixEnabled) {
            Matcher matcher = excludePrefixPattern.matcher(prefix);

            if (matcher.matches()) {
                retval = false;
            }
        }

        return retval;
    }

    /**
     * @return false if the include suffix pattern is enabled and does not match
     */
    private static boolean isSuffixIncluded(String suffix) {
        boolean retval = true;

        if (includeSuffixEnabled) {
            Matcher matcher = includeSuffixPattern.matcher(suffix);

            if (!matcher.matches()) {
                retval = false;
            }
        }

        return retval;
    }

    /**
     * @return false if the exclude suffix pattern is enabled and matches
     */
    private static boolean isSuffixExcluded(String suffix) {
        boolean retval = true;

        if (excludeSuffixEnabled) {
            Matcher matcher = excludeSuffixPattern.matcher(suffix);

            if (matcher.matches()) {
                retval = false;
            }
        }

        return retval;
    }

    /**
     * This method determines if the character is a digit separator.
     * 
     * @param character
     *            the character
     * @return true if the character is a digit separator, else false
     */
    private static boolean isDigitSeparator(char character) {
        boolean retVal = false;
        for (int i = 0; i < digitSeparators.length; i++) {
            // Each entry is compared with a one-character string, so entries longer than one
            // character never count as separators here.
            if (digitSeparators[i].equals(String.valueOf(character))) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    /**
     * Checks the candidate against the configured issuer patterns.
     * 
     * @param pan
     *            a string of digits
     * @return true if regex checking is disabled or any issuer pattern matches
     */
    private static boolean regexCheck(String pan) {

        // A candidate passes when any one issuer pattern matches it in full.
        if (regexCheckEnabled) {
            Iterator iterator = creditCardPatterns.iterator();

            while (iterator.hasNext()) {
                Pattern pattern = (Pattern) iterator.next();
                Matcher matcher = pattern.matcher(pan);

                if (matcher.matches()) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * This method runs a MOD-10 (aka Luhn) checksum algorithm on the String of
     * digits passed in.
     * 
     * @param pan
     *            a string of digits
     * @return True if the Luhn checksum algorithm was successful, else false
     */
    private static boolean luhnCheck(String pan) {

        if (luhnCheckEnabled) {
            int sum = 0, i, n;
            boolean alternate = false;

            // Every second digit from the right is doubled; n % 10 + 1 gives the digit sum of a
            // doubled value, e.g. 7 doubled is 14, counted as 5. For "79927398713" the sum is 70,
            // so it passes.
            for (i = pan.length() - 1; i >= 0; i--) {
                n = Character.getNumericValue(pan.charAt(i));
                if (alternate) {
                    n *= 2;
                    if (n > 9) {
                        n = (n % 10) + 1;
                    }
                }
                sum += n;
                alternate = !alternate;
            }
            return (sum % 10 == 0);
        } else {
            return true;
        }
    }

    /**
     * Masks PANs in a JSAPI trace. This method is functionally equivalent to
     * mask(input, maskCharacter, 0, 0, null).
     * 
     * @param input
     *            a JSAPI trace
     * @param maskChar
     *            the mask character to use
     * @return the masked JSAPI trace
     */
    public static String mask(String input, char maskChar) {
        return mask(input, maskChar, 0, 0, null);
    }

    /**
     * Masks PANs in a JSAPI trace. This method is functionally equivalent to
     * mask(input, maskCharacter, 0, 0, config). Additional properties can also
     * be passed to the method.
     * 
     * @param input
     *            a JSAPI trace
     * @param maskChar
     *            the mask character to use
     * @param config
     *            additional configuration parameters
     * @return the masked JSAPI trace
     */
    public static String mask(String input, char maskChar, Properties config) {
        return mask(input, maskChar, 0, 0, config);
    }

    /**
     * Masks PANs in a JSAPI trace. This method is functionally equivalent to
     * mask(input, maskCharacter, leadingUnmasked, trailingUnmasked, null).
     * 
     * @param input
     *            a JSAPI trace
     * @param maskChar
     *            the mask character to use
     * @param leadingUnmasked
     *            the number of report unmasked leading characters for a
     *            recognized PAN in the trace
     * @param trailingUnmasked
     *            the number of report unmasked trailing characters for a
     *            recognized PAN in the trace
     * @return the masked JSAPI trace
     */
    public static String mask(String input, char maskChar, int leadingUnmasked,
            int trailingUnmasked) {
        return mask(input, maskChar, leadingUnmasked, trailingUnmasked, null);
    }

    /**
     * Masks PANs in a JSAPI trace. Additional properties can also be passed to
     * the method.
     * 
     * @param input
     *            a JSAPI trace
     * @param maskChar
     *            the mask character to use
     * @param leadingUnmasked
     *            the number of report unmasked leading characters for a
     *            recognized PAN in the trace.
     * @param trailingUnmasked
     *            the number of report unmasked trailing characters for a
     *            recognized PAN in the trace.
     * @param config
     *            additional properties that control the behavior of the masking
     *            methodology
     * @return the masked JSAPI trace
     */
    public static String mask(String input, char maskChar,
            int leadingUnmasked, int trailingUnmasked, Properties config) {
        // Settings are static, so the values loaded here, config overrides included, are also what
        // later calls see until they reload.
        loadProperties(config);

        // A null input yields no sequences and is returned as null.
        List digitSequences = findDigitSequences(input);

        List foundPANs = new ArrayList();

        String output = null;

        Iterator it = digitSequences.iterator();

        DigitSequence digits;

        while (it.hasNext()) {
            digits = (DigitSequence) it.next();
            foundPANs.addAll(findPANs(input, digits));
        }

        // With nothing found, the very same input object is returned.
        if (0 == foundPANs.size()) {
            output = input;
        } else {
            output = maskPANs(input, foundPANs, maskChar, leadingUnmasked,
                    trailingUnmasked);
        }

        return output;
    }

    /**
     * Replaces the digits of each found PAN with the mask character, leaving
     * at most four leading/trailing digits unmasked.
     * 
     * @param input
     *            a JSAPI trace
     * @param foundPANs
     *            the PANs found in the trace
     * @return the masked JSAPI trace
     */
    private static String maskPANs(String input, List foundPANs, char maskChar,
            int leadingUnmaskable, int trailingUnmaskable) {
        // Masking replaces characters one for one, so the output keeps the input's length and PAN
        // indices stay valid.
        StringBuffer buf = new StringBuffer(input);

        if (leadingUnmaskable < 0) {
            leadingUnmaskable = 0;
        }

        if (trailingUnmaskable < 0) {
            trailingUnmaskable = 0;
        }

        // More than four unmasked digits in total falls back to showing only the last four: (6, 2)
        // becomes (0, 4), while (2, 2) is kept.
        if (leadingUnmaskable + trailingUnmaskable > 4) {
            leadingUnmaskable = 0;
            trailingUnmaskable = 4;
        }

        Iterator it = foundPANs.iterator();

        while (it.hasNext()) {
            DigitSequence foundPAN = (DigitSequence) it.next();

            int i = foundPAN.getStart();
            int digitCount = 0;

            // Only digits are counted and masked; separators stay in place, and the leading count
            // is of digits, not characters.
            for (; i < foundPAN.getEnd(); i++) {
                if (Character.isDigit(input.charAt(i))) {
                    digitCount++;

                    if (digitCount > leadingUnmaskable) {
                        buf.setCharAt(i, maskChar);
                    }
                }
            }

            if (trailingUnmaskable > 0) {
                // Restores digits from the original input, walking back from the end. It stops at
                // the first non-digit, so only the final digit group can be restored: for
                // "...-0400-11" and four trailing digits only "11" shows.
                int pos = foundPAN.getEnd() - 1;
                int count = 0;

                while ((pos >= foundPAN.getStart())
                        && Character.isDigit(input.charAt(pos))
                        && (count < trailingUnmaskable)) {
                    buf.setCharAt(pos, input.charAt(pos));

                    count++;
                    pos--;
                }
            }
        }

        return buf.toString();
    }
}
