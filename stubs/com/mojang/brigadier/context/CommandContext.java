// Stand-in for brigadier's command context, written from the mod's calls.
package com.mojang.brigadier.context;

public final class CommandContext<S> {
}
