/*
 * Builds a multipart/form-data body in memory on construction and POSTs it when run on a thread.
 * The body holds the header from buildHeader, the raw file bytes and the closing boundary.
 * buildHeader writes one part per form field, then the file part's disposition and content type.
 * send posts the body and reads the reply: it always clears AppState.uploading once the connection
 * is open, sets failed on errors, and sets finished when failed is not set. run drops the reply
 * bytes.
 */
package TorleNia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class MultipartPoster
    implements Runnable
{

    private byte body[];
    private String url;
    private byte response[];

    public MultipartPoster(String url, Hashtable formFields, String fieldName,
        String fileName, String contentType, byte data[])
        throws IOException
    {
        this.url = url;
        // The boundary must match the literal in send's Content-Type header; changing one requires
        // changing the other.
        String boundary = "----------V2ymHFg03ehbqgZCaKO6jy";
        String header = buildHeader(boundary, formFields, fieldName, fileName,
            contentType);
        StringBuffer footer = new StringBuffer();
        // The CRLF ends the file data, and the boundary followed by two dashes closes the body.
        footer.append("\r\n--").append(boundary).append("--\r\n");
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        byteStream.write(header.getBytes());
        byteStream.write(data);
        byteStream.write(footer.toString().getBytes());
        body = byteStream.toByteArray();
        byteStream.close();
    }

    private static String buildHeader(String boundary, Hashtable formFields,
        String fieldName, String fileName, String contentType)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("--").append(boundary).append("\r\n"); 
        // Each field becomes its own part followed by a new delimiter, so the file part comes
        // last. With field a = 1 and boundary B, the header begins --B, then name="a", a blank
        // line, 1, and --B again. Field order follows the Hashtable's enumeration.
        Enumeration keys = formFields.keys();
        String key = "";
        String value = "";
        while(keys.hasMoreElements())
        {
            key = (String)keys.nextElement();
            value = (String)formFields.get(key);
            buffer.append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n");
            buffer.append("\r\n");
            buffer.append(value).append("\r\n");
            buffer.append("--").append(boundary).append("\r\n");
        }
        buffer.append("Content-Disposition: form-data; name=\"").append(
            fieldName).append("\"; filename=\"").append(fileName).append("\"\r\n");
        buffer.append("Content-Type: ").append(contentType).append("\r\n\r\n");
        return buffer.toString();
    }

    private byte[] send() throws IOException
    {
        HttpConnection httpconnection = null;
        InputStream inputstream = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // true asks for timeout exceptions.
        httpconnection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
        try
        {
            httpconnection.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" +
                "----------V2ymHFg03ehbqgZCaKO6jy");
            httpconnection.setRequestMethod("POST");
            OutputStream os = httpconnection.openOutputStream();
            os.write(body);
            os.close();
            inputstream = httpconnection.openInputStream();
            int readbyte = -1;
            // The reply is copied one byte at a time until the end of the stream.
            while((readbyte = inputstream.read()) != -1) 
                out.write(readbyte);
            response = out.toByteArray();
        }
        catch(SecurityException s)
        {
            AppState.failed=true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            AppState.failed=true;
        }
        finally
        {
            AppState.uploading = false;
            if(!AppState.failed)
             AppState.finished=true;
            try
            {
                out.close();
                if (inputstream != null) {
                    inputstream.close();
                }

	            // Close connection 
                if (httpconnection != null) {
                    httpconnection.close();
                }
                // The body is released after the first attempt, so a later send has nothing to
                // write.
                body = null;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return response;
    }

    public final void run()
    {
        try
        {
            send();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
