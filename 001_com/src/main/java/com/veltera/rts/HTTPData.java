/*
 * Builds HTTP request bodies from name/value parameters, either as a URL-encoded string or as a
 * multipart body. Params keeps Pair entries (plain fields) and MPFile entries (file or inline-byte
 * parts) in the order added, and each encoder walks that list once. The multipart encoder writes
 * into a ByteBuilder, a growable byte buffer whose backing array is usually longer than its
 * content, so readers must pair getBytes() with length().
 */
package com.veltera.rts;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class HTTPData {
   public static class ByteBuilder {
      final int INCREMENT = 8192;

      private byte[] data = new byte[INCREMENT];
      private int length;

      /**
       * Grows data in INCREMENT-sized steps until length + alen fits, copying only the used bytes,
       * and returns the new length without storing it; callers set length after writing. Example:
       * length 8000, capacity 8192, alen 10000 gives reqSize 18000, capacity 16384 then 24576.
       */
      private int checkAllocation(int alen) {
         int reqSize = length + alen;
         if (reqSize > data.length) {
            int size = data.length + INCREMENT;
            while (reqSize > size) {
               size += INCREMENT;
            }
            byte[] newb = new byte[size];
            System.arraycopy(data, 0, newb, 0, length);
            data = newb;
         }
         return reqSize;
      }

      public void append(byte[] d, int offset, int len) {
         int reqSize = checkAllocation(len);
         System.arraycopy(d, offset, data, this.length, len);
         this.length = reqSize;
      }

      public void append(byte[] d) {
         append(d, 0, d.length);
      }

      public void append(String s) {
         // Uses the platform default charset, while URL encoding uses UTF-8.
         append(s.getBytes());
      }

      public void append(java.io.File f) throws IOException {
         FileInputStream in = new FileInputStream(f);
         // Reserves room for the byte count available() reports and fills it with a single read
         // into the space after the current content.
         int flen = in.available();
         int reqSize = checkAllocation(flen);
         in.read(data, length, flen);
         length = reqSize;
         in.close();
      }

      public int length() {
         return length;
      }

      public byte[] getBytes() {
         return data;
      }
   }

   public static class Pair {
      final String key;

      final String value;

      final String id;

      /**
       * Selects the Content-Disposition line in multipart output: 0 writes none, 2 writes
       * attachment, any other value writes form-data; the two-argument constructor uses 1.
       */
      final int disp;

      Pair(String n, String v) {
         this(n, v, null, 1);
      }

      /**
       * Key, value and id are trimmed; a null id stays null, which omits the Content-ID line.
       */
      Pair(String n, String v, String id, int disp) {
         key = n.trim();
         value = v.trim();
         this.id = id != null ? id.trim() : null;
         this.disp = disp;
      }

      Pair(Object n, Object v) {
         this(n.toString(), v.toString());
      }
   }

   static public class MPFile extends Pair {
      /**
       * When set, these bytes become the part body instead of the file named by value.
       */
      byte[] contents;

      final String mimeType;

      MPFile(Object n, Object v, Object t) {
         this(n, v, t, null, 1);
      }

      MPFile(Object n, Object v, Object t, Object id, int disp) {
         super(n.toString(), v.toString(), id != null ? id.toString() : null,
            disp);
         // A null type falls back to application/octet-stream, so the constructor always sets a
         // Content-Type value.
         mimeType = t != null ? t.toString().trim()
               : "application/octet-stream";
      }
   }

   static public class Params {
      ArrayList list = new ArrayList();

      public Params add(ICobolVar k, ICobolVar v) {
         list.add(new Pair(k, v));
         return this;
      }

      public Params addFile(ICobolVar k, ICobolVar v) {
         return addFile(k, v, null);
      }

      public Params addFile(ICobolVar k, ICobolVar v, ICobolVar t) {
         list.add(new MPFile(k, v, t));
         return this;
      }

      public void clear() {
         list.clear();
      }

      /**
       * Appends key=value pairs, each side URL-encoded as UTF-8 and joined by '&', and returns
       * result; an empty list appends nothing. Example: (a, "x y") then (b, "1") gives a=x+y&b=1.
       */
      StringBuffer getUrlencodedParameters(StringBuffer result) {
         int num = list.size();
         if (num == 0) {
            return result;
         }
         for (int i = 0;; i++) {
            Pair cp = (Pair) list.get(i);
            try {
               result.append(URLEncoder.encode(cp.key, "UTF-8"));
               result.append("=");
               result.append(URLEncoder.encode(cp.value, "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
            }
            // Breaking before the separator puts '&' only between entries, never after the last.
            if (i + 1 >= num) {
               break;
            }
            result.append("&");
         }
         return result;
      }

      /**
       * Each entry becomes one part: the boundary line, an optional Content-Disposition line (with
       * a filename only for an MPFile with disp 1), an optional Content-ID line, a Content-Type
       * line for an MPFile, a blank line, then the body and a line end. The body closes with the
       * boundary followed by end.
       */
      ByteBuilder getMultipartParameters(String boundary) {
         byte[] bndry = ("--" + boundary).getBytes();
         byte[] eol = { 13, 10 };
         byte[] disp = "Content-Disposition: form-data; name=\"".getBytes();
         byte[] dispattach = "Content-Disposition: attachment; name=\""
               .getBytes();
         byte[] file = " filename=\"".getBytes();
         byte[] quot = "\"".getBytes();
         byte[] semicolon = ";".getBytes();
         byte[] type = "Content-Type: ".getBytes();
         byte[] end = { 45, 45, 13, 10 };
         byte[] id = "Content-ID: ".getBytes();
         ByteBuilder result = new ByteBuilder();
         int num = list.size();
         for (int i = 0; i < num; i++) {
            Pair cp = (Pair) list.get(i);
            result.append(bndry);
            result.append(eol);
            switch (cp.disp) {
            case 0:
               break;
            case 2:
               result.append(dispattach);
               break;
            default:
               result.append(disp);
               break;
            }
            if (cp.disp > 0) {
               result.append(cp.key);
               result.append(quot);
               if (cp instanceof MPFile && cp.disp == 1) {
                  result.append(semicolon);
                  result.append(file);
                  result.append(cp.value);
                  result.append(quot);
               }
               result.append(eol);
            }
            if (cp.id != null) {
               result.append(id);
               result.append(cp.id);
               result.append(eol);
            }
            if (cp instanceof MPFile) {
               if (((MPFile) cp).mimeType != null) {
                  result.append(type);
                  result.append(((MPFile) cp).mimeType);
                  result.append(eol);
               }
               result.append(eol);
               // An empty value writes no body; otherwise inline contents take precedence over
               // reading the named file, and a read failure is rethrown wrapped.
               if (cp.value.length() > 0) {
                  byte[] b = ((MPFile) cp).contents;
                  if (b != null) {
                     result.append(b);
                  } else {
                     try {
                        result.append(File.get(cp.value));
                     } catch (IOException ex) {
                        throw new VelteraRuntimeException(ex);
                     }
                  }
               }
            } else {
               result.append(eol);
               result.append(cp.value);
            }
            result.append(eol);
         }
         result.append(bndry);
         result.append(end);
         return result;
      }

      public String toString() {
         return getUrlencodedParameters(new StringBuffer()).toString();
      }

   }
}
