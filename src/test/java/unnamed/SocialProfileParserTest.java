package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SocialProfileParserTest {

    static SocialProfile parse(String success, String social) {
        return new SocialProfileParser().buildSocialProfile(
                "{\"response\": {\"success\": " + success + ", \"social\": " + social + "}}");
    }

    @Test
    public void meGivesTheUserId() {
        SocialProfile profile = parse("true", "{\"me\": {\"id\": 1001, \"name\": \"Alice\"}}");
        assertTrue(profile.isValid());
        assertEquals("1001", profile.user.value);
    }

    @Test
    public void anUnsuccessfulAnswerIsNotValid() {
        SocialProfile profile = parse("false", "{\"message\": \"Unknown access token\"}");
        assertFalse(profile.isValid());
        assertNull(profile.user);
    }

    @Test
    public void friendsAsObjectOrListAreReadInsteadOfMe() {
        String me = "\"me\": {\"id\": \"1001\"}";
        assertNull(parse("true", "{\"friends\": {\"id\": \"7\", \"installed\": true}, " + me + "}").user);
        assertNull(parse("true", "{\"friends\": [{\"id\": \"7\"}, {\"name\": \"Bo\"}], " + me + "}").user);
    }

    @Test
    public void meThatIsNoObjectIsSkipped() {
        assertNull(parse("true", "{\"me\": \"1001\"}").user);
    }
}
