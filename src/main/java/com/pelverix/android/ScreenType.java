package com.pelverix.android;

/**
 * The type of screen to display in-game dashboard
 */
enum
ScreenType
{
	/** Unknown screen type */
	Unknown (0),

	/** Show home screen */
	Home (1),

	/** Show tournament selection screen */
	TournamentSelection (2),

	/** Show random opponents loading screen */
	TournamentLoadingRandom (3),

	/** Show friends opponents loading screen */
	TournamentLoadingFriends (4),

	/** Show random opponents results screen */
	TournamentResultsRandom (5),

	/** Show friends opponents results screen */
	TournamentResultsFriends (6),

	/** Show Facebook friends challange dialog*/
	InviteFBFriends (7),

	/** Show the tournament disconnect dialog */
	TournamentDisconnect (8),

	/** Show the user login screen */
	UserLogin (9),
    
    /** Display tournaments in progress dialog */
    CurrentMatches (10),

    /** A certain match was not found*/
    MatchNotFound (11),
    
    /**
     * User customization dialog */
	UserCustomize (12);
    
	/**
	 * Each constant carries a fixed numeric code, from 0 for Unknown to 12 for UserCustomize, in
	 * declaration order.
	 */
	private final int code;
	
	private
	ScreenType (final int code) {
		this.code = code;
	}
}
