/*
 * Describes a media attachment of a survey result by parent id, question id, path, media type and
 * file name. Every file operation is handed to ResourceFiles with the attachment itself as
 * argument. Loading an image cache or image handle, resolving the backing file and writing bitmap
 * or data all go through those static calls, so these fields decide where and how the file is
 * found. The row id stays null until setRowId is called.
 */
package survey.model;

import android.content.Context;

import java.io.File;
import java.util.UUID;

import app.data.ImageResource;
import app.data.ResourceFiles;
import app.data.TemporaryBitmap;
import app.dialog.ImageCache;
import app.res.SurveyErrors;

public class Attachment2
{
   public static enum MediaType
   {
      Image,
      Unimplemented,
   }

   /**
    * Takes the parent and question ids from the remote ids of the result and the attachment, and
    * starts with an empty path and the Image type. A random UUID string is drawn as the file name,
    * so each new attachment gets a fresh name.
    */
   public Attachment2(SurveyResult surveyResult, Attachment attachment)
   {
      this(surveyResult.getRemoteId(), attachment.getRemoteId(), "", Attachment2.MediaType.Image, UUID.randomUUID().toString());
   }

   @Override
   public boolean equals(Object other)
   {
      if (this == other) {
         return true;
      }

      if (!(other instanceof Attachment2)) {
         return false;
      }

      Attachment2 a = (Attachment2)other;

      if (!Utils.equalLongs(rowId, a.rowId)) {
         return false;
      }

      if (!Utils.equalLongs(parentId, a.parentId)) {
         return false;
      }

      if (!Utils.equalLongs(questionId, a.questionId)) {
         return false;
      }

      if (!Utils.equalStrings(path, a.path)) {
         return false;
      }

      // Media types are enum constants, so an identity comparison is enough here.
      if (type != a.type) {
         return false;
      }

      if (!Utils.equalStrings(filename, a.filename)) {
         return false;
      }

      return true;
   }

   protected Attachment2(long parentId, long questionId, String path, MediaType type, String filename)
   {
      this.parentId = parentId;
      this.questionId = questionId;
      this.path = path;
      this.type = type;
      this.filename = filename;
   }

   public long getQuestionId()
   {
      return questionId;
   }

   public Long getRowId()
   {
      return rowId;
   }

   public ImageCache loadItem(Context context) throws SurveyErrors.SurveyException
   {
      return ResourceFiles.loadFile(context, this);
   }

   public ImageResource loadHandle(Context context)
   {
      return ResourceFiles.loadImage(context, this);
   }

   public File getFile(Context context)
   {
      return ResourceFiles.fileFor(context, this);
   }

   public String getFilename()
   {
      return filename;
   }

   public String getPath()
   {
      return path;
   }

   public MediaType getType()
   {
      return type;
   }

   public long getParentId()
   {
      return parentId;
   }

   public void setRowId(long rowId)
   {
      this.rowId = rowId;
   }

   /**
    * Writes through ResourceFiles and returns its result. Like writeData and loadItem, it may
    * throw SurveyException.
    */
   public boolean writeBitmap(Context context, ImageCache cache) throws SurveyErrors.SurveyException
   {
      return ResourceFiles.writeBitmap(context, this, cache);
   }

   public boolean writeData(Context context, TemporaryBitmap bitmap) throws SurveyErrors.SurveyException
   {
      return ResourceFiles.writeData(context, this, bitmap);
   }

   public void setPath(String path)
   {
      this.path = path;
   }

   public void setType(MediaType t)
   {
      type = t;
   }

   private long parentId;
   private Long rowId = null;
   private long questionId;
   private String path;
   private Attachment2.MediaType type;
   private String filename;
}
