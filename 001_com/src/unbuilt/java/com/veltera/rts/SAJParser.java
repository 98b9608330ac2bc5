/*
 * Converts JSON text from a Reader into SAX events for a DefaultHandler, so JSON can be fed to
 * code written for XML. parse() stores the input, handler and root name in fields. Recursive
 * descent through getObject, getArray and getValue then pulls characters via getChar, which tracks
 * line and column and holds at most one pushed-back character. Object keys and array elements
 * become start/end element pairs named after the key. Scalar values become characters calls,
 * tagged with their JSON type when the handler is a Handler, and an optional root element wraps
 * the whole document.
 */
package com.veltera.rts;

import java.io.IOException;
import java.io.Reader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAJParser.<br>
 * Not thread safe!<br>
 */
public class SAJParser {
    /**
     * A JSON null is reported as STRING with the text "null".
     */
    public static enum ElementType {
        STRING,
        NUMERIC,
        BOOLEAN
    }
    
    /**
     * Handlers of this type receive the typed callback; a plain DefaultHandler gets untyped
     * characters calls.
     */
    public static abstract class Handler extends DefaultHandler {
        public abstract void characters(char ch[], int start, int length, ElementType eType) throws SAXException;
    }
    
    /**
     * Internal end-of-input signal; getString and parse turn it into a SAXException.
     */
    static class EndOfFileException extends IOException {
    }

    /**
     * Growable buffer that starts at 8 chars and doubles when full, so the 9th append grows it to
     * 16. array() returns the backing array, which may be longer than length(), so callers always
     * pass length().
     */
    static class MyCharBuffer {
        private char[] buffer = new char[8];
        private int len;
        
        public void append(char c) {
            if (len == buffer.length) {
                char[] newBuff = new char[len << 1];
                System.arraycopy(buffer, 0, newBuff, 0, len);
                buffer = newBuff;
            }
            buffer[len ++] = c;
        }

        public int length() {
            return len;
        }

        public char[] array() {
            return buffer;
        }

        @Override
        public String toString() {
            return new String(buffer, 0, len);
        }
    }
    private String rootName;
    private Attributes dummyAttr = new AttributesImpl();
    private int line = 1;
    private int col;
    /**
     * -1 means no pushed-back character; otherwise it holds that character.
     */
    private int _lookup = -1;
    private Reader input;
    private DefaultHandler handler;
    private final boolean escapeAnyCharacter;
    /**
     * When set, array elements get "array" as the first startElement argument and an empty array
     * still produces one element.
     */
    private final boolean copyGen;
    
    public SAJParser() {
        this(false, false);
    }
    
    /**
     * Constructor.
     * 
     * @param escapeAnyCharacter Indicates if this parser allows the escape of the any character ( \x )
     */
    public SAJParser(boolean escapeAnyCharacter) {
        this(escapeAnyCharacter, false);
    }

    public SAJParser(boolean escapeAnyCharacter, boolean copyGen) {
        this.escapeAnyCharacter = escapeAnyCharacter;
        this.copyGen = copyGen;
    }
    
    /**
     * Always throws; callers rely on this to abandon the current construct.
     */
    private void exceptionChar(int c) throws SAXException {
        throw new SAXException("Unxpected character '" + (char)c + "' line=" + line + ", col=" + col);
    }
    
    /**
     * Only one character of pushback is held; pushing a second before reading throws.
     */
    private void ungetChar(char c) {
        if (_lookup < 0) {
            _lookup = c;
            return;
        }
        // should never happen!
        throw new RuntimeException("Internal error: lookup > 1!");
    }

    private char getChar() throws IOException {
        return getChar(false);
    }
    
    /**
     * Skips characters at or below code 32 unless keepSpaces is set. A newline is never returned,
     * even with keepSpaces, so a raw line break inside a string is dropped. A pushed-back
     * character is returned without this check. At end of input the reader is closed and
     * EndOfFileException is thrown.
     */
    private char getChar(boolean keepSpaces) throws IOException {
        if (_lookup >= 0) {
            int c = _lookup;
            _lookup = -1;
            return (char)c;
        } else {
            int c;
            while ((c = input.read()) >= 0) {
                if (c == '\n') {
                    line ++;
                    col = 1;
                } else {
                    col ++;
                    if (c > 32 || keepSpaces) {
                        return (char)c;
                    }
                }
            }
        }
        input.close();
        throw new EndOfFileException();
    }
    
