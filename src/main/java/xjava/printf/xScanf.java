/*
 * Parses one text line against a printf-style format and returns the converted values in an Object
 * array of Integer, Double and String. parseFormat splits the format into a Vector of
 * constant-text tokens and lowercase conversion tokens. The two-argument scanf and scanfs count
 * the conversions and pass that Vector to their four-argument forms. Those walk the tokens in
 * order, consuming a shrinking suffix of the line: a constant must match as a prefix, and a
 * conversion is scanned by hand and then converted. scanf throws IllegalArgumentException on a
 * mismatch, while scanfs stops early and returns the values read so far.
 */
package xjava.printf;

import java.util.Vector;

public class xScanf {
  public static final int DEBUG = 2;

  /**
   * Runs scanf on a sample line and prints the values. The format gives the tokens "@", "%d",
   * "%f", " (", "%f", ")" and so on, ending in "%s", so results[0] is an Integer, results[1] to
   * results[8] are Doubles and results[9] is "    Chirp/brst1", with its leading spaces kept
   * because %s is not trimmed.
   */
  public static void main(String[] arguments) {
    Object[] results = scanf(
            "@%d%f (%f)%f (%f)%f (%f)%f (%f)%s",
            "@     1    +0.59744412 (0.06571760)    -0.26836547 (0.96824932)    +1.04509819 (0.05126369)    -0.03820110 (0.96834058)    Chirp/brst1");
    // The casts must follow the order of the conversions in the format; a different order would
    // raise ClassCastException here, and a null result from scanf would raise
    // NullPointerException.
    System.out.println(
            "|" + ((Integer) results[0]).intValue() +
                    "|" + ((Double) results[1]).doubleValue() + "(" + ((Double) results[2]).doubleValue() +
                    ")|" + ((Double) results[3]).doubleValue() + "(" + ((Double) results[4]).doubleValue() +
                    ")|" + ((Double) results[5]).doubleValue() + "(" + ((Double) results[6]).doubleValue() +
                    ")|" + ((Double) results[7]).doubleValue() + "(" + ((Double) results[8]).doubleValue() +
                    ")|" + results[9]
    );
  }

  // Counts the conversions in the format and calls scanf() with the
  // parsed format.
  public static Object[] scanf(String format, String line) {
    Vector tokens = parseFormat(format);
    int num_args = 0;
    // A token counts as a conversion when it starts with "%", because parseFormat ends constant
    // text at the next "%". The format in main gives 10.
    for (int i = 0; i < tokens.size(); i++) {
      if (((String) tokens.elementAt(i)).startsWith("%")) {
        num_args++;
      }
    }
    return(scanf(format, tokens, num_args, line));
  }

