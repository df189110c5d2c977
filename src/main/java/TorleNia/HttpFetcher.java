/*
 * Reads the body of one HTTP URL when run on a thread and reports the outcome through AppState
 * flags. run calls fetch, which returns null for a security refusal, a failed open or read, or any
 * of a set of error codes. fetch returns an empty string for any other non-200 code, and otherwise
 * the body decoded with the platform's default charset. A null result sets AppState.noResponse;
 * when mode is 1, a body longer than one character sets AppState.hasText.
 */
package TorleNia;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches a URL over HTTP and records whether a response arrived.
 */
public final class HttpFetcher implements Runnable {
    private String url, response;
   /**
    * Only the value 1 lets run set AppState.hasText; it starts at 0 and the constructor leaves it
    * there.
    */
   int mode=0;

    public HttpFetcher(String url, boolean b) {
        this.url=url;
      
    }

	private String fetch() {
        HttpConnection connection = null;
        InputStream input = null;
        String result = "";

        try {
        	// If open throws IOException, the trace is printed and connection stays null, so the
        	// first getResponseCode call below throws and the general catch returns null.
        	try {
                connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true );
        	} catch (IOException ioe) {
        		ioe.printStackTrace();
        	}
        } catch (SecurityException se) {
        	// A refused network permission also sets AppState.failed, in addition to the
        	// noResponse that run sets for the null result.
        	AppState.failed = true;
        	return null;
        }

        try {
            // Normally only 200 = OK
            if (connection.getResponseCode() == HttpConnection.HTTP_BAD_GATEWAY) return null;
            if (connection.getResponseCode() == HttpConnection.HTTP_CLIENT_TIMEOUT) return null;
            if (connection.getResponseCode() == HttpConnection.HTTP_GATEWAY_TIMEOUT) return null;
            if (connection.getResponseCode() == HttpConnection.HTTP_REQ_TOO_LONG) return null;
            if (connection.getResponseCode() == HttpConnection.HTTP_GONE) return null;
            if (connection.getResponseCode() == HttpConnection.HTTP_VERSION) return null; 
            if (connection.getResponseCode() == HttpConnection.HTTP_UNSUPPORTED_TYPE) return null; 
            if (connection.getResponseCode() == HttpConnection.HTTP_UNAVAILABLE) return null;
            // Any other non-200 code gives the empty result, so run sets neither noResponse nor
            // hasText.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) { // Not a 200 result code
                return result;
            }
            int len = (int)connection.getLength();
            input = connection.openInputStream();

            // getLength returns -1 when the server sends no length, so the body is read in
            // 1500-byte chunks until the end of the stream.
            if (len == -1) {
                byte[] buffer = new byte[1500];
                int	actual;

                ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
                
                while ((actual = input.read(buffer)) != -1) {
                    tempStream.write( buffer, 0, actual);
                }

                result = new String (tempStream.toByteArray());
                tempStream.close();
            } else {
                // With a known length, readFully needs exactly len bytes; a shorter body throws,
                // and the catch below returns null.
                DataInputStream dis = new DataInputStream(input);
                byte[]	buffer	= new byte[len];
                dis.readFully(buffer);
                result =  new String(buffer);
            }

            // Close streams first
            try {
                if (input != null) {
                    input.close();
                }
            } catch(Throwable tw) {
                return null;
            }
            // Close connection
            try {
                if (connection != null) {
                    connection.close();
                }
                return result;
            } catch (Exception e) {
            }
            return null;
        } catch (IOException ioe) {
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            // An answer left early, on an error code or a failed read, is closed here too.
            try {
                if (input != null) {
                    input.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
        }
    }
	     
    
    public final void run() {
       response = fetch();
        
       if(response==null){
    	   AppState.noResponse=true;
          
       }
       else if(mode==1 && response.length()>1){
    	   AppState.hasText=true;
       }
       
        return;
    }
}
