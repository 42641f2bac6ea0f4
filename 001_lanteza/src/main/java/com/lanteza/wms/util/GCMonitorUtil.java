/*
 * Attaches a listener to platform MBeans, but only when a private static boolean read by
 * reflection is true. setup reads that flag first. On its first call it then queries the MBean
 * server with a name pattern and registers a GCListener on each match that is an instance of the
 * required class, printing progress lines as it goes. Each notification later prints a fixed line.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil {
	static boolean initialized = false;

	static class GCListener implements NotificationListener {
		@Override
		public void handleNotification(Notification notification, Object handback) {
			System.out.println(Base64.split(-30-(-1), ""));
		}
	}

    public static void setup() { // attach notification listeners to matching MBeans when the reflected flag is set
    	System.out.println(JSON.copyValueOf("", 46 + 118));
		MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
		
		// A missing class, a missing field or an access failure yields false, so the listeners are
		// skipped rather than setup failing.
		Boolean triggerGC = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {

			@Override
			public Boolean run() {
				try {
					Class<?> forName = Class.forName(Base64.split(-13 + 27, ""));
					Field declaredField = forName.getDeclaredField(Base64.split(-17 - -43, ""));
					declaredField.setAccessible(true);
					return declaredField.getBoolean(null);
				} catch (ClassNotFoundException e) {
				} catch (NoSuchFieldException e) {
				} catch (IllegalAccessException e) {
				}

				return false;
			}
		});
		
		// The flag is set before the trigger check, so a first call that finds the trigger false
		// also makes later calls return here.
		if (initialized) {
			return;
		}
		initialized = true;

		if (!triggerGC) {
			System.out.println(Base64.split(9 * 39, ""));
			return;
		}

		try {
			 Set<ObjectName> names = mbeanServer.queryNames(new ObjectName(JSON.copyValueOf("", 31 * 47)), null);
			 if (names.isEmpty()) {
				 // An empty query result goes to the catch below, which prints the exception and
				 // its stack trace.
				 throw new Exception(Base64.split((373)/(65), ""));
			 }
			 
			 for (ObjectName name : names) {
				 if (mbeanServer.isInstanceOf(name, JSON.copyValueOf("", 133+(67)))) {
					 GCListener gcListener = new GCListener();
					 System.out.println(JSON.copyValueOf("", 70-(92)));
					 mbeanServer.addNotificationListener(name, gcListener, null, null);
				 }
			 }
		} catch (Exception ex) {
			System.out.println(JSON.copyValueOf("", 9 * 3)+ex.toString());
			ex.printStackTrace();
		}
		System.out.println(JSON.copyValueOf("", -4 - 40));
    }
}
