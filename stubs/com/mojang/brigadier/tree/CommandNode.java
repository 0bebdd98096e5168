// Stand-in for Brigadier's CommandNode (literal and argument nodes in one class): a node of a command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;

    /** A literal node when type is null, else an argument node named after its argument. */
    public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
    }

    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) existing.command = node.command;
        node.children.values().forEach(existing::addChild);
    }

    /** Walks the rest of the line below this node; gives the command to run, or null, keeping the last parse error. */
    public Command<S> find(StringReader reader, S source, Map<String, Object> arguments, CommandSyntaxException[] error) {
        if (!reader.canRead()) return command;
        int start = reader.getCursor();
        // Children are tried in insertion order and the first one that completes wins. The real
        // dispatcher tries only a literal that matches the next word, otherwise every argument
        // child, and then chooses among all successful parses.
        for (CommandNode<S> child : children.values()) {
            if (!child.requirement.test(source)) continue;
            reader.setCursor(start);
            try {
                Object value = child.parse(reader);
                if (value == null) continue;
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
                }
                if (reader.canRead()) reader.skip();
                Map<String, Object> next = new HashMap<>(arguments);
                if (child.type != null) next.put(child.name, value);
                Command<S> found = child.find(reader, source, next, error);
                if (found != null) {
                    arguments.putAll(next);
                    return found;
                }
            } catch (CommandSyntaxException e) {
                error[0] = e;
            }
        }
        return null;
    }

    private Object parse(StringReader reader) throws CommandSyntaxException {
        if (type != null) return type.parse(reader);
        String rest = reader.getRemaining();
        if (!rest.startsWith(name) || rest.length() > name.length() && rest.charAt(name.length()) != ' ') return null;
        reader.setCursor(reader.getCursor() + name.length());
        return name;
    }
}
