package unnamed;

/**
 * Null-safe string helpers for CLDC, which lacks most of java.lang.String's newer methods.
 */
public final class StringUtil {
   private StringUtil() {
   }

   public static boolean isEmpty(String s) {
      return s == null || s.length() == 0;
   }

   /** Exact comparison; two nulls are equal. */
   public static boolean isEqual(String a, String b) {
      return a == null ? b == null : a.equals(b);
   }

   /** The order of String.compareTo, which keeps the phrase and buddy lists sorted. */
   public static int compare(String a, String b) {
      return a.compareTo(b);
   }

   /**
    * Keeps the digits and '+' of a typed phone number, so "+47 (111) 11-111" gives "+4711111111"
    * and a buddy's number equals the number in an incoming message's address.
    */
   public static String normalizeNumber(String number) {
      StringBuffer digits = new StringBuffer();
      for (int i = 0; number != null && i < number.length(); ++i) {
         char c = number.charAt(i);
         if ((c >= '0' && c <= '9') || c == '+') {
            digits.append(c);
         }
      }

      return digits.toString();
   }
}
