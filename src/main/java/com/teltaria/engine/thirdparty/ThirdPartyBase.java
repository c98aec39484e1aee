/*
 * Contract for optional components that the helper creates by class name, then initializes and
 * destroys.
 */
package com.teltaria.engine.thirdparty;

import android.content.Context;

public interface ThirdPartyBase {

	public void Initialize(Context context);
	public void Destroy();
	
}
