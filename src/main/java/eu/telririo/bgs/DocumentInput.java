/*
 * Turns uploaded document bytes into plain text with `\n` line breaks. `decode` rejects input that
 * starts with the bytes 208, 207 and is at least eight bytes long. It sends `.docx` names to
 * `docx`, and sends RTF (by name or by a leading `{\rtf`) to `rtf`. Anything else is decoded by
 * byte-order mark, then strict UTF-8, then windows-1251. `docx` unzips only `word/document.xml`
 * and walks it with a SAX handler, while `rtf` is a hand-written scanner keeping a stack of
 * per-group `State`. `LIMIT` bounds unpacked and produced sizes.
 */
package eu.telririo.bgs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

final class DocumentInput {
  /**
   * Used three ways: as the cap on total decompressed DOCX bytes, as the cap on RTF output length,
   * and as the threshold for RTF numeric parameters.
   */
  static final int LIMIT = 12_000_000;

  static String decode(byte[] data, String name, int wordSeparator) throws IOException {
    if (data.length >= 8 && (data[0] & 255) == 208 && (data[1] & 255) == 207)
      throw new IOException(
          "Този DOC е стар двоичен Word файл. Запази го като DOCX, RTF или TXT и го избери отново.");
    if (name.endsWith(".docx")) return docx(data, wordSeparator);
    // RTF is read as ISO-8859-1, so each byte becomes one char from 0 to 255. `rtf` later casts
    // such chars back to bytes to decode them with the document's code page.
    if (name.endsWith(".rtf") || (data.length > 5 && new String(data, 0, 5, StandardCharsets.US_ASCII).equals("{\\rtf")))
      return rtf(new String(data, StandardCharsets.ISO_8859_1));
    String result;
    // A byte-order mark of FF FE selects UTF-16LE and FE FF selects UTF-16BE. The decoded U+FEFF
    // itself stays in the string until the final replace strips it.
    if (data.length >= 2 && (data[0] & 255) == 255 && (data[1] & 255) == 254)
      result = new String(data, StandardCharsets.UTF_16LE);
    else if (data.length >= 2 && (data[0] & 255) == 254 && (data[1] & 255) == 255)
      result = new String(data, StandardCharsets.UTF_16BE);
    else {
      try {
        // REPORT makes malformed UTF-8 throw instead of inserting replacement characters, so any
        // bad sequence re-decodes the whole input as windows-1251.
        result = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString();
      } catch (CharacterCodingException error) {
        result = new String(data, Charset.forName("windows-1251"));
      }
    }
    // A NUL char is treated as a sign of binary data. UTF-16 text without a byte-order mark, for
    // example, decodes with NULs and is rejected here.
    if (result.indexOf(0) >= 0)
      throw new IOException("Файлът не съдържа обикновени текстови данни.");
    // `\r\n` is replaced before lone `\r`, so a CRLF pair yields one `\n` rather than two.
    return result.replace("\ufeff", "").replace("\r\n", "\n").replace('\r', '\n');
  }

