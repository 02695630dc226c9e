/*
 * Collects static helpers for Swing configuration screens: checking and shortening pool names,
 * six-character hexadecimal line values and host DNS names, colouring fields by validity, sizing
 * and centring components, choosing and editing files, and merging and printing Properties. Most
 * validators trim the input and return false for null, and a flag stays true only while each
 * length and character check passes. Each truncate method keeps the longest leading run of
 * characters that the matching character test accepts, caps it at a length limit and upper-cases
 * it. The host name check relies on splitString, and showPopupMenuForJTextComponent passes a text
 * component to JTextComponentPopupMenu before showing it.
 */
package com.zendanix.jsapi.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.JTextComponent;

public class JCSAPIGUIConfigUtilities {

	/**
	 * Character limits used by the validators and truncators below; the DNS pair caps the whole
	 * name at 255 and each dot-separated label at 63.
	 */
	public final static int MAX_PCC_NAME_LENGTH = 6;
	public final static int MAX_PROFILE_NAME_LENGTH = 8;
	public final static int MAX_LINEIATA_LENGTH = 6;
	public final static int MAX_DNS_NAME_LENGTH = 255;
	public final static int MAX_POOL_CLASS_NAME_LENGTH = 32;
	public final static int MAX_DNS_NAME_LABEL_LENGTH = 63;

	
	/**
	 * Upper-cases the typed character and returns the text the field will
	 * hold once the character replaces the selection or is inserted at the caret.
	 **/
	public static String handleKeyTypedEvent(final JTextField theTextField, final KeyEvent theKeyEvent) {
		// The event is changed in place, so any later handler of the same event sees the
		// upper-case character.
		theKeyEvent.setKeyChar(Character.toUpperCase(theKeyEvent.getKeyChar()));
		StringBuffer theStringBuffer = new StringBuffer(theTextField.getText());
		// getSelectedText is null when nothing is selected, and then the character goes in at the
		// caret. Example: text "AB" with the caret at 1 and 'c' typed gives "ACB"; with all of
		// "AB" selected it gives "C".
		if (theTextField.getSelectedText() != null) {
			int theSelectionStart = theTextField.getSelectionStart();
			int theSelectionEnd = theTextField.getSelectionEnd();
			theStringBuffer.delete(theSelectionStart, theSelectionEnd);
			theStringBuffer.insert(theSelectionStart, theKeyEvent.getKeyChar());				
		}
		else {
			theStringBuffer.insert(theTextField.getCaretPosition(), theKeyEvent.getKeyChar());
		}
		return theStringBuffer.toString();	
	}

	
	/**
	 * Opens the file in notepad, falling back to the desktop's editor when notepad can't be
	 * started.
	 * 
	 * @param theComponent
	 *            Parent component for the error dialogs.
	 */
	public static void openFileForEdit(final Component theComponent, final String theFileName) {		
		String theStandardIni = theFileName;
		// The trimmed name is written back, so surrounding spaces reach neither notepad nor the
		// desktop editor; a null or blank name only shows the warning.
		if (theStandardIni != null && (theStandardIni = theStandardIni.trim()).length() > 0) {
			try {
				// The desktop's editor is tried only when starting notepad throws. A notepad that starts and then
				// fails does not trigger the fallback, and exec does not wait for the editor to
				// exit.
				Runtime.getRuntime().exec(new String[] {"notepad", theStandardIni});
			}
			catch (IOException anException) {
				try {
					// Desktop.getDesktop throws where desktop support is missing, and that
					// exception lands in the same catch and shows the warning.
					java.awt.Desktop.getDesktop().edit(new File(theStandardIni));
				}
				catch (Exception anotherException) {
					JOptionPane.showMessageDialog(theComponent, "Unable to open file:" + theStandardIni, "Default File Editor", JOptionPane.WARNING_MESSAGE);							
				}
			}				
		}
		else {
			JOptionPane.showMessageDialog(theComponent, "File name \"empty\"", "Default File Editor", JOptionPane.WARNING_MESSAGE);			
		}	
	}

	
	/**
	 * Launches a file chooser in order to select a file.
	 * 
	 * @param theFileChooser
	 *            The JFileChooser to use.
	 * @param theInitialDirectory
	 *            The directory from which to start to choose the file.
	 * @param theFileFilter
	 *            A file filter; a default one is used when null.
	 * @param theFileSelectionMode
	 *            The JFileChooser file selection mode.
	 * 
	 * @return The selected file. If the Cancel button was clicked, it returns
	 *         null.
	 */
	public static File browseForFile(final Component theParentComponent, JFileChooser theFileChooser, String theInitialDirectory, FileFilter theFileFilter, final int theFileSelectionMode) {
		File theFile = null;
		// A chooser passed in keeps its last directory and settings between calls; otherwise a
		// fresh one is built for this call only.
		if (theFileChooser == null) {
			theFileChooser = new JFileChooser();
		}
		// A null or blank directory leaves the chooser where it was, or at its default directory
		// for a new chooser.
		if (theInitialDirectory != null && (theInitialDirectory = theInitialDirectory.trim()).length() > 0) {
			theFileChooser.setCurrentDirectory(new File(theInitialDirectory));
		}
		if (theFileFilter == null) {
			// Whichever filter results becomes the chooser's current filter on every call,
			// replacing the one set before.
			theFileFilter = new CustomFileFilterForJFileChooser();
		}
		theFileChooser.setFileFilter(theFileFilter);
		theFileChooser.setFileSelectionMode(theFileSelectionMode);
		// Cancel, closing the dialog or a dialog error all leave theFile null.
		if (theFileChooser.showOpenDialog(theParentComponent) == JFileChooser.APPROVE_OPTION) {
			theFile = theFileChooser.getSelectedFile();
		}
		return theFile;					
	}
	
	
	/**
	 * Fixes the field's preferred width to fit theNumberOfChars spaces, or 32 when the count is
	 * zero or negative, then puts the given text back, or clears the field when the text is null.
	 */
	public static void setPreferredSizeForJTextField(final JTextField theJTextField, final int theNumberOfChars, final String theJTextFieldText) {
		if (theJTextField != null) {
			// Example: a count of 6 gives a field wide enough for six spaces in its font; 0 or -1
			// gives room for 32.
			final int actualNumberOfChars = (theNumberOfChars > 0 ? theNumberOfChars : 32);
			//-- Size the text field to fit the given number of characters...
			StringBuffer theStringBuffer = new StringBuffer();
			theJTextField.setText(theJTextFieldText);
			for (int i=0; i < actualNumberOfChars; i++) {
				theStringBuffer.append(' ');
			}
			// The preferred size is measured while the field holds only the spaces, and fixing it
			// keeps later text from changing the width.
			theJTextField.setText(theStringBuffer.toString());
			Dimension theDimension = theJTextField.getPreferredSize();
			theJTextField.setPreferredSize(theDimension);
			if (theJTextFieldText != null) {
				theJTextField.setText(theJTextFieldText);
			}
			else {
				theJTextField.setText("");
			}
		}
		
	}
	
