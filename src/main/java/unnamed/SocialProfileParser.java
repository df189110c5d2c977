package unnamed;

public final class SocialProfileParser extends ResponseParser {
	public final SocialProfile buildSocialProfile( String jsonMessage ) {
		JsonNode response = getServiceNode( "social", jsonMessage );
		SocialProfile socialProfile = new SocialProfile();
		// The raw message and its status are stored before any field is read, so they are set even
		// when no branch below matches.
		socialProfile.setResponse(jsonMessage);
		socialProfile.setStatus(parseStatus(jsonMessage));		
		populateFields( socialProfile, response );
		// if user details are coming.		
		if ( response.has( "friends" ) ) {
			// "friends" may be a single object or a list. Each list entry gets its own FriendSink.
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
			// "me" is read only when it is an object. Any other value is skipped.
			if ( response.get( "me" ) instanceof JsonNode ) {
				JsonNode node = response.getNode( "me" );
				populateFields( new UserSink(socialProfile), node );
			}
		}
		return socialProfile;
	}
	
	/**
	 * Dispatches on the runtime type of pojo, and only these three types are handled. A node with
	 * no field names, where getFieldNames returns null, changes nothing.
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
					String tmpField;
				    if ( fieldName.equals( "userName") ) {
					    // UserName
				    	tmpField = "" + node.get( fieldName );
				    	profile.userName = tmpField;
				    }
				    if ( fieldName.equals( "status") ) {
				    	tmpField = "" + node.get( fieldName);
				    	profile.socialStatus = tmpField;
				    }
				    if ( fieldName.equals( "facebookAppId") ) {
				    	tmpField = "" + node.get( fieldName);
				    	profile.facebookAppId = tmpField;
				    }
				    if ( fieldName.equals( "facebookAppSecret") ) {
				    	tmpField = "" + node.get( fieldName);
				    	profile.facebookAppSecret = tmpField;
				    }
				    if ( fieldName.equals( "facebookAccessToken") ) {
				    	tmpField = "" + node.get( fieldName);
				    	profile.facebookAccessToken = tmpField;
				    }
				    if ( fieldName.equals( "twitterConsumerKey") ) {
				    	tmpField = "" + node.get( fieldName);
				    	profile.twitterConsumerKey = tmpField;
				    }
				    if ( fieldName.equals( "twitterConsumerSecret") ) {
				    	tmpField = "" + node.get( fieldName);
				    	profile.twitterConsumerSecret = tmpField;
				    }
				    if ( fieldName.equals( "twitterAccessToken") ) {
				    	tmpField = "" + node.get( fieldName);
				    	profile.twitterAccessToken = tmpField;
				    }
				    if ( fieldName.equals( "twitterAccessTokenSecret") ) {
				    	tmpField = "" + node.get( fieldName);
				    	profile.twitterAccessTokenSecret = tmpField;
				    }
				    if ( fieldName.equals( "linkedinApiKey") ) {
				    	tmpField = "" + node.get( fieldName);
				    	profile.linkedinApiKey = tmpField;
				    }
				    if ( fieldName.equals( "linkedinSecretKey") ) {
				    	tmpField = "" + node.get( fieldName);
				    	profile.linkedinSecretKey = tmpField;
				    }
				    if ( fieldName.equals( "linkedinAccessToken") ) {
				    	tmpField = "" + node.get( fieldName);
				    	profile.linkedinAccessToken = tmpField;
				    }
				    if ( fieldName.equals( "linkedinAccessTokenSecret") ) {
				    	tmpField = "" + node.get( fieldName);
				    	profile.linkedinAccessTokenSecret = tmpField;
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
				    	tmpField = "" + node.get( fieldName );
				    	friend.name = tmpField;
				    }
				    if ( fieldName.equals( "picture") ) {
				    	tmpField = "" + node.get( fieldName);
				    	friend.picture = tmpField;
				    }
				    if ( fieldName.equals( "id") ) {
				    	tmpField = "" + node.get( fieldName);
				    	friend.id = tmpField;
				    }
				    if ( fieldName.equals( "installed") ) {
				    	tmpField = "" + node.get( fieldName);
				    	if ( tmpField != null ) {//parse bool
					   		friend.installed = tmpField.trim().equalsIgnoreCase( "true" );
					   	} 
				    }
				}
			}
			//USER Details.
		} else if ( pojo instanceof UserSink ) {
			// This cast follows the instanceof check above.
			UserSink dtls = (UserSink) pojo;
			String fields[];
			int index = 0;
			if ( ( fields = getFieldNames( node ) ) != null ) {
				for ( index = 0; index < fields.length; index++ ) {
					String fieldName = fields[ index ];
					String tmpField;
				    if ( fieldName.equals( "name") ) {
					    // UserName
				    	tmpField = "" + node.get( fieldName );
				    	dtls.name = tmpField;
				    }
				    if ( fieldName.equals( "picture") ) {
				    	tmpField = "" + node.get( fieldName);
				    	dtls.picture = tmpField;
				    }
				    // Concatenating with "" turns the value into text, and a null reference becomes "null".
				    if ( fieldName.equals( "id") ) {
				    	tmpField = "" + node.get( fieldName);
				    	dtls.value = tmpField;
				    }
				}
			}
		}
	}
}
