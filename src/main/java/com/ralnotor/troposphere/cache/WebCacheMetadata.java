/*
 * Holds the metadata of one cached web response and converts it between a database cursor row,
 * JSON and a protobuf-style binary form that uses field numbers 1 to 5. Decoding runs parseFrom or
 * parseDelimitedFrom into parseFields, which fills a Builder one field at a time and ends with
 * build, where a missing field throws. url has no field number, so the binary form never carries
 * it; besides direct assignment, only the cursor constructor sets it. Two bits in flags record
 * whether the body lives in a file and whether strict revalidation applies.
 */
package com.ralnotor.troposphere.cache;

import android.database.Cursor;

import com.ralnotor.troposphere.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.ComputeSizeUtil;
import net.jarlehansen.protobuf.javame.UninitializedMessageException;
import net.jarlehansen.protobuf.javame.input.DelimitedInputStream;
import net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil;
import net.jarlehansen.protobuf.javame.input.InputReader;
import net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;
import net.jarlehansen.protobuf.javame.output.OutputWriter;

import org.jsonmap.JSONException;
import org.jsonmap.JSONObject;

public final class WebCacheMetadata extends AbstractOutputWriter
{
   /**
    * Bit value 2 of flags; setDataInFile changes only this bit and keeps the others.
    */
   public static final int FLAG_DATA_IN_FILE = 2;
   /**
    * Bit value 1 of flags; being private, it is reached only through isStrictRevalidate and
    * setStrictRevalidate.
    */
   private static final int FLAG_STRICT_REVALIDATE = 1;

   public String url;
   public int statusCode;
   public int date;
   public int flags;
   public String headers;
   public int freshnessLifetime;

   /**
    * Uses snake_case keys, unlike the field names, and includes url even though the binary form
    * leaves it out.
    */
   public JSONObject toJSON() throws JSONException
   {
      JSONObject r = new JSONObject();
      r.accumulate("url", url);
      r.accumulate("status_code", statusCode);
      r.accumulate("date", date);
      r.accumulate("flags", flags);
      r.accumulate("headers", headers);
      r.accumulate("freshness_lifetime", freshnessLifetime);
      return r;
   }

   public WebCacheMetadata()
   {
   }

   /**
    * Reads the cursor's current row by column index, so the cursor must already be positioned on a
    * row and the query must select the columns in the listed order.
    */
   public WebCacheMetadata(Cursor c)
   {
      // Column order: url, status code, date, flags, headers, freshness lifetime
      url = c.getString(0);
      statusCode = c.getInt(1);
      date = c.getInt(2);
      flags = c.getInt(3);
      headers = c.getString(4);
      freshnessLifetime = c.getInt(5);
   }

   /**
    * Looks the name up in the raw headers text through Utils.getHeader, so it works only on
    * headers that are already set.
    */
   public String getHeader(String name)
   {
      return Utils.getHeader(headers, name);
   }

   public static Builder newBuilder()
   {
      return new Builder();
   }

   public static class Builder
   {
      private Builder()
      {}

      /**
       * Each has flag records that its setter was called, so an explicit 0 still counts as present
       * when build checks the fields.
       */
      private boolean hasStatusCode = false;
      private int statusCode;
      public Builder setStatusCode(int value)
      {
         this.statusCode = value;
         this.hasStatusCode = true;
         return this;
      }

      private boolean hasDate = false;
      private int date;
      public Builder setDate(int value)
      {
         this.date = value;
         this.hasDate = true;
         return this;
      }

      private boolean hasFlags = false;
      private int flags;
      public Builder setFlags(int value)
      {
         this.flags = value;
         this.hasFlags = true;
         return this;
      }

      private boolean hasHeaders = false;
      private String headers;
      public Builder setHeaders(String value)
      {
         this.headers = value;
         this.hasHeaders = true;
         return this;
      }