	public static void showPopupMenuForJTextComponent(JTextComponentPopupMenu thePopupMenuToUse, final JTextComponent theJTextComponent, final Point theLocationPoint) {
		//-- Popup the popup menu for the text component...
		if (theJTextComponent != null && theLocationPoint != null) {
			//-- Create a popup menu if none was given...
			if (thePopupMenuToUse == null) {
				// A new menu is built for each call when none is given; the component is set
				// before show so the menu's actions act on it.
				thePopupMenuToUse = new JTextComponentPopupMenu();
			}
			thePopupMenuToUse.setTextComponentForPopup(theJTextComponent);
			thePopupMenuToUse.show(theJTextComponent, theLocationPoint.x, theLocationPoint.y);
			//-- Delete the popup menu.
			thePopupMenuToUse = null;		
		}
	}
	
	
	/**
	 * Only ASCII letters and digits pass; spaces, underscores and non-ASCII letters fail.
	 */
	public static boolean isValidPoolNameCharacter(char theCharToTest) {
		return (theCharToTest >= '0' && theCharToTest <= '9')
			|| (theCharToTest >= 'a' && theCharToTest <= 'z')
			|| (theCharToTest >= 'A' && theCharToTest <= 'Z');
	}
	
	
	//-- Negative bounds default to the trimmed name's length; swapped bounds are reordered.
	public static boolean isPoolNameValid(final String theStringToCheck, int theMinLength, int theMaxLength) {
		boolean isValid = false;
		// The assignment inside the condition sets isValid to true for any non-null string, so the
		// checks below can only clear it.
		if (theStringToCheck != null && (isValid = true)) {
			String theTrimmedString = theStringToCheck.trim();
			// Example: "ABC" with bounds -1 and 8 becomes bounds 3 and 8, so only the character
			// test can fail it.
			if (theMinLength < 0) {
				theMinLength = theTrimmedString.length();
			}
			if (theMaxLength < 0) {
				theMaxLength = theTrimmedString.length();
			}
			if (theMinLength > theMaxLength) {
				// Swaps the bounds through sums and differences: with min 8 and max 3, min becomes
				// 11, max 11-3=8, then min 11-8=3.
				theMinLength = theMaxLength + theMinLength;
				theMaxLength = theMinLength - theMaxLength;
				theMinLength = theMinLength - theMaxLength;
			}
			if (theTrimmedString.length() < theMinLength || theTrimmedString.length() > theMaxLength) {
				isValid = false;
			}
			// Stops at the first bad character, and skips entirely when the length check has
			// already failed.
			for (int i=0; i < theTrimmedString.length() && isValid; i++) {
				isValid = isValidPoolNameCharacter(theTrimmedString.charAt(i));
			}
		}
		return isValid;		
	}
	
	
	/**
	 * Unlike isPoolNameValid, the input is not trimmed, so a leading space gives an empty result.
	 * Example: "ab-c" with limit 8 gives "AB", and "abcdefghij" gives "ABCDEFGH".
	 */
	public static String truncateForValidPoolName(final String theStringToCheck, final int theMaxLength) {
		StringBuffer thePoolNameBuilder = new StringBuffer();
		if (theStringToCheck != null && theStringToCheck.length() >= 0) {
			final char[] thePoolNameCharArray = theStringToCheck.toCharArray();
			for (int i=0; i < thePoolNameCharArray.length && i < theMaxLength && isValidPoolNameCharacter(thePoolNameCharArray[i]); i++) {
				thePoolNameBuilder.append(thePoolNameCharArray[i]);
			}	
		}
		return thePoolNameBuilder.toString().toUpperCase();
	}
	
	
	/**
	 * A valid string resets the foreground to null, so the component takes its inherited or
	 * default colour again; disabled components keep whatever colour they have.
	 */
	public static void colorComponent(final Component theComponent, final boolean isStringValid) {
		if (theComponent != null && theComponent.isEnabled()) {
			if (isStringValid) {
				theComponent.setForeground(null);
			}
			else {
				theComponent.setForeground(Color.red);			
			}
		}
	}
		
	
	public static boolean isLineIaTaStringValid(final String theStringToCheck, final boolean isCheckLengthExact) {
		boolean isValid = false;
		if (theStringToCheck != null && (isValid = true)) {
			String theTrimmedString = theStringToCheck.trim();
			// All zeros is rejected outright, though each of its characters passes the hexadecimal
			// test.
			if (theTrimmedString.equals("000000") || theTrimmedString.length() > MAX_LINEIATA_LENGTH) {
				isValid = false;
			}
			for (int i=0; i < theTrimmedString.length() && isValid; i++) {
				isValid = isValidLineIaTaCharacter(theTrimmedString.charAt(i));
			}
			// Example: "a1b2" passes when isCheckLengthExact is false but fails when it is true,
			// since exactly six characters are then required.
			if (isCheckLengthExact && theTrimmedString.length() != MAX_LINEIATA_LENGTH) {
				isValid = false;
			}
		}
		return isValid;		
	}


