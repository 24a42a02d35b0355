/*
 * Turns a connection URL such as [bralevo:|vds:]dbname[:port][@host[:port]][#user[:password]] into
 * a Database built by a DatabaseFactory, and separately reads the user and password after '#'.
 * parseURL peels the text from the end: first the credentials, then the host and port, then the
 * protocol prefix, and last an optional dbname:port. isValidDatabaseUrl, isValidUsername and
 * isValidPassword build nothing. They only match text against regular expressions, and they share
 * the owner and passwd patterns.
 */
package com.bralevo.odbms.util;

import com.bralevo.odbms.Database;
import com.bralevo.odbms.DatabaseFactory;
import com.bralevo.odbms.DatabaseFactoryImpl;

public class DatabaseURLParser {
	public static final String DEFAULT_HOST = "localhost";

	public static final String BRALEVO_URL_PREFIX = "bralevo:";
	public static final String VDS_URL_PREFIX = "vds:";

	/**
	 * The one-argument parseURL uses this factory, which is created once when the class loads.
	 */
	private static final DatabaseFactory cobraFactory = new DatabaseFactoryImpl();

	public static Database parseURL(String url) {
		return parseURL(url, cobraFactory);
	}

	/**
	 * Worked example: "bralevo:admindb@host1:8888#demo:demo" drops "#demo:demo", takes host
	 * "host1" and port 8888, keeps "bralevo:admindb" and ends with dbname "admindb".
	 * "vds:mydb:7000" has no '@', so host is localhost and port 7000 comes from the dbname
	 * segment. A null url throws NullPointerException at the first indexOf.
	 */
	public static Database parseURL(String url, DatabaseFactory dbFactory) {
		// -1 marks the port as not yet found. A port that parses to a negative number also counts
		// as not found at the checks below.
		int port = -1;
		String host = null;
		String dbname = null;
		String originalURL = url;

		// bralevo:admindb@host1:8888#demo:demo
		// \_/                             \_/
		// |                               |
		// Protocol(optional)              UserName:Password(optional)

		// Strip the username and password at the end before processing, if present
		int indexOfHash = url.indexOf("#");
		if (indexOfHash >= 0) {
			url = url.substring(0, indexOfHash);
		}
		// Then strip off the @host:port
		int indexOfAt = url.indexOf("@");
		// Only the first '@' splits the text, so everything after it, colons included, is treated
		// as host and port.
		if (indexOfAt >= 0) {
			String hostPortPair = url.substring(indexOfAt + 1, url.length()).trim();
			url = url.substring(0, indexOfAt).trim();
			int indexOfHostPortPairColonn = hostPortPair.indexOf(":");
			if (indexOfHostPortPairColonn >= 0) {
				host = hostPortPair.substring(0, indexOfHostPortPairColonn).trim();
				port = parsePort(hostPortPair.substring(indexOfHostPortPairColonn + 1, hostPortPair.length()), originalURL);
			} else if (hostPortPair.length() > 0) {
				host = hostPortPair;
			}
		}

		// An '@' with nothing after it, or a URL with no '@', falls back to localhost.
		if (host == null || host.length() == 0)
			host = DEFAULT_HOST;

		// Example after previous step:
		//		bralevo:admindb@host1:8888 ---> bralevo:admindb

		// Final step is stripping the protocol

		if (url.length() == 0)
			throw new RuntimeException("URL " + originalURL + " does not specify a database.");

		// The empty check above runs before the prefix is stripped, so "bralevo:" alone gets past
		// it and is rejected by the dbname check below.
		url = stripProtocol(url);

		int indexOfPrefixDBNameColonn = url.indexOf(":");
		// With no colon left, the whole remainder is the database name.
		if (indexOfPrefixDBNameColonn < 0) {
			dbname = url;
			if (port < 0) {
				// If port is not specified anywhere in the URL, assume the default port
				port = 5019;
			}
		} else {
			dbname = url.substring(0, indexOfPrefixDBNameColonn).trim();
			url = url.substring(indexOfPrefixDBNameColonn + 1, url.length()).trim();
			// A port already taken from @host:port wins, and the text after this colon is then
			// ignored. For "db:7000@h:8888" the port is 8888.
			if (port < 0) {
				// if port is not specified @host:port, parse it from this segment
				port = parsePort(url, originalURL);
			}
		}

		if (dbname.length() == 0)
			throw new RuntimeException("URL " + originalURL + " does not specify a database.");

		return dbFactory.newDatabaseInstance(dbname, host, port);
	}

