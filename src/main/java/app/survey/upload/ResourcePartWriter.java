/*
 * Writes the JSON body for one uploaded resource: its identifier, content type and content, each
 * as a string field through the inherited ServiceObjectWriter.
 */
package app.survey.upload;

import app.service.ServiceObjectWriter;

import java.io.IOException;

public class ResourcePartWriter extends ServiceObjectWriter {

	public void writeIdentifier(String identifier) throws IOException {
		writeStringField("identifier", identifier);
	}

	public void writeContentType(String contentType) throws IOException {
		writeStringField("contentType", contentType);
	}

	public void writeContent(String content) throws IOException {
		writeStringField("content", content);
	}
}
