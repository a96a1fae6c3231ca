package glnk.utils;

import java.lang.reflect.Method;

public class SysPropertiesReflection {
	private static Method mSystemProperties_get;

	static {
		Class<?> class_SystemProperties;
		try {
			// SystemProperties is reached by reflection. If the class or get(String) is missing,
			// the method stays null and getProperty returns null.
			class_SystemProperties = Class.forName("android.os.SystemProperties");
			mSystemProperties_get = class_SystemProperties.getMethod("get",
					new Class[]{String.class});
		} catch (ClassNotFoundException e) {
		} catch (NoSuchMethodException e) {
		}
	}

	public static String getProperty(String property) {
		String retValue = null;
		/**
		 * retValue will be kept null in below situations<br>
		 * 1.from initialization above, if it fails to find SystemProperties and
		 * SystemProperties.get<br>
		 * 2.mSystemProperties_get invoked failure such as IllegalAccessException
		 * or InvocationTargetException.
		 */
			if (mSystemProperties_get == null){
				return retValue;
			}
			try {
				// The receiver is null because get is static. A failed call is printed and null is
				// returned.
				retValue = (String) mSystemProperties_get.invoke(null, property);
			} catch (Exception ioe){
				ioe.printStackTrace();
			}
			return retValue;
	}

	public static final int NOTIFY_ID = 0x0001;
}
