/*
 * Builds a right-click menu with Undo, Cut, Copy, Paste, Delete and Select All for a Swing text
 * component. The constructor creates the items once; each action works only on m_textComponent and
 * does nothing while it is null, so setTextComponentForPopup must be called before the menu is
 * used. show sets which items are enabled from the invoker's editability, selection and text and
 * from the system clipboard. Because show inspects the invoker while the actions use
 * m_textComponent, callers pass the same component to both, as showPopupMenuForJTextComponent
 * does. Cut, paste and delete also dispatch synthetic key events, so key listeners on the
 * component see the change.
 */
package com.zendanix.jsapi.util;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

public final class JTextComponentPopupMenu extends JPopupMenu {

	private static final long serialVersionUID = -166111974036558863L;
	
	private static final String UNDO_TEXT = "Undo";
	private static final String CUT_TEXT = "Cut";
	private static final String COPY_TEXT = "Copy";
	private static final String PASTE_TEXT = "Paste";
	private static final String DELETE_TEXT = "Delete";
	private static final String SELECT_ALL_TEXT = "Select All";
	
	
	private JMenuItem m_undoMenuItem = null;
	private JMenuItem m_cutMenuItem = null;
	private JMenuItem m_copyMenuItem = null;
	private JMenuItem m_pasteMenuItem = null;
	private JMenuItem m_deleteMenuItem = null;
	private JMenuItem m_selectAllMenuItem = null;
	/**
	 * Package-private and set through setTextComponentForPopup; the anonymous actions read it each
	 * time they fire.
	 */
	JTextComponent m_textComponent = null;
	
	public JTextComponentPopupMenu() {
		this(null);
	}

	/**
	 * @param theLabel
	 *            the popup menu title
	 */
	public JTextComponentPopupMenu(final String theLabel) {
		super(theLabel);
		initializePopupMenu();
	}
	
	
	public void setTextComponentForPopup(final JTextComponent theTextComponent) {
		m_textComponent = theTextComponent;
	}
	