  // Reads the line according to the format. Throws an
  // IllegalArgumentException with a message starting with "xerror" when the
  // line does not match; returns null if a value cannot be parsed or
  // nothing was read.
  public static Object[] scanf(String format, Vector tokens, int num_args,
                               String line) {
    // unparsed holds the part of the line not yet consumed; each branch below advances it by
    // cutting off a prefix.
    String unparsed = line;
    // Slots are filled in conversion order through num_processed rather than the token index i,
    // because constants take no slot.
    Object[] result = new Object[num_args];
    boolean error = false;

    int num_processed = 0;
    for (int i = 0; i < tokens.size(); i++) {
      String token = (String) tokens.elementAt(i);
      if (token.startsWith("%")) {
        // An empty remainder can satisfy only %s; for a number it means the line ended early. An
        // empty %s falls through and is rejected at the word_end <= 0 check.
        if (unparsed.length() == 0 && !token.startsWith("%s")) {
          throw new IllegalArgumentException(
                  "xerror 2: line \"" + line + "\" does not match the " +
                          "format \"" + format + "\"");
        }
        int word_end = 0;
        // The %f scanner accepts tabs, then spaces, an optional '-', an optional '+', digits, one
        // optional '.' and more digits. It takes no exponent, so for "1e5" it stops after "1". For
        // "    +0.59744412 (" it stops at word_end 15, before " (", and yields +0.59744412.
        if (token.endsWith("f")) {
          while (word_end < unparsed.length() &&
                  unparsed.charAt(word_end) == '\t') {
            word_end++;
          }
          while (word_end < unparsed.length() &&
                  unparsed.charAt(word_end) == ' ') {
            word_end++;
          }
          if (word_end < unparsed.length() && unparsed.charAt(word_end) == '-') {
            word_end++;
          }
          if (word_end < unparsed.length() && unparsed.charAt(word_end) == '+') {
            word_end++;
          }
          while (word_end < unparsed.length() &&
                  Character.isDigit(unparsed.charAt(word_end))) {
            word_end++;
          }
          if (word_end < unparsed.length() && unparsed.charAt(word_end) == '.') {
            word_end++;
          }
          while (word_end < unparsed.length() &&
                  Character.isDigit(unparsed.charAt(word_end))) {
            word_end++;
          }
          // word_end stays 0 only when the first character fits none of these classes. If only
          // blanks were skipped, the trimmed word is empty, parseDouble throws, and error is set
          // instead of an exception being raised.
          if (word_end == 0) {
            throw new IllegalArgumentException(
                    "xerror 3: line \"" + line + "\" does not match the " +
                            "format \"" + format + "\"");
          }
          String word = unparsed.substring(0, word_end).trim();
          // A parse failure does not stop the loop. It only marks the result to be returned as
          // null at the end, and the remainder still advances by word_end.
          try {
            result[num_processed] = new Double(Double.parseDouble(word));
          } catch (Exception exception) {
            error = true;
          }
        }
        else if (token.endsWith("e")) {
          // Same leading scan as %f. An exponent is taken only when an 'e' or 'E' is followed by a
          // digit, or by a sign and then a digit, so in "2.5e" the 'e' is left unread. For
          // example, "1.5E-300x" yields "1.5E-300".
          while (word_end < unparsed.length() &&
                  unparsed.charAt(word_end) == '\t') {
            word_end++;
          }
          while (word_end < unparsed.length() &&
                  unparsed.charAt(word_end) == ' ') {
            word_end++;
          }
          if (word_end < unparsed.length() && unparsed.charAt(word_end) == '-') {
            word_end++;
          }
          if (word_end < unparsed.length() && unparsed.charAt(word_end) == '+') {
            word_end++;
          }
          while (word_end < unparsed.length() &&
                  Character.isDigit(unparsed.charAt(word_end))) {
            word_end++;
          }
          if (word_end < unparsed.length() && unparsed.charAt(word_end) == '.') {
            word_end++;
          }
          while (word_end < unparsed.length() &&
                  Character.isDigit(unparsed.charAt(word_end))) {
            word_end++;
          }
          if (word_end + 1 < unparsed.length() &&
                  unparsed.toLowerCase().charAt(word_end) == 'e' &&
                  (Character.isDigit(unparsed.charAt(word_end + 1)) ||
                          ((unparsed.charAt(word_end + 1) == '-' ||
                                  unparsed.charAt(word_end + 1) == '+') &&
                                  word_end + 2 < unparsed.length() &&
                                  Character.isDigit(unparsed.charAt(word_end + 2))))) {
            word_end++;
            if (word_end < unparsed.length() &&
                    unparsed.charAt(word_end) == '-') {
              word_end++;
            }
            if (word_end < unparsed.length() &&
                    unparsed.charAt(word_end) == '+') {
              word_end++;
            }
            int exponent_start = word_end;
            // At most three exponent digits are read. For "1e1234" the word is "1e123", and "4" is
            // left for the next token.
            for (word_end = exponent_start; word_end < exponent_start + 3 && word_end < unparsed.length() && Character.isDigit(unparsed.charAt(word_end)); word_end++) {
            }
          }
          if (word_end == 0) {
            throw new IllegalArgumentException(
                    "xerror 4: line \"" + line + "\" does not match the " +
                            "format \"" + format + "\"");
          }
          String word = unparsed.substring(0, word_end).trim();
          try {
            result[num_processed] = new Double(Double.parseDouble(word));
          } catch (Exception exception) {
            error = true;
          }
        }
        else if (token.endsWith("d")) {
          // The %d scanner skips spaces but not tabs, then runs of '-' and of '+', then digits. A
          // value outside the int range, or a sign with no digits, makes parseInt throw, which
          // sets error instead of throwing.
          while (word_end < unparsed.length() &&
                  unparsed.charAt(word_end) == ' ') {
            word_end++;
          }
          while (word_end < unparsed.length() &&
                  unparsed.charAt(word_end) == '-') {
            word_end++;
          }
          while (word_end < unparsed.length() &&
                  unparsed.charAt(word_end) == '+') {
            word_end++;
          }
          while (word_end < unparsed.length() &&
                  Character.isDigit(unparsed.charAt(word_end))) {
            word_end++;
          }
          if (word_end == 0) {
            throw new IllegalArgumentException(
                    "xerror 5: line \"" + line + "\" does not match the " +
                            "format \"" + format + "\"");
          }
          String word = unparsed.substring(0, word_end).trim();
          try {
            result[num_processed] = new Integer(Integer.parseInt(word));
          } catch (Exception exception) {
            error = true;
          }
        }
        else if (token.endsWith("s")) {
          // A trailing %s takes the whole remainder.
          if (i == tokens.size() - 1) {
            word_end = unparsed.length();
          }
          else if (((String) tokens.elementAt(i + 1)).startsWith("%") &&
                  !((String) tokens.elementAt(i + 1)).equals("%s")) {
            // the string ends where the next number begins
            word_end = 0;
            // For example, before "%d" the input "abc-5" stops at index 3 and leaves "-5". A sign
            // not followed by a digit stays in the string, so "a-b 7" gives "a-b ".
            while (word_end < unparsed.length() &&
                    !(word_end < unparsed.length() - 1 &&
                            (unparsed.charAt(word_end) == '-' ||
                                    unparsed.charAt(word_end) == '+') &&
                            Character.isDigit(unparsed.charAt(word_end + 1))) &&
                    !Character.isDigit(unparsed.charAt(word_end))) {
              word_end++;
            }
          }
          else {
            // The string ends at the first occurrence of the next token's text, so "ab)c" before
            // the constant ")" gives "ab".
            word_end = unparsed.indexOf((String) tokens.elementAt(i + 1));
          }
          // A value below zero means indexOf() found no following constant text.
          if (word_end <= 0) {
            throw new IllegalArgumentException(
                    "xerror 6: line \"" + line + "\" does not match the " +
                            "format \"" + format + "\"");
          }
          // Unlike the numeric cases, the string is not trimmed, so blanks around it stay in the
          // value.
          String word = unparsed.substring(0, word_end);
          try {
            result[num_processed] = word;
          } catch (Exception exception) {
            error = true;
          }
        }
        // The cut is at word_end and not at the trimmed word's length, so the skipped blanks count
        // as consumed and the next constant must match right after the value.
        unparsed = unparsed.substring(word_end);
        num_processed++;
      }
      else {
        // Constant text must match exactly, blanks included. In main, the %f scanner stops at the
        // space, so " (" must then match that space and the parenthesis.
        if (unparsed.startsWith(token)) {
          unparsed = unparsed.substring(token.length());
        }
        else {
          throw new IllegalArgumentException(
                  "xerror 7: line \"" + line + "\" does not match the " +
                          "format \"" + format + "\"");
        }
      }
    }
    // Only whitespace may remain after the last token; anything else is a mismatch even when every
    // value converted.
    if (unparsed != null && unparsed.trim().length() > 0) {
      throw new IllegalArgumentException(
              "xerror 8: line \"" + line + "\" does not match the " +
                      "format \"" + format + "\"");
    }
    // A null return therefore means that a conversion failed or that the format had no
    // conversions, because a mismatched line throws instead.
    if (error || num_processed == 0) {
      return(null);
    }
    return(result);
  }