	/**
	 * Uses the exact-length rule, so only six hexadecimal characters other than "000000" pass.
	 */
	public static boolean isLineIaTaStringValid(String theStringToCheck) {
		return isLineIaTaStringValid(theStringToCheck, true);
	}


	public static String truncateForValidLineIaTa(final String theStringToCheck) {
		StringBuffer theLineIaTaBuilder = new StringBuffer();
		if (theStringToCheck != null && theStringToCheck.length() >= 0) {
			char[] theLineIaTaCharArray = theStringToCheck.toCharArray();
			// Keeps at most six leading hexadecimal characters, stopping at the first other
			// character: "1a2bzz" gives "1A2B".
			for (int i=0; i < theLineIaTaCharArray.length && i < MAX_LINEIATA_LENGTH && isValidLineIaTaCharacter(theLineIaTaCharArray[i]); i++) {
				theLineIaTaBuilder.append(theLineIaTaCharArray[i]);
			}	
		}
		return theLineIaTaBuilder.toString().toUpperCase();
	}

	
	/**
	 * Only hexadecimal digits pass, in either case.
	 */
	public static boolean isValidLineIaTaCharacter(final char theCharToTest) {
		return (theCharToTest >= '0' && theCharToTest <= '9') 
			|| (theCharToTest >= 'a' && theCharToTest <= 'f') 
			|| (theCharToTest >= 'A' && theCharToTest <= 'F');
	}

	
	public static void centerComponent(final Component theComponent, final boolean isCentredOnScreenOnly) {
		if (theComponent != null) {
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Dimension screenSize = toolkit.getScreenSize();
			// Screen-centred position, kept unless the parent is showing and isCentredOnScreenOnly
			// is false.
			int x = (screenSize.width - theComponent.getWidth()) / 2;
			int y = (screenSize.height - theComponent.getHeight()) / 2;
			// A parent not showing (such as the hidden owner of a dialog with a null parent) has no
			// screen location, so the component is centred on the screen.
			if (theComponent.getParent() != null && theComponent.getParent().isShowing() && !isCentredOnScreenOnly) {
				Point theUpperLeftCorner = theComponent.getParent().getLocationOnScreen();
				Dimension theParentDimension = theComponent.getParent().getSize();
				Dimension theMyDimension = theComponent.getSize();
				// Example: a parent at (100, 50) sized 400x300 with a 200x100 component gives x =
				// 100 + 100 = 200 and y = 50 + 100 = 150.
				if (theParentDimension.width > theMyDimension.width) {
					x = (theParentDimension.width - theMyDimension.width) / 2 + theUpperLeftCorner.x; 
				}
				else {
					x = theUpperLeftCorner.x - (theMyDimension.width - theParentDimension.width) / 2;
					// A component wider than its parent hangs over both sides; if that puts it
					// left of zero it lines up with the parent's left edge instead. Example:
					// parent at x=20 and 200 wide, component 300 wide gives 20-50=-30, so x
					// becomes 20.
					if (x < 0) {
						x = theUpperLeftCorner.x;
					}
				}
				if (theParentDimension.height > theMyDimension.height) {
					y = (theParentDimension.height - theMyDimension.height) / 2 + theUpperLeftCorner.y; 
				}
				else {
					y = theUpperLeftCorner.y - (theMyDimension.height - theParentDimension.height) / 2;
					// Same overhang rule for height, falling back to the parent's top edge when y
					// would be negative.
					if (y < 0) {
						y = theUpperLeftCorner.y;
					}
				}	
			}
			theComponent.setLocation(x, y);
		}
		
	}

	
	/**
	 * Underscore is accepted along with letters, digits, dot and hyphen, and any of them may start
	 * or end a label.
	 */
	public static boolean isValidHostNameCharacter(final char theCharToTest) {
		return (theCharToTest >= '0' && theCharToTest <= '9') //-- 0 - 9 
			|| (theCharToTest >= 'a' && theCharToTest <= 'z') //-- a - z
			|| (theCharToTest >= 'A' && theCharToTest <= 'Z') //-- A - Z
			|| (theCharToTest == '.') || (theCharToTest == '-') || (theCharToTest == '_'); //-- . - _
	}

	
	public static boolean isValidHostDNSName(final String theStringToCheck) {
		boolean insValidHostDNSName = false;
		String theHostDNSName;
		// The name is trimmed first; null, blank or more than 255 characters fails without
		// splitting.
		if (theStringToCheck != null && (theHostDNSName = theStringToCheck.trim()).length() >= 1 && theHostDNSName.length() <= MAX_DNS_NAME_LENGTH) {
			insValidHostDNSName = true;
			// splitString drops empty pieces, so the checks for "..", a leading dot and a trailing
			// dot are what reject empty labels.
			String[] theLabelArray = JCSAPIGUIConfigUtilities.splitString(theHostDNSName, ".", false);
			if (theLabelArray != null && theLabelArray.length >= 1 && theHostDNSName.indexOf("..") < 0 && !theHostDNSName.startsWith(".") && !theHostDNSName.endsWith(".")) {
				for (int i=0; i < theLabelArray.length && insValidHostDNSName; i++) {
					// Each label must be 1 to 63 characters, all accepted by
					// isValidHostNameCharacter. Example: "my-host.example" passes, while any label
					// of 64 characters fails.
					if (theLabelArray[i].length() >= 1 && theLabelArray[i].length() <= MAX_DNS_NAME_LABEL_LENGTH) {
						for (int j=0; j < theLabelArray[i].length() && insValidHostDNSName; j++) {
							insValidHostDNSName = JCSAPIGUIConfigUtilities.isValidHostNameCharacter(theLabelArray[i].charAt(j));
						}
					}
					else {
						insValidHostDNSName = false;
					}
				}
			}
			else {
				insValidHostDNSName = false;
			}
		}
		else {
			insValidHostDNSName = false;
		}
		return insValidHostDNSName;		
	}

	
	/**
	 * Splits on any single character found in theSplitCharString, not on the whole string, and
	 * keeps only non-empty pieces, checked after trimming when isTrimString is true. Example:
	 * "a..b" split on "." gives {"a", "b"}, and "a, b" split on ", " with trimming gives {"a",
	 * "b"}. Null input or null separators give an empty array, never null.
	 */
	public static String[] splitString(final String theStringToSplit, final String theSplitCharString, final boolean isTrimString) {
		String[] theSplitStrings = null;
		Vector<String> theStringsVector = new Vector<String>();
		char[] theSplitChars = null;
		char[] theStringToSplitChars = null;
		boolean isSplitCharFound = false;
		StringBuffer theStringBuffer = new StringBuffer();
		if (theStringToSplit != null && theSplitCharString != null) {
			theSplitChars = theSplitCharString.toCharArray();
			theStringToSplitChars = theStringToSplit.toCharArray();
			for (int i=0; i < theStringToSplitChars.length; i++) {
				isSplitCharFound = false;
				for (int j=0; j < theSplitChars.length && !isSplitCharFound; j++) {
					if (theStringToSplitChars[i] == theSplitChars[j]) {
						isSplitCharFound = true;
					}
				}					
				// The last character closes the final piece: it is appended when it is not a
				// separator, and the buffer is flushed in the same step.
				if (!isSplitCharFound && (i+1) != theStringToSplitChars.length) {
					theStringBuffer.append(theStringToSplitChars[i]);
				}
				else {
					if (!isSplitCharFound) {
						theStringBuffer.append(theStringToSplitChars[i]);
					}
					isSplitCharFound = false;
					String theString;
					if (isTrimString) {
						theString = theStringBuffer.toString().trim();						
					}
					else {
						theString = theStringBuffer.toString();						
					}
					if (theString.length() > 0) {
						theStringsVector.add(theString);
					}
					// Clearing the buffer starts the next piece after each separator.
					theStringBuffer.delete(0, theStringBuffer.length());
				}
			}
		}
		theSplitStrings = new String[theStringsVector.size()];
		for (int i=0; i < theStringsVector.size(); i++) {
			theSplitStrings[i] = theStringsVector.get(i);
		}
		return theSplitStrings;			
	}

	
	/**
	 * Same leading-run rule with a 255-character limit, keeping dots, hyphens and underscores;
	 * label rules are not applied, so "a..b" becomes "A..B".
	 */
	public static String truncateForValidHostDNSName(final String theStringToCheck) {
		StringBuffer theHostDNSNameBuilder = new StringBuffer();
		if (theStringToCheck != null && theStringToCheck.length() >= 0) {
			char[] theHostDNSNameCharArray = theStringToCheck.toCharArray();
			for (int i=0; i < theHostDNSNameCharArray.length && i < MAX_DNS_NAME_LENGTH && isValidHostNameCharacter(theHostDNSNameCharArray[i]); i++) {
				theHostDNSNameBuilder.append(theHostDNSNameCharArray[i]);
			}	
		}
		return theHostDNSNameBuilder.toString().toUpperCase();
	}

	
	/**
	 * Copies the first set and then the second, so a key present in both ends up with the second
	 * set's value. keys() lists only each table's own entries, so defaults of either input are not
	 * carried over, and a null input counts as empty.
	 */
	public static Properties mergeProperties(final Properties theProperties1, final Properties theProperties2) {
		Properties theMergedProperties = new Properties();
		if (theProperties1 != null) {
			for (Enumeration<?> theKeysEnumeration = theProperties1.keys(); theKeysEnumeration.hasMoreElements();) {
				Object theKey = theKeysEnumeration.nextElement();
				theMergedProperties.put(theKey, theProperties1.get(theKey));
			}
		}
		if (theProperties2 != null) {
			for (Enumeration<?> theKeysEnumeration = theProperties2.keys(); theKeysEnumeration.hasMoreElements();) {
				Object theKey = theKeysEnumeration.nextElement();
				theMergedProperties.remove(theKey);
				theMergedProperties.put(theKey, theProperties2.get(theKey));
			}
		}
		return theMergedProperties;
	}
	
	
	//-- Converts Properties to string...
	public static String convertPropertiesToString(final Properties theProperties) {
		// Null Properties give "{}"; otherwise the text looks like "{a=1, b=2}", with entries in
		// the table's enumeration order.
		StringBuffer theStringBuffer = new StringBuffer();
		theStringBuffer.append("{");
		theStringBuffer.append(formatPropertiesToString(theProperties, "=", ", ", false));
		theStringBuffer.append("}");
		return theStringBuffer.toString();
	}
	
	
	public static String formatPropertiesToString(final Properties theProperties, String keyValueSeparatorString, String propertySeparatorString, final boolean keepPropertySeparatorStringAtTheEnd) {
		StringBuffer theStringBuffer = new StringBuffer();
		if (theProperties != null) {
			// Null separators fall back to "=" and ", ", the same ones convertPropertiesToString
			// passes.
			if (keyValueSeparatorString == null) {
				keyValueSeparatorString = "=";
			}
			if (propertySeparatorString == null) {
				propertySeparatorString = ", ";
			}
			Enumeration<?> theKeysEnumeration = theProperties.keys();
			for (; theKeysEnumeration.hasMoreElements();) {
				Object theKey = theKeysEnumeration.nextElement();
				theStringBuffer.append(theKey);
				theStringBuffer.append(keyValueSeparatorString);
				Object theValue = theProperties.get(theKey);
				theStringBuffer.append(theValue);
				theStringBuffer.append(propertySeparatorString);
			}	
			// Removes the single separator left after the last entry unless asked to keep it; an
			// empty separator or an empty table leaves the text as it is. Example: a=1 and b=2
			// with "=" and ";" give "a=1;b=2", or "a=1;b=2;" when the separator is kept.
			if (!keepPropertySeparatorStringAtTheEnd && (propertySeparatorString.length() > 0) && (theStringBuffer.length() >= propertySeparatorString.length()) && theStringBuffer.substring(theStringBuffer.length() - propertySeparatorString.length()).equals(propertySeparatorString)) {
				theStringBuffer.delete(theStringBuffer.length() - propertySeparatorString.length(), theStringBuffer.length());
			}
		}
		return theStringBuffer.toString();
	}

	
}
