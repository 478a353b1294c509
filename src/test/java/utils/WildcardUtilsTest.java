/*
 * Tests WildcardUtils.wildcardMatch, where * matches any run of characters, ? exactly one, and an
 * optional flag decides whether case counts.
 */
package utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WildcardUtilsTest {

    @Test
    public void starMatchesAnyRunAndQuestionMarkOneCharacter() {
        assertTrue(WildcardUtils.wildcardMatch("*.jar", "installer.jar"));
        // Without the flag, case is ignored, so install*.JAR matches InstallerResources1.jar.
        assertTrue(WildcardUtils.wildcardMatch("install*.JAR", "InstallerResources1.jar"));
        assertTrue(WildcardUtils.wildcardMatch("a?c", "abc"));
        assertFalse(WildcardUtils.wildcardMatch("a?c", "ac"));
        assertFalse(WildcardUtils.wildcardMatch("*.zip", "installer.jar"));
        // * also matches the empty run, so an empty name passes * but not a*.
        assertTrue(WildcardUtils.wildcardMatch("*", ""));
        assertFalse(WildcardUtils.wildcardMatch("a*", ""));
        assertTrue(WildcardUtils.wildcardMatch("installer*", "installer"));
    }

    @Test
    public void questionMarksAfterAStarNeedThatManyCharacters() {
        // The two ? still need two characters after the star's run: abx has a and b before x, but
        // ax has only one.
        assertTrue(WildcardUtils.wildcardMatch("*??x", "abx"));
        assertFalse(WildcardUtils.wildcardMatch("*??x", "ax"));
        // at the end of the pattern too
        assertTrue(WildcardUtils.wildcardMatch("a*??", "abcd"));
        assertFalse(WildcardUtils.wildcardMatch("a*??", "ab"));
    }

    @Test
    public void caseMattersOnlyWhenAsked() {
        assertTrue(WildcardUtils.wildcardMatch("README*", "readme.txt", false));
        // Passing true makes case count.
        assertFalse(WildcardUtils.wildcardMatch("README*", "readme.txt", true));
    }
}
