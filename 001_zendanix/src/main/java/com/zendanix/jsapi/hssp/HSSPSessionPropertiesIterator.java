/*
 * Produces session property names one per call, using a state number held in
 * nextPropertyGetterState, a field not declared here. The first pass has an empty prefix and
 * yields the shared session names (lastaccessed to partition), then async to throwsabreexceptions,
 * then lbhost to debug, then cc_count. The value of cc_count in the current properties sets how
 * many extra passes follow. Each extra pass uses a "ccN_" prefix, starts at protocol, and skips
 * lastaccessed and the async group. initialize() must run before a new iteration, and a null name
 * marks the end.
 */
package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.util.DefaultPropertiesIterator;

import java.util.Properties;

/**
 * Provides hssp specific way to navigate through set of hssp session properties.
 */
public final class HSSPSessionPropertiesIterator
    extends DefaultPropertiesIterator
{
    /**
     * Shared states used by the top-level pass and by every per-host pass; the order comes from
     * each case's explicit next-state assignment, not from these numeric values.
     */
    private static final int   LASTACCESSED_PROPERTY_GETTER_STATE   = 0;
    private static final int   PROTOCOL_PROPERTY_GETTER_STATE       = 1;
    private static final int   SUBPROTOCOL_PROPERTY_GETTER_STATE    = 2;
    private static final int   SUBSUBPROTOCOL_PROPERTY_GETTER_STATE = 3;
    private static final int   HOSTNAME_PROPERTY_GETTER_STATE       = 4;
    private static final int   PORT_PROPERTY_GETTER_STATE           = 5;
    private static final int   LNIATA_PROPERTY_GETTER_STATE         = 6;
    private static final int   LOCKID_PROPERTY_GETTER_STATE         = 7;
    private static final int   STATE_PROPERTY_GETTER_STATE          = 8;
    private static final int   PROFILE_PROPERTY_GETTER_STATE        = 9;
    private static final int   PROFILEKEY_PROPERTY_GETTER_STATE     = 10;
    private static final int   CITYCODE_PROPERTY_GETTER_STATE       = 11;
    private static final int   PARTITION_PROPERTY_GETTER_STATE      = 12;

    /**
     * Reached only from PARTITION while the prefix is empty, so these names never get a "ccN_"
     * prefix.
     */
    private static final int   ASYNC_PROPERTY_GETTER_STATE            = 100;
    private static final int   ACCUMULATEMSG_PROPERTY_GETTER_STATE    = 101;
    private static final int   KEEPALIVE_PROPERTY_GETTER_STATE        = 102;
    private static final int   THROWSABREEXCEPTIONS_PROPERTY_GETTER_STATE
                                                                      = 103;

    /**
     * Visited by every pass, with or without a prefix.
     */
    private static final int   LBHOST_PROPERTY_GETTER_STATE           = 200;
    private static final int   LBLAST_PROPERTY_GETTER_STATE           = 201;
    private static final int   LBCSD_PROPERTY_GETTER_STATE            = 202;

    private static final int   SEGOVERRIDE_PROPERTY_GETTER_STATE      = 203;
    private static final int   ENDTOENDOPT_PROPERTY_GETTER_STATE      = 204;
    private static final int   DEBUG_PROPERTY_GETTER_STATE            = 205;

    /**
     * Reached only after the unprefixed debug name, so cc_count is emitted once per iteration.
     */
    private static final int   CC_COUNT_PROPERTY_GETTER_STATE         = 206;

    /**
     * Empty during the top-level pass and "ccN_" during the pass for host N; the branches after
     * partition and debug test whether it is empty to choose the next state.
     */
    private String             nextPropertyNamePrefix = "";
    /**
     * Number parsed from the cc_count property; zero means no per-host passes follow.
     */
    private int                totalCCHostsCount = 0;
    /**
     * One-based number of the host whose prefix is current; zero before the first host pass.
     */
    private int                currentCCHost     = 0;

    /**
     * HSSPSessionPropertiesIterator default constructor.
     */
    public HSSPSessionPropertiesIterator()
    {
    }

    /**
     * HSSPSessionPropertiesIterator constructor with an initial set of session properties.
     *
     * @param props the initial set of properties.
     */
    public HSSPSessionPropertiesIterator( Properties props )
    {
        setProperties( props );
    }

    /**
     * Resets all iteration state so the next call starts at lastaccessed with no prefix; a
     * leftover "ccN_" prefix would otherwise send the names into a per-host pass.
     */
    protected void initialize()
    {
        nextPropertyGetterState = LASTACCESSED_PROPERTY_GETTER_STATE;
        nextPropertyNamePrefix = "";
        totalCCHostsCount = 0;
        currentCCHost     = 0;
    }

    /**
     * Returns the name for the current state and advances the state. Example with cc_count "2":
     * after cc_count, the calls go cc1_protocol through cc1_partition, then cc1_lbhost through
     * cc1_debug, then the same for cc2_. After that the state is -1 and the next call returns
     * null.
     */
    protected String nextPropertyName()
    {
        String propName = null;

        switch( nextPropertyGetterState )
        {
        // Emitted only in the unprefixed pass, because per-host passes always begin at PROTOCOL.
        case LASTACCESSED_PROPERTY_GETTER_STATE:
            propName = nextPropertyNamePrefix +
                       "lastaccessed";
            nextPropertyGetterState = PROTOCOL_PROPERTY_GETTER_STATE;
            break;

        case PROTOCOL_PROPERTY_GETTER_STATE:
            propName = nextPropertyNamePrefix +
                       "protocol";
            nextPropertyGetterState = SUBPROTOCOL_PROPERTY_GETTER_STATE;
            break;

        case SUBPROTOCOL_PROPERTY_GETTER_STATE:
            propName = nextPropertyNamePrefix +
                       "subprotocol";
            nextPropertyGetterState = SUBSUBPROTOCOL_PROPERTY_GETTER_STATE;
            break;

        case SUBSUBPROTOCOL_PROPERTY_GETTER_STATE:
            propName = nextPropertyNamePrefix +
                       "subsubprotocol";
            nextPropertyGetterState = HOSTNAME_PROPERTY_GETTER_STATE;
            break;

        case HOSTNAME_PROPERTY_GETTER_STATE:
            propName = nextPropertyNamePrefix +
                       "hostname";
            nextPropertyGetterState = PORT_PROPERTY_GETTER_STATE;
            break;

        case PORT_PROPERTY_GETTER_STATE:
            propName = nextPropertyNamePrefix +
                       "port";
            nextPropertyGetterState = LNIATA_PROPERTY_GETTER_STATE;
            break;

        case LNIATA_PROPERTY_GETTER_STATE:
            propName = nextPropertyNamePrefix +
                       "lniata";
            nextPropertyGetterState = LOCKID_PROPERTY_GETTER_STATE;
            break;

        case LOCKID_PROPERTY_GETTER_STATE:
            propName = nextPropertyNamePrefix +
                       "lockid";
            nextPropertyGetterState = STATE_PROPERTY_GETTER_STATE;
            break;

        case STATE_PROPERTY_GETTER_STATE:
            propName = nextPropertyNamePrefix +
                       "state";
            nextPropertyGetterState = PROFILE_PROPERTY_GETTER_STATE;
            break;

        case PROFILE_PROPERTY_GETTER_STATE:
            propName = nextPropertyNamePrefix +
                       "profile";
            nextPropertyGetterState = PROFILEKEY_PROPERTY_GETTER_STATE;
            break;

        case PROFILEKEY_PROPERTY_GETTER_STATE:
            propName = nextPropertyNamePrefix +
                       "profilekey";
            nextPropertyGetterState = CITYCODE_PROPERTY_GETTER_STATE;
            break;

        case CITYCODE_PROPERTY_GETTER_STATE:
            propName = nextPropertyNamePrefix +
                       "citycode";
            nextPropertyGetterState = PARTITION_PROPERTY_GETTER_STATE;
            break;

        case PARTITION_PROPERTY_GETTER_STATE:
            propName = nextPropertyNamePrefix +
                       "partition";
            // With no prefix, go on to the top-level-only async group; inside a per-host pass,
            // skip straight to the lbhost group.
            if ( nextPropertyNamePrefix.equals( "" ) )
                nextPropertyGetterState = ASYNC_PROPERTY_GETTER_STATE;
            else
                nextPropertyGetterState = LBHOST_PROPERTY_GETTER_STATE;
            break;

        case ASYNC_PROPERTY_GETTER_STATE:
            propName = nextPropertyNamePrefix +
                       "async";
            nextPropertyGetterState = ACCUMULATEMSG_PROPERTY_GETTER_STATE;
            break;

        case ACCUMULATEMSG_PROPERTY_GETTER_STATE:
            propName = nextPropertyNamePrefix +
                       "accumulatemsg";
            nextPropertyGetterState = KEEPALIVE_PROPERTY_GETTER_STATE;
            break;

        case KEEPALIVE_PROPERTY_GETTER_STATE:
            propName = nextPropertyNamePrefix +
                       "keepalive";
            nextPropertyGetterState = THROWSABREEXCEPTIONS_PROPERTY_GETTER_STATE;
            break;

        case THROWSABREEXCEPTIONS_PROPERTY_GETTER_STATE:
            propName = nextPropertyNamePrefix +
                       "throwsabreexceptions";
            nextPropertyGetterState = LBHOST_PROPERTY_GETTER_STATE;
            break;

        case LBHOST_PROPERTY_GETTER_STATE:
            propName = nextPropertyNamePrefix +
                       "lbhost";
            nextPropertyGetterState = LBLAST_PROPERTY_GETTER_STATE;
            break;

        case LBLAST_PROPERTY_GETTER_STATE:
            propName = nextPropertyNamePrefix +
                       "lblast";
            nextPropertyGetterState = LBCSD_PROPERTY_GETTER_STATE;
            break;
      
        case LBCSD_PROPERTY_GETTER_STATE:
            propName = nextPropertyNamePrefix +
                       "lbcsd";
            nextPropertyGetterState = SEGOVERRIDE_PROPERTY_GETTER_STATE;
            break;

        case SEGOVERRIDE_PROPERTY_GETTER_STATE:
            propName = nextPropertyNamePrefix +
                       "segoverride";
            nextPropertyGetterState = ENDTOENDOPT_PROPERTY_GETTER_STATE;
            break;

        case ENDTOENDOPT_PROPERTY_GETTER_STATE:
            propName = nextPropertyNamePrefix +
                       "endtoendopt";
            nextPropertyGetterState = DEBUG_PROPERTY_GETTER_STATE;
            break;
      
        case DEBUG_PROPERTY_GETTER_STATE:
            propName = nextPropertyNamePrefix +
                       "debug";
            // An empty prefix means the top-level pass is done, so cc_count comes next. Otherwise,
            // start the next host or end the iteration after the last one.
            if ( nextPropertyNamePrefix.equals( "" ) )
                nextPropertyGetterState = CC_COUNT_PROPERTY_GETTER_STATE;
            else if ( currentCCHost < totalCCHostsCount )
            {
                // Incremented before the prefix is built, so host 1 is followed by "cc2_".
                currentCCHost++;
                nextPropertyNamePrefix = "cc" +
                                         currentCCHost +
                                         "_";
                nextPropertyGetterState = PROTOCOL_PROPERTY_GETTER_STATE;
            }
            else
                nextPropertyGetterState = -1;
            break;

        case CC_COUNT_PROPERTY_GETTER_STATE:
            // Counters are cleared here so a failed or missing cc_count leaves zero hosts.
            totalCCHostsCount = 0;
            currentCCHost     = 0;

            // The name returned by this call is cc_count itself; its value is only read to plan
            // the passes that follow.
            propName = nextPropertyNamePrefix +
                       "cc_count";
            String propValue = getProperties().getProperty( propName );
            if ( propValue != null )
            {
                try
                {
                    totalCCHostsCount = Integer.parseInt( propValue );
                }
                catch ( NumberFormatException nfe )
                {
                    // An unparseable count leaves totalCCHostsCount at 0, which ends the iteration
                    // below.
                    Log.warn( "Unable to parse change-change host count: " +
                              propValue,
                              nfe );
                }
            }
            if ( totalCCHostsCount == 0 )
                nextPropertyGetterState = -1;
            else
            {
                // The first host is numbered 1, so the prefixes run "cc1_" up to "cc<count>_".
                currentCCHost           = 1;
                nextPropertyNamePrefix  = "cc" +
                                          currentCCHost +
                                          "_";
                nextPropertyGetterState = PROTOCOL_PROPERTY_GETTER_STATE;
            }
            break;

        // Covers the -1 end state and any unknown value, and keeps returning null.
        default:
            nextPropertyGetterState = -1;
            propName                = null;
            break;
        }

        return propName;
    }
}
