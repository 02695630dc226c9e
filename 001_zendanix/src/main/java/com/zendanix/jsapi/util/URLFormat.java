package com.zendanix.jsapi.util;

import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.hssp.HSSPDriver;
import com.zendanix.jsapi.ofep.OFEPDriver;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Enumeration;
import java.util.Properties;

/**
 * <p>
 * A Format derivative that converts URL Strings to a Properties collection and the reverse.
 * </p>
 *
 */
public class URLFormat extends Format
{
    public URLFormat()
    {
        super();
    }

    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
    {
        StringBuffer rval = toAppendTo;

        if (!(obj instanceof Properties))
            throw new IllegalArgumentException("URLFormat must be given a Properties object to format.");

        // make a clone of the properties
        Properties props = (Properties) ((Properties) obj).clone();

        // Removing the reserved keys from the clone leaves only the parameters to enumerate, and
        // the caller's object is not changed.
        String protocol = (String) props.remove("protocol");
        String subProtocol = (String) props.remove("subprotocol");
        String subSubProtocol = (String) props.remove("subsubprotocol");
        String hostName = (String) props.remove("hostname");
        // port may be any object; it is appended in its string form.
        Object port = props.remove("port");

        if (protocol == null)
            throw new IllegalArgumentException("Properties must have 'protocol' specified.");

        rval.append(protocol);
        rval.append(':');

        // subsubprotocol is written only when subprotocol is present; otherwise it is dropped.
        if (subProtocol != null)
        {
            rval.append(subProtocol);
            rval.append(':');
            if (subSubProtocol != null)
            {
                rval.append(subSubProtocol);
                rval.append(':');
            }
        }

        if (hostName == null)
            throw new IllegalArgumentException("Properties must have 'hostname' specified.");

        rval.append("//");
        rval.append(hostName);

        if (port != null)
        {
            rval.append(':');
            rval.append(port);
        }

        // Add the remaining Properties as named parameters.
        Enumeration propEnum = props.keys();
        boolean fFirst = true;

        // Parameter order follows the Properties enumeration order, not insertion order.
        while (propEnum.hasMoreElements())
        {
            String key = (String) propEnum.nextElement();
            Object value = props.get(key);

            if (fFirst)
            {
                rval.append('/');
                fFirst = false;
            }
            else
                rval.append(';');

            rval.append(key);
            rval.append('=');

            String valStr = value.toString();
            char quoteChar = 0;

            // In parseObject a space or a colon is not a word character, so such values must be
            // quoted to read back as one token. A value with a space or a double quote gets single
            // quotes: a b becomes 'a b'. Otherwise a single quote, colon, slash, semicolon, equals
            // sign or at-sign gets double quotes: x:y becomes "x:y".
            if (valStr.indexOf(' ') != -1 || valStr.indexOf('"') != -1)
                quoteChar = '\'';
            else if (valStr.indexOf('\'') != -1 || valStr.indexOf(':') != -1 || valStr.indexOf('/') != -1
                    || valStr.indexOf(';') != -1 || valStr.indexOf('=') != -1 || valStr.indexOf('@') != -1)
                quoteChar = '"';

            if (quoteChar != 0)
                rval.append(quoteChar);

            rval.append(valStr);

            if (quoteChar != 0)
                rval.append(quoteChar);
        }

        return rval;
    }

