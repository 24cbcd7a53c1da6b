/*
 * Output stream for attachment bytes that either wraps a given stream or targets a servlet
 * response. In response mode the content type can be set until the first write or flush. That call
 * fetches the response's output stream and drops the response reference, so canSetContentType
 * returns false from then on. close only clears both references, and later writes then throw
 * IOException.
 */
package com.torlavex.festival.attachments;

import com.torlavex.festival.generalservices.io.TypedOutputStream;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

public class AttachmentOutputStream
extends OutputStream
implements TypedOutputStream
{
    private HttpServletResponse response;
    private OutputStream outStream;

    public AttachmentOutputStream(HttpServletResponse response)
    {
        this.response = response;
        this.outStream = null;
    }

    public AttachmentOutputStream(OutputStream outStream)
    {
        this.response = null;
        this.outStream = outStream;
    }

    /**
     * Requires response mode before any write. The assertions check this only when assertions are
     * enabled; otherwise a null response gives a NullPointerException.
     */
    public void setContentType(ContentType contentType)
    {
        //precondition(s):
        assert (outStream == null) : "contentType cannot be set after data writing started";
        assert (contentType != null) : "contentType required";

        LogSystem.debug(getClass(), "Setting attachment content type: {}", contentType);
        String mimeType = contentType.getMimeType();
        response.setContentType(mimeType);
    }

    public boolean canSetContentType()
    {
        return response != null;
    }

    private void ensureOutStreamAvailable()
      throws IOException
    {
        if (null == outStream)
        {
            if (null == response)
            {
                throw new IOException("Output stream not available.");
            }
            // Dropping the response here is what makes canSetContentType return false once writing
            // has started.
            outStream = response.getOutputStream();
            response = null;
            LogSystem.debug(getClass(), "Writing attachment to output stream");
        }
    }

    public void write(int dataByte)
      throws IOException
    {
        ensureOutStreamAvailable();
        outStream.write(dataByte);
    }

    public void write(byte[] buf)
      throws IOException
    {
        ensureOutStreamAvailable();
        outStream.write(buf);
    }

    public void write(byte[] buf, int offset, int length)
      throws IOException
    {
        ensureOutStreamAvailable();
        outStream.write(buf, offset, length);
    }

    public void flush()
      throws IOException
    {
        ensureOutStreamAvailable();
        outStream.flush();
    }

    /**
     * The underlying stream's close method is not called.
     */
    public void close()
      throws IOException
    {
        outStream = null;
        response = null;
    }
}
