package com.zendanix.helper;

import java.util.ArrayList;
import java.util.Iterator;

public class LoggingHelper {
	/**
	 * intervalMillis is divided by 1000, so 3600000 prints "every 3600 seconds". One entry is
	 * printed on the same line; several entries get one line each.
	 */
	public static String consoleTAsLogging (ArrayList TAsContent, boolean isFirstTime, long intervalMillis, String fileName, String type) {
		StringBuffer messages = new StringBuffer("");

		if (!TAsContent.isEmpty()) {
			messages.append("Now releasing ");
			messages.append((TAsContent.size() == 1 ? type + " " : type + "s: \n"));
			String separator = (TAsContent.size() == 1 ? " " : "\n");

			Iterator iter ;
        	for (iter = TAsContent.iterator(); iter.hasNext();) {
        		messages.append(iter.next().toString() + separator);
        	}
        	// The interval is shown only on the first summary. Reload summaries pass 0 and end
        	// with a bare newline.
        	messages.append(isFirstTime ? "every " + (intervalMillis/1000) + " seconds.\n" : "\n");
        }
		else {
			messages.append("No " + type + " data to send, " + fileName + " file is empty.\n");
		}
		
		return messages.toString();
	}
}
