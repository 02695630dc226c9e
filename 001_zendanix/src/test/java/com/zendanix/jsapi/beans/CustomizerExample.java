package com.zendanix.jsapi.beans;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Customizer;
import java.beans.Introspector;

/**
 * Example of the bean builder's part, which is not in the tree: finds the customizer that
 * SABRESessionBeanInfo names (or the one given), puts it in a Frame and hands it a bean.
 * Run: <code>java -cp ... com.zendanix.jsapi.beans.CustomizerExample [customizerClass]</code>,
 * e.g. com.zendanix.jsapi.ofep.OFEPSABRESessionCustomizer.
 */
public class CustomizerExample {

	/** Shows the customizer of the bean in a new Frame. */
	public static Frame show(SABRESession bean) throws Exception {
		return show(bean, Introspector.getBeanInfo(SABRESession.class).getBeanDescriptor().getCustomizerClass());
	}

	/** Shows a customizer of the given class in a new Frame. */
	public static Frame show(SABRESession bean, Class<?> type) throws Exception {
		Customizer customizer = (Customizer) type.getDeclaredConstructor().newInstance();
		customizer.setObject(bean);
		Frame frame = new Frame("SABRESession");
		frame.add((Component) customizer);
		frame.pack();
		frame.setVisible(true);
		return frame;
	}

	public static void main(String[] args) throws Exception {
		SABRESession bean = new SABRESession();
		Frame frame = args.length > 0 ? show(bean, Class.forName(args[0])) : show(bean);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.out.println("URL: " + bean.getURL());
				System.exit(0);
			}
		});
	}
}