    /**
     * Collects sign, digits, fraction and exponent without checking the JSON grammar strictly; for
     * example "-12.5e+3" is collected whole. Because getChar skips whitespace, "1 2" is read as
     * "12". The character that ends the number is pushed back so the caller sees the comma or
     * bracket.
     */
    private MyCharBuffer getNumber(char c) throws IOException, SAXException {
        MyCharBuffer result = new MyCharBuffer();
        if (c == '-' || (c >= '0' && c <= '9')) {
            result.append(c);
            while ((c = getChar()) >= '0' && c <= '9') {
                result.append(c);
            }
            if (c == '.') {
                result.append(c);
                while ((c = getChar()) >= '0' && c <= '9') {
                    result.append(c);
                }
            }
            if (c == 'e' || c == 'E') {
                result.append(c);
                if ((c = getChar()) == '+' || c == '-') {
                    result.append(c);
                    c = getChar();
                }
                while (c >= '0' && c <= '9') {
                    result.append(c);
                    c = getChar();
                }
            }
            ungetChar(c);
        }  else {
            exceptionChar(c);
        }
        return result;
    }
    
    private MyCharBuffer getString(char c) throws IOException, SAXException {
        MyCharBuffer result = new MyCharBuffer();
        if (c == '"') {
            try {
                // Reads with keepSpaces so that spaces inside the string are kept.
                while ((c = getChar(true)) != '"') {
                    if (c == '\\') {
                        switch ((c = getChar())) {
                        case 'b':
                            result.append('\b');
                            break;
                        case 'n':
                            result.append('\n');
                            break;
                        case 'r':
                            result.append('\r');
                            break;
                        case 'f':
                            result.append('\f');
                            break;
                        case 't':
                            result.append('\t');
                            break;
                        case 'u':
                            char chr = 0;
                            for (int i = 0; i < 4; i ++) {
                                chr *= 16;
                                switch ((c = getChar())) {
                                case '0':
                                case '1':
                                case '2':
                                case '3':
                                case '4':
                                case '5':
                                case '6':
                                case '7':
                                case '8':
                                case '9':
                                    chr += c - '0';
                                    break;
                                case 'A':
                                case 'B':
                                case 'C':
                                case 'D':
                                case 'E':
                                case 'F':
                                    chr += c - 'A' + 10;
                                    break;
                                case 'a':
                                case 'b':
                                case 'c':
                                case 'd':
                                case 'e':
                                case 'f':
                                    chr += c - 'a' + 10;
                                    break;
                                default:
                                    exceptionChar(c);
                                }
                            }
                            result.append(chr);
                            break;
                        case '"':
                        case '\\':
                        case '/':
                            result.append(c);
                            break;
                        default:
                            // Any other escaped character is kept as written only when
                            // escapeAnyCharacter is set; otherwise it is an error.
                            if (escapeAnyCharacter) {
                                result.append(c);
                            } else {
                                exceptionChar(c);
                            }
                        }
                    } else {
                        result.append(c);
                    }
                }
            } catch (EndOfFileException ex) {
                // Input ended before the closing quote.
                throw new SAXException("Unclosed string");
            }
        }  else {
            exceptionChar(c);
        }
        return result;
    }

    private void characters(char ch[], int start, int length, ElementType type) throws SAXException {
        // Passes the JSON type only to handlers that can take it.
        if (handler instanceof Handler) {
            ((Handler)handler).characters(ch, start, length, type);
        } else {
            handler.characters(ch, start, length);
        }
    }
    
