// Stand-in for Brigadier's StringReader: a cursor over the typed line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {

    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public char read() {
        return string.charAt(cursor++);
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) cursor++;
        return string.substring(start, cursor);
    }

    /** A "quoted string" with \" and \\ escapes, or else an unquoted one. */
    public String readString() throws CommandSyntaxException {
        // Only a double quote starts a quoted string here; Brigadier also accepts a single quote.
        if (!canRead() || peek() != '"') return readUnquotedString();
        cursor++;
        StringBuilder result = new StringBuilder();
        while (canRead()) {
            char c = read();
            if (c == '"') return result.toString();
            if (c == '\\') {
                if (!canRead() || peek() != '"' && peek() != '\\') throw new CommandSyntaxException("Invalid escape sequence at position " + cursor);
                c = read();
            }
            result.append(c);
        }
        throw new CommandSyntaxException("Unclosed quoted string");
    }
}
