/*
 * Keeps one image as a temp file in the app cache dir and offers ways to fill, transform and read
 * it. fromAsset and fromFile copy bytes into a new instance, and saveBitmap replaces the file with
 * a JPEG of a bitmap. readBytes, toBase64, decodeBitmap and copyTo read the file back. Width and
 * height are read lazily from the file header and cached until saveBitmap writes new content.
 * clear deletes the file, and finalize calls clear when the instance is collected.
 */
package app.dialog;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;

public class ImageCache {
  /**
   * Null until openOutputStream creates the temp file, and again after clear. While it is null,
   * readBytes and decodeBitmap return null and getWidth and getHeight return 0.
   */
  private File cacheFile = null;
  private int width;
  private int height;
  /**
   * Set by loadSize and reset only by saveBitmap, so content written directly through
   * openOutputStream after the size was read keeps the old width and height.
   */
  private boolean sizeKnown = false;
  private ExifInterface exif = null;

  /**
   * Decodes only the image bounds, not the pixels, and caches them. It returns false without
   * caching when there is no file or the header can't be read, in which case BitmapFactory reports
   * -1 for both sides, so the next call tries again.
   */
  private boolean loadSize() throws SurveyException {
    if (sizeKnown) {
      return true;
    }
    if (cacheFile == null) {
      return false;
    }

    // A missing file is only logged; decoding then fails and the method returns false.
    if (cacheFile.exists() == false) {
      SurveyLog
          .logError(ImageCache.class, "Called getSizing but cached file does not exist");
    }

    BitmapFactory.Options opt = new BitmapFactory.Options();
    opt.inJustDecodeBounds = true;
    try {
      BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), opt);
    } catch (Exception e) {
      throw new SurveyException(ErrorCode.PROVIDERREADERROR, e);
    }
    width = opt.outWidth;
    height = opt.outHeight;
    if (width == -1 || height == -1) {
      sizeKnown = false;
      return false;
    }

    sizeKnown = true;
    return true;
  }

  /**
   * Copies an asset's bytes unchanged into a new cache file in 4 KB chunks. If the cache file
   * can't be opened, the input is closed and the new instance cleared before the SurveyException
   * is rethrown. A read or write failure closes both streams and throws.
   */
  public static ImageCache fromAsset(Context context, String assetPath) throws SurveyException {
    AssetManager assetManager = context.getAssets();
    InputStream inStream = null;
    OutputStream outStream = null;
    ImageCache result = null;

    try {
      inStream = assetManager.open(assetPath);
    } catch (IOException ioEx) {
      throw new SurveyException(ErrorCode.UNDEFINEDERROR, ioEx);
    }

    result = new ImageCache();
    try {
      outStream = result.openOutputStream(context);
    } catch (SurveyException sEx) {
      try {
        inStream.close();
      } catch (IOException e) {
        SurveyLog.logException(ImageCache.class, e);
      }
      result.clear();
      throw sEx;
    }

    byte[] buffer = new byte[4096];
    int bytesRead = 0;

    try {
      while (bytesRead != -1) {
        bytesRead = inStream.read(buffer);
        if (bytesRead != -1) {
          outStream.write(buffer, 0, bytesRead);
        }
      }
    } catch (IOException e) {
      try {
        inStream.close();
        outStream.close();
      } catch (IOException e1) {
        SurveyLog.logException(ImageCache.class, e1);
      }
      throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
    }

    try {
      inStream.close();
      outStream.close();
    } catch (IOException e) {
      SurveyLog.logException(ImageCache.class, e);
    }
    return result;
  }

  /**
   * Same copy as fromAsset but from a file on disk; a missing or unreadable source fails before
   * any cache file is created.
   */
  public static ImageCache fromFile(Context context, File file) throws SurveyException {
    InputStream inStream = null;
    OutputStream outStream = null;
    ImageCache result = null;

    try {
      inStream = new FileInputStream(file);
    } catch (IOException ioEx) {
      throw new SurveyException(ErrorCode.UNDEFINEDERROR, ioEx);
    }

    result = new ImageCache();
    try {
      outStream = result.openOutputStream(context);
    } catch (SurveyException sEx) {
      try {
        inStream.close();
      } catch (IOException e) {
        SurveyLog.logException(ImageCache.class, e);
      }
      result.clear();
      throw sEx;
    }

    byte[] buffer = new byte[4096];
    int bytesRead = 0;

    try {
      while (bytesRead != -1) {
        bytesRead = inStream.read(buffer);
        if (bytesRead != -1) {
          outStream.write(buffer, 0, bytesRead);
        }
      }
    } catch (IOException e) {
      try {
        inStream.close();
        outStream.close();
      } catch (IOException e1) {
        SurveyLog.logException(ImageCache.class, e1);
      }
      throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
    }

    try {
      inStream.close();
      outStream.close();
    } catch (IOException e) {
      SurveyLog.logException(ImageCache.class, e);
    }
    return result;
  }

  /**
   * Does nothing when no file is held, so repeated calls have no further effect.
   */
  public void clear() {
    if (cacheFile == null) {
      return;
    }
    cacheFile.delete();
    cacheFile = null;
  }

  /**
   * Creates the temp file on the first call and reuses it afterwards. FileOutputStream truncates
   * the file, so each stream starts the content over. The caller owns the returned stream and must
   * close it. deleteOnExit removes the file at normal VM exit if nothing deleted it earlier.
   */
  public OutputStream openOutputStream(Context context) throws SurveyException {
    OutputStream result = null;
    if (cacheFile == null) {
      File cacheDir = context.getCacheDir();
      try {
        cacheFile = File.createTempFile("_cachedBitmap", "cache", cacheDir);
      } catch (IOException e) {
        throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
      }
      cacheFile.deleteOnExit();
    }

    try {
      result = new FileOutputStream(cacheFile);
    } catch (FileNotFoundException e) {
      throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
    }

    return result;
  }

  public void saveBitmap(Context context, Bitmap bitmap) throws SurveyException {
    OutputStream outStream = null;
    // Clearing first gives the new JPEG a fresh temp file, and resetting sizeKnown makes the next
    // getWidth or getHeight read the new header.
    sizeKnown = false;
    if (cacheFile != null) {
      clear();
    }

    outStream = openOutputStream(context);

    try {
      // Quality 80 on the 0 to 100 JPEG scale; content first copied in another format, such as
      // PNG, becomes JPEG here.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
    } catch (Exception e) {
      try {
        outStream.close();
      } catch (IOException e1) {
        SurveyLog.logException(ImageCache.class, e1);
      }
      throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
    }

    try {
      outStream.close();
    } catch (IOException e) {
      SurveyLog.logException(ImageCache.class, e);
    }
  }

  public byte[] readBytes() throws SurveyException {
    if (cacheFile == null) {
      return null;
    }
    InputStream inStream = null;
    try {
      inStream = new FileInputStream(cacheFile);
    } catch (FileNotFoundException e) {
      throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
    }

    // The file length is cast to int, and the bytes are read into an array of that size with a
    // single read call.
    int totalLength = (int) cacheFile.length();
    byte[] result = new byte[totalLength];

    try {
      inStream.read(result, 0, totalLength);
    } catch (IOException e) {
      try {
        inStream.close();
      } catch (IOException e1) {
        SurveyLog.logException(ImageCache.class, e1);
      }
      throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
    }

    try {
      inStream.close();
    } catch (IOException e) {
      SurveyLog.logException(ImageCache.class, e);
    }
    return result;
  }

  /**
   * Decodes the full image. OutOfMemoryError is an Error, not an Exception, so it needs its own
   * catch, and both become SurveyException. BitmapFactory returns null when the data can't be
   * decoded.
   */
  public Bitmap decodeBitmap() throws SurveyException {
    if (cacheFile == null) {
      return null;
    }
    Bitmap result = null;
    try {
      result = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
    } catch (Exception e) {
      throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
    } catch (OutOfMemoryError e) {
      throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
    }
    return result;
  }

  /**
   * Needs a held file: with none, readBytes returns null and bytes.length throws
   * NullPointerException. NO_WRAP keeps the output free of line breaks.
   */
  public String toBase64() throws SurveyException {
    byte[] bytes = readBytes();
    return Base64.encodeToString(bytes, 0, bytes.length, Base64.NO_WRAP);
  }

  @Override
  protected void finalize() throws Throwable {
    clear();
    super.finalize();
  }

  /**
   * Streams the cache file to the target in 4 KB chunks, overwriting the target; the cache file
   * stays in place.
   */
  public void copyTo(File file) throws SurveyException {
    InputStream inStream = null;
    try {
      inStream = new FileInputStream(cacheFile);
    } catch (FileNotFoundException e) {
      throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
    }
    OutputStream outStream = null;
    try {
      outStream = new FileOutputStream(file);
    } catch (FileNotFoundException e) {
      try {
        inStream.close();
      } catch (IOException e1) {
        SurveyLog.logException(ImageCache.class, e1);
      }
      throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
    }
    byte[] buffer = new byte[4096];
    int bytesRead = 0;
    try {
      while (bytesRead != -1) {
        bytesRead = inStream.read(buffer);
        if (bytesRead != -1) {
          outStream.write(buffer, 0, bytesRead);
        }
      }
    } catch (IOException e) {
      try {
        inStream.close();
        outStream.close();
      } catch (IOException e1) {
        SurveyLog.logException(ImageCache.class, e1);
      }
      throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
    }
    try {
      inStream.close();
      outStream.close();
    } catch (IOException e) {
      SurveyLog.logException(ImageCache.class, e);
    }
  }

  /**
   * Returns 0 instead of throwing when the size can't be read.
   */
  public int getWidth() throws SurveyException {
    if (loadSize() == false) {
      return 0;
    }
    return width;
  }

  public int getHeight() throws SurveyException {
    if (loadSize() == false) {
      return 0;
    }
    return height;
  }

  /**
   * Scales and crops to exactly dstWidth by dstHeight, keeping the center columns; height comes
   * first in the parameters. Example: 1200 wide by 1600 high into 200 by 400 gives ratio 4 and
   * width 300, which exceeds 200, so the ratio becomes 1.5 and the kept width 1200 / 1.5 = 800,
   * centered at offset 200, a slice with the target's 1:2 shape. When the scaled width fits, the
   * full width is drawn into the box. A source shorter than a positive dstHeight is left
   * unchanged, and so is one with an unreadable size, since that reports height 0.
   */
  public void cropToFit(Context context, int dstHeight, int dstWidth) throws SurveyException {
    int srcHeight = getHeight();
    int srcWidth = getWidth();
    if (srcHeight < dstHeight) {
      return;
    }
    float ratio = (float) srcHeight / (float) dstHeight;
    int newWidth = (int) ((float) srcWidth / ratio);
    if (newWidth > dstWidth) {
      ratio = (float) newWidth / (float) dstWidth;
      newWidth = (int) ((float) srcWidth / ratio);
    } else {
      newWidth = srcWidth;
    }
    int offset = 0;
    if (newWidth < srcWidth) {
      offset = (srcWidth - newWidth) / 2;
    }
    int colBegin = offset;
    int colEnd = srcWidth - offset;

    Rect srcRect = new Rect();
    srcRect.left = colBegin;
    srcRect.top = 0;
    srcRect.right = colEnd;
    srcRect.bottom = srcHeight;

    Rect dstRect = new Rect();
    dstRect.left = 0;
    dstRect.top = 0;
    dstRect.right = dstWidth;
    dstRect.bottom = dstHeight;

    Bitmap srcBitmap = decodeBitmap();
    Bitmap dstBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
    Canvas dstCanvas = new Canvas(dstBitmap);
    dstCanvas.drawBitmap(srcBitmap, srcRect, dstRect, null);
    // Frees the source pixels before saveBitmap encodes the new bitmap, which lowers peak memory;
    // srcBitmap must not be used after this.
    srcBitmap.recycle();
    saveBitmap(context, dstBitmap);
    System.gc();
  }

  /**
   * True when width and height can be read from the cached file.
   */
  public boolean hasSize() throws SurveyException {
    return loadSize();
  }
}
