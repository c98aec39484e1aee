/*
 * Builds, matches, updates and reads survey answers held as Attachment records, with image bytes
 * kept in a separate Attachment2 file record. Each create or update method first sets or clears
 * the source question and sample and sets the flag. It then picks the MIME type from whether image
 * data is present and non-empty. For image answers, a file record is registered with
 * ResourceCleaner before the bytes are written; a failed write turns the answer back into text,
 * deletes that record and rethrows. New attachments end with PhotoListFacade.removeEntry and
 * existing ones with canRemove, and readers locate the file record through ResourceCleaner.find.
 */
package app.survey3;

import android.content.Context;

import app.data.ImageResource;
import app.data.PhotoListFacade;
import app.data.ResourceCleaner;
import app.data.TemporaryBitmap;
import app.dialog.ImageCache;
import app.res.SurveyErrors;
import app.res.SurveyLog;

import survey.model.Attachment;
import survey.model.Attachment2;
import survey.model.Question;
import survey.model.Response;
import survey.model.Sample;
import survey.model.SurveyResult;

public class AnswerStore {


    /**
     * Passes its arguments unchanged to matches, so both give the same answer for the same input.
     */
    public static boolean matchesCriteria(Attachment attachment, Question question, Sample sample, boolean isFlagged, String text) {
        return matches(attachment, question,sample,isFlagged,text);
    }

    /**
     * Compares only the flag; source, sample, type and text are ignored.
     */
    public static boolean matchesFlag(Attachment attachment, boolean flag) {
        return (attachment.isFlagged() == flag);
    }

    /**
     * Runs five checks in order and stops at the first failure: source question, sample,
     * plain-text MIME type, description, flag. A null question requires the attachment to have no
     * source, a null sample requires no sample time, and null text requires an empty description.
     * Example: with a null question, a matching sample, text "3", a description of "3" and both
     * flags false, the result is true. An image attachment is always false.
     */
    public static boolean matches(Attachment attachment, Question question, Sample sample, boolean isFlagged, String text) {
        boolean hasSourceQuestion;
        boolean hasSample;
        boolean hasEmptyText;


    if (question == null) {
            hasSourceQuestion = false;
        } else {
            hasSourceQuestion = true;
        }
        if (hasSourceQuestion) {
            if (!attachment.matchesSource(question)) {
                return false;
            }
        } else if (!attachment.hasNoSource()) {
            return false;
        }

        if (sample == null) {
            hasSample = false;
        } else {
            hasSample = true;
        }
        if (hasSample) {
            if (!attachment.matchesSample(sample)) {
                return false;
            }
        } else if (!attachment.hasNoSampleTime()) {
            return false;
        }

        // Only plain-text answers can match, so an image answer is rejected before its description
        // is compared.
        if (attachment.getMimeType() != Attachment.MimeType.TextPlain) {
            return false;
        }
        // hasEmptyText is true for non-null text; null text therefore takes the first branch and
        // demands a description exactly equal to "".
        if (text == null) {
            hasEmptyText = false;
        } else {
            hasEmptyText = true;
        }
        if (!hasEmptyText) {
            if (attachment.getDescription().compareTo("") != 0) {
                return false;
            }
        } else if (attachment.getDescription().compareTo(text) != 0) {
            return false;
        }
        // The flag is compared last, so a record that differs only in its flag still fails.
        return attachment.isFlagged() == isFlagged;
    }

    /**
     * Creates an image answer for response. Source, sample and flag are set before any file record
     * is built from the attachment. With null image data, or data where hasSize is false, the
     * result is a plain-text answer with no file record. Otherwise the answer becomes ImageJPG and
     * its bytes are written through a new Attachment2. The attachment is returned only if the
     * write succeeds.
     */
    public static Attachment sendImage(Context context, SurveyResult result, Response response, Question question, Sample sample, boolean isFlagged, ImageCache imageData) throws SurveyErrors.SurveyException {
        boolean hasSourceQuestion;
        boolean hasSample;
        Attachment newAttachment = new Attachment(response);

        if (question == null) {
            hasSourceQuestion = false;
        } else {
            hasSourceQuestion = true;
        }
        if (hasSourceQuestion) {
            newAttachment.copySource(question);
        } else {
            newAttachment.clearSource();
        }

        if (sample == null) {
            hasSample = false;
        } else {
            hasSample = true;
        }
        if (hasSample) {
            newAttachment.applySample(sample);
        } else {
            newAttachment.clearSample();
        }

        newAttachment.setFlagged(isFlagged);
        // Three outcomes: data with size gives an image, data without size gives text, and no data
        // gives text. Both text branches call removeEntry.
        if (imageData != null) {
            if (imageData.hasSize()) {
                newAttachment.setMimeType(Attachment.MimeType.ImageJPG);
                // removeEntry runs after the type is set to ImageJPG and before the file record
                // exists.
                PhotoListFacade.removeEntry(context, newAttachment);
                Attachment2 newFile = new Attachment2(result, newAttachment);
                newFile.setType(Attachment2.MediaType.Image);
                newFile.setPath("TODO TAG");
                // The record is registered before writeBitmap, so the catch block can remove it
                // with deleteResource if the write fails.
                ResourceCleaner.markUsed(context, newFile);
                try {
                    newFile.writeBitmap(context, imageData);
                } catch (SurveyErrors.SurveyException sex) {
                    SurveyLog.logSurveyException(AnswerStore.class, sex);
                    newAttachment.setMimeType(Attachment.MimeType.TextPlain);
                    PhotoListFacade.canRemove(context, newAttachment);
                    ResourceCleaner.deleteResource(context, newFile);
                    throw sex;
                }
            } else {
                newAttachment.setMimeType(Attachment.MimeType.TextPlain);
                PhotoListFacade.removeEntry(context, newAttachment);
            }
        } else {
            newAttachment.setMimeType(Attachment.MimeType.TextPlain);
            PhotoListFacade.removeEntry(context, newAttachment);
        }
        return newAttachment;
    }

