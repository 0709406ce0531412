// Stand-in for Brigadier's CommandDispatcher: registers command trees and runs a typed line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {

    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Walks the tree one space-separated node at a time and runs the command of the node the line ends on. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        while (node == null || reader.canRead()) {
            if (node != null && reader.read() != ' ') throw error(input, reader.getCursor() - 1);
            int start = reader.getCursor();
            ArgumentBuilder<S, ?> match = null;
            // Unlike Brigadier, which tries every matching child and keeps the best parse, this
            // stub takes the first child in registration order that matches and never backtracks.
            for (ArgumentBuilder<S, ?> child : children) {
                reader.setCursor(start);
                if (child.parse(reader, arguments) && (!reader.canRead() || reader.peek() == ' ')) {
                    match = child;
                    break;
                }
            }
            if (match == null) throw error(input, start);
            node = match;
            children = node.getArguments();
        }
        if (node.getCommand() == null) throw error(input, input.length());
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private static CommandSyntaxException error(String input, int cursor) {
        return new CommandSyntaxException("Unknown or incomplete command, see below for error\n" + input.substring(0, cursor) + "<--[HERE]");
    }
}
