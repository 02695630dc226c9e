package com.zendanix.jsapi.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * @see javax.swing.filechooser.FileFilter for the superclass.
 * If you create your own sub-class of this class, override the
 * <code>accept()</code> and <code>getDescription()</code> class to
 * change what the filters allow to be selected.
 *
 */
public class CustomFileFilterForJFileChooser extends FileFilter {

    private String m_extension = "*";
    private String m_description = "All Files & Directories";

    /**
     * CustomFileFilterForJFileChooser() constructor will construct
     * a 'default' filter, which accepts everything.
     */
    public CustomFileFilterForJFileChooser() {
        this(null, null);
    }
    
    /**
     * CustomFileFilterForJFileChooser() constructor will construct
     * a filter of the form "*.<extension>", based on the extension supplied.
     */
    public CustomFileFilterForJFileChooser(String extension, String description) {

        if (extension != null) {
            // Remove starting and trailing spaces.
            extension = extension.trim();
        }
        
        if ((extension != null) && (extension.length() > 0)) {

            // If the parameter extension contains a ".":
            int extensionDotIndex = extension.indexOf(".");
            if (extensionDotIndex != -1) {
                // Extract the file extension from the supplied string.
                m_extension = extension.substring(extensionDotIndex);
            }
            else {
                m_extension = extension.equals("*") ? extension : "." + extension;
            }
        }
       
        // If the filter is restricted to a particular extension:
        if (!m_extension.equals("*")) {
            
            if ((description != null) && (description.trim().length() > 0)) {
                m_description = description.trim();
            }
            else {
                m_description = "\"" + m_extension + "\" files";
            }
        }
    }
    
    /**
     * Determine whether the current file passes this file filter.
     * The file filter must override this function to decide
     * whether or not it accepts a particular file.
     */
    public boolean accept(File selectedFile) {
	
        boolean rVal = false;
        
        // If the current file is a directory:
        if (selectedFile.isDirectory()) {
            rVal = true;
        }
        else {
            // Get the name of the passed-in file.
            String fileName = selectedFile.getName().trim();
        
            // If this filter is not filtering against a particular file extension, or the passed-in file name is
            // longer than <code>m_extension</code> and ends with it (case-insensitive):
            if (m_extension.equals("*") || (fileName.length() > m_extension.length()
                    && fileName.substring(fileName.length()-m_extension.length()).equalsIgnoreCase(m_extension))) {

                rVal = true;
            }
        }
        
        return rVal;
    }

    /**
     * Get the human-readable description of this filter.  For
     * example: "Recipe Book (*.recipe)"
     */
    public String getDescription() {
        return m_description;
    }
}
