/*
 * Feeds SocialProfileParser JSON answers and checks the SocialProfile it builds. The checks cover
 * the user from "me", copied service fields, an unsuccessful answer, friends given as an object or
 * a list, and a "me" that is not an object.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SocialProfileParserTest {

    /**
     * Both arguments are pasted into the text raw, so they must already be JSON.
     */
    static SocialProfile parse(String success, String social) {
        return new SocialProfileParser().buildSocialProfile(
                "{\"response\": {\"success\": " + success + ", \"social\": " + social + "}}");
    }

    @Test
    public void meGivesTheUserIdAndName() {
        SocialProfile profile = parse("true", "{\"me\": {\"id\": 1001, \"name\": \"Alice\"}}");
        assertTrue(profile.isValid());
        // A numeric id of 1001 comes back as the string "1001".
        assertEquals("1001", profile.user.id);
        assertEquals("Alice", profile.user.name);
    }

    @Test
    public void theServiceFieldsReachTheProfile() {
        SocialProfile profile = parse("true", "{\"userName\": \"alice\", \"twitterAccessToken\": \"t-1\"}");
        assertEquals("alice", profile.userName);
        assertEquals("t-1", profile.twitterAccessToken);
    }

    @Test
    public void anUnsuccessfulAnswerIsNotValid() {
        SocialProfile profile = parse("false", "{\"message\": \"Unknown access token\"}");
        assertFalse(profile.isValid());
        // success false makes the profile invalid and leaves the user unset.
        assertNull(profile.user);
    }

    @Test
    public void friendsAsObjectOrListAreReadInsteadOfMe() {
        String me = "\"me\": {\"id\": \"1001\"}";
        // Once friends are present, "me" is not read and user stays null; a single friend object
        // becomes a one-element list.
        SocialProfile one = parse("true", "{\"friends\": {\"id\": \"7\", \"installed\": true}, " + me + "}");
        assertNull(one.user);
        assertEquals("7", ((FriendSink) one.friends.elementAt(0)).id);
        assertTrue(((FriendSink) one.friends.elementAt(0)).installed);
        // List entries may lack fields: the second entry has only a name.
        SocialProfile list = parse("true", "{\"friends\": [{\"id\": \"7\"}, {\"name\": \"Bo\"}], " + me + "}");
        assertNull(list.user);
        assertEquals(2, list.friends.size());
        assertEquals("Bo", ((FriendSink) list.friends.elementAt(1)).name);
    }

    @Test
    public void meThatIsNoObjectIsSkipped() {
        // A "me" that is a string is skipped without an error.
        assertNull(parse("true", "{\"me\": \"1001\"}").user);
    }
}
