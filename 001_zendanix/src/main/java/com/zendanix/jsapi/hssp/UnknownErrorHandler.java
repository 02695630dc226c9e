package com.zendanix.jsapi.hssp;

import com.zendanix.jsapi.SABREException;

/**
 * Provides error handling for any error not otherwise handled by a dedicated error handler.
 * Depending on the state of the SessionHeader, its "handleError" method either switches the
 * session header to MAINTAIN or notifies the session of the error.
 *
 * <p>Please see {@link com.zendanix.jsapi.hssp.HSSPErrorHandler} for a complete description.</p>
 */
class UnknownErrorHandler extends HSSPErrorHandler {
/**
 * Returns true because this ErrorHandler class is capable of 
 * reformatting application payloads and/or reissuing a send.  
 */
	protected boolean canReformat() {
		return true;
	}

/**
 * Handles the error according to the state of the session header.
 *
 * @param session 		HSSPSession object to which the error code pertains
 * @param ctx 			ConnectionContext object associated with the session
 * @param errorMessage 	HSSPMessage object which contains the error code and error response
 */
 	protected void handleError(HSSPSession session, ConnectionContext ctx, HSSPMessage errorMessage) throws SABREException {
		// Only the header state selects the action. The error message reaches the client only in
		// states 1, 3 and 4; in states 0 and 2 it is not passed on from here.
		switch(ctx.getSessionHeader().getState()) {
			case 0: {
				// go to MAINTAIN
				ctx.setSessionHeaderToMaintain();
				break;
			}

			case 1:
			case 3:
			case 4: {
				// notify the client
				fireError(session, ctx, errorMessage);
				break;
			}

			case 2: {
				// go to MAINTAIN
				ctx.setSessionHeaderToMaintain();
				break;
			}

			// Any other state, negative values included, is ignored: the header is left as it is
			// and no error is reported.
			default:
				break;
		}
	}
}