    /**
     * Handles source, sample and flag the same way as sendImage, but always stores a plain-text
     * answer and needs no SurveyResult. The text is passed to setDescription as given, including
     * null, whereas updateText stores "" for null.
     */
    public static Attachment createTextAnswer(Context context, Response response, Question question, Sample sample, boolean isFlagged, String text) throws SurveyErrors.SurveyException {
        boolean hasSourceQuestion;
        boolean hasSample;
        Attachment newAttachment = new Attachment(response);

        if (question == null) {
            hasSourceQuestion = false;
        } else {
            hasSourceQuestion = true;
        }
        if (hasSourceQuestion) {
            newAttachment.copySource(question);
        } else {
            newAttachment.clearSource();
        }

        if (sample == null) {
            hasSample = false;
        } else {
            hasSample = true;
        }
        if (hasSample) {
            newAttachment.applySample(sample);
        } else {
            newAttachment.clearSample();
        }
        newAttachment.setFlagged(isFlagged);
        newAttachment.setMimeType(Attachment.MimeType.TextPlain);
        newAttachment.setDescription(text);
        PhotoListFacade.removeEntry(context, newAttachment);
        return newAttachment;
    }

    /**
     * Same flow as sendImage, but takes a TemporaryBitmap. Presence is tested with isValid instead
     * of hasSize, and the bytes are written with writeData.
     */
    public static Attachment sendMedia(Context context, SurveyResult result, Response response, Question question, Sample sample, boolean isFlagged, TemporaryBitmap imageData) throws SurveyErrors.SurveyException {
        boolean hasSourceQuestion;
        boolean hasSample;
        Attachment newAttachment = new Attachment(response);

        if (question == null) {
            hasSourceQuestion = false;
        } else {
            hasSourceQuestion = true;
        }
        if (hasSourceQuestion) {
            newAttachment.copySource(question);
        } else {
            newAttachment.clearSource();
        }

        if (sample == null) {
            hasSample = false;
        } else {
            hasSample = true;
        }
        if (hasSample) {
            newAttachment.applySample(sample);
        } else {
            newAttachment.clearSample();
        }

        newAttachment.setFlagged(isFlagged);
        if (imageData != null) {
            if (imageData.isValid()) {
                newAttachment.setMimeType(Attachment.MimeType.ImageJPG);
                PhotoListFacade.removeEntry(context, newAttachment);
                Attachment2 newFile = new Attachment2(result, newAttachment);
                newFile.setType(Attachment2.MediaType.Image);
                newFile.setPath("TODO TAG");
                ResourceCleaner.markUsed(context, newFile);
                try {
                    newFile.writeData(context, imageData);


                } catch (SurveyErrors.SurveyException sex) {
                    SurveyLog.logSurveyException(AnswerStore.class, sex);
                    newAttachment.setMimeType(Attachment.MimeType.TextPlain);
                    PhotoListFacade.canRemove(context, newAttachment);
                    ResourceCleaner.deleteResource(context, newFile);
                    throw sex;
                }
            } else {
                newAttachment.setMimeType(Attachment.MimeType.TextPlain);
                PhotoListFacade.removeEntry(context, newAttachment);
            }
        } else {
            newAttachment.setMimeType(Attachment.MimeType.TextPlain);
            PhotoListFacade.removeEntry(context, newAttachment);
        }
        return newAttachment;
    }