	/**
	 * Rethrows the parse failure with a message that names the full original URL and the bad port
	 * text.
	 */
	private static int parsePort(String portAsString, String url) {
		try {
			return Integer.parseInt(portAsString);
		} catch (NumberFormatException e) {
			throw new RuntimeException(url + " specifies invalid port " + portAsString);
		}
	}

	/**
	 * Splits the text after the first '#' at its first ':', so a password may itself hold colons:
	 * "db#demo:a:b" gives user "demo" and password "a:b". Empty parts stay null. A URL with no '#'
	 * gives a pair with both fields null.
	 */
	public static UsernamePasswordPair parseUsernamePasswordPairFromURL(String url) {
		int indexOfHash = url.indexOf("#");
		UsernamePasswordPair usernamePasswordPair = new UsernamePasswordPair();
		if (indexOfHash >= 0) {
			String pair = url.substring(indexOfHash + 1, url.length()).trim();
			if (pair.length() > 0) {
				int indexOfUsernamePasswordColonn = pair.indexOf(":");
				String username = null;
				String password = null;
				if (indexOfUsernamePasswordColonn < 0)
					username = pair;
				else {
					username = pair.substring(0, indexOfUsernamePasswordColonn).trim();
					password = pair.substring(indexOfUsernamePasswordColonn + 1, pair.length()).trim();
				}
				if (username.length() > 0)
					usernamePasswordPair.username = username;
				if (password != null && password.length() > 0)
					usernamePasswordPair.password = password;
			}
		}
		return usernamePasswordPair;
	}

	/**
	 * A plain holder whose fields stay null when the URL lacks that part.
	 */
	public static class UsernamePasswordPair {
		public String username;
		public String password;
	}

	/**
	 * Matches one or more letters, digits, underscores, hyphens or spaces. Both isValidDatabaseUrl
	 * and isValidUsername use it.
	 */
	private static final String owner = "[a-zA-Z0-9_\\- ]+";
	/**
	 * The password pattern, used by both isValidDatabaseUrl and isValidPassword.
	 */
	private static final String passwd = "[\\p{Print}\\\u00c2\u00a7&&[^\\|]]+";

	public static boolean isValidDatabaseUrl(String url) {
		String dbname = "[a-zA-Z0-9_\\-]+";
		String port = "\\d+";
		String host = "[a-zA-Z0-9_\\-\\.]+";
		url = url == null ? null : stripProtocol(url);
		if (url == null || url.isEmpty())
			return false;
		if (url.matches("^" + dbname + "$")) {
			return true;
		} else if (url.matches("^" + dbname + "\\:" + port + "$")) {
			return true;
		} else if (url.matches("^" + dbname + "\\#" + owner + "\\:" + passwd + "$")) {
			return true;
		} else if (url.matches("^" + dbname + "\\:" + port + "\\#" + owner + "\\:" + passwd + "$")) {
			return true;
		} else if (url.matches("^" + dbname + "\\@" + host + "$")) {
			return true;
		} else if (url.matches("^" + dbname + "\\@" + host + "\\:" + port + "$")) {
			return true;
		} else if (url.matches("^" + dbname + "\\@" + host + "\\#" + owner + "\\:" + passwd + "$")) {
			return true;
		} else if (url.matches("^" + dbname + "\\@" + host + "\\:" + port + "\\#" + owner + "\\:" + passwd + "$")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * null counts as valid, meaning no user name was given, while an empty string is rejected.
	 */
	public static boolean isValidUsername(String name) {
		if (name == null)
			return true;
		if (name.isEmpty())
			return false;
		return name.matches(owner);
	}

	/**
	 * As with user names, null means no password and passes, while an empty string fails.
	 */
	public static boolean isValidPassword(String pass) {
		if (pass == null)
			return true;
		if (pass.isEmpty())
			return false;
		return pass.matches(passwd);
	}

	/**
	 * Removes at most one prefix, testing bralevo: first, and trims what follows: "bralevo: mydb"
	 * gives "mydb", and "bralevo:vds:x" gives "vds:x".
	 */
	private static String stripProtocol(String url) {
		// Only the exact lowercase prefixes are stripped. Any other text, "Bralevo:" included, is
		// returned unchanged and untrimmed.
		if (url.startsWith(BRALEVO_URL_PREFIX))
			return url.substring(BRALEVO_URL_PREFIX.length(), url.length()).trim();
		else if (url.startsWith(VDS_URL_PREFIX))
			return url.substring(VDS_URL_PREFIX.length(), url.length()).trim();
		else
			return url;
	}
}
