/*
 * Writes the survey result JSON through field and structure methods inherited from
 * ServiceObjectWriter, adding order checks for nested element arrays and entry arrays. depth
 * counts open elements arrays and inEntryArray marks an open entries array; the checks throw
 * IOException when a call comes out of order. Calls must nest as beginElements, then beginElement
 * with its fields and an optional beginEntries, beginEntry, endEntry, endEntries run, then
 * endElement, and finally endElements.
 */
package app.survey.upload;

import app.service.ServiceObjectWriter;

import java.io.IOException;

public class JsonResultWriter extends ServiceObjectWriter {

	/**
	 * Number of open elements arrays; 0 means the writer is at the top-level object.
	 */
	private int depth = 0;
	/**
	 * A single flag for the whole writer, so only one entries array can be open at a time,
	 * whatever the depth.
	 */
	private boolean inEntryArray = false;

	public void writeVersion(int version) throws IOException {
		writeNumberField("version", version);
	}

	public void writeCaptureStartDate(String date) throws IOException {
		writeStringField("captureStartDate", date);
	}

	public void writeCaptureEndDate(String date) throws IOException {
		writeStringField("captureEndDate", date);
	}

	public void writeIncomplete(boolean incomplete) throws IOException {
		writeBooleanField("incomplete", incomplete);
	}

	public void writeLocation(double accuracy, double altitude, double longitude, double latitude, String country) {
		// Location is not written
	}

	public void writeServiceIdentifier(String serviceIdentifier) throws IOException {
		writeStringField("seviceIdentifier", serviceIdentifier);
	}

	public void writeDeviceName(String deviceName) throws IOException {
		writeStringField("deviceName", deviceName);
	}

	public void writeDeviceResultGuid(String deviceGuid) throws IOException {
		writeStringField("deviceResultGuid", deviceGuid);
	}

	public void writeFormIdentifier(String identifier) throws IOException {
		writeStringField("formIdentifier", identifier);
	}

	public void writeFormDomain(String domain) throws IOException {
		writeStringField("formDomain", domain);
	}

	public void writeFormVersion(long version) throws IOException {
		writeLongField("formVersion", version);
	}

	public void beginElements() throws IOException {
		if (depth == 0) {
			writeName("elements");
		} else {
			writeName("elements");
		}
		depth++;
	}

	/**
	 * Refuses to close while an entries array is still open, so endEntries must always come first.
	 */
	public void endElements() throws IOException {
		if (depth == 0) {
			throw new IOException("Not in element array");
		}
		if (inEntryArray) {
			throw new IOException("In entry array");
		}

		if (depth == 1) {
			endArray("elements");
		} else {
			endArray("elements");
		}
		depth--;
	}

	/**
	 * Uses the same key as writeEntryIdentifier; which object receives the value depends only on
	 * the order of the begin calls.
	 */
	public void writeElementIdentifier(String identifier) throws IOException {
		writeStringField("identifier", identifier);
	}

	public void writeElementType(String type) throws IOException {
		writeStringField("type", type);
	}

	public void writeResponseDate(String responseDate) throws IOException {
		writeStringField("responseDate", responseDate);
	}

	public void writeEntryIdentifier(String identifier) throws IOException {
		writeStringField("identifier", identifier);
	}

	public void writeEntryType(String type) throws IOException {
		writeStringField("type", type);
	}

	public void writeResourceIdentifier(String identifier) throws IOException {
		writeStringField("resourceIdentifier", identifier);
	}

	public void writeValue(String value) throws IOException {
		writeStringField("value", value);
	}

	public void beginElement() throws IOException {
		beginObject();
	}

	/**
	 * Requires an open elements array and no open entries array, so entries arrays never nest.
	 */
	public void beginEntries() throws IOException {
		if (depth == 0) {
			throw new IOException("Not in element array");
		}
		if (inEntryArray) {
			throw new IOException("Already in entry array");
		}
		
		writeName("entries");

		inEntryArray = true;
	}

	public void beginEntry() throws IOException {
		beginObject();
	}

	public void endEntries() throws IOException {
		if (!inEntryArray) {
			throw new IOException("Not in entry array");
		}

		endArray("entries");
		inEntryArray = false;
	}

	public void endElement() throws IOException {
		endObject();
	}

	public void endEntry() throws IOException {
		endObject();
	}
}
