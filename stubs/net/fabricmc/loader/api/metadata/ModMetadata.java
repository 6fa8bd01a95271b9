// Stand-in for Fabric Loader's mod metadata, written from the mod's calls.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public record ModMetadata(Version getVersion) {
}
