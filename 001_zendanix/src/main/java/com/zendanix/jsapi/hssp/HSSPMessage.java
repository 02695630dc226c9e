/*
 * Adds a per-message Properties table of HSSP options to the base message content; constructors
 * fill it, getSequenceNumber reads the sequence option from it, and clear empties it along with
 * the base content.
 */
package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.Message;
import com.zendanix.jsapi.hssp.options.SequenceHandleOption;
import com.zendanix.jsapi.util.ByteBuffer;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Message that additionally carries HSSP option properties.
 *
 * @see com.zendanix.jsapi.Message
 */
public class HSSPMessage extends Message
{
    private Properties optionProperties;

    public HSSPMessage()
    {
        optionProperties = new Properties();
    }

    public HSSPMessage(String text)
    {
        super(text);
        optionProperties = new Properties();
    }

    public HSSPMessage(String text, char endChar)
    {
        super(text, endChar);
        optionProperties = new Properties();
    }

    public HSSPMessage(Properties optionsProps)
    {
        optionProperties = new Properties();
        addProperties(optionsProps);
    }

    public HSSPMessage(ByteBuffer payload)
    {
        super(payload);
        optionProperties = new Properties();
    }

    public HSSPMessage(ByteBuffer payload, Properties optionsProps)
    {
        super(payload);
        optionProperties = new Properties();
        addProperties(optionsProps);
    }

    public HSSPMessage(SequenceNumberGenerator seqNumGenerator)
    {
        optionProperties = new Properties();
        addProperties(SequenceHandleOption.asProperties(seqNumGenerator));
    }

    /**
     * Sequence options are added first, so an entry in optionsProps with the same key replaces
     * them.
     */
    public HSSPMessage(SequenceNumberGenerator seqNumGenerator, Properties optionsProps)
    {
        optionProperties = new Properties();
        addProperties(SequenceHandleOption.asProperties(seqNumGenerator));
        addProperties(optionsProps);
    }

    public void clear()
    {
        optionProperties.clear();
        super.clear();
    }

    public Properties getProperties()
    {
        // Returns the live table, so a caller's changes alter this message's options.
        return optionProperties;
    }

    public byte getSequenceNumber()
    {
        return SequenceHandleOption.getSequenceNumber(optionProperties);
    }

    private void addProperties(Properties props)
    {
        // Null or empty input adds nothing; otherwise entries are copied one by one through keys
        // and get, so defaults chained inside props are not carried over and values are shared,
        // not cloned.
        if(props == null || props.size() <= 0)
        {
            return;
        }
        for(Enumeration keyEnum = props.keys(); keyEnum.hasMoreElements();)
        {
            String key = (String)keyEnum.nextElement();
            Object value = props.get(key);
            optionProperties.put(key, value);
        }

    }
}
