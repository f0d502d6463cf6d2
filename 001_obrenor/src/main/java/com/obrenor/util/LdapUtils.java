package com.obrenor.util;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * LDAP reads over JNDI.
 */
public class LdapUtils {

	/**
	 * Reads one binary attribute of one directory entry with an anonymous bind, e.g.
	 * getEntryBinaryAttr("ldap://ldap.example.com:389/cn=CA1,o=Example,c=CN",
	 * "certificateRevocationList;binary").
	 * 
	 * @param ldapUrl
	 *            ldap://host:port/dn of the entry (the dn part URL-encoded where needed)
	 * @param attribute
	 *            name of the attribute
	 * @return the first value of the attribute, or null when the entry has no such attribute
	 * @throws NamingException
	 *             if the server cannot be reached or the entry does not exist
	 */
	public static byte[] getEntryBinaryAttr(String ldapUrl, String attribute) throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.SECURITY_AUTHENTICATION, "none");
		// names without ";binary" would otherwise come back as strings
		int option = attribute.indexOf(';');
		env.put("java.naming.ldap.attributes.binary", option > 0 ? attribute + " "
				+ attribute.substring(0, option) : attribute);
		env.put("com.sun.jndi.ldap.connect.timeout", "30000");
		env.put("com.sun.jndi.ldap.read.timeout", "60000");
		DirContext ctx = new InitialDirContext(env);
		try {
			// no initial context factory is set: the full ldap:// URL is resolved by the JNDI
			// LDAP URL context, which connects to the host and port the URL names
			Attributes attrs = ctx.getAttributes(ldapUrl, new String[] { attribute });
			Attribute attr = attrs.get(attribute);
			if (attr == null && option > 0) {
				// some servers answer without the ";binary" option in the name
				attr = attrs.get(attribute.substring(0, option));
			}
			if (attr == null || attr.size() == 0) {
				return null;
			}
			Object value = attr.get();
			if (value instanceof byte[]) {
				return (byte[]) value;
			}
			return value == null ? null : value.toString().getBytes(StandardCharsets.UTF_8);
		} finally {
			ctx.close();
		}
	}
}
