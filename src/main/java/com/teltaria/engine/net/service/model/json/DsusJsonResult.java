/*
 * One response shape with a success flag, a status string and a result identifier.
 */
package com.teltaria.engine.net.service.model.json;

public class DsusJsonResult{
	@SuppressWarnings("unused")
	public static class Json_Dsus_ResponseModel{
		public boolean success;
		public String Status;
		public String ResultIdentifier;
	}
}
