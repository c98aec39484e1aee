/*
 * Holds one image in a temporary file under the app cache directory and edits it in place.
 * ensureFile creates the file lazily, the first time a stream, URI or copy target is needed. The
 * file is filled from bytes, from an ImageResource, or by whoever writes through openOutputStream
 * or the FileProvider URI. Width and height are read from the file header on demand and cached,
 * rotate and scale rewrite the file as JPEG and clear that cache, and discard deletes the file.
 * Before any file exists, rotate, scale, decodeSampled, the size getters and readOrientation
 * return early, null, 0 or Undefined instead of throwing.
 */
package app.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.res.StringIds;
import app.res.SurveyErrors;
import app.res.SurveyLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TemporaryBitmap {

    /**
     * Temporary file backing the image; null until ensureFile runs and null again after discard.
     */
    private File file = null;
    /**
     * Cached pixel width and height from the file header; null means not read yet, unreadable, or
     * cleared after the file was rewritten.
     */
    private Integer width = null;
    private Integer height = null;

    /**
     * Stores raw encoded image bytes in a new temporary file. If the stream cannot be opened or
     * the write fails, the partly written file is deleted before the exception leaves. The bytes
     * are not checked as an image; isValid does that later.
     */
    public static TemporaryBitmap fromBytes(Context context, byte[] imageData) throws SurveyErrors.SurveyException {
        // create new bitmap and retrieve output stream
        TemporaryBitmap result = new TemporaryBitmap();
        OutputStream output;
        try {
            output = result.openOutputStream(context);
        } catch (SurveyErrors.SurveyException ex) {
            // discard deletes the temp file that ensureFile may already have created before the
            // stream failed.
            result.discard();
            throw ex;
        }

        BufferedOutputStream writer = new BufferedOutputStream(output);
        try {
            writer.write(imageData);
        } catch (IOException ex) {
            // Closes first so the file descriptor is released; a close failure is only logged,
            // because the write error is the one reported.
            try {
                writer.close();
            } catch (IOException e) {
                SurveyLog.logException(TemporaryBitmap.class, e);
            }
            result.discard();
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.UNDEFINEDERROR, ex);
        }

        // try to close output streams
        try {
            // Flush and close failures from here on are only logged, and the instance is returned
            // even then.
            writer.flush();
            writer.close();
        } catch (IOException e) {
            SurveyLog.logException(TemporaryBitmap.class, e);
        }

        return result;
    }

    /**
     * With a non-null photo, this creates the temp file and lets photo.copyTo write into it. With
     * null, the instance has no file, so rotate and scale do nothing, decodeSampled returns null
     * and isValid is false.
     */
    public static TemporaryBitmap create(Context context, ImageResource photo) throws SurveyErrors.SurveyException {
        // erstelle neue, temporäre Bitmap-Instanz
        TemporaryBitmap result = new TemporaryBitmap();
        if (photo != null) {
            File file = result.ensureFile(context);
            photo.copyTo(file);
        }
        return result;
    }

    /**
     * Finds the largest power of two for which both halved sides still exceed their limits.
     * Example: 4000x3000 with limits 1000x1000 gives 2000 and 1500 at n=1, both above, so n
     * becomes 2. Then 1000 and 750 fail the test, so 2 is returned and the decode is 2000x1500,
     * still above the limits. Unreadable bounds read as 0x0 and give 1.
     */
    private int calcSampleSize(int maxWidth, int maxHeight) throws SurveyErrors.SurveyException {
        final int height = getHeight();
        final int width = getWidth();
        int inSampleSize = 1;

        if (height > maxHeight || width > maxWidth) {
            while ((height / 2) / inSampleSize > maxHeight && (width / 2) / inSampleSize > maxWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Creates the cache file once and returns the same File on every later call, even after rotate
     * or scale deleted it from disk, so rewrites go back to the same path.
     */
    private File ensureFile(Context context) throws SurveyErrors.SurveyException {
        if (file == null) {
            // create temporary file
            File cacheDir = context.getCacheDir();
            try {
                // createTempFile inserts a unique part between prefix and suffix, so separate
                // instances get distinct files.
                file = File.createTempFile("_tempbitmap", "tmp", cacheDir);
            } catch (IOException e) {
                throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.UNDEFINEDERROR, e);
            }
            file.deleteOnExit();
            final String fileName = file.getName();
            SurveyLog.logDebug(TemporaryBitmap.class, "Created temporary bitmap file '" + fileName + "'");
        }
        return file;
    }

    /**
     * Returns true when cached bounds exist or can be read now. Decoding with inJustDecodeBounds
     * reads only the header and allocates no pixel memory. BitmapFactory reports an undecodable
     * file as -1 sizes, and the fields are then reset to null so a later call, after the file is
     * written, tries again.
     */
    private boolean readBounds() throws SurveyErrors.SurveyException {
        if (width == null || height == null) {
            // checks state
            if (file == null) {
                // A missing File object is a normal state and returns false silently, unlike a
                // File whose path does not exist, which is logged.
                return false;
            }
            if (!file.exists()) {
                SurveyLog.logError(TemporaryBitmap.class, "Called loadSizing on bitmap that doesn't exist.");
                return false;
            }

            // read sizing of bitmap
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;
            try {
                BitmapFactory.decodeFile(file.getAbsolutePath(), bmOptions);
            } catch (Exception e) {
                throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.PROVIDERREADERROR, e);
            }
            width = bmOptions.outWidth;
            height = bmOptions.outHeight;

            // check if operation was successful correctly
            if (width == -1 || height == -1) {
                width = null;
                height = null;
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes the file and forgets it and the bounds; the instance stays usable because the next
     * ensureFile call creates a fresh temp file.
     */
    public void discard() {
        if (file != null) {
            file.delete();
            file = null;
        }
        width = null;
        height = null;
    }

    /**
     * Decodes the full image, rotates it by angle degrees with filtering, and rewrites the same
     * path as JPEG at quality 80. The original format is not kept, and Bitmap.compress writes no
     * EXIF tags.
     */
    public void rotate(Context context, int angle) throws SurveyErrors.SurveyException {
        if (file == null) {
            return;
        }

        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), null);
        } catch (Exception e) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.UNDEFINEDERROR, e);
        } catch (OutOfMemoryError e) {
            // The full-size decode can exhaust memory, so OutOfMemoryError is wrapped like any
            // other decode failure.
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.UNDEFINEDERROR, e);
        }
        Matrix rotationMatrix = new Matrix();
        rotationMatrix.postRotate(angle);
        Bitmap result = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.getWidth(),
                bitmap.getHeight(),
                rotationMatrix,
                true
        );

        // remove current file and sizing value
        file.delete();
        // The cached size is cleared because a 90 or 270 degree turn swaps width and height; for
        // example, 4000x3000 becomes 3000x4000.
        width = null;
        height = null;

        // write new bitmap
        OutputStream outputStream = openOutputStream(context);
        // openOutputStream reuses the same File object, so the new JPEG lands at the old path.
        try {
            result.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
        } catch (Exception ex) {
            try {
                outputStream.close();
            } catch (IOException e) {
                SurveyLog.logException(TemporaryBitmap.class, e);
            }
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.UNDEFINEDERROR, ex);
        }

        // close file
        try {
            outputStream.close();
        } catch (IOException e) {
            SurveyLog.logException(TemporaryBitmap.class, e);
        }
    }

    /**
     * Decodes a reduced copy for display using calcSampleSize, or returns null when there is no
     * file. The result can still be larger than maxWidth and maxHeight, as the calcSampleSize
     * example shows.
     */
    public Bitmap decodeSampled(int maxWidth, int maxHeight) throws SurveyErrors.SurveyException {
        if (file == null) {
            return null;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = calcSampleSize(maxWidth, maxHeight);
        try {
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (Exception e) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.UNDEFINEDERROR, e);
        } catch (OutOfMemoryError e) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.UNDEFINEDERROR, e);
        }
    }

    /**
     * Returns the header height in pixels, or 0 when there is no file or it cannot be decoded;
     * getWidth works the same way for width.
     */
    public int getHeight() throws SurveyErrors.SurveyException {
        if (readBounds()) {
            return height;
        }
        return 0;
    }

    public int getWidth() throws SurveyErrors.SurveyException {
        if (readBounds()) {
            return width;
        }
        return 0;
    }

    /**
     * Maps the EXIF orientation tag to Orientation. Both a missing tag and the normal value give
     * Undefined, so callers cannot tell upright from unknown. An unreadable file also yields
     * Undefined instead of throwing.
     */
    public Orientation readOrientation() {
        if (file == null) {
            return Orientation.Undefined;
        }

        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            Orientation result;
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            SurveyLog.logDebug(TemporaryBitmap.class, "Orientation value = " + orientation);
            switch (orientation) {
                // undefined
                case ExifInterface.ORIENTATION_UNDEFINED:
                    result = Orientation.Undefined;
                    break;

                // normal
                case ExifInterface.ORIENTATION_NORMAL: {
                    // Upright images map to Undefined as well, since the enum has no zero-degree
                    // value.
                    result = Orientation.Undefined;
                    break;
                }

                // rotate 180°
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    result = Orientation.Rotate180;
                    break;
                }

                // rotate 270
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    result = Orientation.Rotate270;
                    break;
                }

                // rotate 90
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    result = Orientation.Rotate90;
                    break;
                }

                // undefined orientation value
                default: {
                    // Mirrored and transposed EXIF values land here and are treated as unrotated.
                    SurveyLog.logError(TemporaryBitmap.class, "Unimplemented EXIF orientation " + orientation);
                    result = Orientation.Undefined;
                    break;
                }
            }
            return result;
        } catch (IOException e) {
            SurveyLog.logException(TemporaryBitmap.class, e);
            return Orientation.Undefined;
        }
    }

    /**
     * Builds a content URI through FileProvider under the authority held in
     * StringIds.fileProviderAuthority. It creates an empty temp file first if needed, so the URI
     * can be handed to another component to write into before any content exists.
     */
    public Uri getUri(Context context) throws SurveyErrors.SurveyException {
        File file = ensureFile(context);
        return FileProvider.getUriForFile(
                context,
                context.getResources().getString(StringIds.fileProviderAuthority),
                file
        );
    }

    /**
     * Opens a new FileOutputStream that truncates the temp file; the caller owns it and must close
     * it. Bounds cached earlier are not cleared here, so sizes read before writing stay cached
     * until rotate, scale or discard.
     */
    public OutputStream openOutputStream(Context context) throws SurveyErrors.SurveyException {
        File file = ensureFile(context);
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.UNDEFINEDERROR, e);
        }
    }

    /**
     * Shrinks the image so its longer side equals maxSize, keeping the aspect ratio; images
     * already within maxSize are left untouched. Example: 4000x3000 with maxSize 1000 gives width
     * 1000 and height (int)(3000 * 0.25) = 750. Square images take the height branch with the same
     * outcome.
     */
    public void scale(Context context, int maxSize) throws SurveyErrors.SurveyException {
        if (file == null) {
            return;
        }

        // read current width and height
        int oldWidth = getWidth();
        // Unreadable bounds read as 0x0, which takes the else branch and returns early for any
        // non-negative maxSize.
        int oldHeight = getHeight();
        int newWidth;
        int newHeight;
        if (oldWidth > oldHeight) {
            if (oldWidth <= maxSize) {
                return;
            }

            // reduce width
            newWidth = maxSize;
            // The cast truncates toward zero; for example, 3000 * (1000 / 4001f) is about 749.8
            // and becomes 749.
            newHeight = (int) (oldHeight * ((float) maxSize / oldWidth));
        } else {
            if (oldHeight <= maxSize) {
                return;
            }

            // reduce height
            newHeight = maxSize;
            newWidth = (int) (oldWidth * ((float) maxSize / oldHeight));
        }

        // read bitmap
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), null);
        } catch (Exception e) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.UNDEFINEDERROR, e);
        } catch (OutOfMemoryError e) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.UNDEFINEDERROR, e);
        }
        // Filtering smooths the result when many source pixels fold into one.
        Bitmap result = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

        // discard current file
        file.delete();
        // The file is rewritten, so the cached size is cleared; the new size is read back from the
        // JPEG on the next getter call.
        width = null;
        height = null;

        // write new bitmap
        OutputStream outputStream = openOutputStream(context);
        try {
            // Output is always JPEG at quality 80, whatever format the file held before.
            result.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
        } catch (Exception ex) {
            try {
                outputStream.close();
            } catch (IOException e) {
                SurveyLog.logException(TemporaryBitmap.class, e);
            }
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.UNDEFINEDERROR, ex);
        }

        // close file
        try {
            outputStream.close();
        } catch (IOException e) {
            SurveyLog.logException(TemporaryBitmap.class, e);
        }
    }

    /**
     * Copies the temp file byte for byte to destination, overwriting it, in 4096-byte chunks. A
     * source that cannot be opened is turned into a SurveyException by the outer catch.
     */
    public void copyTo(File destination) throws SurveyErrors.SurveyException {
        InputStream in;
        OutputStream out;

        try {
            // input & output streams
            in = new FileInputStream(file);
            try {
                out = new FileOutputStream(destination);
            } catch (FileNotFoundException e) {
                try {
                    in.close();
                } catch (IOException e2) {
                    SurveyLog.logException(TemporaryBitmap.class, e2);
                }
                throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.UNDEFINEDERROR, e);
            }

            // read file
            byte[] buffer = new byte[4096];
            int bytesRead;
            try {
                // read returns -1 at end of file; only bytesRead bytes are written, because the
                // last chunk is usually partial.
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
            } catch (IOException e) {
                try {
                    in.close();
                    out.close();
                } catch (IOException ex) {
                    SurveyLog.logException(TemporaryBitmap.class, ex);
                }
                throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.UNDEFINEDERROR, e);
            }

            // close streams
            try {
                in.close();
                out.close();
            } catch (IOException e) {
                SurveyLog.logException(TemporaryBitmap.class, e);
            }
        } catch (FileNotFoundException e) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.UNDEFINEDERROR, e);
        }
    }

    /**
     * True only when the header decodes with positive sizes. It reads the file only if no bounds
     * are cached.
     */
    public boolean isValid() throws SurveyErrors.SurveyException {
        return getWidth() > 0 && getHeight() > 0;
    }

    /**
     * Rotation implied by the EXIF tag; Undefined covers both upright and unknown.
     */
    public enum Orientation {
        Undefined,
        Rotate90,
        Rotate180,
        Rotate270,
    }
}
