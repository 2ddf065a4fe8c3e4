package com.pelverix.android;

/**
 * PreferenceStore persists these numbers under npLUCSL and npNUCSL, so changing a value changes
 * how stored states are read back.
 */
enum InteractionState {

    /**
     * User has no state
     */ 
    NONE(0),
    
    /**
     * User is has started to interact during init
     */
    INIT(1),
    
    /**
     * User is has started to interact during the first interaction
     */
    FIRST_INTERACTION(2),
    
    /**
     * Indicates the tournament results interaction
     */
    TOURNAMENT_RESULTS(3);

    private final int _value;

    InteractionState(final int value) {
        _value = value;
    }
    
    /**
     * @return The value of this enum
     */
    public int getValue() {
        return _value;
    }

    /**
     * @param raw The raw value to translate to an enum
     * @return The state, or {@link #NONE} if {@code raw} was not found
     */
    public static InteractionState fromValue(final int raw) {
        for (final InteractionState interactionState : InteractionState.values()) {
            if (interactionState.getValue() == raw) {
                return interactionState;
            }
        }
        // Unknown numbers map to NONE, never to null.
        return NONE;
    }
}
