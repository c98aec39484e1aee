package com.teltaria.engine.widget.barcode2;

import com.google.zxing.Result;

/**
 * A decoded barcode: its contents and the name of its format (e.g. "QR_CODE", "EAN_13").
 */
public final class DecodeResult
{
	private final String contents;
	private final String formatName;

	public DecodeResult(Result result)
	{
		this.contents = result.getText();
		this.formatName = result.getBarcodeFormat().toString();
	}

	public String getContents()
	{
		return contents;
	}

	public String getFormatName()
	{
		return formatName;
	}
}
