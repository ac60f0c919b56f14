/*
 * Loads message strings from a properties resource into a static table. loadLocale picks the
 * bundle from the device locale, and loadBundle finds and opens the resource. parseProperties then
 * reads it line by line through readLine, joins continued lines using endsWithContinuation and
 * decodes keys and values with unescape. readLine keeps a carriage-return flag in static state
 * between calls.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class Localizer {
   private static Hashtable messages;
   // true when the last character readLine read was '\r', so a '\n' right after it ends no line
   private static boolean afterCR;

   public static boolean loadLocale() {
      return loadBundle(System.getProperty("microedition.locale"));
   }

   /**
    * Tries the most specific resource first: locale "en-US" becomes "en_US", so it looks for
    * "/messages_en_US.properties", then "/messages_en.properties", then "/messages.properties". A
    * null or one-character locale goes straight to the plain file.
    */
   private static boolean loadBundle(String locale) {
      InputStream is = null;
      // The paths start with '/', so getResourceAsStream resolves them from the classpath root
      // rather than relative to a package.
      Class c = Runtime.getRuntime().getClass();

      try {
         String base;
         String extension;
         if(locale != null && locale.length() > 1) {
            int ext = "/messages.properties".lastIndexOf('.');
            base = "/messages.properties".substring(0, ext);
            extension = "/messages.properties".substring(ext);
            locale = locale.replace('-', '_');
            is = c.getResourceAsStream(new StringBuffer().append(base).append("_").append(locale).append(extension).toString());
            if(is == null) {
               is = c.getResourceAsStream(new StringBuffer().append(base).append("_").append(locale.substring(0, 2)).append(extension).toString());
            }
         }

         if(is == null) {
            is = c.getResourceAsStream("/messages.properties");
         }

         if(is == null) {
            getArgument("Error when initializing localization support, reason: {0}", new Object[]{"No messages found"});
            return false;
         }

         // A fresh table replaces any earlier one before parsing, so entries from a previously
         // loaded bundle do not carry over; if parsing throws, the entries read so far stay.
         messages = new Hashtable();
         parseProperties(is);
         return true;
      } catch (Exception e) {
         getArgument("Error when initializing localization support, reason: {0}", new Object[]{e.getMessage()});
         return false;
      } finally {
         try {
            if(is != null) {
               is.close();
            }
         } catch (IOException e) {
         }
      }
   }

   // reads "key=value" lines in properties file syntax
   private static synchronized void parseProperties(InputStream is) throws IOException {
      InputStreamReader reader = new InputStreamReader(is);

      String line;
      while((line = readLine(reader)) != null) {
         // readLine takes "\r\n", '\r' and '\n' each as one line ending; an empty line is skipped
         // here.
         if(line.length() > 0) {
            int len = line.length();

            int keyStart;
            // Leading whitespace before the key is skipped; a line of only whitespace ends with
            // keyStart equal to len and is ignored, as is a line starting with '#' or '!'.
            for(keyStart = 0; keyStart < len && " \t\r\n\f".indexOf(line.charAt(keyStart)) != -1; ++keyStart) {
               ;
            }

            if(keyStart != len) {
               char c = line.charAt(keyStart);
               if(c != '#' && c != '!') {
                  // Each pass drops the trailing backslash and appends the next line without its
                  // leading whitespace: "msg=Hello \" followed by "   world" becomes "msg=Hello
                  // world". At end of stream the next line counts as empty.
                  while(endsWithContinuation(line)) {
                     String nextLine = readLine(reader);
                     if(nextLine == null) {
                        nextLine = "";
                     }

                     String loppedLine = line.substring(0, len - 1);
                     int startIndex = 0;

                     while(startIndex < nextLine.length() && " \t\r\n\f".indexOf(nextLine.charAt(startIndex)) != -1) {
                        ++startIndex;
                     }

                     String nextLineSubstring = nextLine.substring(startIndex, nextLine.length());
                     line = new StringBuffer().append(loppedLine).append(nextLineSubstring).toString();
                     len = line.length();
                  }

                  int separatorIndex;
                  // The key ends at the first '=', ':' or whitespace not preceded by a backslash;
                  // the extra increment skips the escaped character, so "a\:b=c" gives the key
                  // "a\:b".
                  for(separatorIndex = keyStart; separatorIndex < len; ++separatorIndex) {
                     c = line.charAt(separatorIndex);
                     if(c == '\\') {
                        ++separatorIndex;
                     } else if("=: \t\r\n\f".indexOf(c) != -1) {
                        break;
                     }
                  }

                  int valueIndex;
                  for(valueIndex = separatorIndex; valueIndex < len && " \t\r\n\f".indexOf(line.charAt(valueIndex)) != -1; ++valueIndex) {
                     ;
                  }

                  // At most one '=' or ':' is consumed, with whitespace allowed on both sides, so
                  // "k = v", "k:v" and "k v" all give the value "v".
                  if(valueIndex < len && "=:".indexOf(line.charAt(valueIndex)) != -1) {
                     ++valueIndex;
                  }

                  while(valueIndex < len && " \t\r\n\f".indexOf(line.charAt(valueIndex)) != -1) {
                     ++valueIndex;
                  }

                  String key = line.substring(keyStart, separatorIndex);
                  // A line holding only a key maps it to the empty string.
                  String value = separatorIndex < len?line.substring(valueIndex, len):"";
                  key = unescape(key);
                  value = unescape(value);
                  messages.put(key, value);
               }
            }
         }
      }

   }

   private static String readLine(InputStreamReader reader) throws IOException {
      StringBuffer line = new StringBuffer("");

      int byteIn;
      while((byteIn = reader.read()) != -1) {
         // A '\n' right after '\r' completes the same "\r\n" ending, so it is dropped instead of
         // producing an empty line.
         if((char)byteIn == '\n' && afterCR) {
            afterCR = false;
            continue;
         }

         afterCR = (char)byteIn == '\r';
         if((char)byteIn == '\r' || (char)byteIn == '\n') {
            return line.toString();
         }

         line.append((char)byteIn);
      }

      // Text after the last line ending is still returned; null comes only when the stream is at
      // its end with nothing read.
      return line.length() > 0?line.toString():null;
   }

   // true if the line ends with an odd number of backslashes
   private static boolean endsWithContinuation(String line) {
      boolean odd = false;
      int tail = line.length() - 1;

      // Counts backslashes from the end: "a\" gives true, "a\\" gives false, because the second
      // backslash escapes the first.
      while(tail >= 0 && line.charAt(tail--) == '\\') {
         odd = !odd;
      }

      return odd;
   }

   private static String unescape(String str) {
      int len = str.length();
      StringBuffer r = new StringBuffer(len);

      for(int pos = 0; pos < len; ) {
         char c;
         char oc;
         if((c = str.charAt(pos++)) == '\\') {
            if((c = str.charAt(pos++)) == 'u') {
               int m = 0;

               for(int k = 0; k < 4; ++k) {
                  switch(oc = str.charAt(pos++)) {
                  case '0': case '1': case '2': case '3': case '4':
                  case '5': case '6': case '7': case '8': case '9':
                     m = (m << 4) + oc - '0';
                     break;
                  case 'A': case 'B': case 'C': case 'D': case 'E': case 'F':
                     m = (m << 4) + 10 + oc - 'A';
                     break;
                  case 'a': case 'b': case 'c': case 'd': case 'e': case 'f':
                     m = (m << 4) + 10 + oc - 'a';
                     break;
                  default:
                     return "???";
                  }
               }

               r.append((char)m);
               continue;
            }

            // The letters t, r, n and f become control characters; any other escaped character,
            // such as '=' or ':', is kept as itself without the backslash.
            if(c == 't') {
               c = '\t';
            } else if(c == 'r') {
               c = '\r';
            } else if(c == 'n') {
               c = '\n';
            } else if(c == 'f') {
               c = '\f';
            }
         }

         r.append(c);
      }

      return r.toString();
   }

   /**
    * Reads sArg as a decimal index into args and returns that element as a string, or "???" when
    * sArg is not a number, the index is out of range or the element is null.
    */
   private static String getArgument(String sArg, Object[] args) {
      try {
         int index = Integer.parseInt(sArg);
         return args != null && index >= 0 && index < args.length && args[index] != null?args[index].toString():"???";
      } catch (NumberFormatException e) {
         return "???";
      }
   }
}