    /**
     * Parses text from a string to produce a <code>Properties</code>.
     * <p>
     * The method attempts to parse text starting at the index given by the position object.
     * If parsing succeeds, the object is updated so that its index is the index of the character to process after the text consumed
     * by the parse. If the parse fails, null is returned and the position object is left unchanged.
     * <p>
     * The default URL is in the following format, where the subprotocol, subsubprotocol, port, and parameters
     * can all be omitted. Also, the order of the generic parameters is not significant.
     * 
     * <pre>
     *   protocol:subprotocol:subsubprotocol://hostname[:port][/name=value;name2=value2]
     * </pre>
     * 
     * The port number will be returned as a String rather than a number.
     * </p>
     * 
     * @param source
     *            A String, part of which should be parsed.
     * @param status
     *            A ParsePosition object with index information as described above.
     * @return A <code>Properties</code> parsed from the string. In case of
     *         error, returns null.
     * @exception NullPointerException
     *                if status is null.
     */
    public Object parseObject(String source, ParsePosition status)
    {
        Properties rval = new Properties();

        // StringTokenizer is faster, but doesn't indicate if there was an
        // error or how much of the input was processed.
        // Limitations: Values cannot have embedded single or double quotes (need to allow
        // both type of quotes in order to omit quoting cosistently with Format).
        // Also, a simple escape mechanism should be added to allow colons in
        // values.
        if (status.getIndex() > 0)
            source = source.substring(status.getIndex());

        // Tokenizing works on the tail after status.getIndex(), but pos starts at that index, so
        // the index stored on success is absolute within the original source.
        StringReader sr = new StringReader(source);
        StreamTokenizer st = new StreamTokenizer(sr);

        // We only care about word, colon, quoted, eol token types
        st.resetSyntax(); // Reset from default
        // After resetSyntax every character, whitespace included, is a one-character token of its
        // own; only the ranges below form words. An unquoted space or other unlisted character
        // where a word is expected ends the parse with an error. Digits are word characters, so
        // the port comes back as a String.
        st.wordChars('a', 'z');
        st.wordChars('A', 'Z');
        st.wordChars('0', '9');
        st.wordChars('_', '_');
        st.wordChars('-', '-');
        st.wordChars('.', '.'); // read numbers as strings (avoids float accuracy issues)
        st.wordChars('*', '*'); // Allow url-type wildcards
        st.wordChars(Message.ASCII_CHANGE, Message.ASCII_CHANGE);
        st.wordChars(Message.ASCII_CROSS_LORRAINE, Message.ASCII_CROSS_LORRAINE);
        st.wordChars(Message.ASCII_END_ITEM, Message.ASCII_END_ITEM);
        st.wordChars(Message.ASCII_GDS_ITEM_DELIM, Message.ASCII_GDS_ITEM_DELIM);
        st.wordChars(Message.ASCII_GDS_SEG_DELIM, Message.ASCII_GDS_SEG_DELIM);
        st.wordChars(Message.ASCII_GDS_END_REPT, Message.ASCII_GDS_END_REPT);

        // A quoted token reports its quote character as the token type, and its content, without
        // the quotes, in sval.
        st.quoteChar('\'');
        st.quoteChar('\"');

        // Use a state machine to implement the parsing
        int state = 0; // 0 = protocol, 1 = colon, 2 = subprotocol, 3 = colon, 4 = subsubprotocol
                       // 5 = colon, 6 = slash, 7 = slash
                       // Then, 8 = host name
                       // 9 = colon, slash
                       // 10 = port
                       // 11 = slash
                       // ... 12n = parm name, 13n = =, 14n = parm value
                       // 15n = ;, return 12
        int pos = status.getIndex();
        String propName = null;
        int tokType = 0;

        try
        {
            // Parsing stops at the first token that does not fit the current state. Running out of
            // input in any state counts as success, so "p:" yields only protocol=p. Empty input
            // yields empty Properties with the index unchanged.
            while ((state != -1) && ((tokType = st.nextToken()) != StreamTokenizer.TT_EOF))
            {
                switch (state)
                {
                case 0: // protocol
                {
                    if (tokType == StreamTokenizer.TT_WORD)
                    {
                        rval.put("protocol", st.sval);
                        pos += st.sval.length();
                        state++;
                    }
                    else
                        state = -1; // error
                    break;
                }

                case 1: // colon
                {
                    if (tokType == ':')
                    {
                        pos++;
                        state++;
                    }
                    else
                        state = -1; // error
                    break;
                }

                case 2: // subprotocol
                {
                    if (tokType == StreamTokenizer.TT_WORD)
                    {
                        rval.put("subprotocol", st.sval);
                        pos += st.sval.length();
                        state++;
                    }
                    else if (tokType == '/')
                    {
                        state += 5; // skip to second slash
                        pos++;
                    }
                    else
                        state = -1; // error
                    break;
                }

                case 3: // colon
                {
                    if (tokType == ':')
                    {
                        pos++;
                        state++;
                    }
                    else
                        state = -1; // error
                    break;
                }

                case 4: // subsubprotocol
                {
                    if (tokType == StreamTokenizer.TT_WORD)
                    {
                        rval.put("subsubprotocol", st.sval);
                        pos += st.sval.length();
                        state++;
                    }
                    else if (tokType == '/')
                    {
                        pos++;
                        state += 3; // skip to second slash
                    }
                    else
                        state = -1; // error
                    break;
                }

                case 5: // colon
                {
                    if (tokType == ':')
                    {
                        pos++;
                        state++;
                    }
                    else
                        state = -1; // error
                    break;
                }

                case 6: // slash
                {
                    if (tokType == '/')
                    {
                        pos++;
                        state++;
                    }
                    else
                        state = -1; // error
                    break;
                }

                case 7: // slash
                {
                    if (tokType == '/')
                    {
                        pos++;
                        state++;
                    }
                    else
                        state = -1; // error
                    break;
                }

                case 8: // Host name
                {
                    if (tokType == StreamTokenizer.TT_WORD)
                    {
                        rval.put("hostname", st.sval);
                        pos += st.sval.length();
                        state++;
                    }
                    else
                        state = -1; // error
                    break;
                }

                case 9: // Colon or slash
                {
                    if (tokType == ':')
                    {
                        pos++;
                        state++;
                    }
                    else if (tokType == '/')
                    {
                        pos++;
                        state += 3; // skip to parameter name
                    }
                    else
                        state = -1; // error
                    break;
                }

                case 10: // port
                {
                    if (tokType == StreamTokenizer.TT_WORD)
                    {
                        rval.put("port", st.sval);
                        pos += st.sval.length();
                        state++;
                    }
                    else
                        state = -1; // error
                    break;
                }

                case 11:
                {
                    if (tokType == '/')
                    {
                        pos++;
                        state++;
                    }
                    else
                        state = -1; // error
                    break;
                }

                case 12:
                {
                    if (tokType == StreamTokenizer.TT_WORD)
                    {
                        // Names are lowercased but values keep their case. A repeated name keeps
                        // its last value, and a name such as hostname overwrites the parsed host.
                        propName = st.sval.toLowerCase();
                        pos += st.sval.length();
                        state++;
                    }
                    else
                        state = -1; // error
                    break;
                }

                case 13:
                {
                    if (tokType == '=')
                    {
                        pos++;
                        state++;
                    }
                    else
                        state = -1; // error
                    break;
                }

                case 14:
                {
                    if (tokType == StreamTokenizer.TT_WORD || tokType == '\'' || tokType == '\"')
                    {
                        rval.put(propName, st.sval);
                        pos += st.sval.length() + (tokType == StreamTokenizer.TT_WORD ? 0 : 2);
                        state++;
                    }
                    else
                        state = -1; // error
                    break;
                }

                case 15:
                {
                    if (tokType == ';')
                    {
                        pos++;
                        // After a ';' another name=value pair must follow.
                        state -= 3; // return to parameter name
                    }
                    else
                        state = -1; // error
                    break;
                }

                } // end switch
            } // end while
        }
        catch (IOException ioe)
        {
            state = -1; // error
        }

        // On error, null is returned and status is left unchanged, as Format.parseObject expects.
        if (state != -1)
            status.setIndex(pos);
        else
            rval = null;

        return rval;
    }
    
