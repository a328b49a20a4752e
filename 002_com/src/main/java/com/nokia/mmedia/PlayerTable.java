/*
 * Keeps one shared table, created on first request under the class lock, mapping each registered
 * player's id to the player, so code holding only an id can reach that player and a copy of its
 * listeners.
 */
package com.nokia.mmedia;

import java.util.Hashtable;

import javax.microedition.media.PlayerListener;

public class PlayerTable {
	
    private static PlayerTable INSTANCE=null;
	private Hashtable hsPlayers = new Hashtable(5);

	
	public static synchronized PlayerTable getInstance() {
		if (INSTANCE == null)
				INSTANCE = new PlayerTable();
		return INSTANCE;		
	}	
	
    public SimulatorPlayer getPlayer(int playerId) {
		Integer key = new Integer(playerId); 
		// Returns null for an id never registered.
		return (SimulatorPlayer) hsPlayers.get(key);		
	}

    public PlayerListener[] getPlayerListeners(int playerId) {
		SimulatorPlayer player = getPlayer(playerId);

		if (player != null) {
			// The returned array is a snapshot, so later listener changes don't alter it.
			PlayerListener[] pls = new PlayerListener[player.listeners.size()];
		    for (int i = 0; i < pls.length; i++) {
                pls[i] = (PlayerListener)player.listeners.elementAt(i);
		    }
			return pls;
		}
		else
            return null;
    }

    public void registerPlayer(SimulatorPlayer player) {	
		if (player == null)
				return;
		// A player with an already registered id replaces the earlier one.
		hsPlayers.put(new Integer(player.getPlayerId()), player);
	}
	
}
