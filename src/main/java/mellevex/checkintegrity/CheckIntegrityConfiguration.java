/*
 * Loads a properties file and resolves dotted setting names by falling back to shorter prefixes,
 * returning the most specific value found. getSetting prints each candidate name to standard
 * output as it tests it, and printSettings writes every loaded key and value.
 */
package mellevex.checkintegrity;

import mellevex.util.Configuration;
import mellevex.util.IMProperties;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;

public class CheckIntegrityConfiguration implements Configuration {

	IMProperties m_prop;

	public CheckIntegrityConfiguration() {
		m_prop = new IMProperties();
	}

	/**
	 * Always returns true; whatever recRead does with the file is not reflected in the result.
	 */
	public boolean load(File configFile) {
		m_prop.recRead(configFile.getAbsolutePath(), 2);
		return true;
	}

	public String getSetting(String cstring) {
		String[] cstringfields = cstring.split("\\.");
		System.out.println("checkSetting: " + cstring);
		// Turns the parts into cumulative prefixes, so "a.b.c" becomes "a", "a.b", "a.b.c", and
		// the loop below tests them from longest to shortest.
		for (int i = 1; i < cstringfields.length; i++) {
			cstringfields[i] =
				cstringfields[i - 1].concat(".").concat(cstringfields[i]);
		}
		for (int i = cstringfields.length - 1; i >= 0; i--) {
			System.out.println("Testing string: " + cstringfields[i]);
			if (null != m_prop.getProperty(cstringfields[i])) {
				return m_prop.getProperty(cstringfields[i]);
			}
		}
		// Reached only when no prefix has a value.
		return "DEFAULT1";
	}

	public void printSettings(Writer writer) throws IOException {
		Enumeration e = m_prop.propertyNames();
		String key;
		String value;
		while (e.hasMoreElements()) {
			key = (String) e.nextElement();
			value = m_prop.getProperty(key);
			writer.write("Setting:: [" + key + "] := [" + value + "]\n");
		}
	}

	/**
	 *
	 * TEST PURPOSE
	 */
	public static void main(String args[]) {
		CheckIntegrityConfiguration c = new CheckIntegrityConfiguration();
		c.load(
			new File(
				"/home/devuser/work/pbserver/classes/mellevex/checkintegrity/integrity.conf"));
		String test;
		if (args.length < 1) {
			test = "error1.error2.error3.error4.error5.error6";
		} else
			test = args[0];
		String result = c.getSetting(test);
		System.out.println(test + " := " + result);
	}
}