  // Counts the conversions in the format and calls scanfs() with the
  // parsed format.
  public static Object[] scanfs(String format, String line) {
    Vector tokens = parseFormat(format);
    int num_args = 0;
    for (int i = 0; i < tokens.size(); i++) {
      if (((String) tokens.elementAt(i)).startsWith("%")) {
        num_args++;
      }
    }
    return(scanfs(format, tokens, num_args, line));
  }

  // Like scanf(), but stops at the first mismatch instead of throwing, and
  // returns null if a value cannot be parsed or nothing was read. In
  // addition, %f handles "NaN".
  public static Object[] scanfs(String format, Vector tokens, int num_args,
                                String line) {
    String unparsed = line;
    // Slots for conversions that are never reached keep null when the loop stops early, so callers
    // must check each element.
    Object[] result = new Object[num_args];
    boolean error = false;

    int num_processed = 0;
    // The label lets the scanners inside the nested branches leave the whole token loop on a
    // mismatch.
    token_loop: for (int i = 0; i < tokens.size(); i++) {
      String token = (String) tokens.elementAt(i);
      if (token.startsWith("%")) {
        // If the line runs out before a numeric conversion, the scan ends with what has been read
        // so far.
        if (unparsed.length() == 0 && !token.startsWith("%s")) {
          break token_loop;
        }
        int word_end = 0;
        if (token.endsWith("f")) {
          while (word_end < unparsed.length() &&
                  unparsed.charAt(word_end) == '\t') {
            word_end++;
          }
          while (word_end < unparsed.length() &&
                  unparsed.charAt(word_end) == ' ') {
            word_end++;
          }
          if (word_end < unparsed.length() && unparsed.charAt(word_end) == '-') {
            word_end++;
          }
          if (word_end < unparsed.length() && unparsed.charAt(word_end) == '+') {
            word_end++;
          }
          while (word_end < unparsed.length() &&
                  Character.isDigit(unparsed.charAt(word_end))) {
            word_end++;
          }
          if (word_end < unparsed.length() && unparsed.charAt(word_end) == '.') {
            word_end++;
          }
          while (word_end < unparsed.length() &&
                  Character.isDigit(unparsed.charAt(word_end))) {
            word_end++;
          }
          // word_end may still be 0 when the remainder starts with "NaN", which the branch below
          // reads.
          if (word_end == 0 && !unparsed.startsWith("NaN")) {
            break token_loop;
          }
          String word = unparsed.substring(0, word_end).trim();
          // When "NaN" follows the skipped blanks or sign, the remainder is trimmed to start at
          // it, and the word runs to the next blank, tab, '.', '-' or '+'. For example, "  NaN 3"
          // gives the word "NaN" and leaves " 3". Any sign before NaN is dropped, and "NaN)"
          // becomes one word that fails to parse and sets error.
          if (unparsed.substring(word_end).startsWith("NaN")) {
            unparsed = unparsed.substring(word_end).trim();
            word_end = 0;
            while (word_end < unparsed.length() &&
                    unparsed.charAt(word_end) != ' ' &&
                    unparsed.charAt(word_end) != '\t' &&
                    unparsed.charAt(word_end) != '.' &&
                    unparsed.charAt(word_end) != '-' &&
                    unparsed.charAt(word_end) != '+') {
              word_end++;
            }
            word = unparsed.substring(0, word_end).trim();
          }
          try {
            result[num_processed] = new Double(Double.parseDouble(word));
          } catch (Exception exception) {
            error = true;
          }
        }
        else if (token.endsWith("e")) {
          while (word_end < unparsed.length() &&
                  unparsed.charAt(word_end) == '\t') {
            word_end++;
          }
          while (word_end < unparsed.length() &&
                  unparsed.charAt(word_end) == ' ') {
            word_end++;
          }
          if (word_end < unparsed.length() && unparsed.charAt(word_end) == '-') {
            word_end++;
          }
          if (word_end < unparsed.length() && unparsed.charAt(word_end) == '+') {
            word_end++;
          }
          while (word_end < unparsed.length() &&
                  Character.isDigit(unparsed.charAt(word_end))) {
            word_end++;
          }
          if (word_end < unparsed.length() && unparsed.charAt(word_end) == '.') {
            word_end++;
          }
          while (word_end < unparsed.length() &&
                  Character.isDigit(unparsed.charAt(word_end))) {
            word_end++;
          }
          if (word_end + 1 < unparsed.length() &&
                  unparsed.toLowerCase().charAt(word_end) == 'e' &&
                  (Character.isDigit(unparsed.charAt(word_end + 1)) ||
                          ((unparsed.charAt(word_end + 1) == '-' ||
                                  unparsed.charAt(word_end + 1) == '+') &&
                                  word_end + 2 < unparsed.length() &&
                                  Character.isDigit(unparsed.charAt(word_end + 2))))) {
            word_end++;
            if (word_end < unparsed.length() &&
                    (unparsed.charAt(word_end) == '-' ||
                            unparsed.charAt(word_end) == '+')) {
              word_end++;
            }
            // the exponent has at most three digits
            int exponent_start = word_end;
            // The exponent scan is the same as in scanf: three digits at most, with one optional
            // sign before them.
            for (word_end = exponent_start; word_end < exponent_start + 3 && word_end < unparsed.length() && Character.isDigit(unparsed.charAt(word_end)); word_end++) {
            }
          }
          if (word_end == 0) {
            break token_loop;
          }
          String word = unparsed.substring(0, word_end).trim();
          try {
            result[num_processed] = new Double(Double.parseDouble(word));
          } catch (Exception exception) {
            error = true;
          }
        }
        else if (token.endsWith("d")) {
          // Same rules as the %d scanner in scanf: spaces only, no tabs, before the signs and
          // digits.
          while (word_end < unparsed.length() &&
                  unparsed.charAt(word_end) == ' ') {
            word_end++;
          }
          while (word_end < unparsed.length() &&
                  unparsed.charAt(word_end) == '-') {
            word_end++;
          }
          while (word_end < unparsed.length() &&
                  unparsed.charAt(word_end) == '+') {
            word_end++;
          }
          while (word_end < unparsed.length() &&
                  Character.isDigit(unparsed.charAt(word_end))) {
            word_end++;
          }
          if (word_end == 0) {
            break token_loop;
          }
          String word = unparsed.substring(0, word_end).trim();
          try {
            result[num_processed] = new Integer(Integer.parseInt(word));
          } catch (Exception exception) {
            error = true;
          }
        }
        else if (token.endsWith("s")) {
          if (i == tokens.size() - 1) {
            word_end = unparsed.length();
          }
          else if (((String) tokens.elementAt(i + 1)).startsWith("%") &&
                  !((String) tokens.elementAt(i + 1)).equals("%s")) {
            // the string ends where the next number begins
            word_end = 0;
            while (word_end < unparsed.length() &&
                    !(word_end < unparsed.length() - 1 &&
                            (unparsed.charAt(word_end) == '-' ||
                                    unparsed.charAt(word_end) == '+') &&
                            Character.isDigit(unparsed.charAt(word_end + 1))) &&
                    !Character.isDigit(unparsed.charAt(word_end))) {
              word_end++;
            }
          }
          else {
            word_end = unparsed.indexOf((String) tokens.elementAt(i + 1));
          }
          // An empty string, or a following constant that is not found, ends the scan instead of
          // throwing. The plain break leaves the for loop, as the labeled breaks do.
          if (word_end <= 0) {
            break;
          }
          String word = unparsed.substring(0, word_end);
          try {
            result[num_processed] = word;
          } catch (Exception exception) {
            error = true;
          }
        }
        unparsed = unparsed.substring(word_end);
        num_processed++;
      }
      else {
        if (unparsed.startsWith(token)) {
          unparsed = unparsed.substring(token.length());
        }
        else {
          // A constant that does not match ends the scan and keeps the values read before it.
          break token_loop;
        }
      }
    }
    // Leftover text after the last token is not checked, so a line with extra content still
    // returns its values.
    if (error || num_processed == 0) {
      return(null);
    }
    return(result);
  }

