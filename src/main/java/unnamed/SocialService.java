package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The cloud's social service: builds a request URL and reads the profile it answers.
 */
public final class SocialService {

	/**
	 * Puts value in place of the first key in url; a url without key is returned as it is.
	 */
	public String buildUrl(String url, String key, String value) {
		int index = url.indexOf(key);
		if (index < 0) {
			return url;
		}
		return url.substring(0, index) + value + url.substring(index + key.length());
	}

	/**
	 * Asks url for the social profile and parses the answer.
	 */
	public SocialProfile request(String url) throws IOException {
		AppConfig config = AppConfig.getInstance();
		HttpConnection connection = (HttpConnection) Connector.open(url);
		InputStream in = null;
		try {
			connection.setRequestProperty("Content-Type", config.getContentType());
			connection.setRequestProperty("Accept", config.getAcceptType());
			in = connection.openInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int count;
			while ((count = in.read(buffer)) != -1) {
				body.write(buffer, 0, count);
			}
			return new SocialProfileParser().buildSocialProfile(new String(body.toByteArray(), "UTF-8"));
		} finally {
			if (in != null) {
				in.close();
			}
			connection.close();
		}
	}
}