    /**
     * Literals are checked character by character, and a mismatch reports the first wrong
     * character. Arrays are not handled here; callers deal with '[' before calling.
     */
    private void getValue(char c) throws IOException, SAXException {
        switch (c) {
        case '"':
            MyCharBuffer buff = getString(c);
            characters(buff.array(), 0, buff.length(), ElementType.STRING);
            break;
        case 'n':
            if ((c = getChar()) == 'u' && (c = getChar()) == 'l' && (c = getChar()) == 'l') {
                characters(new char[] {'n', 'u', 'l', 'l'}, 0, 4, ElementType.STRING);
            } else {
                exceptionChar(c);
            }
            break;
        case 't':
            if ((c = getChar()) == 'r' && (c = getChar()) == 'u' && (c = getChar()) == 'e') {
                characters(new char[] {'t', 'r', 'u', 'e'}, 0, 4, ElementType.BOOLEAN);
            } else {
                exceptionChar(c);
            }
            break;
        case 'f':
            if ((c = getChar()) == 'a' && (c = getChar()) == 'l' && (c = getChar()) == 's' && (c = getChar()) == 'e') {
                characters(new char[] {'f', 'a', 'l', 's', 'e'}, 0, 5, ElementType.BOOLEAN);
            } else {
                exceptionChar(c);
            }
            break;
        case '{':
            getObject(c);
            break;
        case '-':
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
            buff = getNumber(c);
            characters(buff.array(), 0, buff.length(), ElementType.NUMERIC);
            break;
        default:
            exceptionChar(c);
        }
    }
    
    /**
     * Each element is wrapped in an element named after the enclosing key, or "" at the top level,
     * and nested arrays reuse the same name, so "a":[1,2] yields two "a" elements. After each
     * element the next character must be ',' or ']'. A ']' right after a comma is taken as the
     * end, so a trailing comma is accepted.
     */
    private void getArray(String name) throws IOException, SAXException {
        char c;
        while (true) {
            if ((c = getChar()) != ']') {
                handler.startElement(copyGen ? "array" : "", name, name, dummyAttr);
                if (c == '[') {
                    getArray(name);
                } else {
                    getValue(c);
                }
                handler.endElement("", name, name);
                if ((c = getChar()) != ',') {
                    break;
                }
            } else {
                // empty array
                if (copyGen) {
                    handler.startElement("array", name, name, dummyAttr);
                    characters(new char[0], 0, 0, ElementType.STRING);
                    handler.endElement("", name, name);
                }
                break;
            }
        }
        if (c != ']') {
            exceptionChar(c);
        }
    }
    
    /**
     * Keys must be quoted strings, and each value is wrapped in an element named by its key. count
     * tracks members so that an empty object still sends one empty characters event.
     */
    private void getObject(char c) throws IOException, SAXException {
        int count = 0;
        while (true) {
            if ((c = getChar()) != '}') {
                count ++;
                String name = getString(c).toString();
                if ((c = getChar()) == ':') {
                    if ((c = getChar()) == '[') {
                        // array
                        getArray(name);
                    } else {
                        handler.startElement("", name, name, dummyAttr);
                        getValue(c);
                        handler.endElement("", name, name);
                    }
                    if ((c = getChar()) == ',') {
                        // OK
                    } else {
                        break;
                    }
                } else {
                    exceptionChar(c);
                }
            } else {
                break;
            }
        }
        // The loop exits on '}' or on any non-comma after a value; only '}' is valid.
        if (c != '}') {
            exceptionChar(c);
        }
        if (count == 0) {
            characters(new char[0], 0, 0, ElementType.STRING);
        }
    }
    
    /**
     * Start parsing.<br>
     * 
     * @param in The JSON text to parse.
     * @param dh The handler of parse events.
     * @param rName The root name, if it is null the root is not generated. 
     * @throws SAXException The SAX Exception.
     * @throws IOException The IO Exception.
     */
    public void parse(Reader in, DefaultHandler dh, String rName) throws IOException, SAXException {
        // The first non-blank character is read before startDocument, so empty or blank input
        // throws "Void JSON file!" without any events.
        input = in;
        rootName = rName;
        handler = dh;
        try {
            char c = getChar();
            handler.startDocument();
            if (rootName != null) {
                handler.startElement("", rootName, rootName, dummyAttr);
            }
            // If input ends after the top-level value has started, a SAXException is thrown and
            // the root element and document are not closed. Any text after the
            // closing bracket is never read.
            try {
                switch (c) {
                case '[':
                    getArray("");
                    break;
                case '{':
                    getObject(c);
                    break;
                default:
                    exceptionChar(c);
                }
            } catch (EndOfFileException ex) {
                throw new SAXException("Unexpected end of JSON file, line=" + line + ", col=" + col);
            }
            if (rootName != null) {
                handler.endElement("", rootName, rootName);
            }
            handler.endDocument();
        } catch (EndOfFileException ex) {
            throw new SAXException("Void JSON file!");
        }
    }
}
