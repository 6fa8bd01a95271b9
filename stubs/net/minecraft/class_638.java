// Stand-in for Minecraft's client world (class_638), written from the mod's calls: the players in it.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_638 {
    private final List<class_11890> players = new CopyOnWriteArrayList<>();

    public List<class_11890> method_18456() {
        return players;
    }
}