    public boolean isPooledSession(String url) {
        boolean retVal = false;
        try {
            // Format.parseObject(String) throws ParseException when parsing fails or consumes
            // nothing, so bad or empty URLs return false. Only the hssp and ofep subprotocols, in
            // any case, are checked; any other gives false.
            Properties props = (Properties)this.parseObject(url);
            String subprotocol = props.getProperty("subprotocol");
            if ("hssp".equalsIgnoreCase(subprotocol)) {
                retVal = HSSPDriver.isPooledSession(props);
            }
            else if ("ofep".equalsIgnoreCase(subprotocol)) {
                retVal = OFEPDriver.isPooledSession(props);
            }
                        
        }
        catch (ParseException pe) {
            // Do nothing
        }
        
        return retVal;
    }

    public boolean isPrinterSession(String url) {
        boolean retVal = false;
        try {
            // Parse failures and other subprotocols give false, as in isPooledSession.
            Properties props = (Properties)this.parseObject(url);
            String subprotocol = props.getProperty("subprotocol");
            if ("hssp".equalsIgnoreCase(subprotocol)) {
                retVal = HSSPDriver.isPrinterSession(props);
            }
            else if ("ofep".equalsIgnoreCase(subprotocol)) {
                retVal = OFEPDriver.isPrinterSession(props);
            }
                        
        }
        catch (ParseException pe) {
            // Do nothing
        }
        
        return retVal;
    }

}
