/*
 * Base class for tournament callbacks in which every method is an empty default, so a subclass
 * overrides only what it needs. TournamentConnection calls these from its event handler's Looper
 * thread, except onNotification, which it calls straight from its UDP listener callback.
 */
package com.pelverix.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

abstract class
ConnectionEventListener
{
    public
    ConnectionEventListener()
    {
        
    }
    
    public void
    onStartTournament(int time, int randomSeed)
    {
        
    }
    
    public void
    onPreTournamentTimer(int time)
    {
        
    }
    
    public void
    onCustomMessage(Map<String, Object> message)
    {
        
    }
    
    public void
    onPlayerJoined(Map<String, Object> player)
    {
        
    }
    
    public void
    onPlayerStatusChanged(Map<String, Object> player) 
    {
        
    }
    
    public void
    onRoomDetails(List<NPTournamentPlayer> players)
    {
        
    }    
    
    /**
     * playerOrder follows the order of the server's score list, and playerScores maps the same ids
     * to their scores; matchData is null when the server sent none.
     */
    public void
    onFinalRanks(final ArrayList<String> playerOrder, final Map<String, Integer> playerScores, final Map<String, Object> matchData)
    {
        
    }
    
    /**
     * Tournament timed out
     */
    public void
    onTournamentOver()
    {
        
    }
    
    /**
     * Tournament disconnected without error
     */
    public void
    onDisconnect()
    {
        
    }
    
    /**
     * error is null when the posted error object was not a String.
     */
    public void
    onError(String error)
    {
        
    }

    public void
    onNotification(byte data[], String fromId)
    {
          
    }
    
    public void
    onConnected()
    {
        
    }

    public void
    onTournamentStatusResponse(Map<String, Object> message)
    {
        
    }   
    
    public void
    onTournamentPulse(Map<String, Object> message)
    {
        
    }   
    
    public void 
    onShowPlayNow()
    {
        
    }
}
