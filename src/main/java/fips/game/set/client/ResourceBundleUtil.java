package fips.game.set.client;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Utility class for accessing a default resource bundle for this package
 */
public class ResourceBundleUtil{
	/** the resource bundle containing the strings */
	private static ResourceBundle resources;

	/**
	 * Initializes the resource bundle 
	 * @param packagename the package name of the bundle to load
	 */
	public static void initResources(String packagename)throws MissingResourceException{
		resources=ResourceBundle.getBundle(packagename,Locale.getDefault());
	}

	/**
	 * Returns a string stored in the resource bundle
	 * @param resKey the name of the resource
	 * @return the resource value or null if no value could be found
	 */
	public static String getResourceString(String resKey){
		String str=null;
		try{
			str=resources.getString(resKey);
		}catch(MissingResourceException mre){
			// return null if no resource is available
			System.err.println(new StringBuffer("No value for resource \"").append(resKey).append("\" .").toString());
		}
		return str;
	}
}
