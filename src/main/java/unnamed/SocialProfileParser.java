/*
 * Turns a JSON response into a SocialProfile. buildSocialProfile takes the "social" service node,
 * records the raw text and parsed status, then copies known top-level keys onto the profile. If
 * the node has "friends", each friend object, whether one object or each element of a list, is
 * copied into a new FriendSink; otherwise a "me" object is copied into a new UserSink.
 * populateFields picks which keys to read from the target's runtime type and ignores all other
 * keys.
 */
package unnamed;

public final class SocialProfileParser extends ResponseParser {
	public final SocialProfile buildSocialProfile( String jsonMessage ) {
		JsonNode response = getServiceNode( "social", jsonMessage );
		SocialProfile socialProfile = new SocialProfile();
		socialProfile.setResponse(jsonMessage);
		socialProfile.setStatus(parseStatus(jsonMessage));		
		populateFields( socialProfile, response );
		// if user details are coming.		
		if ( response.has( "friends" ) ) {
			// A single friend arrives as an object; otherwise the value is read as a list and each
			// element gets its own FriendSink.
			if ( response.get( "friends" ) instanceof JsonNode ) {
				JsonNode node = response.getNode( "friends" );
				populateFields( new FriendSink(socialProfile), node );
				
			} else {
				JsonNodeList list = response.getList( "friends" );
				for ( int i = 0; i < list.size(); i ++ ) {
					JsonNode node = list.get( i );
					populateFields( new FriendSink(socialProfile), node );
				}
			}
		} else if ( response.has( "me" ) ) {			
			if ( response.get( "me" ) instanceof JsonNode ) {
				JsonNode node = response.getNode( "me" );
				// Constructing the UserSink stores it in socialProfile.user, so the filled details
				// stay reachable from the profile without an assignment here.
				populateFields( new UserSink(socialProfile), node );
			}
		}
		return socialProfile;
	}
	
	/**
	 * Fills the target from the node's fields; a target of any other type, or a node for which
	 * getFieldNames returns null, is left untouched.
	 */
	private void populateFields( Object pojo, JsonNode node ) {
		//SOCIAL PROFILE
		if ( pojo instanceof SocialProfile ) {
			SocialProfile profile = (SocialProfile) pojo;
			String fields[];
			int index = 0;
			if ( ( fields = getFieldNames( node ) ) != null ) {
				for ( index = 0; index < fields.length; index++ ) {
					String fieldName = fields[ index ];
				    // The checks are separate ifs rather than else-ifs, but a field name can equal
				    // at most one literal, so at most one assignment runs for each name.
				    if ( fieldName.equals( "userName") ) {
					    // UserName
				    	profile.userName = "" + node.get( fieldName );
				    }
				    if ( fieldName.equals( "status") ) {
				    	// The JSON "status" key goes to socialStatus, kept apart from the response
				    	// status already set through parseStatus.
				    	profile.socialStatus = "" + node.get( fieldName);
				    }
				    if ( fieldName.equals( "facebookAppId") ) {
				    	profile.facebookAppId = "" + node.get( fieldName);
				    }
				    if ( fieldName.equals( "facebookAppSecret") ) {
				    	profile.facebookAppSecret = "" + node.get( fieldName);
				    }
				    if ( fieldName.equals( "facebookAccessToken") ) {
				    	profile.facebookAccessToken = "" + node.get( fieldName);
				    }
				    if ( fieldName.equals( "twitterConsumerKey") ) {
				    	profile.twitterConsumerKey = "" + node.get( fieldName);
				    }
				    if ( fieldName.equals( "twitterConsumerSecret") ) {
				    	profile.twitterConsumerSecret = "" + node.get( fieldName);
				    }
				    if ( fieldName.equals( "twitterAccessToken") ) {
				    	profile.twitterAccessToken = "" + node.get( fieldName);
				    }
				    if ( fieldName.equals( "twitterAccessTokenSecret") ) {
				    	profile.twitterAccessTokenSecret = "" + node.get( fieldName);
				    }
				    if ( fieldName.equals( "linkedinApiKey") ) {
				    	profile.linkedinApiKey = "" + node.get( fieldName);
				    }
				    if ( fieldName.equals( "linkedinSecretKey") ) {
				    	profile.linkedinSecretKey = "" + node.get( fieldName);
				    }
				    if ( fieldName.equals( "linkedinAccessToken") ) {
				    	profile.linkedinAccessToken = "" + node.get( fieldName);
				    }
				    if ( fieldName.equals( "linkedinAccessTokenSecret") ) {
				    	profile.linkedinAccessTokenSecret = "" + node.get( fieldName);
				    }
				}
			}
			//SOCIAL USER DETAILS
		} else if ( pojo instanceof FriendSink ) {
			FriendSink friend = (FriendSink) pojo;
			String fields[];
			int index = 0;
			if ( ( fields = getFieldNames( node ) ) != null ) {
				for ( index = 0; index < fields.length; index++ ) {
					String fieldName = fields[ index ];
					String tmpField;
				    if ( fieldName.equals( "name") ) {
					    // UserName
				    	friend.name = "" + node.get( fieldName );
				    }
				    if ( fieldName.equals( "picture") ) {
				    	friend.picture = "" + node.get( fieldName);
				    }
				    if ( fieldName.equals( "id") ) {
				    	friend.id = "" + node.get( fieldName);
				    }
				    if ( fieldName.equals( "installed") ) {
				    	tmpField = "" + node.get( fieldName);
				    	// installed becomes true only when the trimmed text equals true ignoring
				    	// case; for example " TRUE " gives true, while "1" or "yes" gives false.
				    	if ( tmpField != null ) {//parse bool
					   		friend.installed = tmpField.trim().equalsIgnoreCase( "true" );
					   	} 
				    }
				}
			}
			//USER Details.
		} else if ( pojo instanceof UserSink ) {
			UserSink user = (UserSink) pojo;
			String fields[];
			int index = 0;
			if ( ( fields = getFieldNames( node ) ) != null ) {
				for ( index = 0; index < fields.length; index++ ) {
					String fieldName = fields[ index ];
				    if ( fieldName.equals( "name") ) {
					    // UserName
				    	user.name = "" + node.get( fieldName );
				    }
				    if ( fieldName.equals( "picture") ) {
				    	user.picture = "" + node.get( fieldName);
				    }
				    // Concatenating with "" turns the value into text, and a null reference becomes "null".
				    if ( fieldName.equals( "id") ) {
				    	user.id = "" + node.get( fieldName);
				    }
				}
			}
		}
	}
}
