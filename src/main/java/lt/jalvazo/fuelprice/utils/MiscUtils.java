/*
 * Static helpers that parse numbers from strings, using 0 when parsing fails. They also format
 * ordinals, winner names and value changes as small HTML fragments, score finishing positions,
 * compare hashed account names and read streams. The parse helpers back the string-taking
 * arithmetic and ordinal helpers, so unparsable text acts as 0 throughout. getCh subtracts two
 * parsed values, trims the result with remTrail0 and wraps it with addColor. isAFK also writes the
 * email-style account names it finds into the shared MainActivity.A_EMS field, replacing its
 * contents on each call.
 */
package lt.jalvazo.fuelprice.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.provider.Settings;
import android.util.Patterns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import lt.jalvazo.fuelprice.MainActivity;

//quick utils

public final class MiscUtils {

	/**
	 * Private so the class can't be instantiated; every member is static.
	 */
	private MiscUtils() {
	}

	/**
	 * Takes the suffix from the last digit, except that any value whose last two digits are 10–19
	 * gets "th": 112 gives d=12 and "112th", while 122 gives "122nd". Zero returns "0" with no
	 * suffix. Negative values have a negative remainder and fall to the default, so -1 gives
	 * "-1th".
	 */
	public static String toOrdinal(int n) {

		int d = n % 100;
		int e = n % 1000;
		String ord;

		if (n == 0)
			ord = "0";
		else if ((n > 9 && n < 20) || (d > 9 && d < 20) || n < 0 && n > 20)
			ord = String.valueOf(n) + "th";
		else
			switch (n % 10) { // Modulo operation
			case 1:
				ord = String.valueOf(n) + "st";
				break;
			case 2:
				ord = String.valueOf(n) + "nd";
				break;
			case 3:
				ord = String.valueOf(n) + "rd";
				break;
			default:
				ord = String.valueOf(n) + "th";
				break;
			}
		return ord;
	}
	
	/**
	 * Returns 0 for null, empty or non-numeric input, so callers can't tell "0" from bad text.
	 */
	public static int toInt(String value) {

		int ret = 0;
		try {
			ret = Integer.parseInt(value);
		} catch (Exception e) {

		}
		return ret;
	}
	/**
	 * Catching Exception also covers the NullPointerException that parseFloat throws on null;
	 * surrounding whitespace is accepted.
	 */
	public static float toFloat(String value) {

		float ret = 0;
		try {
			ret = Float.parseFloat(value);
		} catch (Exception e) {

		}
		return ret;
	}
	
	public static double toDouble(String value) {

		double ret = 0;
		try {
			ret = Double.parseDouble(value);
		} catch (Exception e) {

		}
		return ret;
	}
	
	public static long toLong(String value) {

		long ret = 0;
		try {
			ret = Long.parseLong(value);
		} catch (Exception e) {

		}
		return ret;
	}

	/**
	 * Only strictly positive integers become ordinals: "3" gives "3rd", while "0", negatives and
	 * text such as "DNF" come back unchanged.
	 */
	public static String toOrdStr(String value) {

		int result = 0;
		try {
			result = Integer.parseInt(value);
		} catch (Exception e) {

		}

		return (result > 0 ? toOrdinal(result) : value);

	}


	/**
	 * Unparsable operands count as 0, so sum("4", "x") is 4; the int addition can overflow and
	 * wrap.
	 */
	public static int sum(String a, String b) {

		return (toInt(a) + toInt(b));
	}

	/**
	 * A zero, including unparsable text, becomes 999999999 so it loses to any real value: min("0",
	 * "7") is 7. When both are zero the result is 999999999.
	 */
	public static int min(String a, String b) {

		int c = toInt(a);
		int d = toInt(b);

		if (c == 0)
			c = 999999999;
		if (d == 0)
			d = 999999999;

		return (c < d ? c : d);

	}


	/**
	 * Keeps the first initial and the last word of the name, so "John Paul Smith" becomes "J.
	 * Smith". One full name is special-cased because its surname has several words. A team equal
	 * to the engine (case ignored) gives "(Team)", otherwise "(Team-Engine)". An empty name throws
	 * on substring.
	 */
	public static String getWinner(String name, String team, String engine) {

		String win;

		if (name.equalsIgnoreCase("Pedro de la Rosa"))
			win = "P. de la Rosa";
		else {
			String[] pns = name.split(" ");
			win = pns[0].substring(0, 1) + ". " + pns[pns.length - 1];
		}

		if (team.equalsIgnoreCase(engine))
			win += " (" + team + ")";
		else
			win += " (" + team + "-" + engine + ")";

		return win;
	}
	