  // Splits a printf-like format into constant text and conversions
  // (%d, %f, %e or %s, optionally with flags, width and precision).
  // For example, "chirp %d" gives ["chirp ", "%d"].
  public static Vector parseFormat(String format) {
    Vector tokens = new Vector();
    String unparsed = format;
    // Each pass removes one token from the front: either a conversion or a run of constant text up
    // to the next "%".
    while (unparsed.length() > 0) {
      if (unparsed.substring(0, 1).equals("%") &&
              !(unparsed.length() > 1 &&
                      unparsed.substring(0, 2).equals("\\%"))) {
        // converter
        int word_end = 1;
        // Between "%" and the conversion letter, only '-', '+', '.' and digits are allowed. Any
        // other character throws xerror 0, as in "%x".
        while (word_end < unparsed.length() &&
                unparsed.toLowerCase().charAt(word_end) != 'f' &&
                unparsed.toLowerCase().charAt(word_end) != 'e' &&
                unparsed.toLowerCase().charAt(word_end) != 'd' &&
                unparsed.toLowerCase().charAt(word_end) != 's') {
          if (unparsed.charAt(word_end) == '-' ||
                  unparsed.charAt(word_end) == '+' ||
                  unparsed.charAt(word_end) == '.' ||
                  Character.isDigit(unparsed.charAt(word_end))) {
            word_end++;
          }
          else {
            throw new IllegalArgumentException(
                    "xerror 0: illegal format \"" + format + "\"");
          }
        }
        // Reaching the end without a conversion letter, as in "%5", throws xerror 1.
        if (word_end == unparsed.length()) {
          throw new IllegalArgumentException(
                  "xerror 1: illegal format \"" + format + "\"");
        }
        // The letter is included and the token is lowercased, so "%-8.3F" becomes "%-8.3f" and the
        // scanners' endsWith checks see only lowercase.
        word_end++;
        tokens.add(unparsed.substring(0, word_end).toLowerCase());
        unparsed = unparsed.substring(word_end);
      }
      else {
        // constants
        int word_end = 0;
        // Constant text keeps its case and blanks, because the scanners match it literally with
        // startsWith.
        while (word_end < unparsed.length() &&
                !unparsed.substring(word_end, word_end + 1).equals("%")) {
          word_end++;
        }
        tokens.add(unparsed.substring(0, word_end));
        unparsed = unparsed.substring(word_end);
      }
    }
    return(tokens);
  }

}
