/* Stand-in for the gateway's custom-assertion API (the host cannot be had here): only the members that the plug-in calls. */
package com.dalretec.policy.assertion.ext.message;

import java.io.InputStream;

public interface CustomMessage {
    InputStream getInputStream() throws CustomMessageAccessException;

    void setInputStream(InputStream inputStream) throws CustomMessageAccessException;

    CustomContentType getContentType() throws CustomMessageAccessException;

    void setContentType(CustomContentType contentType) throws CustomMessageAccessException;
}