	public void show(Component invoker, int x, int y) {
		// A null or disabled invoker shows nothing. Every item except Undo starts enabled on each
		// show and is then switched off by the checks below, while a non-text invoker keeps them
		// all on.
		if (invoker != null && invoker.isEnabled()) {
			m_undoMenuItem.setEnabled(false);
			m_cutMenuItem.setEnabled(true);
			m_copyMenuItem.setEnabled(true);
			m_pasteMenuItem.setEnabled(true);
			m_deleteMenuItem.setEnabled(true);
			m_selectAllMenuItem.setEnabled(true);
			if (invoker instanceof JTextComponent) {
				JTextComponent theJTextComponent = (JTextComponent) invoker;
				if (!theJTextComponent.isEditable()) {
					m_cutMenuItem.setEnabled(false);
					m_pasteMenuItem.setEnabled(false);
					m_deleteMenuItem.setEnabled(false);
					m_selectAllMenuItem.setEnabled(false);
				}
				// Without a selection there is nothing to cut, copy or delete, even in an editable
				// field.
				if (theJTextComponent.getSelectedText() == null) {
					m_cutMenuItem.setEnabled(false);
					m_copyMenuItem.setEnabled(false);
					m_deleteMenuItem.setEnabled(false);					
				}
				// Select All is off when the whole text is already selected or the text is empty.
				if (theJTextComponent.getText().equals(theJTextComponent.getSelectedText()) || (theJTextComponent.getText().length() == 0)) {
					m_selectAllMenuItem.setEnabled(false);					
				}
				if (isClipboardEmpty()) {
					m_pasteMenuItem.setEnabled(false);					
				}
			}
			super.show(invoker, x, y);
		}
	}
	
	
	/**
	 * Only text counts: clipboard content that cannot be read as a string, or that throws while
	 * being read, is treated as empty.
	 */
	private boolean isClipboardEmpty() {
		boolean isClipboardEmpty = true;
		final Clipboard theClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		final Transferable theClipboardContent = theClipboard.getContents(null);
		try {
			if (theClipboardContent != null && theClipboardContent.getTransferData(DataFlavor.stringFlavor) != null) {
				isClipboardEmpty = false;
			}
		} catch (UnsupportedFlavorException anException) {			
		} catch (IOException anException) {			
		}
		return isClipboardEmpty;		
	}
	
	
	private void initializePopupMenu() {
		m_undoMenuItem = new JMenuItem(new AbstractAction(UNDO_TEXT) {
			private static final long serialVersionUID = -3233629917593154966L;
			public void actionPerformed(ActionEvent e) {
				//-- Undo is not supported; the item stays disabled.
			}
		});
		m_undoMenuItem.setEnabled(false);

		m_cutMenuItem = new JMenuItem(new AbstractAction(CUT_TEXT) {
			private static final long serialVersionUID = -8530571887092382182L;
			public void actionPerformed(ActionEvent e) {
				if (m_textComponent != null) {
					m_textComponent.cut();
					//-- Notify key listeners with a Ctrl-X typed event.
					m_textComponent.dispatchEvent(new KeyEvent(m_textComponent, KeyEvent.KEY_TYPED, -1, 0, 0, (char)24));
				}
			}
		});

		m_copyMenuItem = new JMenuItem(new AbstractAction(COPY_TEXT) {
			private static final long serialVersionUID = -4199979773391363200L;
			public void actionPerformed(ActionEvent e) {
				if (m_textComponent != null) {
					m_textComponent.copy();
				}
			}
		});

		m_pasteMenuItem = new JMenuItem(new AbstractAction(PASTE_TEXT) {
			private static final long serialVersionUID = -1123775618201430675L;
			public void actionPerformed(ActionEvent e) {
				if (m_textComponent != null) {
					m_textComponent.paste();
					//-- Notify key listeners with a Ctrl-V typed event.
					m_textComponent.dispatchEvent(new KeyEvent(m_textComponent, KeyEvent.KEY_TYPED, -1, 0, 0, (char)22));
				}
			}
		});

		m_deleteMenuItem = new JMenuItem(new AbstractAction(DELETE_TEXT) {
			private static final long serialVersionUID = -6465157032792780934L;
			public void actionPerformed(ActionEvent e) {
				String theSelectedText = null;
				if (m_textComponent != null && (theSelectedText = m_textComponent.getSelectedText()) != null) {
					//-- Get from the text component the selected text, 
					//-- and the current text...
					final String theCurrentText = m_textComponent.getText();
					//-- Remove the selected text from the current text...
					StringBuffer theNewTextBuffer = new StringBuffer();
					// The text is rebuilt around the selection, whose end is taken as its start
					// plus the length of the selected text.
					int theStartIndex = m_textComponent.getSelectionStart();
					theNewTextBuffer.append(theCurrentText.substring(0, theStartIndex));
					theNewTextBuffer.append(theCurrentText.substring(theStartIndex + theSelectedText.length()));
					//-- Replace the text...
					m_textComponent.setText(theNewTextBuffer.toString());
					//-- Set the cursor position...
					m_textComponent.setCaretPosition(theStartIndex);
								
					//-- Notify key listeners with a Delete key released event.
					m_textComponent.dispatchEvent(new KeyEvent(m_textComponent, KeyEvent.KEY_RELEASED, -1, 0, KeyEvent.VK_DELETE, (char)127));					
				}
			}
		});

		m_selectAllMenuItem = new JMenuItem(new AbstractAction(SELECT_ALL_TEXT) {
			private static final long serialVersionUID = -2184919612950005070L;
			public void actionPerformed(ActionEvent e) {
				if (m_textComponent != null) {
					m_textComponent.selectAll();
				}
			}
		});

		// Items are added in menu order, with one separator after Undo and one before Select All.
		add(m_undoMenuItem);
		addSeparator();
		add(m_cutMenuItem);
		add(m_copyMenuItem);
		add(m_pasteMenuItem);
		add(m_deleteMenuItem);
		addSeparator();
		add(m_selectAllMenuItem);
		
	}
	
	
	
}
