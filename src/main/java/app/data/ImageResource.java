/*
 * Wraps an image file and reads its pixel dimensions with a bounds-only decode the first time they
 * are needed, caching them in width and height. Once a target size is set, directly or through
 * create, decoding picks a power-of-two sample size from the real and target dimensions so the
 * bitmap loads reduced. The file is decoded again on each decode call, and no bitmap is held by
 * the object.
 */
package app.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import app.dialog.FileUtils;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;

/**
 * The ImageResource wraps a picture file. The file, its size and the target scaling are stored in
 * this class so that callers get a bitmap decoded at a sample size that suits their needs.
 */
public class ImageResource {

    // this is our underlying file reference for the bitmap
    private File file;
    /**
     * Real pixel dimensions; null until loadSizing succeeds, and set back to null when the bounds
     * decode reports -1.
     */
    private Integer width;
    private Integer height;
    /**
     * Requested output size; while either is null, decoding runs at full size.
     */
    private Integer targetWidth;
    private Integer targetHeight;

    private ImageResource(File file) {
        // simply store a reference to the file in memory
        this.file = file;
        width = null;
        height = null;
        targetWidth = null;
        targetHeight = null;
    }

    // samples down from the original image size by powers of two
    private int calculateSampleSize() throws SurveyException {

        // Both targets must be set, since the comparisons unbox them; decodeBitmap and getDrawable
        // call this only after that check. When sizing fails, width and height are 0 and the
        // result is 1.
        int height = getHeight();
        int width = getWidth();
        int sampleSize = 1;
        if (height > this.targetHeight || width > this.targetWidth) {
            int hWidth = width / 2;
            int hHeight = height / 2;
            // Example: a 4000x3000 image with target 1000x750 gives halves 2000x1500. At size 1
            // both exceed the target, so the size becomes 2; then 1500/2 = 750 is not above 750,
            // so 2 is returned and the decode yields 2000x1500.
            while ((hHeight / sampleSize) > this.targetHeight
                    && (hWidth / sampleSize) > this.targetWidth) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    public static ImageResource create(Context context, File file,
            int desiredWidth, int desiredHeight) throws SurveyException {

        // first determine the image width
        ImageResource resource = ImageResource.of(context, file);
        // automatically resize to conform to a width based on height
        float width = resource.getTargetWidth();
        float height = resource.getTargetHeight();
        // A target is set only when both real and both requested sizes are positive; otherwise
        // later decodes stay full size.
        if (width > 0 && height > 0 && desiredWidth > 0 && desiredHeight > 0) {
            // The longer side is fitted and the aspect ratio kept: for 4000x3000 and a request of
            // 800x800, 4000/800 is 5 and the height becomes 3000/5 = 600, giving 800x600.
            if (width >= height) {
                desiredHeight = (int) (height / (width / desiredWidth));
            } else {
                desiredWidth = (int) (width / (height / desiredHeight));
            }
            resource.setTargetSize(desiredWidth, desiredHeight);
        }
        return resource;
    }

    /**
     * Cached sizes short-circuit the read. A missing file returns false without caching, so a
     * later call can still size the file once it exists.
     */
    private boolean loadSizing() throws SurveyException {
        if (this.width != null && this.height != null) {
            return true;
        }
        if (this.file == null) {
            return false;
        }
        if (!file.exists()) {
            SurveyLog.logError(ImageResource.class, "Called loadSizing on resource that doesn't exist.");
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Fills outWidth and outHeight without allocating pixel memory.
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(this.file.getAbsolutePath(), options);
        } catch (Exception e) {
            throw new SurveyException(ErrorCode.PROVIDERREADERROR, e);
        }
        this.width = options.outWidth;
        this.height = options.outHeight;

        // BitmapFactory sets -1 here when decoding fails; the fields return to null so the next
        // call retries.
        if (this.width == -1 || this.height == -1) {
            this.width = null;
            this.height = null;
            return false;
        }

        return true;
    }

    public void copyTo(File file) throws SurveyException {
        if (this.file == null) {
            throw new SurveyException(ErrorCode.UNDEFINEDERROR, "Cannot copy file. File doesn't exist!");
        }
        try {
            FileUtils.copyFile(this.file, file);
        } catch (IOException e) {
            throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
        }
    }

    // returns the base 64 data from the bitmap contained by this resource
    public String toEncodedString() throws SurveyException {
        // create a bitmap
        Bitmap bitmap = decodeBitmap();
        if (bitmap == null) {
            return "";
        }
        // todo investigate the optimal allocation size for the byteoutput
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        // Because the format is PNG, the quality value of 100 has no effect and the output is
        // lossless. NO_WRAP keeps the Base64 text on one line.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteOutput);
        byte[] data = byteOutput.toByteArray();
        return Base64.encodeToString(data, 0, data.length, Base64.NO_WRAP);
    }

    /**
     * OutOfMemoryError is caught alongside Exception, and both surface as SurveyException, so
     * callers handle one type.
     */
    public Bitmap decodeBitmap() throws SurveyException {
        if (this.file == null) {
            return null;
        }
        if (this.targetWidth != null && this.targetHeight != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = calculateSampleSize();
            try {
                return BitmapFactory.decodeFile(this.file.getAbsolutePath(), options);
            } catch (Exception e) {
                throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
            } catch (OutOfMemoryError e) {
                throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
            }
        } else {
            try {
                return BitmapFactory.decodeFile(this.file.getAbsolutePath());
            } catch (Exception e) {
                throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
            } catch (OutOfMemoryError e) {
                throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
            }
        }
    }

    /**
     * With a target set, the sampled bitmap is wrapped, and the result is null when decoding
     * yields nothing. Without a target, the result of createFromPath is cast to BitmapDrawable.
     */
    public BitmapDrawable getDrawable(Integer density) throws SurveyException {
        if (this.file == null) {
            return null;
        }
        BitmapDrawable drawable = null;
        if (this.targetWidth != null && this.targetHeight != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = calculateSampleSize();
            Bitmap bitmap = BitmapFactory.decodeFile(this.file.getAbsolutePath(), options);
            if (bitmap != null) {
                drawable = new BitmapDrawable(bitmap);
                if (density != null) {
                    drawable.setTargetDensity(density);
                }
            }
        } else {
            try {
                drawable = (BitmapDrawable) Drawable.createFromPath(file.getAbsolutePath());
                if (density != null) {
                    drawable.setTargetDensity(density);
                }
            } catch (Exception e) {
                throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
            } catch (OutOfMemoryError e) {
                throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
            }
        }
        return drawable;
    }

    public void release() {
        // no op
    }

    public int getTargetHeight() throws SurveyException {
        if (targetHeight != null) {
            return targetHeight;
        }
        return getHeight();
    }

    public int getHeight() throws SurveyException {
        if (!loadSizing()) {
            return 0;
        }
        return height;
    }

    public int getWidth() throws SurveyException {
        if (!loadSizing()) {
            return 0;
        }
        return width;
    }

    public int getTargetWidth() throws SurveyException {
        if (targetWidth != null) {
            return targetWidth;
        }
        return getWidth();
    }

    public void setTargetSize(int width, int height) {
        targetWidth = width;
        targetHeight = height;
    }

    /**
     * Context is unused here; nothing is read from disk until sizing or decoding is asked for.
     */
    public static ImageResource of(Context context, File file) {
        return new ImageResource(file);
    }
}
