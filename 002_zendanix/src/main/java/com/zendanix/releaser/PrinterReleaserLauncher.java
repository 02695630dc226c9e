package com.zendanix.releaser;

import com.zendanix.helper.FileHelper;
import com.zendanix.jsapi.LineIaTa;
import com.zendanix.security.PasswordField;

public class PrinterReleaserLauncher {
	/**
	 * The process exits with status 0 in every case, including invalid parameters.
	 */
	public static void main(String[] args) {
		try {
			// At least five arguments are required. A PCC file is loaded only when there are
			// exactly six, so extra arguments drop it.
			if (args.length < 5) {
					//sleep interval in seconds | login id | suffix | LNIATA | TAs file name | optional IURPCCs file name |
				System.out.println("ERROR in input parameters.\n");
				System.out.println("If you're trying to run this application then type:");
				System.out.println("releaser.bat sleepIntervalInSec loginID PCC LNIATA TAsFileName [optional: IURPCCs file name]\n");
				System.out.println("Eg: releaser.bat 3600 loginID PCC LNIATA printerTAs.txt IURPCCs.txt");
				System.out.println("Eg: releaser.bat 3600 loginID PCC LNIATA printerTAs.txt");
				System.exit(0);
			}
			
			//param 1: sleep interval is in seconds
			long sleepInterval = 0;
			try {
				sleepInterval = Long.parseLong(args[0]);
				// Zero and negative values fail through the same message as non-numeric ones.
				if (sleepInterval <= 0) {
					throw new Exception();
				}
			} catch (Throwable t) {
				System.out.println("ERROR in parameter 1 [" + args[0] + "]: must be a numerical field > 0 that indicates sleep interval in seconds.");
				System.exit(0);	
			}
			
			//param 4 is the LNIATA, a hexadecimal code with 6 digits
			String lniata = "";
			try {
				// The value passed on is LineIaTa's string form, not args[3] as typed.
				lniata = (new LineIaTa(args[3])).toString();
			} catch (Throwable t) {
				System.out.println("ERROR in parameter 4 [" + args[3] + "]: must be an hexadecimal 6 digits field that represents LNIATA value.");
				System.exit(0);					
			}

			//param 5 is the PTR file name
			FileHelper TAsFileHelper = new FileHelper();
			try {
				TAsFileHelper = new FileHelper("conf/" + args[4]);
			} catch (Throwable t) {
				System.out.println("ERROR in parameter 5: the file [" + args[4] + "] must be placed in folder conf.");
				System.exit(0);					
			}

			//param 6 is the IURPCCs file name
			FileHelper IURPCCsFileHelper = null;
			try {
				if (args.length == 6) {
					IURPCCsFileHelper = new FileHelper("conf/" + args[5]);
				}
			} catch (Throwable t) {
				System.out.println("ERROR in parameter 6: the file [" + args[5] + "] must be placed in folder conf.");
				System.exit(0);					
			} 
			
			String password = PasswordField.readPassword("Enter password: ");
			// The suffix and password are upper-cased here because this constructor does not do
			// it. The login id is passed as typed.
			new PrinterReleaser(sleepInterval, args[1], args[2].toUpperCase(), lniata, TAsFileHelper, IURPCCsFileHelper, password.toUpperCase()).startApp();
			
		} catch (Throwable t) {
			// Any later failure, including one from startApp(), is logged and the program exits with 0.
			org.apache.log4j.Logger.getLogger(PrinterReleaserLauncher.class).error("Printer Releaser stopped: " + t.getMessage(), t);
		}
		System.exit(0);
	}
}
