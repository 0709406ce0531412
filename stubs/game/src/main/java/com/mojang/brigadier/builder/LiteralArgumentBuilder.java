// Stand-in for Brigadier's LiteralArgumentBuilder: a node matched by its exact word.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.StringReader;

import java.util.Map;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {

    private final String literal;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public boolean parse(StringReader reader, Map<String, Object> parsed) {
        // The word is consumed even on a mismatch; Brigadier's literal node puts the cursor back
        // instead.
        StringBuilder word = new StringBuilder();
        while (reader.canRead() && reader.peek() != ' ') word.append(reader.read());
        return literal.contentEquals(word);
    }
}
