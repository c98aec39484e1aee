/*
 * Parsed create-result reply; resultId feeds the later resource and publish URLs.
 */
package app.survey.upload;

public class CreateResultResponse {

	public String resultId;

}
