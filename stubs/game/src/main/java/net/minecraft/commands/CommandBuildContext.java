// Stand-in for Minecraft's CommandBuildContext: only the type that the command callback names.
package net.minecraft.commands;

public class CommandBuildContext {
}