  static String docx(byte[] data, int wordSeparator) throws IOException {
    byte[] xml = null;
    // Every entry before `word/document.xml` is read in full and counted in `total`, so `LIMIT`
    // bounds the decompression work and not only the kept part. The loop stops at the first
    // matching entry.
    try (var zip = new ZipInputStream(new ByteArrayInputStream(data))) {
      ZipEntry entry;
      int entries = 0;
      int total = 0;
      byte[] buffer = new byte[8192];
      while ((entry = zip.getNextEntry()) != null) {
        if (++entries > 1000) throw new IOException("Твърде сложен DOCX файл.");
        ByteArrayOutputStream part = entry.getName().equals("word/document.xml") ? new ByteArrayOutputStream() : null;
        int read;
        while ((read = zip.read(buffer)) != -1) {
          if ((total += read) > LIMIT) throw new IOException("Разархивираният DOCX е твърде голям.");
          if (part != null) part.write(buffer, 0, read);
        }
        if (part != null) {
          xml = part.toByteArray();
          break;
        }
      }
    }
    if (xml == null) throw new IOException("Липсва текстът на DOCX документа.");
    // A code of 0 gives a comma, 1 gives a space, and any other value gives a tab between table
    // cells.
    String cellSeparator =
        wordSeparator == 0 ? "," : wordSeparator == 1 ? " " : "\t";
    StringBuilder out = new StringBuilder();
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      XMLReader reader = factory.newSAXParser().getXMLReader();
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // Any attempt to resolve an external entity or DTD fails the parse, in addition to the two
      // disabled features above.
      reader.setEntityResolver((id, location) -> {
        throw new SAXException("Външни XML ресурси не са позволени.");
      });
      // NULs are removed so that UTF-16 encoded markup still matches the ASCII search. The whole
      // part is scanned, not only its start.
      String prologue = new String(xml, StandardCharsets.ISO_8859_1).replace("\0", "").toUpperCase(Locale.ROOT);
      if (prologue.contains("<!DOCTYPE") || prologue.contains("<!ENTITY"))
        throw new IOException("DOCX с DTD не се поддържа.");
      // Text is captured only between `t` start and end tags. `tableRow` suppresses paragraph
      // newlines inside a row, so each row ends up on one line with cells joined by
      // `cellSeparator`. A `br` inside a row becomes a space.
      reader.setContentHandler(new DefaultHandler() {
        boolean capture;
        int cells;
        boolean tableRow;

        public void startElement(
            String namespace, String local, String tag, Attributes attrs) {
          if (!namespace.equals("http://schemas.openxmlformats.org/wordprocessingml/2006/main")
              && !namespace.equals("http://purl.oclc.org/ooxml/wordprocessingml/main")) return;
          if (local.equals("t")) capture = true;
          if (local.equals("tr")) { tableRow = true; cells = 0; }
          // `cells++ > 0` puts the separator before every cell except the first in its row.
          if (local.equals("tc") && cells++ > 0) out.append(cellSeparator);
          if (local.equals("tab")) out.append('\t');
          if (local.equals("br")) out.append(tableRow ? ' ' : '\n');
        }
        public void characters(char[] chars, int offset, int length) { if (capture) out.append(chars, offset, length); }
        // Unlike `startElement`, this method does not check the namespace.
        public void endElement(String namespace, String local, String tag) {
          if (local.equals("t")) capture = false;
          if (local.equals("p") && !tableRow) out.append('\n');
          if (local.equals("tr")) { tableRow = false; out.append('\n'); }
        }
      });
      reader.parse(new InputSource(new ByteArrayInputStream(xml)));
    } catch (IOException error) {
      throw error;
    } catch (Exception error) {
      throw new IOException("DOCX не може да се прочете: " + error.getMessage());
    }
    return out.toString();
  }

  static String rtf(String value) throws IOException {
    if (!value.startsWith("{\\rtf")) throw new IOException("Невалиден RTF файл.");
    StringBuilder out = new StringBuilder();
    ArrayDeque<State> stack = new ArrayDeque<>();
    State state = new State();
    Charset charset = Charset.forName("windows-1251");
    for (int index = 0, pending = 0; index < value.length(); ) {
      char current = value.charAt(index++);
      if (current == '{') {
        // The check runs before the push, so nesting is allowed up to 257 open groups.
        if (stack.size() > 256) throw new IOException("Твърде сложен RTF.");
        stack.push(state);
        // The child starts as a copy of its parent, so popping at `}` restores the parent's `skip`
        // and `uc`.
        state = new State(state);
        continue;
      }
      if (current == '}') {
        if (stack.isEmpty()) throw new IOException("Повредена RTF структура.");
        state = stack.pop();
        continue;
      }
      if (current != '\\') {
        if (current != '\r' && current != '\n') {
          if (pending > 0) pending--;
          else if (!state.skip) out.append(current < 128 ? current
              : new String(new byte[] {(byte) current}, charset));
        }
        continue;
      }
      if (index >= value.length()) break;
      char marker = value.charAt(index++);
      // `\*` marks an optional destination. It skips the rest of the current group, since `state`
      // belongs only to that group.
      if (marker == '*') { state.skip = true; continue; }
      // `\'hh` is one byte in the current code page. If fewer than two chars remain, it falls
      // through to the symbol branch and is ignored.
      if (marker == '\'' && index + 2 <= value.length()) {
        int code;
        try { code = Integer.parseInt(value.substring(index, index + 2), 16); }
        catch (Exception error) { throw new IOException("Невалиден RTF символ."); }
        if (pending > 0) pending--; else if (!state.skip) out.append(new String(new byte[] {(byte) code}, charset));
        index += 2;
        continue;
      }
      // `\\`, `\{` and `\}` emit their symbol, and `\~` emits a plain space. Other symbols, such
      // as `\-`, are dropped.
      if (!Character.isLetter(marker)) {
        if (marker == '\\' || marker == '{' || marker == '}' || marker == '~') {
          if (pending > 0) pending--;
          else if (!state.skip) out.append(marker == '~' ? ' ' : marker);
        }
        continue;
      }
      // `nameStart` is set one char back so the word includes `marker`, which was already
      // consumed.
      int nameStart = index - 1;
      while (index < value.length() && Character.isLetter(value.charAt(index))) index++;
      String word = value.substring(nameStart, index);
      int sign = 1;
      if (index < value.length() && value.charAt(index) == '-') { sign = -1; index++; }
      int number = 0;
      boolean hasNumber = false;
      while (index < value.length() && Character.isDigit(value.charAt(index))) {
        // Checking before the multiply keeps `number` below about 120 million, well inside `int`.
        if (number > LIMIT) throw new IOException("Невалиден RTF параметър.");
        number = number * 10 + value.charAt(index++) - '0';
        hasNumber = true;
      }
      number *= sign;
      // A single space after a control word is its delimiter and is not text.
      if (index < value.length() && value.charAt(index) == ' ') index++;
      if (word.equals("bin")) {
        // `\binN` is followed by N raw bytes, which are jumped over unread.
        if (number < 0 || (index += number) > value.length())
          throw new IOException("Повредени RTF данни.");
        continue;
      }
      if (Arrays.asList(
          "fonttbl", "colortbl", "stylesheet", "info", "pict", "object",
          "header", "footer", "fldinst", "listtable", "listoverridetable",
          "datastore", "themedata").contains(word)) {
        // These destinations hold metadata, tables or embedded data, not body text, so their group
        // is skipped.
        state.skip = true;
        continue;
      }
      // This takes effect from here on and, being a local variable, is not restored when the group
      // closes.
      if (word.equals("ansicpg") && hasNumber) {
        try { charset = Charset.forName("windows-" + number); }
        catch (Exception error) { throw new IOException("Неподдържана RTF кодировка."); }
      }
      if (word.equals("uc")) {
        if (number < 0 || number > 16) throw new IOException("Невалиден RTF Unicode параметър.");
        state.uc = number;
      }
      // `ansicpg` and `uc` are handled above this check, so they still apply inside skipped
      // groups.
      if (state.skip) continue;
      if (word.equals("u") && hasNumber) {
        out.append((char) (number & 65535));
        pending = state.uc;
      } else if (word.equals("par") || word.equals("line") || word.equals("row")) out.append('\n');
      else if (word.equals("tab") || word.equals("cell")) out.append('\t');
      // This check runs only after control words, so plain text can overshoot until the next one.
      if (out.length() > LIMIT) throw new IOException("RTF текстът е твърде голям.");
    }
    if (!stack.isEmpty()) throw new IOException("Незавършен RTF документ.");
    return out.toString();
  }

  static final class State {
    int uc = 1;
    boolean skip;
    State() {}
    State(State parent) { skip = parent.skip; uc = parent.uc; }
  }
}