      private boolean hasFreshnessLifetime = false;
      private int freshnessLifetime;
      public Builder setFreshnessLifetime(int value)
      {
         this.freshnessLifetime = value;
         this.hasFreshnessLifetime = true;
         return this;
      }

      public WebCacheMetadata build()
      {
         return new WebCacheMetadata(this);
      }
   }

   /**
    * For example, input that carries only fields 1 to 3 leaves hasHeaders and hasFreshnessLifetime
    * false, and the message ends with headers:false freshnessLifetime:false; url is never copied,
    * so objects built here have a null url.
    */
   private WebCacheMetadata(Builder builder)
   {
      if (!(
         builder.hasStatusCode
         && builder.hasDate
         && builder.hasFlags
         && builder.hasHeaders
         && builder.hasFreshnessLifetime))
      {
         throw new UninitializedMessageException(
            "Not all required fields were included (false = not included in message), " +
            " statusCode:" + builder.hasStatusCode + " date:" + builder.hasDate + " flags:" + builder.hasFlags + " headers:" + builder.hasHeaders + " freshnessLifetime:" + builder.hasFreshnessLifetime + "");
      }

      statusCode = builder.statusCode;
      date = builder.date;
      flags = builder.flags;
      headers = builder.headers;
      freshnessLifetime = builder.freshnessLifetime;
   }

   public int getStatusCode()
   {
      return statusCode;
   }

   public int getDate()
   {
      return date;
   }

   public int getFlags()
   {
      return flags;
   }

   public String getHeaders()
   {
      return headers;
   }

   public int getFreshnessLifetime()
   {
      return freshnessLifetime;
   }

   public String toString()
   {
      String retValue = "";
      retValue += this.getClass().getSimpleName() + "(";
      retValue += "statusCode = " + this.statusCode + "   ";
      retValue += "date = " + this.date + "   ";
      retValue += "flags = " + this.flags + "   ";
      retValue += "headers = " + this.headers + "   ";
      retValue += "freshnessLifetime = " + this.freshnessLifetime + "   ";
      retValue += ")";
      return retValue;
   }
   /**
    * Adds the tag-plus-value size of the same five fields that writeFields writes, so a field
    * added to one method must be added to the other.
    */
   public int computeSize()
   {
      int totalSize = 0;
      totalSize += ComputeSizeUtil.computeIntSize(1, this.statusCode);
      totalSize += ComputeSizeUtil.computeIntSize(2, this.date);
      totalSize += ComputeSizeUtil.computeIntSize(3, this.flags);
      totalSize += ComputeSizeUtil.computeStringSize(4, this.headers);
      totalSize += ComputeSizeUtil.computeIntSize(5, this.freshnessLifetime);
      totalSize += computeNestedMessageSize();
      return totalSize;
   }

   /**
    * There are no nested messages, so this always adds 0.
    */
   private int computeNestedMessageSize()
   {
      int nestedMessageSize = 0;
      return nestedMessageSize;
   }
   /**
    * Writes the fields in number order with the same numbers that populateBuilderWithField
    * accepts, so data written here parses back, except for url.
    */
   public void writeFields(OutputWriter outputWriter) throws IOException
   {
      outputWriter.writeInt(1, this.statusCode);
      outputWriter.writeInt(2, this.date);
      outputWriter.writeInt(3, this.flags);
      outputWriter.writeString(4, this.headers);
      outputWriter.writeInt(5, this.freshnessLifetime);
   }
   /**
    * These numbers must match the ones used in computeSize and writeFields, or encoded data will
    * not decode into the same fields.
    */
   private static final int fieldNumberStatusCode = 1;
   private static final int fieldNumberDate = 2;
   private static final int fieldNumberFlags = 3;
   private static final int fieldNumberHeaders = 4;
   private static final int fieldNumberFreshnessLifetime = 5;