    /**
     * Returns null when ResourceCleaner has no file record for the attachment; otherwise returns
     * whatever loadItem produces.
     */
    public static ImageCache getReader(Context context, Attachment attachment) throws SurveyErrors.SurveyException {
        Attachment2 file;
        file = ResourceCleaner.find(context, attachment);

        if (file == null) {
            return null;
        } else {
            return file.loadItem(context);
        }
    }

    /**
     * Same lookup as getReader, but returns the result of loadHandle and declares no checked
     * exception.
     */
    public static ImageResource getDetails(Context context, Attachment attachment) {
        Attachment2 file;
        file = ResourceCleaner.find(context, attachment);
        if (file == null) {
            return null;
        } else {
            return file.loadHandle(context);
        }

    }

    /**
     * Returns "" in three cases: no file record, no loaded data, or data with no size. Otherwise
     * it returns the data encoded as Base64.
     */
    public static String readText(Context context, Attachment attachment) throws SurveyErrors.SurveyException {
        Attachment2 file;
        file = ResourceCleaner.find(context, attachment);
        if (file == null) {
            return "";
        } else {
            String encoded;
            ImageCache imageData;
            imageData = file.loadItem(context);
            if (imageData == null) {
                return "";
            } else if (imageData.hasSize()) {
                // Any exception thrown by toBase64 is wrapped in a SurveyException with
                // PROVIDERREADERROR, so callers see only that one type.
                try {
                    encoded = imageData.toBase64();
                } catch (Exception ex) {
                    throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.PROVIDERREADERROR, ex);
                }
                // clear runs only after a successful encode; when toBase64 throws, the loaded data
                // is not cleared here.
                imageData.clear();
            } else {
                encoded = "";
            }
            return encoded;
        }
    }

    /**
     * Parses the description as a decimal int and returns defValue when parsing fails.
     * Integer.parseInt throws NumberFormatException for null, empty, non-numeric or out-of-range
     * text. Example: "42" gives 42, while "4.2" or "3000000000" gives defValue.
     */
    public static int getIntValue(Context context, Attachment tempAnswer, int defValue) {
        int value;
        String strValue;
        strValue = tempAnswer.getDescription();
        try {
            value = Integer.parseInt(strValue);
        } catch (NumberFormatException ex) {
            value = defValue;
        }
        return value;
    }

    public static String getStringValue(Context context, Attachment tempAnswer) {
        return tempAnswer.getDescription();
    }

    /**
     * Sets the flag and then calls canRemove; source, sample, type and description are left
     * unchanged.
     */
    public static void updateFlag(Context context, Attachment attachment, boolean isFlagged) throws SurveyErrors.SurveyException {
        attachment.setFlagged(isFlagged);
        PhotoListFacade.canRemove(context, attachment);
    }

    /**
     * Unlike the create methods and updateText, a null question or sample leaves the answer's
     * existing source or sample untouched instead of clearing it. The existing file record is
     * looked up once. Image data with size reuses that record, or creates and registers a new one.
     * Missing data, or data with no size, turns the answer into text and deletes any existing
     * record.
     */
    public static void updateAnswer(Context context, SurveyResult result, Attachment answer, Question question, Sample sample, boolean isFlagged, ImageCache imageData) throws SurveyErrors.SurveyException {
        if (question != null) {
            answer.copySource(question);
        }
        if (sample != null) {
            answer.applySample(sample);
        }
        Attachment2 newFile;
        // The lookup happens before the flag and MIME type change, so it sees the answer as it
        // stood before this update.
        newFile = ResourceCleaner.find(context, answer);
        answer.setFlagged(isFlagged);
        if (imageData != null) {
            if (imageData.hasSize()) {
                answer.setMimeType(Attachment.MimeType.ImageJPG);
                PhotoListFacade.canRemove(context, answer);
                if (newFile == null) {
                    newFile = new Attachment2(result, answer);
                    newFile.setType(Attachment2.MediaType.Image);
                    newFile.setPath("TODO TAG");
                    ResourceCleaner.markUsed(context, newFile);
                    try {
                        newFile.writeBitmap(context, imageData);
                    } catch (SurveyErrors.SurveyException sex) {
                        SurveyLog.logSurveyException(AnswerStore.class, sex);
                        answer.setMimeType(Attachment.MimeType.TextPlain);
                        PhotoListFacade.canRemove(context, answer);
                        ResourceCleaner.deleteResource(context, newFile);
                        throw sex;
                    }
                } else {
                    // An existing record is overwritten in place. If the rewrite fails, that
                    // previously stored record is deleted as well and the answer reverts to text.
                    try {
                        newFile.writeBitmap(context, imageData);
                    } catch (SurveyErrors.SurveyException sex) {
                        SurveyLog.logSurveyException(AnswerStore.class, sex);
                        answer.setMimeType(Attachment.MimeType.TextPlain);
                        PhotoListFacade.canRemove(context, answer);
                        ResourceCleaner.deleteResource(context, newFile);
                        throw sex;
                    }
                }
            } else {
                // Data with no size is treated like null: the answer becomes text and its stored
                // image record, if any, is removed.
                answer.setMimeType(Attachment.MimeType.TextPlain);
                PhotoListFacade.canRemove(context, answer);
                if (newFile != null) {
                    ResourceCleaner.deleteResource(context, newFile);
                }
            }
        } else {
            answer.setMimeType(Attachment.MimeType.TextPlain);
            PhotoListFacade.canRemove(context, answer);
            if (newFile != null) {
                ResourceCleaner.deleteResource(context, newFile);
            }
        }
    }

    /**
     * Delegates to updateText with the same arguments.
     */
    public static void saveText(Context context, Attachment tempAnswer, Question question, Sample sample, boolean isFlagged, String text) throws SurveyErrors.SurveyException {
        updateText(context, tempAnswer, question, sample, isFlagged, text);
    }

    /**
     * Clears source and sample when question or sample is null, then forces the type to TextPlain.
     * Text is stored with null replaced by "". The flag is set last, just before canRemove.
     */
    public static void updateText(Context context, Attachment attachment, Question question, Sample sample, boolean isFlagged, String text) throws SurveyErrors.SurveyException {
        boolean hasSourceQuestion;
        boolean hasSample;
        boolean hasEmptyDescription;

        if (question == null) {
            hasSourceQuestion = false;
        } else {
            hasSourceQuestion = true;
        }
        if (hasSourceQuestion) {
            attachment.copySource(question);
        } else {
            attachment.clearSource();
        }
        if (sample == null) {
            hasSample = false;
        } else {
            hasSample = true;
        }
        if (hasSample) {
            attachment.applySample(sample);
        } else {
            attachment.clearSample();
        }
        attachment.setMimeType(Attachment.MimeType.TextPlain);
        // hasEmptyDescription is true for non-null text, so only null text is replaced by "".
        if (text == null) {
            hasEmptyDescription = false;
        } else {
            hasEmptyDescription = true;
        }
        if (hasEmptyDescription) {
            attachment.setDescription(text);
        } else {
            attachment.setDescription("");
        }
        attachment.setFlagged(isFlagged);
        PhotoListFacade.canRemove(context, attachment);
    }

    /**
     * Same flow as updateAnswer for a TemporaryBitmap: isValid decides whether image data is
     * present, and writeData stores the bytes into the reused or new record.
     */
    public static void updateMedia(Context context, SurveyResult result, Attachment answer, Question question, Sample sample, boolean isFlagged, TemporaryBitmap imageData) throws SurveyErrors.SurveyException {
        if (question != null) {
            answer.copySource(question);
        }
        if (sample != null) {
            answer.applySample(sample);
        }
        Attachment2 newFile;
        newFile = ResourceCleaner.find(context, answer);
        answer.setFlagged(isFlagged);
        if (imageData != null) {
            if (imageData.isValid()) {
                answer.setMimeType(Attachment.MimeType.ImageJPG);
                PhotoListFacade.canRemove(context, answer);
                if (newFile == null) {
                    newFile = new Attachment2(result, answer);
                    newFile.setType(Attachment2.MediaType.Image);
                    newFile.setPath("TODO TAG");
                    ResourceCleaner.markUsed(context, newFile);
                    try {
                        newFile.writeData(context, imageData);
                    } catch (SurveyErrors.SurveyException sex) {
                        SurveyLog.logSurveyException(AnswerStore.class, sex);
                        answer.setMimeType(Attachment.MimeType.TextPlain);
                        PhotoListFacade.canRemove(context, answer);
                        ResourceCleaner.deleteResource(context, newFile);
                        throw sex;
                    }
                } else {
                    try {
                        newFile.writeData(context, imageData);
                    } catch (SurveyErrors.SurveyException sex) {
                        SurveyLog.logSurveyException(AnswerStore.class, sex);
                        answer.setMimeType(Attachment.MimeType.TextPlain);
                        PhotoListFacade.canRemove(context, answer);
                        ResourceCleaner.deleteResource(context, newFile);
                        throw sex;
                    }
                }
            } else {
                answer.setMimeType(Attachment.MimeType.TextPlain);
                PhotoListFacade.canRemove(context, answer);
                if (newFile != null) {
                    ResourceCleaner.deleteResource(context, newFile);
                }
            }
        } else {
            answer.setMimeType(Attachment.MimeType.TextPlain);
            PhotoListFacade.canRemove(context, answer);
            if (newFile != null) {
                ResourceCleaner.deleteResource(context, newFile);
            }
        }
    }
}