	/**
	 * Returns the lowercase 32-digit hex MD5 of the UTF-8 bytes, or null on any failure, including
	 * null input.
	 */
	public static String MD5(String md5) {
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			byte[] array = md.digest(md5.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				// ORing with 0x100 makes toHexString always return three digits, and
				// substring(1,3) keeps the low two, so 0x0A gives "10a", then "0a", and its
				// leading zero survives.
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
			}
			return sb.toString();
		} catch (Exception e) {
		}
	    return null;
	}  
	 /**
	  * Checks only the first Google-type account whose name is an email, because of the break. It
	  * hashes the lowercased name and returns false on a match with either stored string; it
	  * returns true otherwise, including when there is no such account.
	  */
	 public static boolean checkGA(Context context) {
		 
		 boolean result = true;
		 AccountManager accountManager = AccountManager.get(context);
		 Pattern emailPattern = Patterns.EMAIL_ADDRESS; 
			Account[] accounts = accountManager.getAccountsByType("com.google");
			for (Account account : accounts) {
				if (emailPattern.matcher(account.name).matches()) {
					
					String df = MD5(account.name.toLowerCase());
					
					if (df.equalsIgnoreCase("c9aff2294f326b8facccc62c927b3ed3_"))
						result = false;
					if (df.equalsIgnoreCase("8906443951f00f0edfcc0d7db3561279_"))
						result = false;
					break;
				}
			}	
		return result;
	}

	 /**
	  * Returns the device's Settings.Secure.ANDROID_ID string.
	  */
	 public static String getGA(Context context) {
		 
		 String android_id = Settings.Secure.getString(context.getContentResolver(), 
                 Settings.Secure.ANDROID_ID);
		return android_id;
	}
	 
	/**
	 * Both strings are inserted as given, so any markup inside them reaches the renderer.
	 */
	public static String addColor(String str, String col) {

		String ret = "<font color=\"" + col + "\">" + str + "</font>";
		return ret;
	}

	public static String addItalic(String str) {

		String ret = "<i>" + str + "</i>";
		return ret;
	}
	
	public static String addBold(String str) {

		String ret = "<b>" + str + "</b>";
		return ret;
	}

	
	/**
	 * Gives ti1 as an ordinal when togg is set and as a plain number otherwise, bold only when ti1
	 * < ti2. (3,5,true) gives "<b>3rd</b>" and (5,3,true) gives "5th". The equal and greater cases
	 * give the same output.
	 */
	public static String getH2HWin(int ti1, int ti2, boolean togg) {

		String retStr;
		
		if (ti1 > ti2) // lenkia mase
		{
			if (togg) {
				retStr = toOrdinal(ti1);
			} else {
				retStr = String.valueOf(ti1);
			}
		} else if (ti1 < ti2) // mes lenkiam
		{
			if (togg) {
				retStr = addBold(toOrdinal(ti1));
			} else {
				retStr = addBold(String.valueOf(ti1));
			}
		} else { // nelenkia
			if (togg) {
				retStr = toOrdinal(ti1);
			} else {
				retStr = String.valueOf(ti1);
			}
		}
		return retStr;
	}

	
	/**
	 * Positions 1–6 give 9, 6, 4, 3, 2 and 1 points; any other position, including 0 and
	 * negatives, gives 0.
	 */
	public static int getPointsOur(int pos) {

		int points = 0;

		switch (pos) {

		case 1:
			points = 9;
			break;

		case 2:
			points = 6;
			break;

		case 3:
			points = 4;
			break;

		case 4:
			points = 3;
			break;

		case 5:
			points = 2;
			break;

		case 6:
			points = 1;
			break;

		default:
			points = 0;
		}
		return points;
	}

	/**
	 * Positions 1–10 give 25-18-15-12-10-8-6-4-2-1, doubled when gp_no is 19: third place in race
	 * 19 gives 30.
	 */
	public static int getPointsOff(int pos, int gp_no) {

		int mult = 1;
		int points = 0;

		if (gp_no == 19)
			mult = 2;

		switch (pos) {

		case 1:
			points = 25 * mult;
			break;

		case 2:
			points = 18 * mult;
			break;

		case 3:
			points = 15 * mult;
			break;

		case 4:
			points = 12 * mult;
			break;

		case 5:
			points = 10 * mult;
			break;

		case 6:
			points = 8 * mult;
			break;

		case 7:
			points = 6 * mult;
			break;

		case 8:
			points = 4 * mult;
			break;

		case 9:
			points = 2 * mult;
			break;

		case 10:
			points = 1 * mult;
			break;

		default:
			points = 0;
		}
		return points;
	}

	/**
	 * Case-insensitive linear search; a null name matches nothing, but a null array element
	 * throws.
	 */
	public static boolean checkInSL(String name, String[] shortlist) {

		boolean result = false;

		for (String curName : shortlist)

			if (curName.equalsIgnoreCase(name)) {
				result = true;
				break;
			}

		return result;
	}

	/**
	 * Returns the index of the first case-insensitive match, or shortlist.length when none
	 * matches. With {"A","B"}, "b" gives 1 and "c" gives 2, so callers must bounds-check.
	 */
	public static int getCountryId(String name, String[] shortlist) {

		int result = 0;

		for (String curName : shortlist)

			if (curName.equalsIgnoreCase(name)) {

				break;
			} else
				result++;
		return result;
	}
	
	/**
	 * Returns "" when second is missing or "0"; a missing first counts as 0. If either value fails
	 * to parse, p1 stays 0 and the result is a grey "0.0".
	 */
	public static String getCh(String first, String second) {
		
		String retStr;

		float p1 = 0.00f;
		
		if (first == null || first.length() == 0)
			first = "0";

		if (second == null || second.length() == 0 || second.equalsIgnoreCase("0")) {

			retStr = "";

		} else {
			try {
				p1 = Float.parseFloat(first) - Float.parseFloat(second);

			} catch (Exception e) {
				
			}
			
				// String.format follows the default locale and may produce a comma separator,
				// which remTrail0 handles.
				retStr = remTrail0(String.format("%.3f", p1));
			
			

			// Differences that round to 0.000 count as no change.
			if (p1 < 0.0005 && p1 > -0.0005) {
				retStr = addColor(retStr, "GREY");
			}
			else if (p1 > 0.000) {
				retStr = addColor("PLUS" + retStr, "RED");
			} else if (p1 < 0.000) {
				
				// The sign is flipped and the value reformatted so the label shows "MINUS" with
				// the magnitude instead of a minus sign.
				p1 = p1 * -1;
				
				retStr = remTrail0(String.format("%.3f", p1));
				retStr = addColor("MINUS" + retStr, "#006400");
			}

		}

		return retStr;
	}

	/**
	 * Strips trailing zeros but keeps one digit after a decimal dot or comma, e.g.
	 * "1.500" -> "1.5", "10.000" -> "10.0", "0,000" -> "0,0".
	 */
	public static String remTrail0 (String s) {
	
		if (s == null || s.length() == 0) return s;
	
		int min_digits = 1;
		
		// min_digits is the length up to one digit past the first separator: in "10.000" the dot
		// is at index 2, so trimming stops at length 4.
		if (s.contains(".")) min_digits = s.indexOf(".") + 2;
		else if (s.contains(",")) min_digits = s.indexOf(",") + 2;
		
		
		while ( s.endsWith("0") && s.length() != min_digits) {
	    	s = s.substring(0,s.length()-1);
	    }
	    return s;
    }
	
	/**
	 * Returns false at once for a null or empty list. Otherwise it returns true as soon as the MD5
	 * of the MD5 hex of a lowercased email-style Google account name equals any list entry, case
	 * ignored.
	 */
	public static boolean isAFK(Context context, String[] afks) {
		
		
		boolean result = false;
		
		if (afks == null || afks.length <= 0)
			return result;
					
		
		AccountManager accountManager = AccountManager.get(context);
		 Pattern emailPattern = Patterns.EMAIL_ADDRESS; 
			Account[] accounts = accountManager.getAccountsByType("com.google");
			
			// Cleared first so repeated calls don't pile up names; an early true return leaves
			// only the accounts seen so far.
			MainActivity.A_EMS = "";
			
			for (Account account : accounts) {
				if (emailPattern.matcher(account.name).matches()) {
					
					if (MainActivity.A_EMS.length()>0)
						MainActivity.A_EMS += ", ";
					MainActivity.A_EMS += account.name.toLowerCase();
					
					for (int i=0; i<afks.length; i++) {
						
						if (afks[i].equalsIgnoreCase(getDf(getDf(account.name.toLowerCase())))) {
							return true;
						}
					}
						
					
				}
			}	
		return result;
	}
	
	 /**
	  * Same hex MD5 as MD5, applied twice by isAFK; null on failure.
	  */
	 public static String getDf(String df) {
			try {
				java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
				byte[] array = md.digest(df.getBytes("UTF-8"));
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < array.length; ++i) {
					sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
				}
				return sb.toString();
			} catch (Exception e) {
			}
		    return null;
		}  
	
	/**
	 * True only when af equals the device's ANDROID_ID, case ignored; a null or empty af is always
	 * false.
	 */
	public static boolean isAFK2(Context context, String af) {
		
		if (af == null || af.length() <= 0)
			return false;
					
		String android_id = Settings.Secure.getString(context.getContentResolver(), 
                Settings.Secure.ANDROID_ID);
		
		if (af.equalsIgnoreCase(android_id))
			return true;
		
		return false;
		}
	
	
	/**
	 * Decodes every remaining byte with the named charset, and throws
	 * UnsupportedEncodingException, an IOException, for unknown names. The stream is left open for
	 * the caller.
	 */
	public static String readFully(InputStream inputStream, String encoding)
            throws IOException {
        return new String(readFully(inputStream), encoding);
    }

    private static byte[] readFully(InputStream inputStream)
            throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length = 0;
        // Reads 1024-byte chunks until read returns -1, so this blocks as long as the stream does.
        while ((length = inputStream.read(buffer)) != -1) {
            baos.write(buffer, 0, length);
        }
        return baos.toByteArray();
    }




}
