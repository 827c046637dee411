/* Stand-in for the gateway and its console (the host cannot be had here): a policy context with plain variables,
 * ${name} expansion and message variables. */
package com.dalretec.policy.host;

import com.dalretec.policy.assertion.ext.message.CustomContentType;
import com.dalretec.policy.assertion.ext.message.CustomMessage;
import com.dalretec.policy.assertion.ext.message.CustomPolicyContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostPolicyContext implements CustomPolicyContext {
    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)}");
    private static final Pattern CONTENT_TYPE =
            Pattern.compile("\\s*([\\w.+-]+)/([\\w.+-]+)\\s*(;\\s*[\\w.+-]+\\s*=\\s*(\"[^\"]*\"|[^;\\s]+)\\s*)*");

    private final Map<String, String> variables = new LinkedHashMap<>();
    final Map<String, Message> messages = new LinkedHashMap<>();

    public void setVariable(String name, String value) {
        variables.put(name, value);
    }

    /** Puts a message into a message variable, as the request arrives. */
    public void setMessage(String name, byte[] body, String contentType) throws IOException {
        Message message = new Message();
        message.body = body;
        message.contentType = createContentType(contentType);
        messages.put(name, message);
    }

    /** @return the messages that the assertion wrote, by variable name */
    public Map<String, Message> getWrittenMessages() {
        Map<String, Message> written = new LinkedHashMap<>();
        messages.forEach((name, message) -> {
            if (message.written) written.put(name, message);
        });
        return written;
    }

    @Override
    public Object getVariable(String name) {
        return variables.get(name);
    }

    @Override
    public CustomMessage getMessage(String name) {
        return messages.computeIfAbsent(name, n -> new Message());
    }

    @Override
    public String expandVariable(String text) {
        if (text == null) return null;
        Matcher matcher = REFERENCE.matcher(text);
        return matcher.replaceAll(r -> Matcher.quoteReplacement(variables.getOrDefault(r.group(1).trim(), "")));
    }

    @Override
    public CustomContentType createContentType(String value) throws IOException {
        Matcher matcher = value == null ? null : CONTENT_TYPE.matcher(value);
        if (matcher == null || !matcher.matches()) throw new IOException("not a content type: " + value);
        String subtype = matcher.group(2).toLowerCase();
        String type = matcher.group(1).toLowerCase() + "/" + subtype;
        boolean xml = type.equals("text/xml") || type.equals("application/xml") || subtype.endsWith("+xml");
        boolean json = type.equals("application/json") || subtype.endsWith("+json");
        String fullValue = value.trim();
        return new CustomContentType() {
            public boolean isXml() {
                return xml;
            }

            public boolean isJson() {
                return json;
            }

            public String getFullValue() {
                return fullValue;
            }
        };
    }

    /** A message variable: a body and its content type; a new one has neither. */
    public static class Message implements CustomMessage {
        byte[] body;
        CustomContentType contentType;
        boolean written;

        public byte[] getBody() {
            return body;
        }

        @Override
        public InputStream getInputStream() {
            return body == null ? null : new ByteArrayInputStream(body);
        }

        @Override
        public void setInputStream(InputStream inputStream) {
            try {
                body = inputStream.readAllBytes();
                written = true;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public CustomContentType getContentType() {
            return contentType;
        }

        @Override
        public void setContentType(CustomContentType contentType) {
            this.contentType = contentType;
            written = true;
        }
    }
}
