/*
 * A tree node holding a string value and a list of child nodes of the same type; both fields start
 * non-null.
 */
package com.teltaria.engine.net.service.model.json;

import java.util.ArrayList;
import java.util.List;

public class LinkedDropDownItem {
	public String value = "";
	public List<LinkedDropDownItem> items = new ArrayList<>();
}
