// Stand-in for brigadier's command context, written from the mod's calls.
package com.mojang.brigadier.context;

public record CommandContext<S>(S getSource, String getInput) {
}
