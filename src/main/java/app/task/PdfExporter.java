package app.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.res.StringIds;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.survey2.ResultLoader;
import survey.model.SurveyResult;

/**
 * Exports a survey result as a PDF file: the same HTML summary that the result view shows (ResultLoader/ResultHtmlBuilder,
 * answered screens only) is laid out as text with its embedded images on A4 pages. The file is written to the app's
 * cache folder ("results"), which the FileProvider shares; {@link #getFile()} gives it once the task has succeeded.
 */
public class PdfExporter extends SurveyTask {
    /** A4 in PostScript points (1/72 inch). */
    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;
    private static final int PAGE_MARGIN = 36;
    private static final float TEXT_SIZE = 10f;

    private final SurveyResult result;
    private File file = null;

    public PdfExporter(Context context, SurveyResult result) {
        super(context);
        this.result = result;
    }

    /** The exported PDF, or null before the export has succeeded. */
    public File getFile() {
        return file;
    }

    protected SurveyResult getResult() {
        return result;
    }

    @Override
    protected void showStartDialog() {
        showDialog(DialogStyle.SpinnerDialog, StringIds.exportPdfProgress);
    }

    @Override
    protected TaskResult doWork() throws SurveyException {
        String html = ResultLoader.buildHtml(getContext(), result, false);

        File dir = new File(getContext().getCacheDir(), "results");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new SurveyException(ErrorCode.UNDEFINEDERROR, "Cannot create folder " + dir.getAbsolutePath());
        }
        Date started = result.getStartTime() != null ? result.getStartTime() : new Date();
        File target = new File(dir, "result-" + result.getSurveyId() + "-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(started) + ".pdf");

        PdfDocument document = new PdfDocument();
        OutputStream out = null;
        try {
            writePages(document, toText(html));
            out = new FileOutputStream(target);
            document.writeTo(out);
        } catch (IOException e) {
            target.delete();
            throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
        } finally {
            document.close();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        file = target;
        SurveyLog.logInfo(PdfExporter.class, "Survey result exported to " + target.getAbsolutePath());
        return TaskResult.Success;
    }

    @Override
    protected void cleanup() {
    }

    /** The result HTML as styled text; style and script blocks are left out, data: images are decoded. */
    private static Spanned toText(String html) {
        String body = html.replaceAll("(?is)<(style|script|title)[^>]*>.*?</\\1\\s*>", "");
        return Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY, new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                return decodeImage(source);
            }
        }, null);
    }

    private static Drawable decodeImage(String source) {
        if (source == null) {
            return null;
        }
        int comma = source.indexOf("base64,");
        if (!source.startsWith("data:") || comma < 0) {
            return null;
        }
        byte[] bytes;
        try {
            bytes = Base64.decode(source.substring(comma + "base64,".length()), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            return null;
        }
        int maxWidth = PAGE_WIDTH - 2 * PAGE_MARGIN;
        int maxHeight = PAGE_HEIGHT - 2 * PAGE_MARGIN;
        float scale = Math.min(1f, Math.min(maxWidth / (float) bitmap.getWidth(), maxHeight / (float) bitmap.getHeight()));
        BitmapDrawable drawable = new BitmapDrawable(null, bitmap);
        drawable.setBounds(0, 0, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)));
        return drawable;
    }

    /** Lays the text out at the page width and cuts it into pages at line boundaries. */
    private static void writePages(PdfDocument document, Spanned text) {
        int width = PAGE_WIDTH - 2 * PAGE_MARGIN;
        int height = PAGE_HEIGHT - 2 * PAGE_MARGIN;
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(TEXT_SIZE);
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(true)
                .build();

        int lineCount = layout.getLineCount();
        int line = 0;
        int pageNumber = 1;
        do {
            int top = lineCount == 0 ? 0 : layout.getLineTop(line);
            int next = line;
            // at least one line a page, so that a line taller than a page still moves on
            while (next < lineCount && (next == line || layout.getLineBottom(next) - top <= height)) {
                next++;
            }
            int bottom = next == 0 ? 0 : layout.getLineBottom(next - 1);

            PdfDocument.Page page = document.startPage(
                    new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create());
            Canvas canvas = page.getCanvas();
            canvas.save();
            canvas.translate(PAGE_MARGIN, PAGE_MARGIN - top);
            canvas.clipRect(0, top, width, bottom);
            layout.draw(canvas);
            canvas.restore();
            document.finishPage(page);

            line = next;
            pageNumber++;
        } while (line < lineCount);
    }
}
