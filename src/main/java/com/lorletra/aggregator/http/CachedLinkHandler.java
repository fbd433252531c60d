/*
 * Reads a whole response body into memory, picks a character set and hands the decoded text to the
 * subclass's string-based processContent. The charset comes from the Content-Type header when
 * LinkHandler found one, otherwise from EncodingUtils sniffing the bytes, otherwise utf-8.
 */
package com.lorletra.aggregator.http;

import com.lorletra.aggregator.io.StreamHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public abstract class CachedLinkHandler<T> extends LinkHandler<T> {

    public CachedLinkHandler(String link) throws LinkHandlerException {
        super(link);
    }

    @Override
    protected final T processContent(InputStream contentInputStream, String encoding) throws IOException, LinkHandlerException {
        // read content
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The whole body is buffered because the charset sniffing below needs the raw bytes before
        // any decoding.
        StreamHelper.copyAndClose(contentInputStream, byteArrayOutputStream);
        byte[] contentBytes = byteArrayOutputStream.toByteArray();

        // get encoding
        if (encoding == null) {
            encoding = EncodingUtils.getEncoding(contentBytes);
            // fallback to utf-8
            if (encoding == null) {
                encoding = "utf-8";
            }
        }

        try {
            String content = new String(contentBytes, encoding);
            return processContent(content);
        } catch (UnsupportedEncodingException exception) {
            // The new exception carries only the charset name as its message, which
            // LinkHandler.process puts into its unsupported-encoding error text.
            throw new UnsupportedEncodingException(encoding);
        }
    }

    protected abstract T processContent(String content) throws IOException, LinkHandlerException;

}
