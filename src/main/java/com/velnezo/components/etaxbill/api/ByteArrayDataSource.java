/*
 * Wraps an in-memory byte array and a fixed content type as a JavaBeans Activation data source, so
 * the bytes can be handed to JavaMail's MimeMultipart, which reads them back through
 * getInputStream.
 */
package com.velnezo.components.etaxbill.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import javax.activation.DataSource;

public class ByteArrayDataSource implements DataSource, Serializable {

    private static final long serialVersionUID = 9179194301410526578L;
    /**
     * The constructor stores the caller's array itself, not a copy, so later changes to that array
     * show up in every stream opened afterwards.
     */
    byte[] bytes = null;
    String contentType = null;
    String soureName = null;

    public ByteArrayDataSource(byte[] bytes, String contentType) {
        this.bytes = bytes;
        this.contentType = contentType;
    }

    /** 
     * @see javax.activation.DataSource#getInputStream()
     */
    public InputStream getInputStream() throws IOException {
        // Each call returns a new stream positioned at the start, so the same bytes can be read
        // any number of times.
        return new ByteArrayInputStream(bytes);
    }

    /** 
     * @see javax.activation.DataSource#getOutputStream()
     */
    public OutputStream getOutputStream() throws IOException {
        // Bytes written to the returned stream are not stored back into this source.
        return new ByteArrayOutputStream();
    }

    /** 
     * @see javax.activation.DataSource#getContentType()
     */
    public String getContentType() {
        return contentType;
    }

    /** 
     * @see javax.activation.DataSource#getName()
     */
    public String getName() {
        return soureName;
    }

    public void setName(String name) {
        soureName = name;
    }

}
