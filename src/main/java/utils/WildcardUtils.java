package utils;

public final class WildcardUtils {
	/**
	 * Matching is case-insensitive.
	 */
	public static boolean wildcardMatch (String iPatternString, String iInputString) {
		return (wildcardMatch (iPatternString, iInputString, false));
	}
	/**
	* Tests whether or not a given string matches a wildcard expression
	*
	* @param iPatternString The pattern to match the input string
	* @param iInputString The input string to test
	* @param iCaseSensitive Determines if the match should be case sensitive or not
	* @return A boolean value based upon the result of the match
	*/
	public static boolean wildcardMatch (String iPatternString, String iInputString,
		boolean iCaseSensitive) {
		// ************* local variable declarations ************
		String patternString, inputString;
		char pChar;
		int pPos = 0,
		  tPos = 0,
		  qCount = 0,
		  patternLength,
		  tempQCount,
		  stringLength;
		
		// ************* begin processing ************
		if (iCaseSensitive == true) {
			patternString = iPatternString;
			inputString = iInputString;
		}
		else {
			patternString = iPatternString.toLowerCase ();
			inputString = iInputString.toLowerCase ();
		}
		
		// extract the string lengths
		patternLength = patternString.length ();
		stringLength = inputString.length ();
		
		// short-circuit the test if the pattern is just an "*"
		if (patternString.equals ("*")) {
			return (true);
		}
		
		// Running past the end of either string throws, and that throw ends the loop as "no
		// match". An empty input therefore never matches unless the pattern is exactly "*".
		try {
			// sync up to the first character in the inputString
			pChar = inputString.charAt (0);
			while (true) {
				// extract the next character from the pattern
				char nextChar = patternString.charAt (pPos++);
				if ((nextChar == pChar) || (nextChar == '?')) {
					// Succeeds only when the last input character and the last pattern character
					// are consumed together, or the pattern has only stars left, which match nothing.
					if ((tPos == stringLength - 1) && (patternString.substring (pPos).replace ("*", "").length () == 0)) {
						return (true);
					}
					pChar = inputString.charAt (++tPos);
				}
				else if (nextChar == '*') {
					if (pPos == patternLength) {
						return (true);
					}
					nextChar = patternString.charAt (pPos);
					tempQCount = 0;
					// Counts the run of '?' after '*'. The skip that follows must cover at least
					// that many characters.
					while (nextChar == '?') {
						++tempQCount;
						if (pPos == patternLength - 1) {
							break;
						}
						else {
							nextChar = patternString.charAt (++pPos);
						}
					}
					// '?'s that end the pattern leave the star the rest of the input, which must hold
					// at least that many characters.
					if (nextChar == '?') {
						return (stringLength - tPos >= tempQCount);
					}
					qCount = 0;
					// Skips input up to the first character equal to the next pattern character.
					// That choice is never revisited.
					while (nextChar != pChar) {
						++tPos;
						pChar = inputString.charAt (tPos);
						++qCount;
					}
					if (qCount < tempQCount) {
						return (false);
					}
				}
				else {
					return (false);
				}
			}
		}
		catch (Exception exc) {
		}
		return (false);
	}
}
