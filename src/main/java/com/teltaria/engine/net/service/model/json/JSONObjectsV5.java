/*
 * An empty class with no fields or nested types.
 */
package com.teltaria.engine.net.service.model.json;

public class JSONObjectsV5 {
}