   /**
    * Loops until getNextFieldNumber returns 0 or less, which ends the input. A field number that
    * is not recognized has its content read and dropped, so the next tag is found. If a field
    * appears twice, the later value replaces the earlier one through the setter.
    */
   static WebCacheMetadata parseFields(InputReader inputReader) throws IOException
   {
      int nextFieldNumber = getNextFieldNumber(inputReader);
      Builder builder = WebCacheMetadata.newBuilder();
      while (nextFieldNumber > 0)
      {
         if (!populateBuilderWithField(inputReader, builder, nextFieldNumber))
         {
            inputReader.getPreviousTagDataTypeAndReadContent();
         }
         nextFieldNumber = getNextFieldNumber(inputReader);
      }
      return builder.build();
   }
   static int getNextFieldNumber(InputReader inputReader) throws IOException
   {
      return inputReader.getNextFieldNumber();
   }
   /**
    * Returns false only for an unknown number, which tells parseFields to skip that field's
    * content itself.
    */
   static boolean populateBuilderWithField(InputReader inputReader, Builder builder, int nextFieldNumber) throws IOException
   {
      switch (nextFieldNumber)
      {
         case fieldNumberStatusCode:
         {
            builder.setStatusCode(inputReader.readInt(nextFieldNumber));
            break;
         }
         case fieldNumberDate:
         {
            builder.setDate(inputReader.readInt(nextFieldNumber));
            break;
         }
         case fieldNumberFlags:
         {
            builder.setFlags(inputReader.readInt(nextFieldNumber));
            break;
         }
         case fieldNumberHeaders:
         {
            builder.setHeaders(inputReader.readString(nextFieldNumber));
            break;
         }
         case fieldNumberFreshnessLifetime:
         {
            builder.setFreshnessLifetime(inputReader.readInt(nextFieldNumber));
            break;
         }
         default:
         {
            return false;
         }
      }
      return true;
   }

   /**
    * Static, so one handler serves every parse in the process, and setUnknownTagHandler changes it
    * for all later parses.
    */
   private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
   public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler)
   {
      WebCacheMetadata.unknownTagHandler = unknownTagHandler;
   }

   public static WebCacheMetadata parseFrom(byte[] byteString) throws IOException
   {
      return parseFields(new InputReader(byteString, unknownTagHandler));
   }
   public static WebCacheMetadata parseFrom(InputStream inputStream) throws IOException
   {
      return parseFields(new InputReader(inputStream, unknownTagHandler));
   }
   /**
    * Reads a length prefix first and limits reading to that many bytes, so parsing stops at the
    * message boundary and leaves any later messages unread on the stream.
    */
   public static WebCacheMetadata parseDelimitedFrom(InputStream inputStream) throws IOException
   {
      int messageSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
      DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, messageSize);
      return parseFields(new InputReader(delimitedInputStream, unknownTagHandler));
   }

   public boolean isDataInFile()
   {
      // Example: flags = 3 gives 3 & 2 = 2, which is nonzero, so the result is true.
      return (flags & FLAG_DATA_IN_FILE) != 0;
   }

   public boolean isStrictRevalidate()
   {
      return (flags & FLAG_STRICT_REVALIDATE) != 0;
   }

   /**
    * Example: flags = 3 with b false gives 3 & ~2 = 1, which clears only the data-in-file bit and
    * keeps the strict-revalidate bit.
    */
   public void setDataInFile(boolean b)
   {
      if (b)
      {
         flags |= FLAG_DATA_IN_FILE;
      }
      else
      {
         flags &= ~FLAG_DATA_IN_FILE;
      }
   }

   /**
    * Same pattern with bit 1: flags = 2 with b true gives 2 | 1 = 3.
    */
   public void setStrictRevalidate(boolean b)
   {
      if (b)
      {
         flags |= FLAG_STRICT_REVALIDATE;
      }
      else
      {
         flags &= ~FLAG_STRICT_REVALIDATE;
      }
   }
}
